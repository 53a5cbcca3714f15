/*
 * Stand-in for the Alipay open-platform gateway (openapi.alipay.com/gateway.do), not the real service.
 * A billing stand-in that takes no money: it records the trades whose wap or page-pay form
 * (alipay.trade.wap.pay, alipay.trade.page.pay) is posted to it and answers alipay.trade.query with
 * WAIT_BUYER_PAY for a recorded trade, ACQ.TRADE_NOT_EXIST for an unknown one. Every answer is signed
 * RSA2 over the exact text of its *_response value, with the stand-in's own key pair made at first
 * start: target/alipay-public.key (base64 X.509, the tests' pay.alipay.publicKey) and
 * target/alipay-private.key (base64 PKCS#8; only the tests read it, to sign payment notifications
 * as the gateway would).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class AlipayStub implements HttpHandler {

    public static final String[] HOSTS = {"openapi.alipay.com"};

    /** Recorded trades by out_trade_no and by trade_no. */
    private final Map<String, Map<String, Object>> trades = new ConcurrentHashMap<>();

    private final AtomicLong sequence = new AtomicLong();

    private final PrivateKey key;

    public AlipayStub() throws IOException, GeneralSecurityException {
        Path publicKey = Paths.get("target/alipay-public.key");
        Path privateKey = Paths.get("target/alipay-private.key");
        if (!Files.exists(privateKey)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair pair = generator.generateKeyPair();
            Files.write(publicKey, Base64.getEncoder().encode(pair.getPublic().getEncoded()));
            Files.write(privateKey, Base64.getEncoder().encode(pair.getPrivate().getEncoded()));
        }
        key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(Files.readAllBytes(privateKey))));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void handle(HttpExchange exchange) throws IOException {
        // system parameters come in the query string, biz_content in the form body
        Map<String, String> params = StubServer.params(exchange.getRequestURI().getRawQuery());
        params.putAll(StubServer.params(new String(StubServer.body(exchange), StandardCharsets.UTF_8)));
        String method = params.getOrDefault("method", "");
        Map<String, Object> biz = (Map<String, Object>) StubServer.parseJson(params.getOrDefault("biz_content", "{}"));
        Object outTradeNo = biz.get("out_trade_no");
        if (method.equals("alipay.trade.wap.pay") || method.equals("alipay.trade.page.pay")) {
            String page = "缺少参数 out_trade_no";
            if (outTradeNo != null) {
                Map<String, Object> trade = new LinkedHashMap<>();
                trade.put("trade_no", String.format("%tY%<tm%<td22%010d", System.currentTimeMillis(), sequence.incrementAndGet()));
                trade.put("out_trade_no", outTradeNo);
                trade.put("trade_status", "WAIT_BUYER_PAY");
                trade.put("total_amount", biz.get("total_amount"));
                trades.put(String.valueOf(outTradeNo), trade);
                trades.put((String) trade.get("trade_no"), trade);
                page = "收银台: 订单 " + outTradeNo + " 金额 " + biz.get("total_amount") + " 待支付";
            }
            StubServer.send(exchange, 200, "text/html; charset=UTF-8", "<html><body>" + page + "</body></html>");
            return;
        }
        String root = "error_response";
        Map<String, Object> answer = new LinkedHashMap<>();
        if (method.equals("alipay.trade.query")) {
            root = "alipay_trade_query_response";
            Map<String, Object> trade = trades.get(String.valueOf(outTradeNo != null ? outTradeNo : biz.get("trade_no")));
            answer.put("code", trade == null ? "40004" : "10000");
            answer.put("msg", trade == null ? "Business Failed" : "Success");
            if (trade == null) {
                answer.put("sub_code", "ACQ.TRADE_NOT_EXIST");
                answer.put("sub_msg", "交易不存在");
            } else {
                answer.putAll(trade);
            }
        } else {
            answer.put("code", "40002");
            answer.put("msg", "Invalid Arguments");
            answer.put("sub_code", "isv.invalid-method");
            answer.put("sub_msg", "不存在的方法名");
        }
        String content = StubServer.toJson(answer);
        StubServer.send(exchange, 200, "application/json; charset=UTF-8",
                "{\"" + root + "\":" + content + ",\"sign\":" + StubServer.json(sign(content)) + "}");
    }

    /** SHA256withRSA signature of the text, base64, as the gateway signs its answers. */
    private String sign(String content) {
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(key);
            signature.update(content.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
