/*
 * Stand-in for the login platform's backend server, which can't be had here: an HTTP server on
 * loopback (the JDK's com.sun.net.httpserver) at the port of the setting MSDK_BACKEND_URL. Each
 * request but the two GETs below is a POST of a JSON object and is answered with a JSON result:
 * retCode 0, or 9999 with thirdCode 400 (no url), 401 (no login), 404 (no such group) or 409
 * (already bound) and thirdMsg.
 * <ul>
 * <li>/notice/load {noticeGroup, language, region}: the notices of notices.json (beside this file)
 * with that group, language and region, as {reqID, noticeInfoList}.</li>
 * <li>/group/311..319 {channel, openID, unionInfo, groupInfo, messageInfo}: groups of each channel
 * (create, bind, list, state, join, unbind, remind, send, relation); keeps which group each union
 * is bound to, who joined which group and the messages sent, in memory. A WeChat chat room that
 * the WeChat app created or joined (weChatRoom, called by the WeChat SDK stand-in) is a group of
 * the WeChat channel bound to that union, with that member.</li>
 * <li>/account/status {account}: isRegister, isReceiveEmail.</li>
 * <li>/account/verifyCode {account}: makes a 6-digit code, prints it (as the mail or SMS it would
 * send) and keeps it for the account.</li>
 * <li>/account/login {type, account, password, verifyCode}: "register" (with the code) makes the
 * account, "loginWithCode" or else the password signs in; answers openID and token. A wrong code
 * answers thirdCode 2114.</li>
 * <li>/account/bind {channel, openID, account, verifyCode, isReceiveEmail}: makes the account with
 * the code, bound to that login.</li>
 * <li>/tools/shortUrl {url}: keeps the URL and answers its short url, http://&lt;host&gt;/s/&lt;n&gt;,
 * which a GET redirects (302) to the long one.</li>
 * <li>/tools/prajna {the game's report, channel, openID}: keeps the report; GET
 * /tools/prajna/page?report=&lt;JSON&gt; is the Prajna page: that report and those kept for its login.</li>
 * </ul>
 */
package standin.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each POST body is parsed as a JSON object and, while holding this server's lock, handed to the
 * notice, account, group, short URL or Prajna handler by its path. A path none of them takes
 * answers 404, and any exception (a body that is not JSON, a group method that is not a number, a
 * missing unionInfo) answers 400; both come with an empty body, which send marks with length -1.
 * GETs skip that parsing and go to get. The static RUNNING set lets weChatRoom reach every server
 * that is not yet closed.
 */
public class BackendServer implements Closeable {
    private static final Set<BackendServer> RUNNING = new CopyOnWriteArraySet<>();
    private final HttpServer server;
    private final JSONArray notices;
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private final Map<String, Group> unionGroups = new HashMap<>();
    private int nextGroup = 1;
    private final Map<String, JSONObject> accounts = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Random random = new Random();
    private final List<String> shortUrls = new ArrayList<>();
    private final List<JSONObject> prajnaReports = new ArrayList<>();

    private static class Group {
        final String id;
        final String name;
        final Set<String> members = new LinkedHashSet<>();
        final List<JSONObject> messages = new ArrayList<>();

        Group(String id, String name) {
            this.id = id;
            this.name = name;
        }

        JSONObject toJson() throws JSONException {
            return new JSONObject().put("groupID", id).put("groupName", name);
        }
    }

    public BackendServer(int port) throws IOException, JSONException {
        try (InputStream in = BackendServer.class.getResourceAsStream("notices.json")) {
            notices = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        RUNNING.add(this);
        log("listening on " + server.getAddress());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        RUNNING.remove(this);
        server.stop(0);
    }

    /** WeChat's side: the chat room of a union that the WeChat app created (with its name) or joined. */
    public static void weChatRoom(String unionID, String roomName, String openID) {
        for (BackendServer backend : RUNNING) {
            backend.room("WeChat/" + unionID, roomName, openID);
        }
    }

    private synchronized void room(String unionKey, String roomName, String openID) {
        Group group = unionGroups.get(unionKey);
        if (group == null) {
            group = new Group("WG" + nextGroup++, roomName == null ? "" : roomName);
            groups.put("WeChat/" + group.id, group);
            unionGroups.put(unionKey, group);
        }
        if (openID != null && !openID.isEmpty()) {
            group.members.add(openID);
        }
        log("WeChat chat room " + group.id + " of union " + unionKey + ", members " + group.members);
    }

    private static void log(String line) {
        System.out.println("[backend] " + line);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (exchange.getRequestMethod().equals("GET")) {
            get(exchange, path);
            return;
        }
        byte[] body;
        int status = 200;
        try (InputStream in = exchange.getRequestBody()) {
            JSONObject request = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            log(path + " " + request);
            JSONObject answer;
            synchronized (this) {
                if (path.equals("/notice/load")) {
                    answer = notices(request);
                } else if (path.startsWith("/account/")) {
                    answer = account(path.substring(9), request);
                } else if (path.startsWith("/group/")) {
                    answer = group(Integer.parseInt(path.substring(7)), request);
                } else if (path.equals("/tools/shortUrl")) {
                    answer = shortUrl(exchange.getRequestHeaders().getFirst("Host"), request.optString("url"));
                } else if (path.equals("/tools/prajna")) {
                    prajnaReports.add(request);
                    answer = ok().put("reportID", prajnaReports.size());
                } else {
                    answer = null;
                }
            }
            if (answer == null) {
                status = 404;
                body = new byte[0];
            } else {
                log(path + " answers " + answer);
                body = answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            log(path + " bad request : " + e);
            status = 400;
            body = new byte[0];
        }
        send(exchange, status, body);
    }

    /** A short URL leads back to its long one; the Prajna page shows a report and those kept for its login. */
    private void get(HttpExchange exchange, String path) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        log("GET " + path + (query == null ? "" : "?" + query));
        byte[] body = new byte[0];
        int status = 404;
        synchronized (this) {
            int index = path.startsWith("/s/") && path.substring(3).matches("\\d{1,9}") ? Integer.parseInt(path.substring(3)) - 1 : -1;
            if (index >= 0 && index < shortUrls.size()) {
                status = 302;
                exchange.getResponseHeaders().set("Location", shortUrls.get(index));
            } else if (path.equals("/tools/prajna/page") && query != null && query.startsWith("report=")) {
                try {
                    JSONObject report = new JSONObject(URLDecoder.decode(query.substring(7), StandardCharsets.UTF_8));
                    StringBuilder page = new StringBuilder("<html><body><h1>Prajna</h1><p>").append(html(report.toString(2)))
                            .append("</p><h2>Reports of ").append(html(report.optString("channel") + " " + report.optString("openID")))
                            .append("</h2><ol>");
                    for (JSONObject kept : prajnaReports) {
                        if (kept.optString("channel").equals(report.optString("channel"))
                                && kept.optString("openID").equals(report.optString("openID"))) {
                            page.append("<li>").append(html(kept.toString())).append("</li>");
                        }
                    }
                    body = page.append("</ol></body></html>").toString().getBytes(StandardCharsets.UTF_8);
                    status = 200;
                    exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                } catch (JSONException e) {
                    status = 400;
                }
            }
        }
        send(exchange, status, body);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private JSONObject shortUrl(String host, String url) throws JSONException {
        if (url.isEmpty()) {
            return error(400, "no url");
        }
        shortUrls.add(url);
        return ok().put("url", "http://" + host + "/s/" + shortUrls.size());
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("retCode", 0).put("retMsg", "success");
    }

    private static JSONObject error(int code, String msg) throws JSONException {
        return new JSONObject().put("retCode", 9999).put("retMsg", "backend refused")
                .put("thirdCode", code).put("thirdMsg", msg);
    }

    private JSONObject notices(JSONObject request) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; i < notices.length(); i++) {
            JSONObject notice = notices.getJSONObject(i);
            if (notice.optString("noticeGroup").equals(request.optString("noticeGroup"))
                    && notice.optString("language").equals(request.optString("language"))
                    && notice.optInt("region") == request.optInt("region")) {
                list.put(notice);
            }
        }
        return ok().put("reqID", UUID.randomUUID().toString()).put("noticeInfoList", list);
    }

    private JSONObject group(int method, JSONObject request) throws JSONException {
        String channel = request.optString("channel");
        String openID = request.optString("openID");
        JSONObject union = request.optJSONObject("unionInfo");
        String unionKey = channel + "/" + (union == null ? "" : union.optString("unionID"));
        JSONObject groupInfo = request.optJSONObject("groupInfo");
        String groupKey = channel + "/" + (groupInfo == null ? "" : groupInfo.optString("groupID"));
        Group bound = unionGroups.get(unionKey);
        Group group = groups.get(groupKey);
        switch (method) {
            case 311:
            case 312:
                if (bound != null) {
                    return error(409, "union " + unionKey + " is bound to group " + bound.id);
                }
                if (method == 311) {
                    group = new Group(channel.charAt(0) + "G" + nextGroup++, union.optString("unionName"));
                    groups.put(channel + "/" + group.id, group);
                    if (!openID.isEmpty()) {
                        group.members.add(openID);
                    }
                } else if (group == null) {
                    group = new Group(groupInfo.optString("groupID"), groupInfo.optString("groupName"));
                    groups.put(groupKey, group);
                }
                unionGroups.put(unionKey, group);
                return ok().put("groupList", new JSONArray().put(group.toJson()));
            case 313:
                if (openID.isEmpty()) {
                    return error(401, "no login");
                }
                JSONArray list = new JSONArray();
                for (Map.Entry<String, Group> entry : groups.entrySet()) {
                    if (entry.getKey().startsWith(channel + "/") && entry.getValue().members.contains(openID)) {
                        list.put(entry.getValue().toJson());
                    }
                }
                return ok().put("groupList", list);
            case 314:
                return bound == null ? ok().put("status", 0)
                        : ok().put("status", 1).put("groupList", new JSONArray().put(bound.toJson()));
            case 315:
            case 319:
                if (openID.isEmpty()) {
                    return error(401, "no login");
                }
                if (group == null) {
                    return error(404, "no group " + groupKey);
                }
                if (method == 315) {
                    group.members.add(openID);
                    return ok().put("groupList", new JSONArray().put(group.toJson()));
                }
                return ok().put("status", group.members.contains(openID) ? 1 : 0)
                        .put("groupList", new JSONArray().put(group.toJson()));
            case 316:
                if (bound == null) {
                    return error(404, "union " + unionKey + " has no group");
                }
                unionGroups.remove(unionKey);
                return ok().put("groupList", new JSONArray().put(bound.toJson()));
            case 317:
                if (bound != null) {
                    return error(409, "union " + unionKey + " is bound to group " + bound.id);
                }
                log("reminds leader " + union.optString("leaderID") + " (role " + union.optString("leaderRoleID")
                        + ") to bind a group to union " + unionKey);
                return ok();
            case 318:
                if (bound == null) {
                    return error(404, "union " + unionKey + " has no group");
                }
                bound.messages.add(request.optJSONObject("messageInfo"));
                log("group " + bound.id + " message " + bound.messages.size() + " : " + request.optJSONObject("messageInfo"));
                return ok().put("groupList", new JSONArray().put(bound.toJson()));
            default:
                return null;
        }
    }

    private JSONObject account(String method, JSONObject request) throws JSONException {
        String name = request.optString("account");
        JSONObject account = accounts.get(name);
        if (method.equals("status")) {
            return ok().put("isRegister", account == null ? 0 : 1)
                    .put("isReceiveEmail", account == null ? 0 : account.optInt("isReceiveEmail"));
        } else if (method.equals("verifyCode")) {
            String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
            codes.put(name, code);
            log((request.optInt("accountType") == 2 ? "SMS" : "mail") + " to " + name + " : your verification code is " + code);
            return ok();
        }
        boolean withCode = method.equals("bind") || request.optString("type").equals("register")
                || request.optString("type").equals("loginWithCode");
        if (withCode && (!codes.containsKey(name) || !request.has("verifyCode")
                || Long.parseLong(codes.get(name)) != request.optLong("verifyCode", -1))) {
            return error(2114, "wrong verification code for " + name);
        }
        if (method.equals("bind") && request.optString("openID").isEmpty()) {
            return error(401, "no login to bind");
        }
        boolean create = method.equals("bind") || request.optString("type").equals("register");
        if (create && account != null) {
            return error(409, "account " + name + " exists");
        } else if (create) {
            account = new JSONObject().put("openID", "P" + (accounts.size() + 1)).put("password", request.optString("password"))
                    .put("isReceiveEmail", request.optInt("isReceiveEmail"))
                    .put("channel", request.optString("channel")).put("channelOpenID", request.optString("openID"));
            accounts.put(name, account);
            log("account " + name + " made : " + account);
        } else if (account == null || (!withCode && !account.optString("password").equals(request.optString("password")))) {
            return error(401, "wrong account or password");
        }
        if (withCode) {
            codes.remove(name);
        }
        if (method.equals("bind")) {
            return ok().put("channel", account.optString("channel")).put("openID", account.optString("channelOpenID"))
                    .put("channelInfo", new JSONObject().put("account", name).put("passportOpenID", account.optString("openID")).toString());
        }
        return ok().put("openID", account.optString("openID")).put("token", UUID.randomUUID().toString());
    }
}
