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
        if (path.startsWith("/m-wap/favour/") || path.startsWith("/recipe/favour/")) { // issue 9: 收藏 links of the pages
            return favourFromPage(ex, path);
        }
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
            // --- issue 9: messages, push, search, favourites, manuals
            case "/calretec/message/selectlist":
                return messageList(p);
            case "/calretec/message/read":
                return markRead(p);
            case "/calretec/message":
                return sendMessage(p);
            case "/v3/push":
                return push(ex);
            case "/menu/menu/16/list":
                return search(ex, p);
            case "/menu/menu/16/user/share/list":
                return favouriteRecipes(ex, p);
            case "/menu/menu/16/user/collection/add":
                return favourRecipe(p, true);
            case "/menu/menu/16/user/collection/delete":
                return favourRecipe(p, false);
            case "/m-wap/api/member/favorite/products":
                return favouriteShopItems(ex, p, "products");
            case "/m-wap/api/member/favorite/shops":
                return favouriteShopItems(ex, p, "shops");
            case "/m-wap/api/member/favorite/products/add":
                return favourShopItem(ex, p, "products", true);
            case "/m-wap/api/member/favorite/products/delete":
                return favourShopItem(ex, p, "products", false);
            case "/m-wap/api/member/favorite/shops/add":
                return favourShopItem(ex, p, "shops", true);
            case "/m-wap/api/member/favorite/shops/delete":
                return favourShopItem(ex, p, "shops", false);
            case "/calretec/device/instruction/list":
                return instructions(ex);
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
            shopSessions.put(reply.get("data").getAsString(), account); // issue 9: the shop cookie names the user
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

    // --- issue 9: messages, push, search, favourites, manuals
    // Messages by receiver uid (seed "messages", then invitations sent through /calretec/message);
    // favourites by account (seed "favorites"): recipe ids, shop product ids, shop ids.

    private List<JsonObject> messages;
    private Map<String, JsonObject> favourites;
    private int nextMessageId = 1;

    private void loadIssue9State() {
        if (messages != null) {
            return;
        }
        messages = new ArrayList<JsonObject>();
        for (JsonElement e : array(seed, "messages")) {
            JsonObject m = e.getAsJsonObject();
            addMessage(m.get("receiver").getAsInt(), m.get("sender").getAsInt(), m.get("type").getAsInt(),
                    str(m, "message"), str(m, "ext"), str(m, "date"));
        }
        favourites = new HashMap<String, JsonObject>();
        JsonObject seeded = obj(seed, "favorites");
        if (seeded != null) {
            for (Map.Entry<String, JsonElement> e : seeded.entrySet()) {
                favourites.put(e.getKey(), e.getValue().getAsJsonObject().deepCopy());
            }
        }
    }

    private JsonObject addMessage(int receiver, int sender, int type, String text, String ext, String date) {
        JsonObject m = new JsonObject();
        m.addProperty("ejcloud_message_id", String.valueOf(nextMessageId++));
        m.addProperty("ejcloud_message_sender", sender);
        m.addProperty("ejcloud_message_receiver", receiver);
        m.addProperty("ejcloud_message_receiver_state", 2);
        m.addProperty("ejcloud_message_type", type);
        m.addProperty("ejcloud_message_message", text);
        m.addProperty("ejcloud_message_ext", ext);
        m.addProperty("ejcloud_message_push_date", date.isEmpty()
                ? new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()) : date);
        messages.add(m);
        return m;
    }

    /** The user's messages, newest first, page curPage of rowSize rows; rows is the total. */
    private JsonObject messageList(Map<String, String> p) {
        JsonObject account = user(p);
        if (account == null) {
            return notLoggedIn();
        }
        loadIssue9State();
        List<JsonObject> mine = new ArrayList<JsonObject>();
        for (JsonObject m : messages) {
            if (m.get("ejcloud_message_receiver").getAsInt() == account.get("uid").getAsInt()) {
                mine.add(0, m);
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("rows", mine.size());
        data.add("dataList", page(mine, p.get("curPage"), p.get("rowSize")));
        return ok(data);
    }

    private JsonObject markRead(Map<String, String> p) {
        JsonObject account = user(p);
        if (account == null) {
            return notLoggedIn();
        }
        loadIssue9State();
        for (JsonObject m : messages) {
            if (str(m, "ejcloud_message_id").equals(p.get("messageId"))
                    && m.get("ejcloud_message_receiver").getAsInt() == account.get("uid").getAsInt()) {
                m.addProperty("ejcloud_message_receiver_state", 1);
                return ok("已读");
            }
        }
        return fail("消息不存在");
    }

    /** A message from the user to the account with uid receiver (an invitation: type 40001, ext the family). */
    private JsonObject sendMessage(Map<String, String> p) {
        JsonObject account = user(p);
        if (account == null) {
            return notLoggedIn();
        }
        loadIssue9State();
        for (JsonObject to : accounts.values()) {
            if (to.get("uid").getAsString().equals(p.get("receiver")) || str(to, "account").equals(p.get("receiver"))) {
                String text = p.containsKey("message") ? p.get("message") : str(account, "nickname") + "邀请您加入家庭";
                addMessage(to.get("uid").getAsInt(), account.get("uid").getAsInt(),
                        Integer.parseInt(p.containsKey("type") ? p.get("type") : "40001"), text,
                        p.containsKey("ext") ? p.get("ext") : "", "");
                return ok("发送成功");
            }
        }
        return fail("用户不存在");
    }

    /**
     * Push API (JSON body {audience: "all" | {registration_id: [...]}, notification: {alert,
     * android: {extras}}}): each bound registration id named gets the notification on the broker
     * topic jpush/ID, where the app's JPush stand-in listens.
     */
    private JsonObject push(HttpExchange ex) {
        JsonObject body;
        try {
            body = JsonParser.parseString(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            return fail("请求格式错误");
        }
        List<String> ids = new ArrayList<String>();
        JsonElement audience = body.get("audience");
        for (JsonObject account : accounts.values()) {
            String id = str(account, "registrationId").isEmpty() ? str(account, "channelId") : str(account, "registrationId");
            if (!id.isEmpty() && (audience == null || audience.isJsonPrimitive()
                    || array(audience.getAsJsonObject(), "registration_id").contains(new com.google.gson.JsonPrimitive(id)))) {
                ids.add(id);
            }
        }
        JsonObject notification = obj(body, "notification");
        int sent = 0;
        for (String id : ids) {
            if (notification != null && MqttPublisher.publish("jpush/" + id, gson.toJson(notification))) {
                sent++;
            }
        }
        return ok(sent);
    }

    /** Recipes (tab 1) and shop products (tab 2), or both (tab 0), whose name holds menuName; 10 a page. */
    private JsonObject search(HttpExchange ex, Map<String, String> p) {
        String word = p.containsKey("menuName") ? p.get("menuName") : "";
        String tab = p.containsKey("type") ? p.get("type") : "0";
        List<JsonObject> found = new ArrayList<JsonObject>();
        if (!"2".equals(tab)) {
            for (JsonElement e : array(seed, "recipes")) {
                JsonObject r = e.getAsJsonObject();
                if (str(r, "title").contains(word)) {
                    JsonObject item = new JsonObject();
                    item.addProperty("title", str(r, "title"));
                    item.addProperty("image", absolute(ex, str(r, "coverimg")));
                    item.addProperty("type", "1");
                    item.addProperty("content", str(r, "tags"));
                    item.addProperty("count", r.has("cooked") ? r.get("cooked").getAsInt() : 0);
                    item.addProperty("url", absolute(ex, "/recipe/detail/" + str(r, "id")));
                    found.add(item);
                }
            }
        }
        if (!"1".equals(tab)) {
            for (JsonElement e : array(seed, "shopProducts")) {
                JsonObject g = e.getAsJsonObject();
                if (str(g, "productName").contains(word)) {
                    JsonObject item = new JsonObject();
                    item.addProperty("title", str(g, "productName"));
                    item.addProperty("image", absolute(ex, str(g, "image")));
                    item.addProperty("type", "2");
                    item.addProperty("content", str(g, "saleprice"));
                    item.addProperty("count", g.has("sold") ? g.get("sold").getAsInt() : 0);
                    item.addProperty("url", absolute(ex, str(g, "product")));
                    found.add(item);
                }
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("total", found.size());
        data.add("itemList", page(found, p.get("currentPage"), "10"));
        JsonObject reply = new JsonObject();
        reply.addProperty("code", 1);
        reply.add("data", data);
        return reply;
    }

    private JsonArray favouredIds(String account, String kind) {
        loadIssue9State();
        JsonObject mine = favourites.get(account);
        if (mine == null) {
            mine = new JsonObject();
            favourites.put(account, mine);
        }
        if (!mine.has(kind)) {
            mine.add(kind, new JsonArray());
        }
        return mine.getAsJsonArray(kind);
    }

    /** Recipe service envelope (code 0 success) with the user's favourite recipes. */
    private JsonObject favouriteRecipes(HttpExchange ex, Map<String, String> p) {
        JsonObject account = user(p);
        if (account == null) {
            return recipeReply(1, "登录已失效,请重新登录", null);
        }
        JsonArray ids = favouredIds(str(account, "account"), "recipes");
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonElement e : array(seed, "recipes")) {
            JsonObject r = e.getAsJsonObject();
            if (ids.contains(r.get("id"))) {
                JsonObject item = new JsonObject();
                item.addProperty("id", str(r, "id"));
                item.addProperty("title", str(r, "title"));
                item.addProperty("coverimg", absolute(ex, str(r, "coverimg")));
                item.addProperty("tags", str(r, "tags"));
                item.addProperty("nickname", str(r, "author"));
                item.addProperty("cookiedCount", r.has("cooked") ? r.get("cooked").getAsInt() : 0);
                list.add(item);
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("total", list.size());
        data.add("list", page(list, p.get("currentPage"), "10"));
        return recipeReply(0, "", data);
    }

    /** Adds (the recipe page's 收藏) or removes a favourite recipe. */
    private JsonObject favourRecipe(Map<String, String> p, boolean add) {
        JsonObject account = user(p);
        if (account == null) {
            return recipeReply(1, "登录已失效,请重新登录", null);
        }
        JsonArray ids = favouredIds(str(account, "account"), "recipes");
        for (JsonElement e : array(seed, "recipes")) {
            JsonElement id = e.getAsJsonObject().get("id");
            if (id.getAsString().equals(p.get("id"))) {
                if (add && !ids.contains(id)) {
                    ids.add(id);
                } else if (!add && !ids.remove(id)) {
                    return recipeReply(1, "未收藏", null);
                }
                return recipeReply(0, add ? "收藏成功" : "删除成功", null);
            }
        }
        return recipeReply(1, "食谱不存在", null);
    }

    private static JsonObject recipeReply(int code, String msg, JsonObject data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("msg", msg);
        if (data != null) {
            reply.add("data", data);
        }
        return reply;
    }

    /** The account a shop userName (phone or account) names, or null. */
    private JsonObject shopAccount(String userName) {
        for (JsonObject account : accounts.values()) {
            if (str(account, "account").equals(userName) || str(account, "phone").equals(userName)) {
                return account;
            }
        }
        return null;
    }

    /** Shop envelope {success, msg, sum, data} with the user's favourite products or shops. */
    private JsonObject favouriteShopItems(HttpExchange ex, Map<String, String> p, String kind) {
        JsonObject account = shopAccount(p.get("userName"));
        JsonObject reply = new JsonObject();
        reply.addProperty("success", account != null);
        reply.addProperty("msg", account != null ? "" : "用户不存在");
        if (account == null) {
            return reply;
        }
        JsonArray ids = favouredIds(str(account, "account"), kind);
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject item : shopItems(ex, kind)) {
            if (ids.contains(item.get("Id"))) {
                list.add(item);
            }
        }
        reply.addProperty("sum", list.size());
        reply.add("data", page(list, p.get("pageNo"), "10"));
        return reply;
    }

    /** Products (id: the last part of the product page path) or shops (seed "shops") as the shop lists them; Url is a path of the shop site. */
    private List<JsonObject> shopItems(HttpExchange ex, String kind) {
        List<JsonObject> items = new ArrayList<JsonObject>();
        if ("products".equals(kind)) {
            for (JsonElement e : array(seed, "shopProducts")) {
                JsonObject g = e.getAsJsonObject();
                String url = str(g, "product");
                JsonObject item = new JsonObject();
                item.addProperty("Id", url.substring(url.lastIndexOf('/') + 1));
                item.addProperty("Image", absolute(ex, str(g, "image")));
                item.addProperty("ProductName", str(g, "productName"));
                item.addProperty("Url", url.startsWith("/m-wap") ? url.substring("/m-wap".length()) : url);
                item.addProperty("SalePrice", str(g, "saleprice"));
                items.add(item);
            }
        } else {
            for (JsonElement e : array(seed, "shops")) {
                JsonObject s = e.getAsJsonObject().deepCopy();
                s.addProperty("Logo", absolute(ex, str(s, "Logo")));
                items.add(s);
            }
        }
        return items;
    }

    /** Adds (the shop page's 收藏) or removes a favourite product or shop. */
    private JsonObject favourShopItem(HttpExchange ex, Map<String, String> p, String kind, boolean add) {
        JsonObject account = shopAccount(p.get("userName"));
        JsonObject reply = new JsonObject();
        String msg = "用户不存在";
        if (account != null) {
            JsonArray ids = favouredIds(str(account, "account"), kind);
            msg = "不存在";
            for (JsonObject item : shopItems(ex, kind)) {
                JsonElement id = item.get("Id");
                if (id.getAsString().equals(p.get("id"))) {
                    if (add && !ids.contains(id)) {
                        ids.add(id);
                    }
                    msg = add || ids.remove(id) ? "" : "未收藏";
                }
            }
        }
        reply.addProperty("success", msg.isEmpty());
        reply.addProperty("msg", msg.isEmpty() ? "成功" : msg);
        return reply;
    }

    /** Electronic manuals: per catalogue category its products with their manual page. */
    private JsonObject instructions(HttpExchange ex) {
        JsonArray list = new JsonArray();
        for (JsonElement c : array(seed, "products")) {
            JsonObject category = new JsonObject();
            category.addProperty("name", str(c.getAsJsonObject(), "name"));
            JsonArray models = new JsonArray();
            for (JsonElement b : array(c.getAsJsonObject(), "brandList")) {
                for (JsonElement e : array(b.getAsJsonObject(), "productList")) {
                    JsonObject product = e.getAsJsonObject();
                    JsonObject m = new JsonObject();
                    m.addProperty("modelOut", str(product, "modelOut"));
                    m.addProperty("modelNameOut", str(product, "modelNameOut"));
                    m.addProperty("img", absolute(ex, str(product, "image")));
                    m.addProperty("instructionUrl", absolute(ex, "/manual/" + str(product, "model") + ".html"));
                    models.add(m);
                }
            }
            category.add("list", models);
            list.add(category);
        }
        return ok(list);
    }

    /** Shop sessions (the EGY-User cookie the app sets for the shop site) and their accounts. */
    private final Map<String, JsonObject> shopSessions = new HashMap<String, JsonObject>();

    /**
     * The 收藏 link of a recipe, product or shop page (/recipe/favour/ID, /m-wap/favour/product/ID,
     * /m-wap/favour/shop/ID), followed with the shop session cookie: adds the favourite.
     */
    private JsonObject favourFromPage(HttpExchange ex, String path) {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        JsonObject account = null;
        for (String c : cookie == null ? new String[0] : cookie.split(";\\s*")) {
            if (c.startsWith("EGY-User=")) {
                account = shopSessions.get(c.substring("EGY-User=".length()));
            }
        }
        if (account == null) {
            return fail("请先登录");
        }
        String[] parts = path.split("/");
        String id = parts[parts.length - 1];
        Map<String, String> p = new HashMap<String, String>();
        p.put("id", id);
        if (path.startsWith("/recipe/")) {
            for (Map.Entry<String, String> t : accountByToken.entrySet()) {
                if (t.getValue().equals(str(account, "account"))) {
                    p.put("token", t.getKey());
                }
            }
            JsonObject r = favourRecipe(p, true);
            return r.get("code").getAsInt() == 0 ? ok(str(r, "msg")) : fail(str(r, "msg"));
        }
        p.put("userName", str(account, "account"));
        JsonObject r = favourShopItem(ex, p, "product".equals(parts[3]) ? "products" : "shops", true);
        return r.get("success").getAsBoolean() ? ok("收藏成功") : fail(str(r, "msg"));
    }

    /** Page pageNo (1-based, default 1) of size rows (default 10) of list. */
    private static JsonArray page(List<JsonObject> list, String pageNo, String size) {
        int rows = size == null || size.isEmpty() ? 10 : Integer.parseInt(size);
        int from = ((pageNo == null || pageNo.isEmpty() ? 1 : Integer.parseInt(pageNo)) - 1) * rows;
        JsonArray out = new JsonArray();
        for (int i = Math.max(from, 0); i < list.size() && i < from + rows; i++) {
            out.add(list.get(i));
        }
        return out;
    }
    // --- end issue 9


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
