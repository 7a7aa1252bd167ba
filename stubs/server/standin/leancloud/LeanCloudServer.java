// Stand-in for the LeanCloud storage REST API 1.1 as storage-core 6.5.11 calls it: objects, queries, batch, users,
// SMS codes, installations, files, cloud functions/RPC. In-memory, one per JVM, seeded from /seed.json.
package standin.leancloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class LeanCloudServer {
    public static final String APP_ID = "carclientStandIn", APP_KEY = "carclientStandInKey";
    private static LeanCloudServer instance;
    private static final Map<String, Map<String, JSONObject>> db = new HashMap<>();
    private static final Map<String, byte[]> blobs = new HashMap<>();
    private static final Map<String, String> smsCodes = new HashMap<>();
    private static final Map<String, String> uploadTokens = new HashMap<>();
    private static final Set<String> failNext = new HashSet<>();
    private static final SecureRandom random = new SecureRandom();
    private static int nextShortCode = 100001;
    public final String url;
    private final Runnable stop;

    public static class LcException extends RuntimeException {
        final int code, status;
        public LcException(int code, String error) { this(code, error, code == 101 ? 404 : 400); }
        LcException(int code, String error, int status) { super(error); this.code = code; this.status = status; }
    }

    private LeanCloudServer(String url) throws Exception {
        this.url = url;
        URI u = URI.create(url);
        HttpServer http = HttpServer.create(new InetSocketAddress(u.getHost(), u.getPort()), 50);
        http.createContext("/", this::exchange);
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "leancloud-standin");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        stop = () -> http.stop(0);
    }

    public static synchronized LeanCloudServer startOnce(String url) {
        // Robolectric loads a copy of this class in each sandbox (one per graphics mode): the port goes to the one asking
        Object running = System.getProperties().get("standin.leancloud.running");
        if (instance != null && running == instance.stop) return instance;
        if (running instanceof Runnable) ((Runnable) running).run();
        try {
            boolean seeded = instance != null;
            instance = new LeanCloudServer(url);
            System.getProperties().put("standin.leancloud.running", instance.stop);
            if (!seeded) reset();
            System.out.println("LeanCloud stand-in listening at " + url);
            return instance;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Stops the server, as when the phone has no network; the next startOnce starts it again. */
    public static synchronized void stop() {
        Object running = System.getProperties().remove("standin.leancloud.running");
        if (running instanceof Runnable) ((Runnable) running).run();
    }

    /** Empties the store and loads the seed again, so that each test starts from the same data. */
    public static synchronized void reset() {
        db.clear();
        blobs.clear();
        smsCodes.clear();
        uploadTokens.clear();
        failNext.clear();
        try (InputStream in = LeanCloudServer.class.getResourceAsStream("/seed.json")) {
            loadSeed(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static void loadSeed(JSONObject seed) {
        for (String cls : seed.keySet()) {
            for (Object o : seed.getJSONArray(cls)) {
                JSONObject obj = (JSONObject) o;
                if ("_File".equals(cls) && obj.getString("url").startsWith("/")) obj.put("url", instance.url + obj.getString("url"));
                save(cls, obj);
            }
        }
    }

    // ---- direct access for tests, cloud functions and the driver side ----

    public static synchronized JSONObject find(String cls, String id) {
        JSONObject o = table(cls).get(id);
        return o == null ? null : copy(o);
    }

    public static synchronized List<JSONObject> all(String cls) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject o : table(cls).values()) list.add(copy(o));
        return list;
    }

    /** Creates obj (or merges it into the stored object with its objectId) and returns the stored copy. */
    public static synchronized JSONObject save(String cls, JSONObject obj) {
        String id = obj.getString("objectId");
        JSONObject stored = id == null ? null : table(cls).get(id);
        boolean created = stored == null;
        if (created) {
            stored = newObject(cls, id);
            if (obj.getString("createdAt") != null) stored.put("createdAt", obj.getString("createdAt"));
        }
        for (String k : obj.keySet()) if (!k.equals("objectId") && !k.equals("createdAt")) stored.put(k, obj.get(k));
        if (created && cls.equals("_User")) newUser(stored);
        stored.put("updatedAt", now());
        return copy(stored);
    }

    /** The next call of this cloud function fails as an unreachable backend answers (503). */
    public static synchronized void failNext(String function) {
        failNext.add(function);
    }

    public static synchronized String lastSmsCode(String phone) {
        return smsCodes.get(phone);
    }

    /** The driver app's enrolment: an Enroll row for the driver on the order (Orders objectId), enrollCount + 1, remind. */
    public static synchronized JSONObject enrolDriver(String orderObjectId, String driverUserId) {
        JSONObject order = table("Orders").get(orderObjectId);
        JSONObject driver = table("_User").get(driverUserId);
        if (order == null || driver == null) throw new LcException(101, "Object not found.");
        for (JSONObject e : table("Enroll").values())
            if (orderObjectId.equals(e.getString("orderObjectId")) && driverUserId.equals(e.getString("driverId"))) return copy(e);
        JSONObject info = deref(driver.get("driverInfoPointer"));
        double price = 0;
        for (JSONObject car : table("CarSeries").values())
            if (car.getString("name").equals(order.getString("seriesName"))) price = car.getDoubleValue("price");
        JSONObject e = new JSONObject();
        e.put("orderPointer", pointer("Orders", orderObjectId));
        e.put("orderObjectId", orderObjectId);
        e.put("orderId", order.getString("orderId"));
        e.put("ownerPointer", pointer("_User", driverUserId));
        e.put("driverId", driverUserId);
        e.put("price", price);
        e.put("color", info == null ? "" : info.getString("color"));
        e.put("isSelect", "no");
        e.put("isCheckIn", "no");
        e.put("isArrive", "no");
        e.put("status", "enroll");
        JSONObject saved = save("Enroll", e);
        order.put("enrollCount", order.getIntValue("enrollCount") + 1);
        order.put("remind", "yes");
        order.put("updatedAt", now());
        return saved;
    }

    /** A stored object as LeanCloud encodes it in results: {"__type":"Object","className":..}, include = "a,b.c". */
    public static synchronized JSONObject object(String cls, String id, String include) {
        JSONObject o = table(cls).get(id);
        return o == null ? null : encode(cls, o, includeTree(include), null, true);
    }

    public static JSONObject pointer(String cls, String id) {
        JSONObject p = new JSONObject();
        p.put("__type", "Pointer");
        p.put("className", cls);
        p.put("objectId", id);
        return p;
    }

    /** The stored object a pointer (or File reference) names, or null. */
    public static synchronized JSONObject deref(Object ref) {
        if (!(ref instanceof JSONObject)) return null;
        JSONObject p = (JSONObject) ref;
        String cls = "File".equals(p.getString("__type")) ? "_File" : p.getString("className");
        String id = p.getString("objectId") != null ? p.getString("objectId") : p.getString("id");
        JSONObject o = cls == null || id == null ? null : table(cls).get(id);
        return o == null ? null : copy(o);
    }

    // ---- HTTP ----

    private void exchange(HttpExchange ex) {
        int status;
        byte[] out;
        String type = "application/json; charset=utf-8";
        try {
            String path = ex.getRequestURI().getRawPath(), method = ex.getRequestMethod();
            byte[] in = ex.getRequestBody().readAllBytes();
            if (Boolean.getBoolean("leancloud.standin.log"))
                System.out.println("LeanCloud stand-in: " + method + " " + ex.getRequestURI() + " " + (path.startsWith("/upload/") ? in.length + " bytes" : new String(in, StandardCharsets.UTF_8)));
            try {
                if (path.startsWith("/1.1/")) {
                    checkSign(ex.getRequestHeaders().getFirst("X-LC-Id"), ex.getRequestHeaders().getFirst("X-LC-Sign"),
                            ex.getRequestHeaders().getFirst("X-LC-Key"));
                    JSONObject body = in.length == 0 ? new JSONObject() : JSON.parseObject(new String(in, StandardCharsets.UTF_8));
                    Object[] r;
                    synchronized (LeanCloudServer.class) {
                        r = route(method, path.substring(5), query(ex.getRequestURI().getRawQuery()), body,
                                sessionUser(ex.getRequestHeaders().getFirst("X-LC-Session")));
                    }
                    status = (Integer) r[0];
                    out = JSON.toJSONString(r[1]).getBytes(StandardCharsets.UTF_8);
                } else if (method.equals("PUT") && path.startsWith("/upload/")) {
                    synchronized (LeanCloudServer.class) {
                        String id = uploadTokens.get(path.substring(8));
                        if (id == null) throw new LcException(1, "Unknown upload token.");
                        blobs.put(id, in);
                    }
                    status = 200;
                    out = new byte[0];
                } else if (method.equals("GET") && path.startsWith("/files/")) {
                    String id = path.split("/")[2];
                    JSONObject f = find("_File", id);
                    byte[] bytes;
                    synchronized (LeanCloudServer.class) { bytes = blobs.get(id); }
                    if (f == null || bytes == null) throw new LcException(101, "File not found.");
                    status = 200;
                    out = bytes;
                    type = f.getString("mime_type") == null ? "application/octet-stream" : f.getString("mime_type");
                } else if (method.equals("GET") && path.matches("/png/[0-9a-fA-F]{6}\\.png")) {
                    status = 200;
                    out = png(Integer.parseInt(path.substring(5, 11), 16));
                    type = "image/png";
                } else {
                    throw new LcException(404, "Not found: " + method + " " + path, 404);
                }
            } catch (LcException e) {
                status = e.status;
                out = ("{\"code\":" + e.code + ",\"error\":" + JSON.toJSONString(e.getMessage()) + "}").getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                e.printStackTrace();
                status = 500;
                out = ("{\"code\":1,\"error\":" + JSON.toJSONString(String.valueOf(e)) + "}").getBytes(StandardCharsets.UTF_8);
            }
            if (Boolean.getBoolean("leancloud.standin.log") && type.startsWith("application/json"))
                System.out.println("  -> " + status + " " + new String(out, StandardCharsets.UTF_8));
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            if (out.length > 0) ex.getResponseBody().write(out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    private static void checkSign(String appId, String sign, String key) throws Exception {
        boolean ok = false;
        // A third ",master" part of the sign is ignored and the hash is always taken with APP_KEY,
        // so a master-key signature fails here, though LeanCloud accepts it.
        if (APP_ID.equals(appId) && sign != null && sign.split(",").length >= 2) {
            String[] s = sign.split(",");
            byte[] md5 = MessageDigest.getInstance("MD5").digest((s[1] + APP_KEY).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : md5) hex.append(String.format("%02x", b));
            ok = hex.toString().equals(s[0]);
        } else if (APP_ID.equals(appId)) {
            ok = APP_KEY.equals(key);
        }
        if (!ok) throw new LcException(401, "Unauthorized.", 401);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static JSONObject sessionUser(String token) {
        if (token == null || token.isEmpty()) return null;
        for (JSONObject u : table("_User").values()) if (token.equals(u.getString("sessionToken"))) return u;
        return null;
    }

    // ---- REST routes; returns {status, body} ----

    private static Object[] route(String method, String path, Map<String, String> params, JSONObject body, JSONObject me) {
        String[] seg = path.split("/");
        String id = seg.length > 1 ? seg[1] : null;
        switch (seg[0]) {
            case "batch": {
                JSONArray results = new JSONArray();
                for (Object o : body.getJSONArray("requests")) {
                    JSONObject req = (JSONObject) o;
                    String p = req.getString("path").replaceFirst("^/?1\\.1/", "");
                    Map<String, String> q = new HashMap<>();
                    if (p.contains("?")) { q = query(p.substring(p.indexOf('?') + 1)); p = p.substring(0, p.indexOf('?')); }
                    if (req.getJSONObject("params") != null) for (String k : req.getJSONObject("params").keySet()) q.put(k, req.getJSONObject("params").getString(k));
                    JSONObject item = new JSONObject();
                    try {
                        item.put("success", route(req.getString("method"), p, q, req.getJSONObject("body") == null ? new JSONObject() : req.getJSONObject("body"), me)[1]);
                    } catch (LcException e) {
                        JSONObject err = new JSONObject();
                        err.put("code", e.code);
                        err.put("error", e.getMessage());
                        item.put("error", err);
                    }
                    results.add(item);
                }
                return reply(200, results);
            }
            case "classes":
                return objects(seg[1], seg.length > 2 ? seg[2] : null, method, params, body, me);
            case "users":
                if (id == null && method.equals("POST")) return signUp(body, params);
                if ("me".equals(id)) {
                    if (me == null) throw new LcException(211, "Could not find user.");
                    return reply(200, encode("_User", me, includeTree(params.get("include")), me, false));
                }
                return objects("_User", id, method, params, body, me);
            case "installations":
                if (id == null && method.equals("POST") && body.getString("installationId") != null)
                    for (JSONObject ins : table("_Installation").values())
                        if (body.getString("installationId").equals(ins.getString("installationId")))
                            return objects("_Installation", ins.getString("objectId"), "PUT", params, body, me);
                return objects("_Installation", id, method, params, body, me);
            case "files":
                return objects("_File", id, method, params, body, me);
            case "login":
                {
                JSONObject u = login(body);
                return reply(200, encode("_User", u, null, u, false));
            }
            case "usersByMobilePhone": {
                String phone = body.getString("mobilePhoneNumber");
                checkSmsCode(phone, body.getString("smsCode"));
                JSONObject u = userBy("mobilePhoneNumber", phone);
                boolean created = u == null;
                if (created) {
                    u = newObject("_User", null);
                    u.put("mobilePhoneNumber", phone);
                    u.put("mobilePhoneVerified", true);
                    newUser(u);
                }
                return reply(created ? 201 : 200, encode("_User", u, null, u, false));
            }
            case "requestSmsCode":
                newSmsCode(body.getString("mobilePhoneNumber"));
                return reply(200, new JSONObject());
            case "verifySmsCode":
                checkSmsCode(body.getString("mobilePhoneNumber"), id);
                return reply(200, new JSONObject());
            case "requestPasswordResetBySmsCode":
                if (userBy("mobilePhoneNumber", body.getString("mobilePhoneNumber")) == null)
                    throw new LcException(213, "Could not find user with the mobile phone number.");
                newSmsCode(body.getString("mobilePhoneNumber"));
                return reply(200, new JSONObject());
            case "resetPasswordBySmsCode": {
                String phone = null;
                for (Map.Entry<String, String> e : smsCodes.entrySet()) if (e.getValue().equals(id)) phone = e.getKey();
                JSONObject u = phone == null ? null : userBy("mobilePhoneNumber", phone);
                if (u == null) throw new LcException(603, "Invalid SMS code.");
                smsCodes.remove(phone);
                u.put("password", body.getString("password"));
                u.put("updatedAt", now());
                return reply(200, new JSONObject());
            }
            case "fileTokens":
                return fileToken(body);
            case "fileCallback": {
                String fileId = uploadTokens.get(body.getString("token"));
                if (fileId != null && !body.getBooleanValue("result")) { table("_File").remove(fileId); blobs.remove(fileId); }
                return reply(200, new JSONObject());
            }
            case "functions":
            // Both endpoints give the same typed result here, whereas LeanCloud's functions
            // endpoint returns objects as plain JSON and only call keeps their __type encoding.
            case "call": {
                Object result = callFunction(id, body, me);
                JSONObject r = new JSONObject();
                r.put("result", toWire(result));
                return reply(200, r);
            }
            case "date": {
                JSONObject d = new JSONObject();
                d.put("__type", "Date");
                d.put("iso", now());
                return reply(200, d);
            }
            default:
                // Other LeanCloud endpoints, such as roles and schemas, land here and get 404.
                throw new LcException(404, "Unsupported API: " + method + " /1.1/" + path, 404);
        }
    }

    private static Object[] reply(int status, Object body) {
        return new Object[]{status, body};
    }

    /**
     * No ACL, class permission or hook is applied here, unlike LeanCloud: with the app key any
     * object can be read, changed or deleted, and only writes to _User need the owner's session.
     */
    private static Object[] objects(String cls, String id, String method, Map<String, String> params, JSONObject body, JSONObject me) {
        Map<String, JSONObject> t = table(cls);
        if (id == null && method.equals("GET")) return reply(200, query(cls, params, me));
        if (id == null && method.equals("POST")) {
            JSONObject o = newObject(cls, null);
            applyOps(o, body);
            if (cls.equals("_User")) {
                checkUnique(o);
                newUser(o);
            } else if (cls.equals("_File") && o.getString("url") == null) {
                throw new LcException(1, "A file needs url or an upload through fileTokens.");
            }
            return reply(201, saveReply(cls, o, params, me, true));
        }
        JSONObject o = t.get(id);
        // an installation the SDK cached on disk in an earlier run is saved again under its id
        if (o == null && cls.equals("_Installation") && method.equals("PUT")) o = newObject(cls, id);
        if (o == null) throw new LcException(101, "Object not found.");
        switch (method) {
            case "GET":
                return reply(200, encode(cls, o, includeTree(params.get("include")), me, false));
            case "PUT":
                if (cls.equals("_User") && (me == null || !me.getString("objectId").equals(id)))
                    throw new LcException(206, "The user cannot be altered by a client without the session.");
                applyOps(o, body);
                if (cls.equals("_User")) checkUnique(o);
                o.put("updatedAt", now());
                return reply(200, saveReply(cls, o, params, me, false));
            case "DELETE":
                if (cls.equals("_User") && (me == null || !me.getString("objectId").equals(id)))
                    throw new LcException(206, "The user cannot be altered by a client without the session.");
                t.remove(id);
                blobs.remove(id);
                return reply(200, new JSONObject());
            default:
                throw new LcException(1, "Unsupported method " + method);
        }
    }

    private static JSONObject saveReply(String cls, JSONObject o, Map<String, String> params, JSONObject me, boolean created) {
        if ("true".equals(params.get("fetchWhenSave")) || params.get("new") != null)
            return encode(cls, o, null, cls.equals("_User") && created ? o : me, false);
        JSONObject r = new JSONObject();
        r.put("objectId", o.getString("objectId"));
        r.put(created ? "createdAt" : "updatedAt", o.getString(created ? "createdAt" : "updatedAt"));
        if (created) r.put("updatedAt", o.getString("updatedAt"));
        if (cls.equals("_User") && created) r.put("sessionToken", o.getString("sessionToken"));
        if (cls.equals("_User") && created && o.get("shortCode") != null) r.put("shortCode", o.get("shortCode"));
        return r;
    }

    private static JSONObject newObject(String cls, String id) {
        JSONObject o = new JSONObject(true);
        o.put("objectId", id != null ? id : randomHex(24));
        o.put("createdAt", now());
        o.put("updatedAt", o.getString("createdAt"));
        table(cls).put(o.getString("objectId"), o);
        return o;
    }

    private static void newUser(JSONObject u) {
        u.put("sessionToken", randomHex(25));
        if (u.get("shortCode") == null) u.put("shortCode", nextShortCode++);
    }

    private static Map<String, JSONObject> table(String cls) {
        return db.computeIfAbsent(cls, k -> new LinkedHashMap<>());
    }

    // ---- users and SMS ----

    private static Object[] signUp(JSONObject body, Map<String, String> params) {
        JSONObject authData = body.getJSONObject("authData");
        if (authData != null && body.getString("password") == null) {
            for (String platform : authData.keySet()) {
                for (JSONObject u : table("_User").values()) {
                    JSONObject mine = u.getJSONObject("authData") == null ? null : u.getJSONObject("authData").getJSONObject(platform);
                    if (mine != null && Objects.equals(authId(mine), authId(authData.getJSONObject(platform)))) {
                        u.getJSONObject("authData").put(platform, authData.getJSONObject(platform));
                        return reply(200, encode("_User", u, null, u, false));
                    }
                }
            }
            if ("true".equals(params.get("failOnNotExist"))) throw new LcException(211, "Could not find user.");
        } else if (body.getString("password") == null || body.getString("username") == null) {
            throw new LcException(body.getString("username") == null ? 200 : 201, body.getString("username") == null ? "Username is missing or empty." : "Password is missing or empty.");
        }
        JSONObject u = newObject("_User", null);
        try {
            applyOps(u, body);
            checkUnique(u);
        } catch (LcException e) {
            table("_User").remove(u.getString("objectId"));
            throw e;
        }
        newUser(u);
        return reply(201, encode("_User", u, null, u, false));
    }

    private static Object authId(JSONObject auth) {
        for (String k : new String[]{"uid", "openid", "id"}) if (auth.get(k) != null) return auth.get(k);
        return auth.toJSONString();
    }

    /**
     * Login by email, which LeanCloud also accepts, is not looked up here; a body with neither
     * username nor phone finds no user and gives 211.
     */
    private static JSONObject login(JSONObject body) {
        JSONObject u = body.getString("username") != null ? userBy("username", body.getString("username"))
                : userBy("mobilePhoneNumber", body.getString("mobilePhoneNumber"));
        if (u == null) throw new LcException(211, "Could not find user.");
        if (!Objects.equals(u.getString("password"), body.getString("password")))
            throw new LcException(210, "The username and password mismatch.");
        if (u.getString("sessionToken") == null) newUser(u);
        return u;
    }

    private static JSONObject userBy(String field, String value) {
        if (value == null) return null;
        for (JSONObject u : table("_User").values()) if (value.equals(u.getString(field))) return u;
        return null;
    }

    /**
     * Only username and phone are checked for uniqueness; LeanCloud also rejects a taken email,
     * with code 203.
     */
    private static void checkUnique(JSONObject u) {
        for (JSONObject other : table("_User").values()) {
            if (other == u) continue;
            if (u.getString("username") != null && u.getString("username").equals(other.getString("username")))
                throw new LcException(202, "Username has already been taken.");
            if (u.getString("mobilePhoneNumber") != null && u.getString("mobilePhoneNumber").equals(other.getString("mobilePhoneNumber")))
                throw new LcException(214, "Mobile phone number has already been taken.");
        }
    }

    /**
     * No text message is sent here: the code is printed and kept for lastSmsCode and the matching
     * check, where LeanCloud would text it to the phone.
     */
    private static void newSmsCode(String phone) {
        if (phone == null || !phone.matches("\\+?\\d{6,15}")) throw new LcException(127, "Invalid mobile phone number.");
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(phone, code);
        System.out.println("LeanCloud stand-in: SMS code for " + phone + " is " + code);
    }

    private static void checkSmsCode(String phone, String code) {
        if (phone == null || code == null || !code.equals(smsCodes.get(phone))) throw new LcException(603, "Invalid SMS code.");
        smsCodes.remove(phone);
    }

    // ---- files ----

    private static Object[] fileToken(JSONObject body) {
        JSONObject f = newObject("_File", null);
        String name = body.getString("name") == null ? "file" : body.getString("name");
        String token = randomHex(32);
        f.put("name", name);
        f.put("mime_type", body.getString("mime_type"));
        f.put("metaData", body.get("metaData"));
        f.put("key", body.getString("key"));
        f.put("provider", "s3");
        f.put("bucket", "standin");
        f.put("url", instance.url + "/files/" + f.getString("objectId") + "/" + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20"));
        uploadTokens.put(token, f.getString("objectId"));
        JSONObject r = new JSONObject();
        r.put("objectId", f.getString("objectId"));
        r.put("url", f.getString("url"));
        r.put("token", token);
        r.put("upload_url", instance.url + "/upload/" + token);
        r.put("provider", "s3");
        r.put("bucket", "standin");
        r.put("key", f.getString("key"));
        return reply(200, r);
    }

    private static JSONObject fileJson(JSONObject f) {
        JSONObject r = new JSONObject(true);
        r.put("__type", "File");
        r.put("objectId", f.getString("objectId"));
        r.put("id", f.getString("objectId"));
        for (String k : new String[]{"name", "url", "mime_type", "metaData", "provider", "bucket", "key", "createdAt", "updatedAt"})
            if (f.get(k) != null) r.put(k, f.get(k));
        return r;
    }

    static byte[] png(int rgb) {
        try {
            int w = 64, h = 48;
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                for (int y = 0; y < h; y++) {
                    z.write(0);
                    for (int x = 0; x < w; x++) { z.write(rgb >> 16); z.write(rgb >> 8); z.write(rgb); }
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
            chunk(png, "IHDR", new byte[]{0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0});
            chunk(png, "IDAT", raw.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws java.io.IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    // ---- field operations ----

    private static void applyOps(JSONObject obj, JSONObject body) {
        for (String key : body.keySet()) {
            if (key.equals("objectId") || key.equals("createdAt") || key.equals("updatedAt") || key.equals("sessionToken")
                    || key.equals("__type") || key.equals("className")) continue;
            JSONObject target = obj;
            String[] path = key.split("\\.");
            for (int i = 0; i < path.length - 1; i++) {
                if (!(target.get(path[i]) instanceof JSONObject)) target.put(path[i], new JSONObject());
                target = target.getJSONObject(path[i]);
            }
            applyOp(target, path[path.length - 1], body.get(key));
        }
    }

    private static void applyOp(JSONObject target, String k, Object v) {
        if (!(v instanceof JSONObject) || ((JSONObject) v).getString("__op") == null) {
            target.put(k, v);
            return;
        }
        JSONObject op = (JSONObject) v;
        JSONArray list = target.get(k) instanceof JSONArray ? target.getJSONArray(k) : new JSONArray();
        switch (op.getString("__op")) {
            case "Delete":
                target.remove(k);
                return;
            case "Increment":
            case "Decrement": {
                Number old = target.get(k) instanceof Number ? (Number) target.get(k) : 0;
                Number amount = op.get("amount") == null ? 1 : (Number) op.get("amount");
                int sign = op.getString("__op").equals("Decrement") ? -1 : 1;
                boolean integral = !(old instanceof Double || old instanceof Float || old instanceof java.math.BigDecimal)
                        && !(amount instanceof Double || amount instanceof Float || amount instanceof java.math.BigDecimal);
                target.put(k, integral ? (Object) (old.longValue() + sign * amount.longValue()) : (Object) (old.doubleValue() + sign * amount.doubleValue()));
                return;
            }
            case "Add":
                list.addAll(op.getJSONArray("objects"));
                target.put(k, list);
                return;
            case "AddUnique":
            // Relations are kept here as a plain array of pointers in the field itself, whereas
            // LeanCloud stores them apart and gives the field the Relation type.
            case "AddRelation":
                for (Object o : op.getJSONArray("objects")) if (list.stream().noneMatch(x -> eq(x, o))) list.add(o);
                target.put(k, list);
                return;
            case "Remove":
            case "RemoveRelation":
                for (Object o : op.getJSONArray("objects")) list.removeIf(x -> eq(x, o));
                target.put(k, list);
                return;
            case "Batch":
                for (Object o : op.getJSONArray("ops")) applyOp(target, k, o);
                return;
            default:
                // BitAnd, BitOr and BitXor, which LeanCloud supports, fail here with code 1.
                throw new LcException(1, "Unsupported __op " + op.getString("__op"));
        }
    }

    // ---- queries ----

    private static JSONObject query(String cls, Map<String, String> params, JSONObject me) {
        JSONObject where = params.get("where") == null ? new JSONObject() : JSON.parseObject(params.get("where"));
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject o : table(cls).values()) if (matches(o, where)) found.add(o);
        if (params.get("order") != null) {
            Comparator<JSONObject> c = null;
            for (String key : params.get("order").split(",")) {
                boolean desc = key.startsWith("-");
                String k = desc ? key.substring(1) : key;
                Comparator<JSONObject> one = (a, b) -> compare(field(a, k), field(b, k));
                if (desc) one = one.reversed();
                c = c == null ? one : c.thenComparing(one);
            }
            found.sort(c);
        }
        JSONObject r = new JSONObject();
        if ("1".equals(params.get("count"))) r.put("count", found.size());
        int skip = params.get("skip") == null ? 0 : Integer.parseInt(params.get("skip"));
        int limit = params.get("limit") == null ? 100 : Integer.parseInt(params.get("limit"));
        Map<String, Object> inc = includeTree(params.get("include"));
        JSONArray results = new JSONArray();
        for (int i = skip; i < found.size() && results.size() < limit; i++) results.add(encode(cls, found.get(i), inc, me, false));
        r.put("results", results);
        return r;
    }

    static boolean matches(JSONObject o, JSONObject where) {
        for (String k : where.keySet()) {
            Object cond = where.get(k);
            if (k.equals("$or") || k.equals("$and")) {
                boolean any = false, all = true;
                for (Object sub : (JSONArray) cond) {
                    boolean m = matches(o, (JSONObject) sub);
                    any |= m;
                    all &= m;
                }
                if (k.equals("$or") ? !any : !all) return false;
                continue;
            }
            Object v = field(o, k);
            if (cond instanceof JSONObject && ((JSONObject) cond).getString("__type") == null
                    && ((JSONObject) cond).keySet().stream().anyMatch(x -> x.startsWith("$"))) {
                JSONObject ops = (JSONObject) cond;
                for (String op : ops.keySet()) if (!test(v, op, ops.get(op), ops)) return false;
            } else if (!eqOrContains(v, cond)) {
                return false;
            }
        }
        return true;
    }

    private static boolean test(Object v, String op, Object arg, JSONObject ops) {
        switch (op) {
            case "$ne": return !eqOrContains(v, arg);
            case "$in": return ((JSONArray) arg).stream().anyMatch(a -> eqOrContains(v, a));
            case "$nin": return ((JSONArray) arg).stream().noneMatch(a -> eqOrContains(v, a));
            case "$gt": return v != null && compare(v, arg) > 0;
            case "$gte": return v != null && compare(v, arg) >= 0;
            case "$lt": return v != null && compare(v, arg) < 0;
            case "$lte": return v != null && compare(v, arg) <= 0;
            case "$exists": return (v != null) == Boolean.TRUE.equals(arg);
            case "$all": return v instanceof JSONArray && ((JSONArray) arg).stream().allMatch(a -> eqOrContains(v, a));
            case "$regex": {
                String opts = ops.getString("$options") == null ? "" : ops.getString("$options");
                // Only the i option is honoured; other regex options that LeanCloud takes, such as
                // m, are ignored here.
                return v instanceof String && Pattern.compile((String) arg, opts.contains("i") ? Pattern.CASE_INSENSITIVE : 0).matcher((String) v).find();
            }
            case "$options": return true;
            // Operators such as $inQuery, $select, $relatedTo and $nearSphere, which LeanCloud
            // supports, fail here with code 102.
            default: throw new LcException(102, "Unsupported query operator " + op);
        }
    }

    private static Object field(JSONObject o, String key) {
        Object v = o;
        for (String part : key.split("\\.")) v = v instanceof JSONObject ? ((JSONObject) v).get(part) : null;
        return v;
    }

    private static boolean eqOrContains(Object v, Object cond) {
        if (v instanceof JSONArray && !(cond instanceof JSONArray)) return ((JSONArray) v).stream().anyMatch(x -> eq(x, cond));
        return eq(v, cond);
    }

    private static boolean eq(Object a, Object b) {
        Object x = norm(a), y = norm(b);
        if (x instanceof Number && y instanceof Number) return ((Number) x).doubleValue() == ((Number) y).doubleValue();
        return Objects.equals(x, y);
    }

    private static Object norm(Object v) {
        if (!(v instanceof JSONObject)) return v;
        JSONObject j = (JSONObject) v;
        String type = j.getString("__type");
        if ("Date".equals(type)) return j.getString("iso");
        if ("Pointer".equals(type) || "Object".equals(type)) return "P:" + j.getString("objectId");
        if ("File".equals(type)) return "P:" + (j.getString("objectId") != null ? j.getString("objectId") : j.getString("id"));
        return j;
    }

    private static int compare(Object a, Object b) {
        Object x = norm(a), y = norm(b);
        if (x == null || y == null) return x == null ? (y == null ? 0 : -1) : 1;
        if (x instanceof Number && y instanceof Number) return Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue());
        if (x instanceof Boolean && y instanceof Boolean) return ((Boolean) x).compareTo((Boolean) y);
        return String.valueOf(x).compareTo(String.valueOf(y));
    }

    // ---- output encoding ----

    private static Map<String, Object> includeTree(String include) {
        Map<String, Object> tree = new HashMap<>();
        if (include == null) return tree;
        for (String path : include.split(",")) {
            Map<String, Object> t = tree;
            for (String part : path.trim().split("\\.")) {
                @SuppressWarnings("unchecked") Map<String, Object> next = (Map<String, Object>) t.computeIfAbsent(part, k -> new HashMap<String, Object>());
                t = next;
            }
        }
        return tree;
    }

    private static JSONObject encode(String cls, JSONObject o, Map<String, Object> inc, JSONObject me, boolean typed) {
        return encode(cls, o, inc, me, typed, me != null && o == me);
    }

    @SuppressWarnings("unchecked")
    private static JSONObject encode(String cls, JSONObject o, Map<String, Object> inc, JSONObject me, boolean typed, boolean withSession) {
        JSONObject r = new JSONObject(true);
        if (typed) {
            r.put("__type", "Object");
            r.put("className", cls);
        }
        for (String k : o.keySet()) {
            if (k.equals("password") || k.equals("sessionToken") && !withSession) continue;
            Object sub = inc == null ? null : inc.get(k);
            r.put(k, expand(o.get(k), sub == null ? null : (Map<String, Object>) sub, me));
        }
        return r;
    }

    private static Object expand(Object v, Map<String, Object> inc, JSONObject me) {
        if (v instanceof JSONArray) {
            JSONArray a = new JSONArray();
            for (Object x : (JSONArray) v) a.add(expand(x, inc, me));
            return a;
        }
        if (!(v instanceof JSONObject)) return v;
        JSONObject j = (JSONObject) v;
        String type = j.getString("__type");
        boolean file = "File".equals(type) || "Pointer".equals(type) && "_File".equals(j.getString("className"));
        if (file || "Pointer".equals(type) && inc != null) {
            String cls = file ? "_File" : j.getString("className");
            JSONObject target = table(cls).get(j.getString("objectId") != null ? j.getString("objectId") : j.getString("id"));
            if (target == null) return j;
            return file ? fileJson(target) : encode(cls, target, inc, me, true);
        }
        if (type != null) return j;
        JSONObject r = new JSONObject(true);
        for (String k : j.keySet()) r.put(k, expand(j.get(k), null, me));
        return r;
    }

    /** Cloud-function results to LeanCloud's wire form: Date, Map, Collection; encoded objects stay. */
    @SuppressWarnings("unchecked")
    static Object toWire(Object v) {
        if (v instanceof Date) {
            JSONObject d = new JSONObject();
            d.put("__type", "Date");
            d.put("iso", iso((Date) v));
            return d;
        }
        if (v instanceof Map) {
            JSONObject r = new JSONObject(true);
            for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) r.put(e.getKey(), toWire(e.getValue()));
            return r;
        }
        if (v instanceof Collection) {
            JSONArray a = new JSONArray();
            for (Object x : (Collection<Object>) v) a.add(toWire(x));
            return a;
        }
        return v;
    }

    // ---- helpers ----

    static JSONObject copy(JSONObject o) {
        return JSON.parseObject(JSON.toJSONString(o), com.alibaba.fastjson.parser.Feature.OrderedField);
    }

    static String now() {
        return iso(new Date());
    }

    public static String iso(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    private static String randomHex(int n) {
        StringBuilder s = new StringBuilder();
        while (s.length() < n) s.append(Integer.toHexString(random.nextInt(16)));
        return s.toString();
    }

    /** The classes whose public static NAME(JSONObject params, JSONObject currentUser) are the cloud functions. */
    private static final Class<?>[] FUNCTIONS = {CloudFunctions.class, CallingOrderFunctions.class,
            StartedOrderFunctions.class, WalletFunctions.class};

    private static Object callFunction(String name, JSONObject params, JSONObject me) {
        if (failNext.remove(name)) throw new LcException(1, "Service unavailable.", 503);
        Method m = null;
        for (Class<?> c : FUNCTIONS) {
            try {
                m = c.getMethod(name, JSONObject.class, JSONObject.class);
                break;
            } catch (NoSuchMethodException e) {
                // not in this class
            }
        }
        if (m == null) throw new LcException(141, "Cloud function not found: " + name);
        try {
            Object r = m.invoke(null, params, me == null ? null : copy(me));
            if (r == null) throw new LcException(141, "Cloud function " + name + " returned nothing.");
            return r;
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof LcException) throw (LcException) e.getCause();
            e.getCause().printStackTrace();
            throw new LcException(141, String.valueOf(e.getCause()));
        } catch (IllegalAccessException e) {
            throw new LcException(141, e.toString());
        }
    }
}
