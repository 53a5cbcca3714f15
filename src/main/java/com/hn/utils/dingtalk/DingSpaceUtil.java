/*
 * Uploads files to DingTalk and stores or sends them through the DingTalk open API, using the SDK
 * client with a fresh access token for each request. saveFile chains three calls: uploadMedia
 * turns a local file into a media id, getSpaceId finds the user's approval drive space, and
 * cspace/add stores the media there and returns the new entry as a DingSpaceFile. uploadTrunk runs
 * a chunked upload in a fixed order (begin, chunk, end) that passes one upload id between the
 * calls and ends with a media id. sendMediaToUser pushes a media id to a user's single chat. Each
 * API call turns a non-success errcode or an ApiException into a DingTalkException, and the class
 * keeps no state besides its logger.
 */
package com.hn.utils.dingtalk;

import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.dingtalk.api.DefaultDingTalkClient;
import com.dingtalk.api.DingTalkClient;
import com.dingtalk.api.request.OapiCspaceAddRequest;
import com.dingtalk.api.request.OapiCspaceAddToSingleChatRequest;
import com.dingtalk.api.request.OapiFileUploadChunkRequest;
import com.dingtalk.api.request.OapiFileUploadSingleRequest;
import com.dingtalk.api.request.OapiFileUploadTransactionRequest;
import com.dingtalk.api.request.OapiProcessinstanceCspaceInfoRequest;
import com.dingtalk.api.response.OapiCspaceAddResponse;
import com.dingtalk.api.response.OapiCspaceAddToSingleChatResponse;
import com.dingtalk.api.response.OapiFileUploadChunkResponse;
import com.dingtalk.api.response.OapiFileUploadSingleResponse;
import com.dingtalk.api.response.OapiFileUploadTransactionResponse;
import com.dingtalk.api.response.OapiProcessinstanceCspaceInfoResponse;
import com.hn.utils.dingtalk.constant.DingConstant;
import com.hn.utils.dingtalk.domain.DingSpaceFile;
import com.hn.utils.dingtalk.exception.DingTalkException;
import com.taobao.api.ApiException;
import com.taobao.api.FileItem;
import com.taobao.api.internal.util.WebUtils;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DingSpaceUtil {

    private static final Logger log = LoggerFactory.getLogger(DingSpaceUtil.class);

    /**
     * 上传文件并保存到用户的钉盘空间
     * @param code 表单唯一标识
     * @param userId 用户id
     * @param filePath 文件路径
     * @param fileName 文件名称
     * @return 钉盘文件信息
     */
    public static DingSpaceFile saveFile(String code, String userId, String filePath, String fileName) {
        System.out.println("---------------------------");
        // Both helper calls below run while the request is being built, before this client
        // executes, so a failed upload or space lookup throws before cspace/add is ever called.
        DingTalkClient client = new DefaultDingTalkClient("https://oapi.dingtalk.com/cspace/add");
        OapiCspaceAddRequest request = new OapiCspaceAddRequest();
        request.setAgentId(DingConstant.AGENTID+"");
        request.setCode(code);
        // The media id returned by the upload is the handle that cspace/add saves into the drive.
        request.setMediaId(uploadMedia(filePath));
        // The Long space id is turned into its decimal string by concatenation, because this
        // request takes a string.
        request.setSpaceId(getSpaceId(userId)+"");
        request.setFolderId("0");
        request.setName(fileName);
        // Overwrite is set, so saving under an existing name in the same folder is not rejected on
        // name grounds.
        request.setOverwrite(true);
        // Sent as GET, so every field set above travels as a query parameter.
        request.setHttpMethod("GET");
        OapiCspaceAddResponse response;
        try {
            System.out.println("---------------------------");
            response = client.execute(request, AccessTokenUtil.getToken());
            // Success is decided only by comparing errcode with DingConstant.SUCCESS_CODE; any
            // other value is raised with the server's errmsg.
            if (!DingConstant.SUCCESS_CODE.equals(response.getErrcode())) {
                throw new DingTalkException("保存钉盘文件失败:"+response.getErrmsg());
            }
            log.info("保存钉盘文件成功:{}", JSONUtil.toJsonStr(response));
            // The dentry comes back as a JSON string and is parsed with Hutool; getStr yields null
            // for a key that is absent, so a missing field leaves that DingSpaceFile property null
            // instead of failing.
            JSONObject dentry = JSONUtil.parseObj(response.getDentry());
            DingSpaceFile dingSpaceFile = new DingSpaceFile();
            dingSpaceFile.setFileId(dentry.getStr("id"));
            dingSpaceFile.setFileSize(dentry.getStr("size"));
            dingSpaceFile.setFileType(dentry.getStr("contentType"));
            dingSpaceFile.setSpaceId(dentry.getStr("spaceId"));
            dingSpaceFile.setFileName(dentry.getStr("name"));
            return dingSpaceFile;
        } catch (ApiException e) {
            throw new DingTalkException("保存钉盘文件失败:"+e.getErrMsg());
        }
    }

    /**
     * 请求接口：https://oapi.dingtalk.com/topapi/processinstance/cspace/info
     * 获取审批钉盘空间ID
     *
     * @param userId 用户id
     */
    public static Long getSpaceId(String userId) {
        // Looks up the drive space used by approval forms for the given user; saveFile stores
        // files into this space.
        DingTalkClient client = new DefaultDingTalkClient("https://oapi.dingtalk.com/topapi/processinstance/cspace/info");
        OapiProcessinstanceCspaceInfoRequest req = new OapiProcessinstanceCspaceInfoRequest();
        req.setUserId(userId);
        OapiProcessinstanceCspaceInfoResponse rsp = null;
        try {
            rsp = client.execute(req, AccessTokenUtil.getToken());
            if (!DingConstant.SUCCESS_CODE.equals(rsp.getErrcode())) {
                throw new DingTalkException("钉钉获取钉盘ID失败:"+rsp.getErrmsg());
            }
            // The space id is read from the result object. For example, a result holding spaceId
            // 12345 returns 12345L, which saveFile sends as "12345".
            return rsp.getResult().getSpaceId();
        } catch (ApiException e) {
            e.printStackTrace();
            if (rsp != null) {
                System.out.println(rsp.getBody());
            }
            throw new DingTalkException("钉钉获取钉盘ID失败");
        }
    }

    /**
     * Two request objects are used. The first only supplies the agent id and file size, which are
     * encoded as UTF-8 query parameters on the URL. The second carries the file itself as the
     * body.
     */
    public static String uploadMedia(String filePath) {
        OapiFileUploadSingleRequest request = new OapiFileUploadSingleRequest();
        // File.length() returns 0 for a path that does not exist, so that size is what gets
        // declared.
        request.setFileSize(new File(filePath).length());
        //设置agentid
        request.setAgentId(DingConstant.AGENTID);
        DingTalkClient client = null;
        try {
            client = new DefaultDingTalkClient("https://oapi.dingtalk.com/file/upload/single?" + WebUtils.buildQuery(request.getTextParams(),"utf-8"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The request is replaced so the body holds only the file, because the size and agent id
        // already sit in the URL.
        request = new OapiFileUploadSingleRequest();
        request.setFile(new FileItem(filePath));
        try {
            OapiFileUploadSingleResponse response = client.execute(request, AccessTokenUtil.getToken());
            if (!DingConstant.SUCCESS_CODE.equals(response.getErrcode())) {
                throw new DingTalkException("钉钉上传媒体文件失败:"+response.getErrmsg());
            }
            return response.getMediaId();
        } catch (ApiException e) {
            throw new DingTalkException("钉钉上传媒体文件失败:"+e.getErrMsg());
        }
    }

    /**
     * Opens a chunked-upload transaction for a single chunk of the given size. The returned upload
     * id is the key that uploadChunk and uploadTransactionEnd must both receive.
     */
    public static String uploadTransactionBegin(Long fileSize) {
        DingTalkClient client = new DefaultDingTalkClient("https://oapi.dingtalk.com/file/upload/transaction");
        OapiFileUploadTransactionRequest request = new OapiFileUploadTransactionRequest();
        //设置agentid
        request.setAgentId(DingConstant.AGENTID);
        request.setFileSize(fileSize);
        request.setChunkNumbers(1L);
        request.setHttpMethod("GET");
        try {
            OapiFileUploadTransactionResponse response = client.execute(request, AccessTokenUtil.getToken());
            if (!DingConstant.SUCCESS_CODE.equals(response.getErrcode())) {
                throw new DingTalkException("钉钉开启分块上传事务失败:"+response.getErrmsg());
            }
            log.info(response.getUploadId());
            // The media id is only logged here; the caller gets it from uploadTransactionEnd.
            log.info(response.getMediaId());
            return response.getUploadId();
        } catch (ApiException e) {
            throw new DingTalkException("钉钉开启分块上传事务失败:"+e.getErrMsg());
        }
    }

    /**
     * Follows the same pattern as uploadMedia: agent id, chunk sequence and upload id go in the
     * query string, and a fresh request carries the chunk file as the body.
     */
    public static void uploadChunk(String uploadId) {
        OapiFileUploadChunkRequest request = new OapiFileUploadChunkRequest();
        //设置agentid
        request.setAgentId(DingConstant.AGENTID+"");
        // Sequence 1 is the only chunk, which matches the chunk count of 1 declared by
        // uploadTransactionBegin.
        request.setChunkSequence(1L);
        request.setUploadId(uploadId);
        DingTalkClient client = null;
        try {
            client = new DefaultDingTalkClient("https://oapi.dingtalk.com/file/upload/chunk?" + WebUtils.buildQuery(request.getTextParams(),"utf-8"));
        } catch (IOException e) {
            throw new DingTalkException("钉钉上传文件块失败:"+e.getMessage());
        }
        request = new OapiFileUploadChunkRequest();
        // 块文件路径
        request.setFile(new FileItem("D:\\vhr.sql"));
        try {
            OapiFileUploadChunkResponse response = client.execute(request, AccessTokenUtil.getToken());
            if (!DingConstant.SUCCESS_CODE.equals(response.getErrcode())) {
                throw new DingTalkException("钉钉上传文件块失败:"+response.getErrmsg());
            }
            log.info("钉钉上传文件块成功:{}" , JSONUtil.toJsonStr(response));
        } catch (ApiException e) {
            throw new DingTalkException("钉钉上传文件块失败:"+e.getMessage());
        }
    }

    /**
     * Uses the same transaction endpoint as the begin call but also sends the upload id. The media
     * id in this response is the result of the whole chunked upload.
     */
    public static String uploadTransactionEnd(String uploadId) {
        DingTalkClient client = new DefaultDingTalkClient("https://oapi.dingtalk.com/file/upload/transaction");
        OapiFileUploadTransactionRequest request = new OapiFileUploadTransactionRequest();
        //设置agentid
        request.setAgentId(DingConstant.AGENTID+"");
        // This size and chunk count equal the 1000L and single chunk that uploadTrunk passes to
        // the begin call.
        request.setFileSize(1000L);
        request.setChunkNumbers(1L);
        request.setUploadId(uploadId);
        request.setHttpMethod("GET");
        try {
            OapiFileUploadTransactionResponse response = client.execute(request, AccessTokenUtil.getToken());
            if (!DingConstant.SUCCESS_CODE.equals(response.getErrcode())) {
                throw new DingTalkException("钉钉提交文件上传事务失败:"+response.getErrmsg());
            }
            log.info("钉钉提交文件上传事务成功:{}", response.getMediaId());
            return response.getMediaId();
        } catch (ApiException e) {
            throw new DingTalkException("钉钉提交文件上传事务失败:"+e.getMessage());
        }
    }


    /**
     * Agent id, user id, media id and file name are put in the query string, and the same request
     * object is then executed, unlike the upload methods, which execute a fresh one.
     */
    public static Long sendMediaToUser(String userId, String mediaId, String fileName){
        OapiCspaceAddToSingleChatRequest request = new OapiCspaceAddToSingleChatRequest();
        //设置agentid
        request.setAgentId(DingConstant.AGENTID+"");
        request.setUserid(userId);
        request.setMediaId(mediaId);
        request.setFileName(fileName);
        DingTalkClient client = null;
        try {
            client = new DefaultDingTalkClient("https://oapi.dingtalk.com/cspace/add_to_single_chat?" + WebUtils.buildQuery(request.getTextParams(),"utf-8"));
        } catch (IOException e) {
            throw new DingTalkException("发送钉盘文件给指定用户失败:"+e.getMessage());
        }
        OapiCspaceAddToSingleChatResponse response = null;
        try {
            response = client.execute(request, AccessTokenUtil.getToken());
            if (!DingConstant.SUCCESS_CODE.equals(response.getErrcode())) {
                throw new DingTalkException("发送钉盘文件给指定用户失败:"+response.getErrmsg());
            }
            log.info("发送钉盘文件给指定用户成功:{}",JSONUtil.toJsonStr(response));
            // Reached only on success, so the value returned always equals the success code and
            // carries no other data.
            return response.getErrcode();
        } catch (ApiException e) {
            throw new DingTalkException("发送钉盘文件给指定用户失败:"+e.getErrMsg());
        }
    }



    public static void main(String[] args) throws Exception {
    }

    /**
     * The order is required: begin creates the upload id, the chunk is sent under it, and end
     * commits it and returns the media id. An exception in any step stops the later steps.
     */
    public static String uploadTrunk() {
        String uploadId = DingSpaceUtil.uploadTransactionBegin(1000L);
        DingSpaceUtil.uploadChunk(uploadId);
        return DingSpaceUtil.uploadTransactionEnd(uploadId);
    }
}
