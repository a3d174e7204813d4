package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's backend (accounts, devices, banners, recipes, shop), JDK only, state in
 * memory, seeded from data.json (path in the system property stubserver.data, default
 * stubs/server/data.json). It answers the paths of both request layers (common.HttpService and
 * util.http.HttpService); SMS codes it would text are written to System.out. Other GETs are web
 * pages the app opens: they get a plain HTML page. Paths under /img/ get a generated PNG.
 */
public final class StubServer {

    private static final String OK = "1";
    private static final String FAIL = "0";

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();

    /** Seed data as read; lists that never change are served from it. */
    private final JsonObject seed;
    private final Map<String, JsonObject> accounts = new LinkedHashMap<String, JsonObject>();
    private final Map<String, String> accountByToken = new HashMap<String, String>();
    /** Codes texted, by purpose + ":" + phone. */
    private final Map<String, String> smsCodes = new HashMap<String, String>();
    private final List<JsonObject> devices = new ArrayList<JsonObject>();
    private int nextUid = 1;
    /** issue 3: images uploaded (avatars), by the path they are served at. */
    private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();

    private StubServer(int port, JsonObject seed) throws IOException {
        this.seed = seed;
        for (JsonElement e : array(seed, "accounts")) {
            addAccount(e.getAsJsonObject().deepCopy());
        }
        for (JsonElement e : array(seed, "devices")) {
            devices.add(e.getAsJsonObject().deepCopy());
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
    }

    /** Starts on port (0 = a free port) with the data file named by stubserver.data. */
    public static StubServer start(int port) throws IOException {
        Path data = Paths.get(System.getProperty("stubserver.data", "stubs/server/data.json"));
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(data), StandardCharsets.UTF_8))
                .getAsJsonObject();
        StubServer server = new StubServer(port, seed);
        server.http.start();
        log("listening on http://127.0.0.1:" + server.port() + " (data " + data.toAbsolutePath() + ")");
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** args[0]: port (default 18080). */
    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
    }

    // ------------------------------------------------------------------ dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = params(ex);
            log(ex.getRequestMethod() + " " + path);
            JsonElement reply;
            synchronized (this) {
                reply = api(ex, path, p);
            }
            if (reply != null) {
                send(ex, 200, "application/json; charset=UTF-8", gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/oauth2.0/me")) { // issue 3
                send(ex, 200, "text/plain; charset=UTF-8", qqMe(p).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/img/")) {
                send(ex, 200, "image/png", uploads.containsKey(path) ? uploads.get(path) : image(path));
            } else if (isApiPath(path) || !"GET".equals(ex.getRequestMethod())) {
                send(ex, 404, "application/json; charset=UTF-8",
                        gson.toJson(fail("未实现: " + path)).getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "text/html; charset=UTF-8", page(path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            log("error: " + e);
            send(ex, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The reply to an API path, or null when path is not one this server answers. */
    private JsonElement api(HttpExchange ex, String path, Map<String, String> p) {
        switch (path) {
            // account
            case "/calretec/user/token/init":
                return topicReply();
            case "/calretec/user/register/checkcode":
                return sendCode("register", p.get("phone"), false);
            case "/calretec/user/resetpassword/checkcode":
                return sendCode("reset", p.get("phone"), true);
            case "/calretec/user/register":
                return register(p);
            case "/calretec/user/resetpassword":
                return resetPassword(p);
            case "/calretec/user/login":
                return login(ex, p);
            case "/calretec/user/loginout":
                return logout(p);
            case "/calretec/user/loginchannelid":
                return bindChannel(p);
            case "/calretec/user/info":
                return userInfo(ex, p);
            // home
            case "/menu/query/banner/list":
                return ok(absolute(ex, array(seed, "banners").deepCopy(), "bannerurl", "bannerlocation"));
            case "/calretec/device/product/list":
                return catalogue(ex);
            case "/menu/list":
                return recipes(ex);
            case "/m-wap/api/product/recommend":
                return absolute(ex, array(seed, "shopProducts").deepCopy(), "image", "product");
            // devices
            case "/calretec/device/list":
                return myDevices(ex, p);
            case "/calretec/device/control/get":
                return deviceState(p);
            // shop
            case "/m/Login":
                return shopLogin(p);
            case "/m-wap/api/member/orderCount":
                return orderCount(p);
            // --- issue 3: accounts
            case "/calretec/user/third/thirdlogin":
                return thirdLogin(ex, p);
            case "/calretec/user/validatePassword":
                return validatePassword(p);
            case "/calretec/user/changepassword":
                return changePassword(p);
            case "/calretec/user/third/checkcodeThird":
                return sendCode("bind", p.get("phone"), accounts.containsKey(p.get("phone")));
            case "/calretec/user/changephone":
            case "/app/user/third/userbindingphone":
                return bindPhone(p);
            case "/calretec/user/perfectinfo":
                return perfectInfo(p);
            case "/calretec/user/uploadavatar":
                return uploadAvatar(ex);
            case "/m-wap/api/member/payPassword/code":
            case "/m-wap/api/member/payPassword/reset":
                return payPassword(path.endsWith("code"), p);
            // --- end issue 3
            default:
                return null;
        }
    }

    private static boolean isApiPath(String path) {
        return path.startsWith("/calretec/") || path.startsWith("/menu/") || path.startsWith("/sap/")
                || path.startsWith("/iotppm/") || path.startsWith("/app/") || path.startsWith("/webapp/AppUpdate/")
                || path.startsWith("/m-wap/api/") || path.startsWith("/oauth2.0/") || path.startsWith("/m/")
                || path.startsWith("/meishiwang/");
    }

    // ------------------------------------------------------------------ account

    private JsonObject topicReply() {
        JsonObject data = new JsonObject();
        data.addProperty("id", "u/s/" + hex(8));
        return ok(data);
    }

    /** Texts (logs) a 6-digit code; mustExist: the phone must (reset) or must not (register) have an account. */
    private JsonObject sendCode(String purpose, String phone, boolean mustExist) {
        if (!isPhone(phone)) {
            return fail("手机号格式不正确");
        }
        if (mustExist != accounts.containsKey(phone)) {
            return fail(mustExist ? "该手机号未注册" : "该手机号已注册");
        }
        String code = String.valueOf(100000 + random.nextInt(900000));
        smsCodes.put(purpose + ":" + phone, code);
        log("SMS to " + phone + ": 您的验证码是 " + code);
        return ok("短信发送成功");
    }

    /** Checks and uses up a texted code. */
    private boolean takeCode(String purpose, String phone, String code) {
        String sent = smsCodes.get(purpose + ":" + phone);
        if (sent == null || !sent.equals(code)) {
            return false;
        }
        smsCodes.remove(purpose + ":" + phone);
        return true;
    }

    private JsonObject register(Map<String, String> p) {
        String phone = p.get("account");
        String password = p.get("password");
        if (!isPhone(phone)) {
            return fail("手机号格式不正确");
        }
        if (accounts.containsKey(phone)) {
            return fail("该手机号已注册");
        }
        if (password == null || password.length() < 6) {
            return fail("密码格式不正确");
        }
        if (!takeCode("register", phone, p.get("checkcode"))) {
            return fail("验证码错误");
        }
        JsonObject account = new JsonObject();
        account.addProperty("account", phone);
        account.addProperty("password", password);
        account.addProperty("phone", phone);
        addAccount(account);
        log("registered " + phone);
        return ok("注册成功");
    }

    private JsonObject resetPassword(Map<String, String> p) {
        String phone = p.get("phone");
        JsonObject account = accounts.get(phone);
        if (account == null) {
            return fail("该手机号未注册");
        }
        if (!takeCode("reset", phone, p.get("checkcode"))) {
            return fail("验证码错误");
        }
        account.addProperty("password", p.get("password"));
        return ok("重置密码成功");
    }

    private JsonObject login(HttpExchange ex, Map<String, String> p) {
        JsonObject account = accounts.get(p.get("account"));
        if (account == null) {
            return fail("账号不存在");
        }
        if (!str(account, "password").equals(p.get("password"))) {
            return fail("密码错误");
        }
        kickOut(account, p.get("mqttTopic"));
        String token = hex(16);
        accountByToken.put(token, str(account, "account"));
        if (p.containsKey("mqttTopic")) {
            account.addProperty("topic", p.get("mqttTopic"));
        }
        log("login " + str(account, "account"));
        JsonObject data = profile(ex, account);
        data.addProperty("token", token);
        return ok(data);
    }

    // --- issue 3: accounts (kick-out, phone binding, profile, passwords, third-party login)

    /** A login of account from another session (topic) ends its sessions: 10001 to the old topic. */
    private void kickOut(JsonObject account, String topic) {
        String old = str(account, "topic");
        if (old.isEmpty() || old.equals(topic) || !accountByToken.values().removeIf(str(account, "account")::equals)) {
            return;
        }
        JsonObject message = new JsonObject();
        message.addProperty("ejcloud_message_type", 10001);
        message.addProperty("ejcloud_message_message", "您的账号已在别处登录,请重新登录");
        message.addProperty("ejcloud_message_receiver", account.get("uid").getAsInt());
        MqttPublisher.publish(old, gson.toJson(message));
    }

    /** Finds or makes the account of a third-party identity ("wx_"/"qq_"/"sina_" + id); it has no phone until one is bound. */
    private JsonObject thirdLogin(HttpExchange ex, Map<String, String> p) {
        String third = p.get("thirdType") + ":" + p.get("thirdId");
        if (p.get("thirdId") == null || p.get("thirdId").isEmpty()) {
            return fail("授权失败");
        }
        JsonObject account = null;
        for (JsonObject a : accounts.values()) {
            if (third.equals(str(a, "third"))) {
                account = a;
            }
        }
        if (account == null) {
            account = new JsonObject();
            account.addProperty("account", "third_" + p.get("thirdType") + "_" + p.get("thirdId"));
            account.addProperty("phone", "");
            account.addProperty("third", third);
            account.addProperty("nickname", p.get("username") == null ? "" : p.get("username"));
            account.addProperty("uicon", p.get("icon") == null ? "" : p.get("icon"));
            account.addProperty("password", "");
            addAccount(account);
            log("third-party account " + third);
        }
        p.put("password", str(account, "password"));
        p.put("account", str(account, "account"));
        return login(ex, p);
    }

    private JsonObject validatePassword(Map<String, String> p) {
        JsonObject account = user(p);
        if (account == null) {
            return notLoggedIn();
        }
        return str(account, "password").equals(p.get("password")) ? ok("密码正确") : fail("密码错误");
    }

    private JsonObject changePassword(Map<String, String> p) {
        JsonObject account = user(p);
        if (account == null) {
            return notLoggedIn();
        }
        if (!str(account, "password").equals(p.get("password"))) {
            return fail("原密码错误");
        }
        account.addProperty("password", p.get("newpassword"));
        return ok("修改密码成功");
    }

    /**
     * Binds the texted phone to the logged-in account, which is then logged in by that phone. A
     * third-party account whose phone already has an account joins it (isNewUser false); one that
     * gets a new phone gets the phone's last 8 digits as password (isNewUser true).
     */
    private JsonObject bindPhone(Map<String, String> p) {
        JsonObject account = user(p);
        String phone = p.containsKey("phone") ? p.get("phone") : p.get("account");
        if (account == null) {
            return notLoggedIn();
        }
        if (!takeCode("bind", phone, p.get("checkcode"))) {
            return fail("验证码错误");
        }
        JsonObject owner = accounts.get(phone);
        boolean newUser = owner == null;
        if (owner != null && (!str(account, "third").isEmpty() && str(owner, "third").isEmpty())) {
            owner.addProperty("third", str(account, "third"));
            accounts.remove(str(account, "account"));
            accountByToken.put(p.get("token"), phone);
            account = owner;
        } else if (owner != null) {
            return fail("该手机号已注册");
        } else {
            accounts.remove(str(account, "account"));
            if (str(account, "password").isEmpty()) {
                account.addProperty("password", phone.substring(phone.length() - 8));
            }
            account.addProperty("account", phone);
            account.addProperty("phone", phone);
            accounts.put(phone, account);
            accountByToken.replaceAll((token, name) -> token.equals(p.get("token")) ? phone : name);
        }
        log("bound phone " + phone + " to uid " + account.get("uid"));
        JsonObject data = new JsonObject();
        data.addProperty("mobile", phone);
        data.addProperty("account", phone);
        data.addProperty("userId", account.get("uid").getAsString());
        JsonObject reply = ok(data);
        reply.addProperty("isNewUser", newUser);
        return reply;
    }

    private JsonObject perfectInfo(Map<String, String> p) {
        JsonObject account = user(p);
        if (account == null) {
            return notLoggedIn();
        }
        for (String key : new String[]{"name", "nickname", "birthday", "contact", "weight", "height"}) {
            if (p.containsKey(key)) {
                account.addProperty(key, p.get(key));
            }
        }
        if (p.containsKey("sex")) {
            account.addProperty("sex", Integer.parseInt(p.get("sex")));
        }
        return ok("保存成功");
    }

    /** A multipart upload: the form fields and the image; data is the avatar's new URL path. */
    private JsonObject uploadAvatar(HttpExchange ex) {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String body;
        try {
            body = new String(readAll(ex.getRequestBody()), StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Map<String, String> p = new HashMap<String, String>();
        byte[] image = null;
        for (String part : body.split("--" + type.substring(type.indexOf("boundary=") + 9))) {
            int head = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (head < 0 || name < 0 || name > head) {
                continue;
            }
            String content = part.substring(head + 4, Math.max(head + 4, part.length() - 2));
            if (part.substring(0, head).contains("filename=")) {
                image = content.getBytes(StandardCharsets.ISO_8859_1);
            } else {
                p.put(part.substring(name + 6, part.indexOf('"', name + 6)), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        JsonObject account = user(p);
        if (account == null) {
            return notLoggedIn();
        }
        if (image == null || image.length == 0) {
            return fail("没有图片");
        }
        String path = "/img/avatar-" + account.get("uid").getAsString() + "-" + hex(4) + ".png";
        uploads.put(path, image);
        account.addProperty("uicon", path);
        return ok(absolute(ex, path));
    }

    /** The shop's pay password of the shop user (userName): a code texted to its phone, then the reset. */
    private JsonObject payPassword(boolean code, Map<String, String> p) {
        JsonObject account = accounts.get(p.get("userName"));
        JsonObject reply = new JsonObject();
        String phone = p.get("phone");
        String refusal = account == null ? "用户不存在" : !str(account, "phone").equals(phone) ? "手机号与账号不符"
                : code ? null : !takeCode("pay", phone, p.get("code")) ? "验证码错误"
                : p.get("password") == null || !p.get("password").matches("\\d{6}") ? "支付密码为6位数字" : null;
        if (refusal == null && code) {
            sendCode("pay", phone, true);
        } else if (refusal == null) {
            account.addProperty("payPassword", p.get("password"));
        }
        reply.addProperty("success", refusal == null);
        reply.addProperty("msg", refusal != null ? refusal : code ? "验证码已发送" : "支付密码重置成功");
        return reply;
    }

    /** QQ's OAuth "me": the openid and unionid of an access token (its user before the dot), as JSONP. */
    private String qqMe(Map<String, String> p) {
        String token = String.valueOf(p.get("access_token"));
        if (!token.contains(".")) {
            return "callback( {\"error\":100016,\"error_description\":\"access token check failed\"} );";
        }
        String openId = token.substring(0, token.indexOf('.'));
        return "callback( {\"client_id\":\"stub\",\"openid\":\"" + openId + "\",\"unionid\":\"U" + openId + "\"} );";
    }

    // --- end issue 3

    private JsonObject logout(Map<String, String> p) {
        String account = accountByToken.remove(p.get("token"));
        if (account != null) {
            log("logout " + account);
        }
        return ok("退出登录成功");
    }

    private JsonObject bindChannel(Map<String, String> p) {
        JsonObject account = user(p);
        if (account == null) {
            return notLoggedIn();
        }
        for (String key : new String[]{"channelId", "registrationId", "mqttTopic"}) {
            if (p.containsKey(key)) {
                account.addProperty(key, p.get(key));
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("id", str(account, "topic"));
        return ok(data);
    }

    /** Profile of the logged-in user with the counts the "mine" tab shows. */
    private JsonObject userInfo(HttpExchange ex, Map<String, String> p) {
        JsonObject account = user(p);
        if (account == null) {
            return notLoggedIn();
        }
        JsonObject data = profile(ex, account);
        data.addProperty("deviceCount", devicesOf(str(account, "account")).size());
        data.addProperty("householdCount", 1);
        data.addProperty("userCount", 1);
        data.addProperty("accountId", data.get("uid").getAsString());
        data.addProperty("shopUserName", str(account, "account"));
        return ok(data);
    }

    /** The user fields both layers read (json keys of LoginResponseEntity and User). */
    private JsonObject profile(HttpExchange ex, JsonObject account) {
        JsonObject data = new JsonObject();
        data.addProperty("uid", account.get("uid").getAsInt());
        data.addProperty("account", str(account, "account"));
        data.addProperty("phone", str(account, "phone"));
        data.addProperty("isbinding", !str(account, "phone").isEmpty());
        data.addProperty("name", str(account, "name"));
        data.addProperty("nickname", str(account, "nickname"));
        data.addProperty("sex", account.has("sex") ? account.get("sex").getAsInt() : 0);
        data.addProperty("birthday", str(account, "birthday"));
        data.addProperty("height", str(account, "height"));
        data.addProperty("weight", str(account, "weight"));
        data.addProperty("contact", str(account, "contact"));
        data.addProperty("address", str(account, "address"));
        data.addProperty("uicon", absolute(ex, str(account, "uicon")));
        data.addProperty("egfamilyid", account.get("egfamilyid").getAsLong());
        data.addProperty("relationshipType", 1);
        data.addProperty("type", 4);
        data.addProperty("state", 1);
        data.addProperty("topic", str(account, "topic"));
        return data;
    }

    private void addAccount(JsonObject account) {
        int uid = account.has("uid") ? account.get("uid").getAsInt() : nextUid;
        nextUid = Math.max(nextUid, uid + 1);
        account.addProperty("uid", uid);
        if (!account.has("egfamilyid")) {
            account.addProperty("egfamilyid", 1000 + uid);
        }
        if (!account.has("phone")) {
            account.addProperty("phone", str(account, "account"));
        }
        if (!account.has("nickname")) {
            account.addProperty("nickname", str(account, "account"));
        }
        accounts.put(str(account, "account"), account);
    }

    /** The account of the request's token, or null. */
    private JsonObject user(Map<String, String> p) {
        String account = accountByToken.get(p.get("token"));
        return account == null ? null : accounts.get(account);
    }

    // ------------------------------------------------------------------ home

    private JsonObject catalogue(HttpExchange ex) {
        JsonArray categories = array(seed, "products").deepCopy();
        for (JsonElement c : categories) {
            JsonObject category = c.getAsJsonObject();
            category.addProperty("img", absolute(ex, str(category, "img")));
            for (JsonElement b : array(category, "brandList")) {
                absolute(ex, array(b.getAsJsonObject(), "productList"), "image");
            }
        }
        return ok(categories);
    }

    /** Recipe service envelope: code 0 is success. */
    private JsonObject recipes(HttpExchange ex) {
        JsonObject data = new JsonObject();
        data.add("list", absolute(ex, array(seed, "recipes").deepCopy(), "coverimg"));
        JsonObject reply = new JsonObject();
        reply.addProperty("code", 0);
        reply.addProperty("msg", "");
        reply.add("data", data);
        return reply;
    }

    // ------------------------------------------------------------------ devices

    private JsonObject myDevices(HttpExchange ex, Map<String, String> p) {
        JsonObject account = user(p);
        if (account == null) {
            return notLoggedIn();
        }
        JsonArray list = new JsonArray();
        for (JsonObject device : devicesOf(str(account, "account"))) {
            JsonObject d = device.deepCopy();
            d.remove("owner");
            d.remove("payload");
            d.addProperty("image", absolute(ex, str(device, "image")));
            d.addProperty("lineImage", absolute(ex, str(device, "lineImage")));
            list.add(d);
        }
        return ok(list);
    }

    /** Last state the device reported: payload "1" online, "9" offline, "7" upgrading, or a UART frame. */
    private JsonObject deviceState(Map<String, String> p) {
        JsonObject account = user(p);
        if (account == null) {
            return notLoggedIn();
        }
        for (JsonObject device : devicesOf(str(account, "account"))) {
            if (str(device, "did").equals(p.get("did"))) {
                JsonObject uart = new JsonObject();
                uart.addProperty("uuid", str(device, "uuid"));
                uart.addProperty("payload", str(device, "payload"));
                JsonObject data = new JsonObject();
                data.addProperty("did", str(device, "did"));
                data.add("uart", uart);
                return ok(data);
            }
        }
        return fail("设备不存在");
    }

    private List<JsonObject> devicesOf(String account) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject device : devices) {
            if (account.equals(str(device, "owner"))) {
                list.add(device);
            }
        }
        return list;
    }

    // ------------------------------------------------------------------ shop

    /** Shop login with the app account; data is the shop session (the shop cookie's value). */
    private JsonObject shopLogin(Map<String, String> p) {
        JsonObject account = accounts.get(p.get("username"));
        boolean ok = account != null && str(account, "password").equals(p.get("password"));
        JsonObject reply = new JsonObject();
        reply.addProperty("success", ok);
        reply.addProperty("msg", ok ? "登录成功" : "用户名或密码错误");
        if (ok) {
            reply.addProperty("data", hex(16));
        }
        return reply;
    }

    private JsonObject orderCount(Map<String, String> p) {
        JsonObject reply = new JsonObject();
        String userName = p.get("userName");
        JsonObject counts = obj(obj(seed, "orderCounts"), userName);
        if (counts == null && userName != null && accounts.containsKey(userName)) {
            counts = new JsonObject();
            for (String key : new String[]{"WaitPay", "WaitDelivery", "WaitReceiving", "WaitComment", "RefundOrders"}) {
                counts.addProperty(key, 0);
            }
            counts.addProperty("PayPassWord", false);
        }
        reply.addProperty("success", counts != null);
        reply.addProperty("msg", counts != null ? "" : "用户不存在");
        if (counts != null) {
            reply.add("result", counts);
        }
        return reply;
    }

    // ------------------------------------------------------------------ pages and images

    private String page(String path) {
        JsonObject pages = obj(seed, "pages");
        String title = pages != null && pages.has(path) ? pages.get(path).getAsString() : path;
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + html(title) + "</title></head>"
                + "<body><h1>" + html(title) + "</h1><p>" + html(path) + "</p></body></html>";
    }

    /** A 64x64 PNG in a colour taken from the path, so each image looks different. */
    private static byte[] image(String path) {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(path.hashCode() & 0xFFFFFF).brighter().getRGB();
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ helpers

    private static JsonObject ok(Object data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("resultCode", OK);
        reply.addProperty("remarks", "成功");
        if (data instanceof JsonElement) {
            reply.add("data", (JsonElement) data);
        } else {
            reply.addProperty("data", String.valueOf(data));
        }
        return reply;
    }

    /** A refusal: the reason is both the remarks and the data, which the two layers show. */
    private static JsonObject fail(String reason) {
        JsonObject reply = new JsonObject();
        reply.addProperty("resultCode", FAIL);
        reply.addProperty("remarks", reason);
        reply.addProperty("data", reason);
        return reply;
    }

    private static JsonObject notLoggedIn() {
        return fail("登录已失效,请重新登录");
    }

    /** Query string and form body parameters. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<String, String>();
        decode(ex.getRequestURI().getRawQuery(), p);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            decode(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), p);
        }
        return p;
    }

    private static void decode(String query, Map<String, String> into) throws IOException {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    /** A path of this server ("/img/...") made into a full URL as the client reached the server. */
    private static String absolute(HttpExchange ex, String value) {
        if (value == null || !value.startsWith("/")) {
            return value;
        }
        String host = ex.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort()) + value;
    }

    /** Makes the keys' path values in list's objects full URLs; returns list. */
    private static JsonArray absolute(HttpExchange ex, JsonArray list, String... keys) {
        for (JsonElement e : list) {
            JsonObject o = e.getAsJsonObject();
            for (String key : keys) {
                if (o.has(key)) {
                    o.addProperty(key, absolute(ex, o.get(key).getAsString()));
                }
            }
        }
        return list;
    }

    private static JsonArray array(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    private static JsonObject obj(JsonObject o, String key) {
        return o != null && key != null && o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : null;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static boolean isPhone(String phone) {
        return phone != null && phone.matches("1\\d{10}");
    }

    private String hex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            sb.append(String.format("%02x", random.nextInt(256)));
        }
        return sb.toString();
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static void log(String line) {
        System.out.println("[stub-server] " + line);
    }
}
