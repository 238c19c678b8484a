// Stand-in for the SMS provider's HTTP API, which cannot be had here. It does not send texts:
// each POSTed message {"phone":..,"sms":..,"typeof":..} gets a new id, answered as {"code":"<id>"}
// and printed with its phone and text; a message with no phone gets the short error code "E01".
// Run: java stubs/SmsGateway.java <port>   (listens on 127.0.0.1, any path)
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsGateway {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String phone = field(body, "phone"), sms = field(body, "sms");
            String code = "E01";
            if (phone != null) {
                code = UUID.randomUUID().toString();
                System.out.println("SMS " + code + " to " + phone + ": " + sms);
            }
            byte[] reply = ("{\"code\":\"" + code + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        System.out.println("SMS gateway stand-in on 127.0.0.1:" + args[0]);
    }

    /** The value of a top-level JSON field, string or number; null when absent or null. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(\"([^\"]*)\"|[-0-9.]+)").matcher(json);
        return m.find() ? (m.group(2) != null ? m.group(2) : m.group(1)) : null;
    }
}
