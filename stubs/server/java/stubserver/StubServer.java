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
            } else if (path.startsWith("/img/")) {
                send(ex, 200, "image/png", image(path));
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
            // --- issue 4: adding a device over Wi-Fi
            case "/calretec/device/guide":
                return deviceGuide(ex, p);
            case "/calretec/user/device/uuid/":
                return scannedDevice(ex, p);
            case "/calretec/user/device/bind":
                return bindDevice(p);
            case "/calretec/user/device/comment/update":
                return renameDevice(p);
            // shop
            case "/m/Login":
                return shopLogin(p);
            case "/m-wap/api/member/orderCount":
                return orderCount(p);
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

    // --- issue 4: adding a device over Wi-Fi

    /** The connection guide of a product: the seed's steps, the same for every product. */
    private JsonObject deviceGuide(HttpExchange ex, Map<String, String> p) {
        if (product(p.get("uuid")) == null) {
            return fail("产品不存在");
        }
        JsonObject data = new JsonObject();
        data.add("proceduceList", absolute(ex, array(seed, "deviceGuide").deepCopy(), "image"));
        return ok(data);
    }

    /** What the app shows of a device found on the network: its product, and whom it is bound to. */
    private JsonObject scannedDevice(HttpExchange ex, Map<String, String> p) {
        JsonObject product = product(p.get("uuid"));
        if (product == null) {
            return fail("产品不存在");
        }
        String did = didOf(p.get("did"));
        JsonObject bound = deviceByDid(did);
        JsonObject data = new JsonObject();
        data.addProperty("did", did);
        data.addProperty("mac", bound != null ? str(bound, "mac") : "");
        data.addProperty("brand_ch", str(product, "brand"));
        data.addProperty("type_ch", str(product, "type"));
        data.addProperty("model", str(product, "model"));
        data.addProperty("modelNameOut", str(product, "modelNameOut"));
        data.addProperty("image", absolute(ex, str(product, "image")));
        data.addProperty("isSupportBluetooth", product.get("isSupportBluetooth").getAsInt());
        data.addProperty("flag", bound != null ? "1" : "0");
        data.addProperty("username", bound != null ? str(bound, "owner") : "");
        return ok(data);
    }

    /** Binds an activated device (seed "factoryDevices") to the user, unless another account holds it. */
    private JsonObject bindDevice(Map<String, String> p) {
        JsonObject account = user(p);
        if (account == null) {
            return notLoggedIn();
        }
        String did = didOf(p.get("did"));
        JsonObject made = null;
        for (JsonElement e : array(seed, "factoryDevices")) {
            JsonObject d = e.getAsJsonObject();
            if (str(d, "did").equals(did) && str(d, "uuid").equals(p.get("uuid"))) {
                made = d;
            }
        }
        JsonObject product = product(p.get("uuid"));
        if (made == null || product == null) {
            return fail("设备未激活，请联系客服");
        }
        JsonObject bound = deviceByDid(did);
        if (bound != null && !str(bound, "owner").equals(str(account, "account"))) {
            return fail("该设备已被其他账号绑定");
        }
        if (bound == null) {
            bound = new JsonObject();
            bound.addProperty("owner", str(account, "account"));
            bound.addProperty("did", did);
            bound.addProperty("uuid", str(made, "uuid"));
            bound.addProperty("mac", p.containsKey("mac") ? p.get("mac") : str(made, "mac"));
            bound.addProperty("name", "");
            for (String key : new String[]{"brand", "type", "model", "modelNameOut", "image"}) {
                bound.addProperty(key, str(product, key));
            }
            bound.addProperty("lineImage", "/img/line-" + str(made, "uuid") + ".png");
            bound.addProperty("dState", 1);
            bound.addProperty("level", 1);
            bound.addProperty("relationshipType", 1);
            bound.addProperty("versionInfo", "1.0.0");
            bound.addProperty("payload", "1");
            devices.add(bound);
            log("bound device " + did + " (" + str(made, "uuid") + ") to " + str(account, "account"));
        }
        JsonObject data = new JsonObject();
        data.addProperty("did", did);
        return ok(data);
    }

    /** Renames a device of the user (the name comes as name or as comment). */
    private JsonObject renameDevice(Map<String, String> p) {
        JsonObject account = user(p);
        if (account == null) {
            return notLoggedIn();
        }
        JsonObject device = deviceByDid(didOf(p.get("did")));
        if (device == null || !str(device, "owner").equals(str(account, "account"))) {
            return fail("设备不存在");
        }
        String name = p.containsKey("name") ? p.get("name") : p.get("comment");
        if (name == null || name.trim().isEmpty()) {
            return fail("设备名称不能为空");
        }
        device.addProperty("name", name);
        return ok("修改成功");
    }

    /** A catalogue product by uuid, with its category name as "type", or null. */
    private JsonObject product(String uuid) {
        for (JsonElement c : array(seed, "products")) {
            for (JsonElement b : array(c.getAsJsonObject(), "brandList")) {
                for (JsonElement e : array(b.getAsJsonObject(), "productList")) {
                    JsonObject product = e.getAsJsonObject();
                    if (str(product, "uuid").equals(uuid)) {
                        product = product.deepCopy();
                        product.addProperty("type", str(c.getAsJsonObject(), "name"));
                        return product;
                    }
                }
            }
        }
        return null;
    }

    private JsonObject deviceByDid(String did) {
        for (JsonObject device : devices) {
            if (str(device, "did").equals(did)) {
                return device;
            }
        }
        return null;
    }

    /** A device reports its id as 6 bytes in hex, low byte first; the server's id is that number. */
    private static String didOf(String did) {
        if (did == null || !did.matches("[0-9A-Fa-f]{12}")) {
            return did == null ? "" : did;
        }
        long id = 0;
        for (int i = 5; i >= 0; i--) {
            id = id << 8 | Integer.parseInt(did.substring(2 * i, 2 * i + 2), 16);
        }
        return String.valueOf(id);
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
