/*
 * Stand-in for the DingTalk open API (oapi.dingtalk.com), not the real service: tokens from /gettoken;
 * in memory approval templates and instances, the approval space, roles (two seeded groups) and files
 * (an upload must be as long as the file_size declared for it, for a chunked one at the transaction's start).
 * No token it issued: errcode 40014; a missing parameter: 40035; an unknown thing: 40044.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;

@SuppressWarnings("unchecked")
public class DingStub implements HttpHandler {

    public static final String[] HOSTS = {"oapi.dingtalk.com"};

    private final Set<String> tokens = new HashSet<>();
    /**
     * Templates, instances, files and role members are held in memory only and are lost when the
     * stub stops, unlike DingTalk, which stores them.
     */
    private final Map<String, Map<String, Object>> templates = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> instances = new LinkedHashMap<>();
    private final Map<String, byte[]> media = new HashMap<>();
    private final Map<String, TreeMap<Long, byte[]>> uploads = new HashMap<>();
    private final Map<String, Long> sizes = new HashMap<>();
    private final List<Object> roleGroups = new ArrayList<>();
    private final Map<String, Set<String>> roleUsers = new HashMap<>();
    private long ids = 1000;
    private final String spaceId = next();

    public DingStub() {
        for (String[] group : new String[][]{{"默认", "主管理员", "子管理员"}, {"职务", "负责人", "财务"}}) {
            List<Object> roles = new ArrayList<>();
            for (int i = 1; i < group.length; i++) {
                String id = next();
                roleUsers.put(id, new HashSet<>());
                roles.add(map("id", Long.valueOf(id), "name", group[i]));
            }
            roleGroups.add(map("groupId", Long.valueOf(next()), "name", group[0], "roles", roles));
        }
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = StubServer.params(exchange.getRequestURI().getRawQuery());
        Map<String, Object> p = new HashMap<>(query);
        byte[] body = StubServer.body(exchange);
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        byte[] file = null;
        if (type.startsWith("multipart/")) {
            String part = StubServer.multipart(type, body).get("file");
            file = part == null ? null : part.getBytes(StandardCharsets.ISO_8859_1);
        } else if (type.contains("json") && body.length > 0) {
            p.putAll((Map<String, Object>) StubServer.parseJson(new String(body, StandardCharsets.UTF_8)));
        }
        Map<String, Object> out = map("errcode", 0, "errmsg", "ok");
        try {
            if (path.equals("/gettoken")) {
                // Any non-blank appkey and appsecret get a token in this stub, unlike DingTalk,
                // which checks them against a registered app.
                need(str(p, "appkey") == null ? null : str(p, "appsecret"), "appkey, appsecret");
                String token = UUID.randomUUID().toString().replace("-", "");
                tokens.add(token);
                out.put("access_token", token);
                // Tokens stay accepted for as long as the stub runs, although expires_in says 7200
                // seconds, after which DingTalk's tokens lapse.
                out.put("expires_in", 7200);
            } else if (!tokens.contains(query.get("access_token"))) {
                throw new Fail(40014, "不合法的access_token");
            } else {
                answer(path, p, file, out);
            }
        } catch (Fail e) {
            out = map("errcode", e.code, "errmsg", e.getMessage());
        }
        StubServer.send(exchange, 200, "application/json;charset=UTF-8", StubServer.toJson(out));
    }

    private void answer(String path, Map<String, Object> p, byte[] file, Map<String, Object> out) {
        switch (path) {
            case "/topapi/process/save": {
                Map<String, Object> r = map(p.get("saveProcessRequest"));
                String name = need(str(r, "name"), "name");
                String code = str(r, "process_code");
                Map<String, Object> labels = new HashMap<>();
                for (Object c : list(r.get("form_component_list"))) {
                    labels.put(String.valueOf(map(map(c).get("props")).get("label")), c);
                }
                need(labels.isEmpty() ? null : labels, "form_component_list");
                if (code != null) {
                    known(templates.get(code), "审批模板 " + code);
                }
                code = code == null ? "PROC-" + next() : code;
                templates.put(code, map("name", name, "process_code", code, "_form", labels));
                out.put("result", map("process_code", code));
                break;
            }
            case "/topapi/process/delete": {
                String code = str(map(p.get("request")), "process_code");
                known(templates.remove(String.valueOf(code)), "审批模板 " + code);
                out.put("success", true);
                break;
            }
            case "/topapi/process/listbyuserid":
                need(str(p, "userid"), "userid");
                List<Object> all = new ArrayList<>();
                templates.values().forEach(t -> all.add(map("name", t.get("name"), "process_code", t.get("process_code"))));
                out.put("result", page(all, num(p, "offset", 0), num(p, "size", 100), "process_list", false));
                break;
            case "/topapi/processinstance/create":
                out.put("process_instance_id", create(p));
                break;
            case "/topapi/processinstance/get": {
                String id = str(p, "process_instance_id");
                Map<String, Object> instance = new LinkedHashMap<>(known(instances.get(id), "审批实例 " + id));
                instance.keySet().removeIf(k -> k.startsWith("_"));
                out.put("process_instance", instance);
                break;
            }
            case "/topapi/processinstance/listids": {
                long start = need(str(p, "start_time") == null ? null : num(p, "start_time", 0), "start_time");
                String users = str(p, "userid_list");
                List<Object> found = new ArrayList<>();
                instances.forEach((id, i) -> {
                    long time = (Long) i.get("_time");
                    if (i.get("_code").equals(str(p, "process_code")) && time >= start && time <= num(p, "end_time", time)
                            && (users == null || Arrays.asList(users.split(",")).contains(i.get("originator_userid")))) {
                        found.add(id);
                    }
                });
                out.put("result", page(found, num(p, "cursor", 0), num(p, "size", 10), "list", false));
                break;
            }
            case "/topapi/process/gettodonum":
                String user = need(str(p, "userid"), "userid");
                out.put("count", instances.values().stream().filter(i -> "RUNNING".equals(i.get("status"))
                        && ((List<?>) i.get("approver_userids")).contains(user)).count());
                break;
            case "/topapi/processinstance/cspace/info":
                need(str(p, "user_id"), "user_id");
                out.put("result", map("space_id", Long.valueOf(spaceId)));
                out.put("success", true);
                break;
            case "/topapi/role/list":
                // Only the two groups seeded in the constructor are listed, and no endpoint here
                // adds roles, while DingTalk lists the organisation's own roles.
                out.put("result", page(roleGroups, num(p, "offset", 0), num(p, "size", 20), "list", true));
                break;
            case "/topapi/role/addrolesforemps":
            case "/topapi/role/removerolesforemps": {
                List<String> users = Arrays.asList(need(str(p, "userIds"), "userIds").split(","));
                List<Set<String>> roles = new ArrayList<>();
                for (String role : need(str(p, "roleIds"), "roleIds").split(",")) {
                    roles.add(known(roleUsers.get(role.trim()), "角色 " + role));
                }
                for (Set<String> role : roles) {
                    if (path.contains("add")) {
                        role.addAll(users);
                    } else {
                        role.removeAll(users);
                    }
                }
                break;
            }
            case "/file/upload/single":
                out.put("media_id", store(sized(need(file, "file"), num(p, "file_size", 0))));
                break;
            case "/file/upload/transaction": {
                long chunks = num(p, "chunk_numbers", 0);
                need(chunks > 0 && num(p, "file_size", 0) > 0 ? chunks : null, "file_size, chunk_numbers");
                String uploadId = str(p, "upload_id");
                if (uploadId == null) {
                    uploads.put(uploadId = "UP" + next(), new TreeMap<>());
                    sizes.put(uploadId, num(p, "file_size", 0));
                    out.put("upload_id", uploadId);
                    break;
                }
                TreeMap<Long, byte[]> parts = uploads.remove(uploadId);
                known(parts != null && parts.size() == chunks ? parts : null, "上传事务或文件块 " + uploadId);
                ByteArrayOutputStream whole = new ByteArrayOutputStream();
                parts.values().forEach(whole::writeBytes);
                out.put("media_id", store(sized(whole.toByteArray(), sizes.remove(uploadId))));
                break;
            }
            case "/file/upload/chunk": {
                String uploadId = str(p, "upload_id");
                long sequence = need(num(p, "chunk_sequence", 0) > 0 ? num(p, "chunk_sequence", 0) : null, "chunk_sequence");
                known(uploads.get(uploadId), "上传事务 " + uploadId).put(sequence, need(file, "file"));
                break;
            }
            case "/cspace/add": {
                need(str(p, "code"), "code");
                String name = need(str(p, "name"), "name");
                byte[] bytes = known(media.get(str(p, "media_id")), "文件 " + str(p, "media_id"));
                known(spaceId.equals(str(p, "space_id")) ? spaceId : null, "空间 " + str(p, "space_id"));
                out.put("dentry", StubServer.toJson(map("id", next(), "spaceId", spaceId, "parentId", str(p, "folder_id"),
                        "name", name, "size", bytes.length, "contentType", name.substring(name.lastIndexOf('.') + 1))));
                break;
            }
            case "/cspace/add_to_single_chat":
                need(str(p, "userid"), "userid");
                need(str(p, "file_name"), "file_name");
                known(media.get(str(p, "media_id")), "文件 " + str(p, "media_id"));
                break;
            default:
                throw new Fail(40044, "不存在的接口 " + path);
        }
    }

    /** A new instance of a known template, its form values checked against the template's labels. */
    private String create(Map<String, Object> p) {
        String code = str(p, "process_code");
        Map<String, Object> template = known(templates.get(code), "审批模板 " + code);
        String originator = need(str(p, "originator_user_id"), "originator_user_id");
        List<Object> values = new ArrayList<>();
        for (Object v : list(p.get("form_component_values"))) {
            Object name = map(v).get("name");
            Map<String, Object> c = map(known(map(template.get("_form")).get(name), "表单控件 " + name));
            values.add(map("name", name, "value", map(v).get("value"), "id", map(c.get("props")).get("id"),
                    "component_type", c.get("component_name")));
        }
        String id = UUID.randomUUID().toString();
        Date now = new Date();
        // Instances stay RUNNING with an empty result because no endpoint here approves or ends
        // them, unlike DingTalk, where the approvers' actions change both.
        instances.put(id, map("_code", code, "_time", now.getTime(), "title", originator + "提交的" + template.get("name"),
                "status", "RUNNING", "result", "", "originator_userid", originator,
                "create_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now),
                "approver_userids", Arrays.asList(need(str(p, "approvers"), "approvers").split(",")), "form_component_values", values));
        return id;
    }

    private String store(byte[] bytes) {
        String id = "@" + next();
        media.put(id, bytes);
        return id;
    }

    /** One page of items from offset on; the next offset when there is more. */
    private static Map<String, Object> page(List<Object> all, long offset, long size, String name, boolean camel) {
        int from = (int) Math.min(offset, all.size());
        int to = (int) Math.min(offset + size, all.size());
        Map<String, Object> page = map(name, new ArrayList<>(all.subList(from, to)));
        boolean more = to < all.size();
        if (camel) {
            page.put("hasMore", more);
        }
        if (more) {
            page.put(camel ? "nextCursor" : "next_cursor", to);
        }
        return page;
    }

    private String next() {
        return String.valueOf(++ids);
    }

    private static Map<String, Object> map(Object... pairs) {
        if (pairs.length == 1) {
            return pairs[0] == null ? Map.of() : (Map<String, Object>) pairs[0];
        }
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private static List<Object> list(Object value) {
        return value == null ? List.of() : (List<Object>) value;
    }

    /** A parameter as text (numbers without ".0"), null when missing or blank. */
    private static String str(Map<String, Object> p, String key) {
        Object value = p.get(key);
        String text = value instanceof Double ? StubServer.toJson(value) : value == null ? "" : value.toString().trim();
        return text.isEmpty() ? null : text;
    }

    private static long num(Map<String, Object> p, String key, long missing) {
        String text = str(p, key);
        return text == null ? missing : (long) Double.parseDouble(text);
    }

    /** The file must be as long as the file_size it was declared with. */
    private static byte[] sized(byte[] file, long declared) {
        if (file.length != declared) {
            throw new Fail(40035, "不合法的参数 file_size " + declared + ", 文件 " + file.length + " 字节");
        }
        return file;
    }

    private static <T> T need(T value, String name) {
        if (value == null) {
            throw new Fail(40035, "缺少参数 " + name);
        }
        return value;
    }

    private static <T> T known(T value, String what) {
        if (value == null) {
            throw new Fail(40044, "不存在的" + what);
        }
        return value;
    }

    private static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
