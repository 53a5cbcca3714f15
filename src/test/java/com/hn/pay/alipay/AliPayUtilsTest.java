/*
 * Tests AliPayUtils with a merchant RSA key pair generated per run and a gateway public key read
 * from a file, both stored in hn_config through GenUtils.alipay. The app-pay test checks the order
 * string's fields and verifies its signature with the merchant's public key. The wap and PC tests
 * post the returned HTML forms and then query the trades. The notification tests sign parameters
 * with the gateway's private key and check that AliPayUtils accepts them only while unchanged and
 * only for TRADE_SUCCESS.
 */
package com.hn.pay.alipay;

import static org.junit.jupiter.api.Assertions.*;

import cn.hutool.core.codec.Base64;
import cn.hutool.core.util.ReUtil;
import cn.hutool.db.Db;
import cn.hutool.db.ds.DSFactory;
import cn.hutool.http.HtmlUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import com.alipay.api.domain.AlipayTradeAppPayModel;
import com.alipay.api.domain.AlipayTradePagePayModel;
import com.alipay.api.domain.AlipayTradeWapPayModel;
import com.alipay.api.internal.util.AlipaySignature;
import com.alipay.api.response.AlipayTradeQueryResponse;
import com.hn.utils.generate.GenUtils;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** Runs against the Alipay gateway stand-in (stubs/src/AlipayStub.java) and its key pair in stubs/target. */
class AliPayUtilsTest {

    /**
     * The private half is stored as the merchant key, and the public half later verifies what
     * appPay signed.
     */
    static KeyPair merchant;

    @BeforeAll
    static void config() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        merchant = generator.generateKeyPair();
        GenUtils gen = GenUtils.init(DSFactory.get());
        // an RSA key is longer than the varchar(100) config_value GenUtils creates: widen the test table
        Db.use().execute("alter table hn_config modify config_value text");
        // The gateway's public key and the merchant's private key go in as base64 text. The
        // remaining strings are an app id and three URLs.
        gen.alipay("2021000000000001", gateway("public"), Base64.encode(merchant.getPrivate().getEncoded()),
                "https://openapi.alipay.com/gateway.do", "https://shop.hn.test/return", "https://shop.hn.test/notify");
    }

    /** Half of the stand-in's key pair (base64). */
    static String gateway(String half) throws Exception {
        // The path is relative, so it resolves against the working directory and the tests must
        // run from the project root.
        return Files.readString(Path.of("stubs/target/alipay-" + half + ".key"));
    }

    @Test
    void appPayGivesTheOrderStringSignedByTheMerchant() throws Exception {
        AlipayTradeAppPayModel model = new AlipayTradeAppPayModel();
        model.setOutTradeNo("APP1");
        model.setTotalAmount("0.01");
        model.setSubject("测试");
        model.setTimeoutExpress("2h");
        // form-encoded: "+" stands for a space
        Map<String, String> order = HttpUtil.decodeParamMap(AliPayUtils.appPay(model).replace("+", "%20"), StandardCharsets.UTF_8);
        JSONObject biz = JSONUtil.parseObj(order.get("biz_content"));
        assertEquals("APP1", biz.getStr("out_trade_no"));
        assertEquals("0.01", biz.getStr("total_amount"));
        // The model asked for 2h, but biz_content carries 30m, so appPay puts its own timeout in
        // place of the model's.
        assertEquals("30m", biz.getStr("timeout_express"));
        // Passing rsaCheckV2 with the merchant's public key shows that appPay signed with the
        // configured private key.
        assertTrue(AlipaySignature.rsaCheckV2(order, Base64.encode(merchant.getPublic().getEncoded()), "UTF-8", "RSA2"));
    }

    @Test
    void postedPayFormsGiveUnpaidTradesAndAnUnknownTradeIsNotFound() throws Exception {
        // nanoTime suffixes give new trade numbers on every run, so trades left by earlier runs do
        // not collide with these.
        String wapNo = "WAP" + System.nanoTime(), pcNo = "PC" + System.nanoTime();
        AlipayTradeWapPayModel wap = new AlipayTradeWapPayModel();
        wap.setOutTradeNo(wapNo);
        wap.setTotalAmount("1.00");
        wap.setSubject("测试");
        AlipayTradePagePayModel pc = new AlipayTradePagePayModel();
        pc.setOutTradeNo(pcNo);
        pc.setTotalAmount("2.00");
        pc.setSubject("测试");
        pc.setProductCode("FAST_INSTANT_TRADE_PAY");
        MockHttpServletResponse wapForm = new MockHttpServletResponse(), pcForm = new MockHttpServletResponse();
        AliPayUtils.wapPay(wapForm, wap);
        AliPayUtils.pcPay(pcForm, pc);
        // Posting the forms is what creates the trades, so the queries below can only find them
        // after this.
        submit(wapForm);
        submit(pcForm);
        for (String no : new String[]{wapNo, pcNo}) {
            AlipayTradeQueryResponse trade = AliPayUtils.tradeQuery(no, null);
            // A trade that exists but is unpaid reports WAIT_BUYER_PAY. The raw body serves as the
            // failure message.
            assertEquals("WAIT_BUYER_PAY", trade.getTradeStatus(), trade.getBody());
            assertEquals(no, trade.getOutTradeNo());
        }
        // An unknown trade number gives an unsuccessful response with sub code ACQ.TRADE_NOT_EXIST
        // instead of an exception.
        AlipayTradeQueryResponse unknown = AliPayUtils.tradeQuery("NONE" + System.nanoTime(), null);
        assertFalse(unknown.isSuccess());
        assertEquals("ACQ.TRADE_NOT_EXIST", unknown.getSubCode());
    }

    /** Posts the auto-submitting form the response holds to its action, as a browser would. */
    static void submit(MockHttpServletResponse response) throws Exception {
        String form = response.getContentAsString();
        // The form must end with the script that submits it on load, which is what lets a browser
        // send it on.
        assertTrue(form.endsWith("<script>document.forms[0].submit();</script>"), form);
        Map<String, Object> fields = new HashMap<>();
        // Collects each input's name and value. The values are HTML-escaped in the page, so they
        // are unescaped before posting.
        Matcher m = Pattern.compile("name=\"(\\w+)\" value=\"(.*?)\"").matcher(form);
        while (m.find()) {
            fields.put(m.group(1), HtmlUtil.unescape(m.group(2)));
        }
        // The action URL is unescaped too, because characters such as & in it may appear as
        // entities.
        assertTrue(HttpRequest.post(HtmlUtil.unescape(ReUtil.get("action=\"(.*?)\"", form, 1))).form(fields).execute().isOk(), form);
    }

    @Test
    void notificationSignedWithTheConfiguredKeyPassesUntilAValueChanges() throws Exception {
        Map<String, String> signed = notification("TRADE_SUCCESS");
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/notify");
        request.setParameters(signed);
        // toMap turns the request parameters back into a string map equal to the signed one, with
        // sign and sign_type included.
        Map<String, String> params = AliPayUtils.toMap(request);
        assertEquals(signed, params);
        assertTrue(AliPayUtils.signCheck(params));
        // signCheck drops sign and sign_type from the map it is given: change a fresh signed copy
        Map<String, String> changed = notification("TRADE_SUCCESS");
        // Changing one value after signing must make the check fail.
        changed.put("total_amount", "0.02");
        assertFalse(AliPayUtils.signCheck(changed));
    }

    @Test
    void tradeStatusCheckPassesOnlyASignedTradeSuccess() throws Exception {
        // A correctly signed notification still fails when trade_status is anything but
        // TRADE_SUCCESS.
        assertTrue(AliPayUtils.tradeStatusCheck(notification("TRADE_SUCCESS")));
        assertFalse(AliPayUtils.tradeStatusCheck(notification("WAIT_BUYER_PAY")));
    }

    /**
     * A payment notification as the gateway sends it: signed with the stand-in's private key, whose
     * public half is pay.alipay.publicKey (here the test plays the gateway's notifier).
     */
    static Map<String, String> notification(String status) throws Exception {
        // The map is a mutable copy, since sign is added to it below.
        Map<String, String> params = new HashMap<>(Map.of("notify_id", "n1", "out_trade_no", "APP1", "total_amount", "0.01",
                "trade_status", status, "charset", "UTF-8", "sign_type", "RSA2"));
        // Signs the parameters' check content with the gateway's private key using RSA2, as the
        // gateway would sign a notification.
        params.put("sign", AlipaySignature.rsaSign(AlipaySignature.getSignCheckContentV1(params), gateway("private"), "UTF-8", "RSA2"));
        return params;
    }
}
