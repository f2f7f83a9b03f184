package stub.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.vysper.xmpp.modules.roster.RosterGroup;
import org.apache.vysper.xmpp.modules.roster.RosterItem;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The one HTTP server of the stand-in backend. By path: the app's REST API at "/" (users-manager/...,
 * phone-verification-manager/..., identity-manager/..., api/...), YouGiver at yougiver/api/, Translate v2 at
 * language/translate/v2, Xirsys ICE at _turn/..., the connectivity probe generate_204 and the object store at
 * s3/BUCKET/KEY. Answers use the app's wire names (the @SerializedName of retrofit_helper/models).
 * <p>
 * Errors carry {"success":false,"error":CODE,"message":TEXT} with these statuses: 401 no or bad bearer token
 * (with a Bearer challenge, so OkHttp's authenticator adds the token), 400 wrong_auth_value (not a phone / e-mail),
 * 409 code_already_sent (the last code is younger than the resend window), 403 wrong_code, 410 code_expired,
 * 403 contact_blocked, 404 not_found, 403 not_a_member.
 */
public class HttpApi {
    private final State state;
    private final XmppBridge xmpp;
    private final Gson gson = new com.google.gson.GsonBuilder().disableHtmlEscaping().create();
    private final List<Route> routes = new ArrayList<>();
    private HttpServer server;
    private ExecutorService executor;

    interface Handler {
        void handle(Call c) throws Exception;
    }

    private static class Route {
        final String method;
        final Pattern pattern;
        final boolean auth;
        final Handler handler;

        Route(String method, String regex, boolean auth, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(regex);
            this.auth = auth;
            this.handler = handler;
        }
    }

    public HttpApi(State state, XmppBridge xmpp) {
        this.state = state;
        this.xmpp = xmpp;
        routes();
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::dispatch);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    private void get(String regex, boolean auth, Handler h) {
        routes.add(new Route("GET", regex, auth, h));
    }

    private void post(String regex, boolean auth, Handler h) {
        routes.add(new Route("POST", regex, auth, h));
    }

    private void put(String regex, boolean auth, Handler h) {
        routes.add(new Route("PUT", regex, auth, h));
    }

    private void delete(String regex, boolean auth, Handler h) {
        routes.add(new Route("DELETE", regex, auth, h));
    }

    private static final boolean AUTH = true;
    private static final boolean OPEN = false;

    private void routes() {
        // sign-in by phone or e-mail and code
        post("api/v1/drotr/auth/reg-phone", OPEN, c -> sendCode(c, c.json().get("phone"), false));
        post("api/v1/drotr/auth/reg-email", OPEN, c -> sendCode(c, c.json().get("email"), true));
        post("api/v1/drotr/auth/confirm-phone", OPEN, c -> confirm(c, str(c.json(), "phone")));
        post("api/v1/drotr/auth/confirm-email", OPEN, c -> confirm(c, str(c.json(), "email")));
        post("api/v1/drotr/auth", OPEN, this::tokenAuth);
        post("api/v1/drotr/auth/reg-version", OPEN, c -> c.ok());
        post("api/v1/auth/revoke-tokens", OPEN, this::revoke);
        post("users-manager/oauth/token", OPEN, c -> oauth(c, false));
        post("phone-verification-manager/oauth/token", OPEN, c -> oauth(c, true));
        get("phone-verification-manager/check", OPEN, this::checkCode);
        post("phone-verification-manager/verify", OPEN, c -> sendCode(c, first(c.json(), "phone", "phoneNumber", "number"), false));
        post("users-manager/register", OPEN, this::register);
        get("users-manager/confirm-registration", OPEN, this::confirmRegistration);
        get("users-manager/resend_token", OPEN, this::resendToken);
        get("users-manager/reset_password", OPEN, this::resetPassword);
        post("identity-manager/tokens/verify", OPEN, this::verifyToken);

        // profile
        get("api/v1/drotr/users/vcard", AUTH, c -> {
            if (c.me.vcard == null) c.error(404, "not_found", "no profile yet");
            else c.send(200, ok("data", userData(c.me)));
        });
        put("api/v1/drotr/users/vcard", AUTH, c -> {
            c.me.vcard = c.json();
            Backend.log("profile of " + c.me.id + ": " + c.me.vcard);
            c.ok();
            profileChanged(c.me, null);
        });
        get("api/v1/drotr/users/vcard/([^/]+)@localhost", AUTH, c -> {
            State.User u = state.user(c.group(1));
            if (u == null) c.error(404, "not_found", "no user " + c.group(1));
            else c.send(200, ok("data", userInfo(u, c.me)));
        });
        post("api/v1/drotr/users/avatar", AUTH, c -> {
            byte[] image = c.multipartFile();
            if (image == null) {
                c.error(400, "no_file", "multipart part \"upload\" expected");
                return;
            }
            c.me.avatar = image;
            c.me.avatarTime = String.valueOf(System.currentTimeMillis());
            c.ok();
            profileChanged(c.me, null);
        });
        get("api/v1/drotr/users/avatar", AUTH, c -> c.image(c.me.avatar));
        get("api/vcards/([^/]+)@localhost/avatar", AUTH, c -> {
            State.User u = state.user(c.group(1));
            c.image(u == null ? null : u.avatar);
        });
        post("files-manager", AUTH, this::uploadFile);
        get("files-manager", AUTH, c -> c.image(state.getObject("files/" + c.query("fileName"))));

        // users
        get("api/v1/drotr/users", AUTH, this::searchUsers);
        get("identity-manager/search", AUTH, this::searchIds);
        post("identity-manager/search/any", AUTH, this::searchAny);
        post("api/v1/drotr/users/roster", AUTH, this::rosterAdd);
        delete("api/v1/drotr/users/roster/([^/]+)", AUTH, c -> {
            state.rosterRemove(c.me, c.group(1));
            c.ok();
        });
        post("api/v2/drotr/users/roster", AUTH, this::rosterSync);
        get("api/v2/drotr/users/roster", AUTH, this::rosterList);
        get("api/v1/drotr/all-contacts", AUTH, this::allContacts);
        post("api/v1/drotr/blacklist", AUTH, c -> {
            String who = str(c.json(), "blockedUser");
            if (who == null || state.user(who) == null) {
                c.error(404, "not_found", "no user " + who);
                return;
            }
            synchronized (state) {
                c.me.blacklist.add(who.split("@")[0]);
            }
            c.ok();
        });
        get("api/v1/drotr/blacklist", AUTH, c -> {
            JsonArray list = new JsonArray();
            synchronized (state) {
                for (String id : c.me.blacklist) list.add(id + "@" + State.DOMAIN);
            }
            c.send(200, ok("blockedContacts", list));
        });
        delete("api/v1/drotr/blacklist/([^/]+)", AUTH, c -> {
            boolean removed;
            synchronized (state) {
                removed = c.me.blacklist.remove(c.group(1).split("@")[0]);
            }
            if (removed) c.ok();
            else c.error(404, "not_found", c.group(1) + " is not blocked");
        });
        put("api/v1/drotr/autoresponder", AUTH, c -> {
            JsonObject a = c.json();
            c.me.autoresponder = a;
            c.ok();
            boolean on = bool(a, "enabled_for_msg") || bool(a, "enabled_for_call");
            profileChanged(c.me, on ? "autoresponder_enabled" : null);
        });
        post("api/v1/drotr/share-contact", AUTH, this::shareContact);
        post("api/v1/drotr/push-notifications", AUTH, c -> {
            JsonObject p = c.json();
            c.me.pushToken = str(p, "token");
            c.me.appVersion = str(p, "app_version");
            Backend.log("push token of " + c.me.id + " (" + str(p, "provider") + "): " + c.me.pushToken);
            c.ok();
        });

        // messages
        post("api/v1/drotr/messages", AUTH, this::postMessage);

        // rooms (the rooms service's base URL ends in api/)
        get("api/rooms", AUTH, c -> {
            JsonArray list = new JsonArray();
            for (State.Room r : state.roomsOf(c.me)) list.add(roomJson(r));
            c.send(200, list);
        });
        put("api/rooms/([^/]+)", AUTH, this::createRoom);
        get("api/rooms/([^/]+)", AUTH, c -> {
            State.Room r = memberRoom(c);
            if (r != null) c.send(200, roomJson(r));
        });
        post("api/rooms/([^/]+)/users", AUTH, c -> invite(c, Arrays.asList(str(c.json(), "user"))));
        post("api/v1/drotr/rooms/([^/]+)/users", AUTH, c -> invite(c, State.strings(c.json().get("users"))));
        delete("api/rooms/([^/]+)/users/([^/]+)", AUTH, this::leaveRoom);
        post("api/rooms/([^/]+)/rename", AUTH, c -> {
            State.Room r = memberRoom(c);
            if (r == null) return;
            String name = str(c.json(), "room_name");
            synchronized (state) {
                r.name = name;
            }
            xmpp.syncRoom(r);
            c.ok();
            xmpp.announceRoomChange(r, c.me.id, "room_changed");
        });
        get("api/v1/drotr/avatar-room/([^/]+)", AUTH, c -> {
            State.Room r = memberRoom(c);
            if (r != null) c.image(r.avatar);
        });
        post("api/v1/drotr/avatar-room/([^/]+)", AUTH, c -> {
            State.Room r = memberRoom(c);
            if (r == null) return;
            byte[] image = c.multipartFile();
            if (image == null) {
                c.error(400, "no_file", "multipart part \"upload\" expected");
                return;
            }
            r.avatar = image;
            c.ok();
            xmpp.announceRoomChange(r, c.me.id, "room_avatar_changed");
        });
        delete("api/v1/drotr/avatar-room/([^/]+)", AUTH, c -> {
            State.Room r = memberRoom(c);
            if (r == null) return;
            if (r.avatar == null) {
                c.error(404, "not_found", "room has no avatar");
                return;
            }
            r.avatar = null;
            c.ok();
            xmpp.announceRoomChange(r, c.me.id, "room_avatar_changed");
        });

        // YouGiver
        get("api/v1/drotr/yougiver", AUTH, c -> {
            JsonObject answer = new JsonObject();
            answer.addProperty("status", "success");
            answer.addProperty("message", c.me.yougiver == null ? "no YouGiver profile yet" : "YouGiver profile");
            answer.add("data", c.me.yougiver == null ? emptyYouGiverProfile() : c.me.yougiver);
            c.send(200, answer);
        });
        post("api/v1/drotr/yougiver", AUTH, c -> {
            c.me.yougiver = c.json();
            c.send(200, new JsonObject());
        });
        post("api/v1/drotr/yougiver-gift/([^/]+)", AUTH, this::youGiverGift);
        get("yougiver/api/v1/locations/all_countries", OPEN, this::countries);
        get("yougiver/api/v1/locations/all_cities", OPEN, this::cities);
        get("yougiver/gift/([^/]+)", OPEN, c -> c.text(200, "A YouGiver gift for " + c.group(1)
                + " (scenario " + c.query("scenario") + "), from the stand-in backend."));

        // Google Translate v2, Xirsys ICE, the connectivity probe, the object store
        get("language/translate/v2", OPEN, this::translate);
        post("language/translate/v2", OPEN, this::translate);
        put("_turn/(.+)", OPEN, this::iceServers);
        post("_turn/(.+)", OPEN, this::iceServers);
        get("_turn/(.+)", OPEN, this::iceServers);
        get("generate_204", OPEN, c -> {
            c.ex.getResponseHeaders().set("Content-Length", "0");
            c.status(204);
        });
        put("s3/([^/]+)/(.+)", OPEN, this::putObject);
        post("s3/([^/]+)/(.+)", OPEN, this::multipartUpload);
        get("s3/([^/]+)/(.+)", OPEN, c -> {
            byte[] data = state.getObject(c.group(1) + "/" + c.group(2));
            if (data == null) {
                s3Xml(c, 404, "<Error><Code>NoSuchKey</Code><Message>The specified key does not exist.</Message></Error>");
                return;
            }
            c.ex.getResponseHeaders().set("ETag", etag(data));
            // Every object comes back whole as application/octet-stream. This stub neither keeps
            // the Content-Type given at upload nor honours a Range header, where S3 does both.
            c.bytes(200, data, "application/octet-stream");
        });
        routes.add(new Route("HEAD", "s3/([^/]+)/(.+)", OPEN, c -> {
            byte[] data = state.getObject(c.group(1) + "/" + c.group(2));
            c.ex.getResponseHeaders().set("Content-Length", String.valueOf(data == null ? 0 : data.length));
            c.ex.sendResponseHeaders(data == null ? 404 : 200, -1);
        }));
        // S3 answers 204 to a DELETE even when the key does not exist; this stub answers 404 in
        // that case.
        delete("s3/([^/]+)/(.+)", OPEN, c -> c.status(state.deleteObject(c.group(1) + "/" + c.group(2)) ? 204 : 404));
    }

    // ---- dispatch

    private void dispatch(HttpExchange ex) {
        String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        Call c = new Call(ex);
        try {
            boolean pathKnown = false;
            for (Route r : routes) {
                Matcher m = r.pattern.matcher(path);
                if (!m.matches()) continue;
                pathKnown = true;
                if (!r.method.equals(ex.getRequestMethod())) continue;
                c.matcher = m;
                c.me = bearerUser(ex);
                if (r.auth && c.me == null) {
                    ex.getResponseHeaders().set("WWW-Authenticate", "Bearer realm=\"drotr\"");
                    c.error(401, "unauthorized", "a valid bearer access token is needed");
                } else {
                    r.handler.handle(c);
                }
                return;
            }
            c.error(pathKnown ? 405 : 404, "not_found", ex.getRequestMethod() + " /" + path);
        } catch (com.google.gson.JsonParseException e) {
            try {
                c.error(400, "bad_request", "not JSON: " + e.getMessage());
            } catch (IOException ignored) {
                // the answer had started already
            }
        } catch (Exception e) {
            Backend.log("error on " + ex.getRequestMethod() + " /" + path + ": " + e);
            e.printStackTrace(System.out);
            try {
                c.error(500, "server_error", String.valueOf(e));
            } catch (IOException ignored) {
                // the answer had started already
            }
        } finally {
            Backend.log(ex.getRequestMethod() + " /" + path + " -> " + ex.getResponseCode());
            ex.close();
        }
    }

    private State.User bearerUser(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Bearer ", 0, 7)) return null;
        return state.tokenUser(auth.substring(7), "access");
    }

    /** One request and its answer. */
    class Call {
        final HttpExchange ex;
        Matcher matcher;
        State.User me;
        private byte[] body;
        private Map<String, List<String>> query;

        Call(HttpExchange ex) {
            this.ex = ex;
        }

        String group(int i) {
            return matcher.group(i);
        }

        byte[] body() throws IOException {
            if (body == null) body = readAll(ex.getRequestBody());
            return body;
        }

        JsonObject json() throws IOException {
            String text = new String(body(), StandardCharsets.UTF_8).trim();
            if (text.isEmpty()) return new JsonObject();
            JsonElement e = new JsonParser().parse(text);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }

        Map<String, List<String>> params() throws IOException {
            if (query == null) {
                query = new LinkedHashMap<>();
                parseForm(ex.getRequestURI().getRawQuery(), query);
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                    parseForm(new String(body(), StandardCharsets.UTF_8), query);
                }
            }
            return query;
        }

        String query(String name) throws IOException {
            List<String> values = params().get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        /** The file part of a multipart body (the part named "upload", else the first part with a file name). */
        byte[] multipartFile() throws IOException {
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            Matcher m = type == null ? null : Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
            if (m == null || !m.find()) return null;
            byte[] data = body();
            byte[] delimiter = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            byte[] fallback = null;
            int start = indexOf(data, delimiter, 0);
            while (start >= 0) {
                int headersStart = start + delimiter.length + 2;
                int next = indexOf(data, delimiter, headersStart);
                if (next < 0) break;
                int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
                if (headersEnd > 0 && headersEnd < next) {
                    String headers = new String(data, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
                    byte[] content = Arrays.copyOfRange(data, headersEnd + 4, next - 2);
                    if (headers.contains("name=\"upload\"")) return content;
                    if (fallback == null && headers.contains("filename=")) fallback = content;
                }
                start = next;
            }
            return fallback;
        }

        void send(int status, JsonElement json) throws IOException {
            bytes(status, gson.toJson(json).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        }

        void ok() throws IOException {
            send(200, HttpApi.ok());
        }

        void error(int status, String code, String message) throws IOException {
            JsonObject e = new JsonObject();
            e.addProperty("success", false);
            e.addProperty("error", code);
            e.addProperty("message", message);
            send(status, e);
        }

        void text(int status, String text) throws IOException {
            bytes(status, text.getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
        }

        void status(int status) throws IOException {
            ex.sendResponseHeaders(status, -1);
        }

        /** The bytes, or 404 when there are none. */
        void bytes(byte[] data, String type) throws IOException {
            if (data == null) error(404, "not_found", "nothing stored here");
            else bytes(200, data, type);
        }

        void image(byte[] data) throws IOException {
            bytes(data, data != null && data.length > 3 && (data[0] & 0xff) == 0x89 ? "image/png"
                    : data != null && data.length > 3 && (data[0] & 0xff) == 0xff ? "image/jpeg" : "application/octet-stream");
        }

        void bytes(int status, byte[] data, String type) throws IOException {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
            if (data.length > 0) {
                OutputStream out = ex.getResponseBody();
                out.write(data);
                out.close();
            }
        }
    }

    // ---- sign-in

    private void sendCode(Call c, JsonElement targetElement, boolean email) throws IOException {
        String target = targetElement == null || targetElement.isJsonNull() ? null : targetElement.getAsString().trim();
        boolean valid = target != null && (email ? target.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
                : target.replaceAll("[\\s()-]", "").matches("\\+?\\d{6,15}"));
        if (!valid) {
            c.error(400, "wrong_auth_value", "not a valid " + (email ? "e-mail address" : "phone number") + ": " + target);
            return;
        }
        if (!email) target = target.replaceAll("[\\s()-]", "");
        String code = state.newCode(target);
        if (code == null) {
            c.error(409, "code_already_sent", "a code was sent to " + target + " less than "
                    + state.resendAfter + " s ago; it stays valid");
            return;
        }
        Backend.log("confirmation code for " + target + ": " + code + " (valid " + state.codeTtl + " s)");
        c.ok();
    }

    private void confirm(Call c, String target) throws IOException {
        JsonObject body = c.json();
        if (target != null && !target.contains("@")) target = target.replaceAll("[\\s()-]", "");
        State.CodeCheck check = state.checkCode(target, str(body, "code"), true);
        if (check == State.CodeCheck.WRONG) {
            c.error(403, "wrong_code", "the confirmation code is wrong");
        } else if (check == State.CodeCheck.EXPIRED) {
            c.error(410, "code_expired", "the confirmation code has expired; ask for a new one");
        } else {
            State.User user = state.account(target);
            user.confirmed = true;
            state.bindDevice(str(body, "device_id"), user);
            Backend.log("signed in: " + target + " is " + user.jid());
            c.send(200, state.issueTokens(user));
        }
    }

    /** POST api/v1/drotr/auth {provider, token}: a refresh token gives a new pair of tokens. */
    private void tokenAuth(Call c) throws IOException {
        State.User user = state.tokenUser(str(c.json(), "token"), "refresh");
        if (user == null) c.error(401, "invalid_token", "not a valid refresh token");
        else c.send(200, state.issueTokens(user));
    }

    private void revoke(Call c) throws IOException {
        State.User user = c.me != null ? c.me : state.deviceUser(str(c.json(), "device_id"));
        if (user == null) {
            c.error(401, "unauthorized", "neither a bearer token nor a known device id");
            return;
        }
        JsonObject answer = ok();
        answer.addProperty("revoked", state.revokeTokens(user));
        c.send(200, answer);
    }

    /** The OAuth token endpoints: grant_type password (username + password or code) or refresh_token. */
    private void oauth(Call c, boolean phoneVerification) throws IOException {
        String grant = c.query("grant_type");
        State.User user = null;
        String problem = "unsupported grant_type " + grant;
        if ("refresh_token".equals(grant)) {
            user = state.tokenUser(c.query("refresh_token"), "refresh");
            problem = "not a valid refresh token";
        } else if ("password".equals(grant)) {
            String username = c.query("username");
            String password = c.query("password");
            State.User known = username == null ? null : state.findAccount(username);
            if (!phoneVerification && known != null && known.password != null && known.password.equals(password)) {
                user = known.confirmed ? known : null;
                problem = "the account is not confirmed yet";
            } else {
                State.CodeCheck check = state.checkCode(username, password, true);
                if (check == State.CodeCheck.OK) {
                    user = state.account(username);
                    user.confirmed = true;
                } else {
                    problem = check == State.CodeCheck.EXPIRED ? "code_expired" : "bad credentials";
                }
            }
        }
        if (user == null) {
            JsonObject e = new JsonObject();
            e.addProperty("error", "invalid_grant");
            e.addProperty("error_description", problem);
            c.send(400, e);
        } else {
            c.send(200, state.issueTokens(user));
        }
    }

    private void checkCode(Call c) throws IOException {
        State.CodeCheck check = state.checkCode(c.query("phone"), c.query("code"), false);
        if (check == State.CodeCheck.OK) c.send(200, new JsonPrimitive("verified"));
        else if (check == State.CodeCheck.EXPIRED) c.error(410, "code_expired", "the code has expired");
        else c.error(403, "wrong_code", "the code is wrong");
    }

    private void register(Call c) throws IOException {
        JsonObject body = c.json();
        String email = first(body, "email", "username", "mail") == null ? null : first(body, "email", "username", "mail").getAsString();
        String password = str(body, "password");
        if (email == null || !email.contains("@") || password == null || password.isEmpty()) {
            c.error(400, "wrong_auth_value", "an e-mail and a password are needed");
            return;
        }
        State.User known = state.findAccount(email);
        if (known != null && known.confirmed && known.password != null) {
            c.error(409, "already_registered", email + " is registered");
            return;
        }
        State.User user = state.account(email);
        user.password = password;
        Backend.log("registration token for " + email + ": " + state.mailToken(email));
        c.status(201);
    }

    private void confirmRegistration(Call c) throws IOException {
        String email = state.useMailToken(c.query("token"));
        State.User user = email == null ? null : state.findAccount(email);
        if (user == null) {
            c.error(404, "not_found", "unknown token");
            return;
        }
        user.confirmed = true;
        Backend.log("registration confirmed: " + email + " is " + user.jid());
        c.status(200);
    }

    private void resendToken(Call c) throws IOException {
        String email = c.query("email");
        State.User user = email == null ? null : state.findAccount(email);
        if (user == null || user.confirmed) {
            c.error(404, "not_found", "no unconfirmed registration for " + email);
            return;
        }
        Backend.log("registration token for " + email + ": " + state.mailToken(email));
        c.status(200);
    }

    private void resetPassword(Call c) throws IOException {
        String email = c.query("email");
        State.User user = email == null ? null : state.findAccount(email);
        if (user == null) {
            c.error(404, "not_found", "no account for " + email);
            return;
        }
        user.password = UUID.randomUUID().toString().substring(0, 8);
        Backend.log("password of " + email + " reset to: " + user.password);
        c.status(200);
    }

    private void verifyToken(Call c) throws IOException {
        State.User user = state.tokenUser(str(c.json(), "token"), "access");
        if (user == null) {
            c.error(401, "invalid_token", "not a valid access token");
            return;
        }
        JsonObject id = new JsonObject();
        id.addProperty("id", user.id);
        c.send(200, id);
    }

    // ---- profile and users

    private JsonObject userData(State.User u) {
        JsonObject v = u.vcard == null ? new JsonObject() : u.vcard;
        JsonObject d = new JsonObject();
        for (String key : Arrays.asList("name", "gender", "birthdate", "language", "os", "country", "about")) {
            if (v.has(key)) d.add(key, v.get(key));
        }
        if (v.has("subLanguages")) d.add("subLanguages", v.get("subLanguages"));
        List<String> emails = State.strings(v.get("email"));
        if (emails.isEmpty() && u.email != null) emails.add(u.email);
        d.add("emails", gson.toJsonTree(emails));
        if (!emails.isEmpty()) d.addProperty("email", emails.get(0));
        d.add("tel", gson.toJsonTree(phones(u)));
        d.addProperty("avatar_last_updated_time", u.avatarTime);
        return d;
    }

    private List<String> phones(State.User u) {
        List<String> phones = new ArrayList<>();
        if (u.phone != null) phones.add(u.phone);
        if (u.vcard != null) for (String t : State.strings(u.vcard.get("tel"))) if (!phones.contains(t)) phones.add(t);
        return phones;
    }

    private JsonObject userInfo(State.User u, State.User me) {
        JsonObject d = userData(u);
        JsonObject info = new JsonObject();
        info.addProperty("jid", u.jid());
        info.add("emails", d.get("emails"));
        info.add("phones", d.get("tel"));
        for (String key : Arrays.asList("name", "gender", "birthdate", "country", "language", "subLanguages", "about",
                "avatar_last_updated_time", "os")) {
            if (d.has(key)) info.add(key, d.get(key));
        }
        info.addProperty("status", xmpp.isOnline(u.id) ? "online" : "offline");
        info.addProperty("is_contact", state.inRoster(me, u.id));
        synchronized (state) {
            info.addProperty("is_blocked", me.blacklist.contains(u.id));
        }
        return info;
    }

    private boolean matches(State.User u, String q) {
        String needle = q == null ? "" : q.trim().toLowerCase(Locale.ROOT);
        if (needle.isEmpty()) return false;
        String digits = needle.replaceAll("[^0-9]", "");
        return String.valueOf(u.name()).toLowerCase(Locale.ROOT).contains(needle)
                || String.valueOf(u.email).toLowerCase(Locale.ROOT).contains(needle)
                || (!digits.isEmpty() && String.valueOf(u.phone).replaceAll("[^0-9]", "").contains(digits));
    }

    private void searchUsers(Call c) throws IOException {
        String limitText = c.query("limit");
        int limit = limitText == null ? 20 : Integer.parseInt(limitText);
        JsonArray found = new JsonArray();
        for (State.User u : state.allUsers()) {
            if (u != c.me && found.size() < limit && matches(u, c.query("q"))) found.add(userInfo(u, c.me));
        }
        c.send(200, ok("found", found));
    }

    private void searchIds(Call c) throws IOException {
        JsonArray ids = new JsonArray();
        for (State.User u : state.allUsers()) {
            if (u != c.me && matches(u, c.query("filter"))) ids.add(idJson(u));
        }
        c.send(200, ids);
    }

    /** Every string in the request is a phone or an e-mail to look for, matched exactly. */
    private void searchAny(Call c) throws IOException {
        List<String> wanted = new ArrayList<>();
        collectStrings(c.json(), wanted);
        JsonArray users = new JsonArray();
        for (State.User u : state.allUsers()) {
            if (u != c.me && sameContact(u, wanted)) users.add(idJson(u));
        }
        JsonObject answer = new JsonObject();
        answer.add("users", users);
        c.send(200, answer);
    }

    /** Whether one of the strings is an e-mail or a phone of the user (account or vcard). */
    private boolean sameContact(State.User u, List<String> wanted) {
        List<String> emails = State.strings(userData(u).get("emails"));
        for (String w : wanted) {
            String digits = w.replaceAll("[^0-9]", "");
            for (String e : emails) if (w.equalsIgnoreCase(e)) return true;
            for (String p : phones(u)) if (digits.length() >= 6 && p.replaceAll("[^0-9]", "").endsWith(digits)) return true;
        }
        return false;
    }

    private static void collectStrings(JsonElement e, List<String> into) {
        if (e == null || e.isJsonNull()) return;
        if (e.isJsonPrimitive()) into.add(e.getAsString());
        else if (e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) collectStrings(x, into);
        else for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) collectStrings(x.getValue(), into);
    }

    private static JsonObject idJson(State.User u) {
        JsonObject id = new JsonObject();
        id.addProperty("id", u.id);
        return id;
    }

    /** Both sides get each other with subscription "both", so presence flows either way. */
    private void befriend(State.User me, State.User other, List<String> groups) {
        state.rosterAdd(me, other.id, other.name(), groups);
        if (!state.inRoster(other, me.id)) state.rosterAdd(other, me.id, me.name(), null);
    }

    private void rosterAdd(Call c) throws IOException {
        JsonObject body = c.json();
        State.User other = state.user(str(body, "jid"));
        if (other == null) {
            c.error(404, "not_found", "no user " + str(body, "jid"));
            return;
        }
        befriend(c.me, other, State.strings(body.get("groups")));
        c.ok();
    }

    private void rosterSync(Call c) throws IOException {
        List<String> contacts = State.strings(c.json().get("contacts"));
        JsonArray added = new JsonArray();
        for (State.User u : state.allUsers()) {
            if (u != c.me && sameContact(u, contacts)) {
                befriend(c.me, u, null);
                added.add(u.jid());
            }
        }
        c.send(200, ok("added", added));
    }

    private void rosterList(Call c) throws IOException {
        JsonArray roster = new JsonArray();
        for (RosterItem item : state.rosterOf(c.me)) {
            JsonObject r = new JsonObject();
            r.addProperty("jid", item.getJid().getFullQualifiedName());
            r.addProperty("name", item.getName());
            r.addProperty("subscription", item.getSubscriptionType().value());
            JsonArray groups = new JsonArray();
            if (item.getGroups() != null) for (RosterGroup g : item.getGroups()) groups.add(g.getName());
            r.add("groups", groups);
            roster.add(r);
        }
        c.send(200, ok("roster", roster));
    }

    private void allContacts(Call c) throws IOException {
        JsonArray contacts = new JsonArray();
        for (RosterItem item : state.rosterOf(c.me)) {
            State.User u = state.user(item.getJid().getNode());
            if (u != null) contacts.add(userInfo(u, c.me));
        }
        JsonArray blocked = new JsonArray();
        List<String> ids;
        synchronized (state) {
            ids = new ArrayList<>(c.me.blacklist);
        }
        for (String id : ids) {
            State.User u = state.user(id);
            if (u != null) blocked.add(userInfo(u, c.me));
        }
        JsonObject data = new JsonObject();
        data.add("contacts", contacts);
        data.add("blacklist", blocked);
        c.send(200, ok("data", data));
    }

    /**
     * Tells everyone who has the user in their roster that the profile changed (the app's UsersManager reloads it);
     * with a body, that body ("autoresponder_enabled" sets the autoreply status).
     */
    private void profileChanged(State.User user, String body) {
        for (State.User other : state.allUsers()) {
            if (other == user || !state.inRoster(other, user.id)) continue;
            StanzaBuilder b = XmppBridge.message(user.jid(), other.jid(), "headline", null);
            if (body != null) b.startInnerElement("body", "jabber:client").addText(body).endInnerElement();
            b.startInnerElement("x", "drotr:extensions:profile").endInnerElement();
            xmpp.deliver(b.build());
        }
    }

    private void uploadFile(Call c) throws IOException {
        String disposition = c.ex.getRequestHeaders().getFirst("Content-Disposition");
        Matcher m = disposition == null ? null : Pattern.compile("filename=\"?([^\";]+)").matcher(disposition);
        byte[] data = c.multipartFile();
        if (m == null || !m.find() || data == null) {
            c.error(400, "no_file", "a Content-Disposition file name and a multipart file are needed");
            return;
        }
        state.putObject("files/" + m.group(1), data);
        c.send(200, ok("fileName", new JsonPrimitive(m.group(1))));
    }

    // ---- messages

    /**
     * Stores the message, delivers it over XMPP to the peer (or each member of the room) in the form the app's
     * MessagesManager reads, and answers with the text's translation into the peer's language.
     */
    private void postMessage(Call c) throws IOException {
        JsonObject m = c.json();
        String id = str(m, "id");
        String to = str(m, "to");
        if (id == null || to == null) {
            c.error(400, "bad_request", "id and to are needed");
            return;
        }
        State.Room room = to.startsWith("group_") || to.contains("@" + State.MUC_DOMAIN) ? state.room(to) : null;
        List<State.User> recipients = new ArrayList<>();
        if (room != null) {
            if (!room.members.containsKey(c.me.id)) {
                c.error(403, "not_a_member", c.me.id + " is not in " + room.id);
                return;
            }
            for (String member : new TreeSet<>(room.members.keySet())) {
                State.User u = state.user(member);
                if (u != null && u != c.me) recipients.add(u);
            }
        } else {
            State.User peer = state.user(to);
            if (peer == null) {
                c.error(404, "not_found", "no user " + to);
                return;
            }
            boolean blocked;
            synchronized (state) {
                blocked = peer.blacklist.contains(c.me.id);
            }
            if (blocked) {
                c.error(403, "contact_blocked", to + " has blocked " + c.me.id);
                return;
            }
            recipients.add(peer);
        }
        String text = str(m, "message");
        m.addProperty("from", c.me.jid());
        m.addProperty("received", System.currentTimeMillis());
        state.storeMessage(m);

        for (State.User r : recipients) {
            String from = room != null ? room.jid() + "/" + c.me.id : c.me.jid();
            StanzaBuilder b = XmppBridge.message(from, r.jid(), room != null ? "groupchat" : "chat", id);
            String ns = "drotr:messaging:extension";
            if (text != null) {
                String translated = State.translate(text, r.language(), c.me.language());
                b.startInnerElement("body", "jabber:client").addText(base64(text)).endInnerElement();
                b.startInnerElement("x", ns).startInnerElement("translatedMessage", ns).addText(base64(translated))
                        .endInnerElement().endInnerElement();
            } else if (m.has("lat")) {
                b.startInnerElement("body", "jabber:client").addText("location").endInnerElement();
                b.startInnerElement("x", ns)
                        .startInnerElement("latitude", ns).addText(str(m, "lat")).endInnerElement()
                        .startInnerElement("longitude", ns).addText(str(m, "lon")).endInnerElement();
                if (str(m, "address") != null) {
                    b.startInnerElement("translatedMessage", ns).addText(str(m, "address")).endInnerElement();
                }
                b.endInnerElement();
            } else if (m.has("file_id")) {
                b.startInnerElement("body", "jabber:client").addText("file").endInnerElement();
                b.startInnerElement("x", ns).startInnerElement("attachment", ns)
                        .addAttribute("size", String.valueOf(Long.parseLong(str(m, "file_size"))))
                        .addAttribute("name", str(m, "file_name")).addAttribute("id", str(m, "file_id"))
                        .endInnerElement().endInnerElement();
            } else if (m.has("sticker_id")) {
                String sns = "drotr:messaging:extension:sticker";
                b.startInnerElement("body", "jabber:client").addText("sticker").endInnerElement();
                b.startInnerElement("x", sns).startInnerElement("sticker", sns)
                        .addAttribute("author", str(m, "author")).addAttribute("boxName", str(m, "box_name"))
                        .addAttribute("id", str(m, "sticker_id")).addAttribute("price", str(m, "price"))
                        .addAttribute("free", str(m, "free")).endInnerElement().endInnerElement();
            } else {
                c.error(400, "bad_request", "not a text, location, file or sticker message");
                return;
            }
            if (room == null) {
                // asks for XEP-0022 events, so the peer's client reports delivered / displayed to the sender
                b.startInnerElement("x", "jabber:x:event").startInnerElement("offline", "jabber:x:event").endInnerElement()
                        .startInnerElement("delivered", "jabber:x:event").endInnerElement()
                        .startInnerElement("displayed", "jabber:x:event").endInnerElement().endInnerElement();
            }
            if (room != null) xmpp.deliverToEachResource(b.build());
            else xmpp.deliver(b.build());
        }
        Backend.log("message " + id + " from " + c.me.id + " to " + to + " delivered to " + recipients.size());

        JsonObject answer = ok();
        if (text != null && !recipients.isEmpty()) {
            answer.addProperty("translation", State.translate(text, recipients.get(0).language(), c.me.language()));
        }
        c.send(200, answer);
        if (room == null) autoReply(recipients.get(0), c.me);
    }

    /** A peer whose autoresponder is on (and within its dates) answers with its message, translated. */
    private void autoReply(State.User peer, State.User sender) {
        JsonObject a = peer.autoresponder;
        if (a == null || !bool(a, "enabled_for_msg") || str(a, "message") == null) return;
        long now = System.currentTimeMillis();
        Date start = parseDate(str(a, "start_date"));
        Date end = parseDate(str(a, "end_date"));
        if ((start != null && now < start.getTime()) || (end != null && now > end.getTime())) return;
        String text = str(a, "message");
        StanzaBuilder b = XmppBridge.message(peer.jid(), sender.jid(), "chat", null);
        b.startInnerElement("body", "jabber:client").addText(text).endInnerElement();
        b.startInnerElement("x", "drotr:messaging:extension").startInnerElement("translatedMessage", "drotr:messaging:extension")
                .addText(State.translate(text, sender.language(), peer.language())).endInnerElement().endInnerElement();
        b.startInnerElement("x", "drotr:extensions:autoresponder");
        if (str(a, "end_date") != null) b.addAttribute("end_date", str(a, "end_date"));
        b.endInnerElement();
        xmpp.deliver(b.build());
    }

    private static Date parseDate(String text) {
        if (text == null) return null;
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).parse(text);
        } catch (java.text.ParseException e) {
            return null;
        }
    }

    private void shareContact(Call c) throws IOException {
        JsonObject m = c.json();
        State.User peer = state.user(str(m, "to"));
        if (peer == null) {
            c.error(404, "not_found", "no user " + str(m, "to"));
            return;
        }
        synchronized (state) {
            if (peer.blacklist.contains(c.me.id)) {
                c.error(403, "contact_blocked", str(m, "to") + " has blocked " + c.me.id);
                return;
            }
        }
        String ns = "drotr:extensions:share-contact";
        StanzaBuilder b = XmppBridge.message(c.me.jid(), peer.jid(), "chat", str(m, "id"));
        b.startInnerElement("body", "jabber:client").addText(String.valueOf(str(m, "name"))).endInnerElement();
        b.startInnerElement("x", ns);
        if (str(m, "avatar_id") != null) b.startInnerElement("avatar_id", ns).addText(str(m, "avatar_id")).endInnerElement();
        for (String e : State.strings(m.get("email"))) b.startInnerElement("email", ns).addText(e).endInnerElement();
        for (String p : State.strings(m.get("phones"))) b.startInnerElement("phone", ns).addText(p).endInnerElement();
        b.endInnerElement();
        m.addProperty("from", c.me.jid());
        state.storeMessage(m);
        xmpp.deliver(b.build());
        c.ok();
    }

    // ---- rooms

    private JsonObject roomJson(State.Room r) {
        JsonObject room = new JsonObject();
        room.addProperty("id", r.id);
        room.addProperty("name", r.name);
        room.addProperty("subject", r.subject);
        JsonArray participants = new JsonArray();
        synchronized (state) {
            for (Map.Entry<String, String> m : r.members.entrySet()) {
                JsonObject p = new JsonObject();
                p.addProperty("user", m.getKey() + "@" + State.DOMAIN);
                p.addProperty("role", m.getValue());
                participants.add(p);
            }
        }
        room.add("participants", participants);
        return room;
    }

    /** The room of the path if the caller is in it; otherwise answers 404 / 403 and gives null. */
    private State.Room memberRoom(Call c) throws IOException {
        State.Room r = state.room(c.group(1));
        if (r == null) {
            c.error(404, "not_found", "no room " + c.group(1));
            return null;
        }
        if (!r.members.containsKey(c.me.id)) {
            c.error(403, "not_a_member", c.me.id + " is not in " + r.id);
            return null;
        }
        return r;
    }

    private void createRoom(Call c) throws IOException {
        if (state.room(c.group(1)) != null) {
            c.error(409, "room_exists", c.group(1) + " exists");
            return;
        }
        JsonObject body = c.json();
        State.Room r = state.createRoom(c.group(1), str(body, "name"), str(body, "subject"), c.me);
        xmpp.syncRoom(r);
        Backend.log("room " + r.jid() + " \"" + r.name + "\" made by " + c.me.id);
        c.status(201);
    }

    private void invite(Call c, List<String> users) throws IOException {
        State.Room r = memberRoom(c);
        if (r == null) return;
        List<State.User> invited = new ArrayList<>();
        for (String jid : users) {
            State.User u = state.user(jid);
            if (u == null) {
                c.error(404, "not_found", "no user " + jid);
                return;
            }
            invited.add(u);
        }
        for (State.User u : invited) {
            List<String> recipients;
            synchronized (state) {
                if (r.members.containsKey(u.id)) continue;
                r.members.put(u.id, "member");
                recipients = new ArrayList<>(r.members.keySet());
            }
            xmpp.syncRoom(r);
            xmpp.announceAffiliation(r, u.id, "member", recipients);
        }
        c.status(204);
    }

    private void leaveRoom(Call c) throws IOException {
        State.Room r = memberRoom(c);
        if (r == null) return;
        String userId = c.group(2).split("@")[0];
        if (!r.members.containsKey(userId)) {
            c.error(404, "not_found", userId + " is not in " + r.id);
            return;
        }
        if (!userId.equals(c.me.id) && !"owner".equals(r.members.get(c.me.id))) {
            c.error(403, "not_the_owner", "only the owner removes others");
            return;
        }
        List<String> recipients;
        String newOwner = null;
        synchronized (state) {
            recipients = new ArrayList<>(r.members.keySet());
            boolean wasOwner = "owner".equals(r.members.remove(userId));
            if (r.members.isEmpty()) {
                state.rooms.remove(r.id);
            } else if (wasOwner) {
                newOwner = r.members.keySet().iterator().next();
                r.members.put(newOwner, "owner");
                r.owner = newOwner;
            }
        }
        xmpp.removeFromRoom(r, userId);
        xmpp.announceAffiliation(r, userId, "none", recipients);
        if (newOwner != null) {
            xmpp.syncRoom(r);
            xmpp.announceAffiliation(r, newOwner, "owner", new ArrayList<>(r.members.keySet()));
        }
        c.status(204);
    }

    // ---- YouGiver

    /** Before the first save: the profile's fields empty, as the app stores them (YouGiverProfileMapper takes no nulls). */
    private static JsonObject emptyYouGiverProfile() {
        JsonObject profile = new JsonObject();
        for (String field : new String[]{"name", "phone", "country", "city", "address"}) profile.addProperty(field, "");
        return profile;
    }

    /** A gift link for a contact; scenarios 3A / 3B (the giving and sharing items) ask for the caller's own. */
    private void youGiverGift(Call c) throws IOException {
        String scenario = str(c.json(), "scenario");
        State.User u = "3A".equals(scenario) || "3B".equals(scenario) ? c.me : state.user(c.group(1));
        if (u == null) {
            c.error(404, "not_found", "no user " + c.group(1));
            return;
        }
        JsonObject data = new JsonObject();
        data.addProperty("url", baseUrl(c) + "yougiver/gift/" + u.id + "?scenario="
                + java.net.URLEncoder.encode(String.valueOf(scenario), "UTF-8"));
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "success");
        answer.addProperty("message", "gift link for " + u.jid());
        answer.add("data", data);
        c.send(200, answer);
    }

    /** The countries of the project's dialing codes (res/values/arrays.xml), named in the locale asked for. */
    private void countries(Call c) throws IOException {
        Locale locale = c.query("locale") == null ? Locale.ENGLISH : Locale.forLanguageTag(c.query("locale"));
        JsonArray list = new JsonArray();
        for (String cc : countryCodes()) {
            JsonObject country = new JsonObject();
            country.addProperty("id", cc);
            country.addProperty("name", new Locale("", cc).getDisplayCountry(locale));
            country.addProperty("country_code", cc);
            list.add(country);
        }
        c.send(200, list);
    }

    private List<String> countryCodes() throws IOException {
        File arrays = new File(System.getProperty("drotr.backend.res", "src/main/res"), "values/arrays.xml");
        List<String> codes = new ArrayList<>();
        if (arrays.isFile()) {
            String xml = new String(Files.readAllBytes(arrays.toPath()), StandardCharsets.UTF_8);
            Matcher array = Pattern.compile("name=\"international_dialing_array\">(.*?)</string-array>", Pattern.DOTALL).matcher(xml);
            if (array.find()) {
                Matcher item = Pattern.compile("<item>([A-Z]{2})#").matcher(array.group(1));
                while (item.find()) if (!codes.contains(item.group(1))) codes.add(item.group(1));
            }
        }
        if (codes.isEmpty()) codes.addAll(Arrays.asList(Locale.getISOCountries()));
        return codes;
    }

    /** The cities that the tz database (zone.tab) names for the country. */
    private void cities(Call c) throws IOException {
        String cc = String.valueOf(c.query("cc")).toUpperCase(Locale.ROOT);
        JsonArray list = new JsonArray();
        File zones = new File(System.getProperty("drotr.backend.zonetab", "/usr/share/zoneinfo/zone.tab"));
        if (zones.isFile()) {
            for (String line : Files.readAllLines(zones.toPath(), StandardCharsets.UTF_8)) {
                String[] f = line.split("\t");
                if (f.length >= 3 && f[0].equals(cc)) {
                    JsonObject city = new JsonObject();
                    city.addProperty("name", f[2].substring(f[2].lastIndexOf('/') + 1).replace('_', ' '));
                    list.add(city);
                }
            }
        }
        c.send(200, list);
    }

    // ---- Translate v2, ICE

    private void translate(Call c) throws IOException {
        // The key parameter is never read. Google's Translate v2 refuses a request that has no
        // valid API key, while this stub accepts it.
        String target = c.query("target");
        // Only query and form-encoded parameters are read, and format is ignored. Text therefore
        // comes back as given, whereas Translate v2 treats input as HTML by default and answers
        // with entities such as &#39; for an apostrophe.
        List<String> q = c.params().get("q");
        if (target == null || q == null) {
            JsonObject error = new JsonObject();
            JsonObject inner = new JsonObject();
            inner.addProperty("code", 400);
            inner.addProperty("message", target == null ? "Required Text: target" : "Required Text: q");
            error.add("error", inner);
            c.send(400, error);
            return;
        }
        String source = c.query("source");
        JsonArray translations = new JsonArray();
        for (String text : q) {
            JsonObject t = new JsonObject();
            t.addProperty("translatedText", State.translate(text, target, source));
            // Translate v2 reports the detected language's code here; this stub always gives
            // "und".
            if (source == null) t.addProperty("detectedSourceLanguage", "und");
            translations.add(t);
        }
        JsonObject data = new JsonObject();
        data.add("translations", translations);
        JsonObject answer = new JsonObject();
        answer.add("data", data);
        c.send(200, answer);
    }

    /** Xirsys' answer, its STUN/TURN servers on this host and credentials made for this request. */
    private void iceServers(Call c) throws IOException {
        String host = hostOf(c);
        String username = (System.currentTimeMillis() / 1000) + ":" + c.group(1).split("/")[0];
        String credential = base64(UUID.randomUUID().toString()).substring(0, 24);
        JsonArray servers = new JsonArray();
        JsonObject stun = new JsonObject();
        stun.addProperty("url", "stun:" + host + ":3478");
        servers.add(stun);
        for (String transport : Arrays.asList("udp", "tcp")) {
            JsonObject turn = new JsonObject();
            turn.addProperty("url", "turn:" + host + ":3478?transport=" + transport);
            turn.addProperty("username", username);
            turn.addProperty("credential", credential);
            servers.add(turn);
        }
        JsonObject v = new JsonObject();
        v.add("iceServers", servers);
        JsonObject answer = new JsonObject();
        answer.addProperty("s", "ok");
        answer.add("v", v);
        c.send(200, answer);
    }

    // ---- object store: S3 at s3/BUCKET/KEY (path-style), as the AWS SDK's TransferUtility calls it, unsigned

    /**
     * An object, or with uploadId and partNumber a part of a multipart upload. A Content-MD5 (the SDK sends the file's)
     * must match the body; the answer's ETag is the body's MD5, which the SDK checks against its own.
     */
    private void putObject(Call c) throws IOException {
        // The bucket is never checked, so any name is accepted. S3 answers NoSuchBucket for a
        // bucket that does not exist.
        String key = c.group(1) + "/" + c.group(2);
        byte[] data = c.body();
        String md5 = c.ex.getRequestHeaders().getFirst("Content-MD5");
        String uploadId = c.query("uploadId");
        if (md5 != null && !md5.equals(Base64.getEncoder().encodeToString(md5(data)))) {
            s3Xml(c, 400, "<Error><Code>BadDigest</Code><Message>The Content-MD5 you specified did not match what we received.</Message></Error>");
        } else if (uploadId != null && !state.putPart(key, uploadId, Integer.parseInt(c.query("partNumber")), data)) {
            s3Xml(c, 404, "<Error><Code>NoSuchUpload</Code><Message>No upload " + uploadId + "</Message></Error>");
        } else {
            if (uploadId == null) state.putObject(key, data);
            c.ex.getResponseHeaders().set("ETag", etag(data));
            c.status(200);
        }
    }

    /** ?uploads starts a multipart upload; ?uploadId=ID completes it from the parts its body lists, in that order. */
    private void multipartUpload(Call c) throws IOException {
        String key = c.group(1) + "/" + c.group(2);
        String where = "<Bucket>" + c.group(1) + "</Bucket><Key>" + c.group(2) + "</Key>";
        if (c.params().containsKey("uploads")) {
            s3Xml(c, 200, "<InitiateMultipartUploadResult>" + where + "<UploadId>" + state.startUpload(key)
                    + "</UploadId></InitiateMultipartUploadResult>");
            return;
        }
        String uploadId = c.query("uploadId");
        Map<Integer, byte[]> parts = uploadId == null ? null : state.parts(key, uploadId);
        if (parts == null) {
            s3Xml(c, 404, "<Error><Code>NoSuchUpload</Code><Message>No upload " + uploadId + "</Message></Error>");
            return;
        }
        ByteArrayOutputStream object = new ByteArrayOutputStream();
        Matcher part = Pattern.compile("<Part>(.*?)</Part>", Pattern.DOTALL).matcher(new String(c.body(), StandardCharsets.UTF_8));
        // Part sizes are not checked. S3 rejects a completion with EntityTooSmall when any part
        // but the last is under 5 MB.
        while (part.find()) {
            Matcher number = Pattern.compile("<PartNumber>(\\d+)</PartNumber>").matcher(part.group(1));
            Matcher tag = Pattern.compile("<ETag>(?:&quot;|\")?([0-9a-fA-F]+)").matcher(part.group(1));
            byte[] data = number.find() ? parts.get(Integer.parseInt(number.group(1))) : null;
            if (data == null || !tag.find() || !etag(data).equals("\"" + tag.group(1).toLowerCase(Locale.ROOT) + "\"")) {
                s3Xml(c, 400, "<Error><Code>InvalidPart</Code><Message>A listed part is missing or its ETag differs.</Message></Error>");
                return;
            }
            object.write(data);
        }
        byte[] data = object.toByteArray();
        state.completeUpload(key, uploadId, data);
        // S3 gives a completed multipart object an ETag made from the MD5 of its parts' digests
        // followed by a dash and the part count. This stub gives the MD5 of the whole object, so
        // the two differ for the same bytes.
        s3Xml(c, 200, "<CompleteMultipartUploadResult><Location>" + c.ex.getRequestURI().getPath() + "</Location>" + where
                + "<ETag>" + etag(data).replace("\"", "&quot;") + "</ETag></CompleteMultipartUploadResult>");
    }

    private static void s3Xml(Call c, int status, String xml) throws IOException {
        c.bytes(status, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml).getBytes(StandardCharsets.UTF_8), "application/xml");
    }

    /** An object's ETag: the MD5 of its bytes in hex, quoted (also for an object put together from parts). */
    private static String etag(byte[] data) {
        StringBuilder hex = new StringBuilder("\"");
        for (byte b : md5(data)) hex.append(String.format("%02x", b));
        return hex.append('"').toString();
    }

    private static byte[] md5(byte[] data) {
        try {
            return java.security.MessageDigest.getInstance("MD5").digest(data);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- helpers

    private static String hostOf(Call c) {
        String host = c.ex.getRequestHeaders().getFirst("Host");
        if (host == null) return "127.0.0.1";
        return host.startsWith("[") ? host.substring(0, host.indexOf(']') + 1) : host.split(":")[0];
    }

    private static String baseUrl(Call c) {
        String host = c.ex.getRequestHeaders().getFirst("Host");
        return "http://" + (host == null ? "127.0.0.1" : host) + "/";
    }

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        return o;
    }

    private static JsonObject ok(String key, JsonElement value) {
        JsonObject o = ok();
        o.add(key, value);
        return o;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static boolean bool(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() && (e.getAsJsonPrimitive().isBoolean() ? e.getAsBoolean()
                : "true".equalsIgnoreCase(e.getAsString()) || "1".equals(e.getAsString()));
    }

    private static JsonElement first(JsonObject o, String... keys) {
        for (String k : keys) if (o.has(k) && !o.get(k).isJsonNull()) return o.get(k);
        return null;
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static void parseForm(String text, Map<String, List<String>> into) throws IOException {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            into.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (data[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }
}
