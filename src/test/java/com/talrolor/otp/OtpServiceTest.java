/*
 * Runs the application on a random port against a live Cassandra and drives each feature through
 * its HTTP endpoints: registering and logging in systems and customers, activation, request
 * history, password change, and requesting and verifying codes by SMS, app and FIDO. A JDK
 * HttpServer started in the static block receives the application's SMS calls; its address is
 * injected before the context starts, it keeps the last body in lastSms and answers with
 * gatewayCode. Names, phones and system codes carry a random run suffix, so tests and repeated
 * runs do not collide in the shared database.
 */
package com.talrolor.otp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrolor.otp.utils.OtpUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Each job through the HTTP endpoints, against the Cassandra on 127.0.0.1:9042; SMS go to a
 * receiver of the test's own.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class OtpServiceTest {
    private static final HttpServer SMS_GATEWAY;
    /**
     * Volatile, as the server's handler thread writes these fields while the test thread reads
     * them.
     */
    private static volatile String lastSms;
    /**
     * smsRequestAndVerify sets a random id here for accepted messages and a short error code to
     * make sending fail.
     */
    private static volatile String gatewayCode;

    static {
        try {
            // Port 0 lets the system pick a free port.
            SMS_GATEWAY = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        SMS_GATEWAY.createContext("/", exchange -> {
            lastSms = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The reply has the single code field of SmsReponse.
            byte[] reply = ("{\"code\":\"" + gatewayCode + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        SMS_GATEWAY.start();
    }

    @DynamicPropertySource
    static void smsGateway(DynamicPropertyRegistry registry) {
        // Points the application at this receiver; the path does not matter because the handler is
        // bound to "/".
        registry.add("cyber.service.sms.send", () -> "http://127.0.0.1:" + SMS_GATEWAY.getAddress().getPort() + "/send");
    }

    @AfterAll
    static void stopGateway() {
        SMS_GATEWAY.stop(0);
    }

    @Autowired
    private TestRestTemplate rest;
    /**
     * JUnit creates a new instance per test method by default, so each test gets its own suffix.
     */
    private final String run = UUID.randomUUID().toString().substring(0, 8);
    /**
     * Customer passwords by short name, filled by registerCustomer and read by customerToken
     * within the same test.
     */
    private final Map<String, String> passwords = new HashMap<>();

    private Map<String, Object> call(HttpMethod method, String path, String token, Object body) {
        HttpHeaders headers = new HttpHeaders();
        if (token != null) {
            headers.setBearerAuth(token);
        }
        // Every reply is read as a generic map, from which the tests take code, message and data.
        return rest.exchange(path, method, new HttpEntity<>(body, headers), Map.class).getBody();
    }

    private Map<String, Object> post(String path, String token, Object body) {
        return call(HttpMethod.POST, path, token, body);
    }

    private Map<String, Object> registerSystem(String name) {
        // The system code is "HT-" plus name and run, which login passes back to take the
        // system-account path.
        return post("/otp/auth/dangky-hethong", null,
                Map.of("username", name + run, "password", "pw-" + name, "mahethong", "HT-" + name + run, "tenhethong", name));
    }

    private Map<String, Object> login(String username, String password, String mahethong) {
        // Without a system code this logs in as an OTP customer; with one, as a system account
        // with remember set.
        return post("/otp/auth/dangnhap", null, mahethong == null
                ? Map.of("username", username, "password", password, "remember", false)
                : Map.of("username", username, "password", password, "mahethong", mahethong, "remember", true));
    }

    private String systemToken(String name) {
        registerSystem(name);
        return (String) login(name + run, "pw-" + name, "HT-" + name + run).get("data");
    }

    private Map<String, Object> registerCustomer(String token, String name, String phone, int type) {
        // Phone and OTP username carry the run suffix, so the uniqueness checks only see this
        // test's rows.
        Map<String, Object> reply = post("/otp/auth/dangky", token,
                Map.of("userName", name + run, "userName_ht", "ht-" + name + run, "phone", phone + run, "email", name + "@x", "type", type));
        // Only a successful registration has a map as data; on an error passwords stays unchanged.
        if (reply.get("data") instanceof Map) {
            passwords.put(name, (String) ((Map<?, ?>) reply.get("data")).get("password"));
        }
        return reply;
    }

    private String customerToken(String name) {
        return (String) login(name + run, passwords.get(name), null).get("data");
    }

    /** Seconds from the token's issue to its expiry. */
    private static long lifetime(String token) {
        // Decodes the JWT's middle (payload) part with URL-safe Base64, which accepts the missing
        // padding, and pulls exp and iat out by regex; e.g. iat 1000 and exp 87400 give 86400.
        String claims = new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8);
        return Long.parseLong(claims.replaceAll(".*\"exp\":(\\d+).*", "$1")) - Long.parseLong(claims.replaceAll(".*\"iat\":(\\d+).*", "$1"));
    }

    /** Registers a customer of the system and activates it from its app; gives its otpKey. */
    private String activeCustomer(String system, String name, int type) {
        Map<String, Object> customer = row(registerCustomer(system, name, "09", type));
        // Activation needs the registration's makichhoat code and the customer's own token; its
        // data is the otpKey the app keeps.
        return (String) data(post("/otp/khachhang/kichhoat?makichhoat=" + customer.get("makichhoat") + "&MobileToken=mt",
                customerToken(name), null));
    }

    private static Object data(Map<String, Object> reply) {
        // 1000 is the success code; the whole reply is the assertion message, so a failure shows
        // the server's message.
        assertEquals(1000, reply.get("code"), String.valueOf(reply));
        return reply.get("data");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> row(Map<String, Object> reply) {
        return (Map<String, Object>) data(reply);
    }

    private static void assertError(String message, Map<String, Object> reply) {
        // 1001 is the code every refused call is expected to return.
        assertEquals(1001, reply.get("code"));
        assertEquals(message, reply.get("message"));
    }

    private Map<String, Object> verify(String system, String name, long otp) {
        return post("/otp/action/verify", system, Map.of("usernameOtp", name + run, "otp", otp));
    }

    @Test
    void registerSystemAndLogIn() {
        Map<String, Object> saved = row(registerSystem("bank"));
        // The stored password comes back as a bcrypt hash, not the plain text.
        assertTrue(((String) saved.get("password")).startsWith("$2a$"));
        assertError("Username đã tồn tại trong hệ thống này", registerSystem("bank"));
        // A system login with remember set gives a token that lasts 86400 seconds, one day.
        assertEquals(86400, lifetime((String) data(login("bank" + run, "pw-bank", "HT-bank" + run))));
        assertError("Mật khẩu sai", login("bank" + run, "wrong", "HT-bank" + run));
        // Without its system code a system account is looked up as an OTP customer and not found.
        assertError("Không tìm thấy khách hàng otp", login("bank" + run, "pw-bank", null));
    }

    @Test
    void registerCustomers() {
        String system = systemToken("bank");
        Map<String, Object> sms = row(registerCustomer(system, "sms", "01", 1));
        // An SMS customer (type 1) is registered already activated, with an 8-character activation
        // code.
        assertEquals(1, sms.get("trangthaikichhoat"));
        assertEquals(8, ((String) sms.get("makichhoat")).length());
        // An app customer (type 0) starts out not activated.
        assertEquals(0, row(registerCustomer(system, "app", "02", 0)).get("trangthaikichhoat"));
        // A customer token lasts 3600 seconds.
        assertEquals(3600, lifetime(customerToken("sms")));
        assertError("Mật khẩu sai", login("sms" + run, "123456", null));
        assertError("Username OTP đã tồn tại", registerCustomer(system, "sms", "03", 0));
        // A second OTP username for the same system-side username is refused.
        assertError("Khách hàng đã đăng ký OTP tại hệ thống này",
                post("/otp/auth/dangky", system, Map.of("userName", "x" + run, "userName_ht", "ht-sms" + run, "phone", "04", "type", 0)));
        // A phone already registered with this system is refused as well.
        assertError("Sdt đã đăng ký OTP tại hệ thống này",
                post("/otp/auth/dangky", system, Map.of("userName", "y" + run, "userName_ht", "y" + run, "phone", "01" + run, "type", 0)));
        // Types outside 0 to 2 are refused.
        assertError("Loại xác thực không hợp lệ", registerCustomer(system, "bad", "05", 5));
        // Without a system token nobody can register customers.
        assertError("Không tìm được tài khoản quản trị", registerCustomer(null, "anon", "06", 0));
    }

    @Test
    void cancelCustomer() {
        String system = systemToken("bank");
        registerCustomer(system, "app", "01", 0);
        // A different system cannot cancel this system's customer.
        assertError("Không tìm thấy Khách hàng OTP", post("/otp/auth/huydangky/app" + run, systemToken("other"), null));
        // Cancelling sets the state to 2, after which the customer can no longer log in.
        assertEquals(2, row(post("/otp/auth/huydangky/app" + run, system, null)).get("trangthaikichhoat"));
        assertError("Không tìm thấy khách hàng otp", login("app" + run, passwords.get("app"), null));
    }

    @Test
    void activateAndDeactivate() {
        String system = systemToken("bank");
        Map<String, Object> customer = row(registerCustomer(system, "app", "01", 0));
        String token = customerToken("app");
        String activate = "/otp/khachhang/kichhoat?MobileToken=mt&makichhoat=";
        assertError("Mã kích hoạt không chính xác", post(activate + "WRONG", token, null));
        // The first activation with the right code returns the otpKey given at registration; a
        // second one is refused.
        assertEquals(customer.get("otpKey"), data(post(activate + customer.get("makichhoat"), token, null)));
        assertError("Khách hàng OTP đã được kích hoạt", post(activate + customer.get("makichhoat"), token, null));
        // Deactivating sets the state back to 0, and deactivating again is refused.
        assertEquals(0, row(post("/otp/khachhang/huykichhoat", token, null)).get("trangthaikichhoat"));
        assertError("Khách hàng OTP chưa được kích hoạt", post("/otp/khachhang/huykichhoat", token, null));
    }

    @Test
    void findBySystemUsernameAndOwnDetails() {
        String system = systemToken("bank");
        registerCustomer(system, "app", "01", 0);
        // A system finds its customer by the system-side username; an unknown one gives 1001.
        assertEquals("app" + run, row(post("/otp/khachhang/khachhangotp/ht-app" + run, system, null)).get("usernameotp"));
        assertEquals(1001, post("/otp/khachhang/khachhangotp/nobody" + run, system, null).get("code"));
        // With its own token a customer reads its own record by GET.
        Map<String, Object> own = row(call(HttpMethod.GET, "/otp/khachhang/khachhangotp", customerToken("app"), null));
        assertEquals("01" + run, own.get("phone"));
        assertEquals(0, own.get("trangthai"));
    }

    @Test
    void requestHistory() {
        String system = systemToken("bank");
        activeCustomer(system, "app", 0);
        String token = customerToken("app");
        String history = "/otp/khachhang/getlistkhyeucau?limit=5";
        // Before any request the history is empty and only a message comes back.
        assertEquals("Không tìm thấy thông tin", call(HttpMethod.GET, history, token, null).get("message"));
        // The request body is the bare OTP username string, not a JSON object.
        post("/otp/action/request", system, "app" + run);
        assertEquals(1, ((List<?>) data(call(HttpMethod.GET, history, token, null))).size());
        // The test expects a date far ahead to keep the request just made and a date in 2000 to
        // leave nothing.
        assertEquals(1, ((List<?>) data(call(HttpMethod.GET, history + "&date=2099-01-01 10:00:00.000", token, null))).size());
        assertEquals("Không tìm thấy thông tin",
                call(HttpMethod.GET, history + "&date=2000-01-01 10:00:00.000", token, null).get("message"));
        TimeZone zone = TimeZone.getDefault();
        // E.g. at 03:xx UTC the offset is +9, where it is 12:xx; the offset stays between -11 and
        // +12.
        ZoneOffset noon = ZoneOffset.ofHours(12 - LocalTime.now(ZoneOffset.UTC).getHour()); // where it is now about noon
        // Server and test run in one JVM, so this also changes the application's default zone.
        TimeZone.setDefault(TimeZone.getTimeZone(noon));
        try {
            // A date of today at 12:00 in that zone is expected to still find the request just
            // made.
            assertEquals(1, ((List<?>) data(call(HttpMethod.GET, history + "&date=" + LocalDate.now(noon) + " 12:00:00.000", token, null))).size());
        } finally {
            // Restores the zone so later tests in the same JVM are unaffected.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    void changePassword() {
        registerCustomer(systemToken("bank"), "app", "01", 0);
        String token = customerToken("app");
        assertError("Mật khẩu sai", call(HttpMethod.PUT, "/otp/khachhang/changpassword?old_password=bad&new_password=n3w", token, null));
        // Success is all that is checked here; the login below proves the new password took
        // effect.
        data(call(HttpMethod.PUT, "/otp/khachhang/changpassword?old_password=" + passwords.get("app") + "&new_password=n3w", token, null));
        // A JWT contains dots, which tells a token from an error text.
        assertTrue(((String) data(login("app" + run, "n3w", null))).contains("."));
    }

    @Test
    void smsRequestAndVerify() throws InterruptedException {
        String system = systemToken("bank");
        registerCustomer(system, "sms", "01", 1);
        gatewayCode = UUID.randomUUID().toString();
        // Three rounds show each request gives a fresh code that works once.
        for (int i = 0; i < 3; i++) {
            long sent = System.currentTimeMillis();
            assertEquals(true, data(post("/otp/action/request", system, "sms" + run)));
            assertTrue(lastSms.contains("\"phone\":\"01" + run + "\""));
            // The code is taken from the numeric sms field of the body the application sent.
            long otp = Long.parseLong(lastSms.replaceAll(".*\"sms\":(\\d+).*", "$1"));
            // (otp + 1) % 1000000 always differs from otp, so this wrong code must be refused.
            assertEquals(false, data(verify(system, "sms", (otp + 1) % 1000000)));
            if (i == 0) { // the code is typed in after its 30-second step is over
                // Sleeps until 100 ms past the end of the step the code was sent in; sent =
                // 1000010000 is in step 33333, so the wake-up is at 1000020100.
                Thread.sleep((sent / 30000 + 1) * 30000 + 100 - System.currentTimeMillis());
            }
            assertEquals(true, data(verify(system, "sms", otp)));
            // A code that has been accepted is refused the second time.
            assertEquals(false, data(verify(system, "sms", otp)));
        }
        gatewayCode = "E01";
        // A gateway error code makes the request report false.
        assertEquals(false, data(post("/otp/action/request", system, "sms" + run)));
    }

    @Test
    void appChecksRequestAndVerifies() throws Exception {
        String system = systemToken("bank");
        String otpKey = activeCustomer(system, "app", 0);
        String token = customerToken("app");
        // "0" means no request is waiting for the app.
        assertEquals("0", data(call(HttpMethod.GET, "/otp/action/checkrequest", token, null)));
        assertEquals(true, data(post("/otp/action/request", system, "app" + run)));
        String session = (String) data(call(HttpMethod.GET, "/otp/action/checkrequest", token, null));
        assertNotEquals("0", session);
        // The app's code uses otpKey with the session string appended as its Base32 secret.
        assertEquals(true, data(verify(system, "app", OtpUtils.generateCurrentNumber(otpKey + session))));
        // A verified request no longer waits.
        assertEquals("0", data(call(HttpMethod.GET, "/otp/action/checkrequest", token, null)));
    }

    @Test
    void fidoAndUnknownCustomers() {
        String system = systemToken("bank");
        activeCustomer(system, "fido", 2);
        // A FIDO customer's request is accepted as well.
        assertEquals(true, data(post("/otp/action/request", system, "fido" + run)));
        // Requesting for an unknown OTP username is refused.
        assertError("Không tìm thấy khách hàng", post("/otp/action/request", system, "nobody" + run));
    }
}
