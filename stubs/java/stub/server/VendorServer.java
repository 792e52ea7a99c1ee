/*
 * Stand-in for the vendor's server (BuildConfig.WS_URL, or the app.ws.url system property). A small HTTP
 * server on 127.0.0.1 that answers the POSTs of WebServiceManagerSingleton from its own data file
 * (stubs/server-data.json: one company and its staff) and from what earlier requests stored, in memory only.
 * It is also the licence server: verifyPhone and checkPhone always answer "no licence" (Err.cod 101).
 * Start: java stub.server.VendorServer [port (0 = free port)] [data file]
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class VendorServer {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer http;
    private final JSONObject data;
    // Per phone: the calls received (by call id), and the last push token.
    private final Map<String, Map<Integer, JSONObject>> calls = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();

    private VendorServer(int port, String dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static VendorServer start(int port, String dataFile) throws IOException, JSONException {
        return new VendorServer(port, dataFile);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The calls received for this phone, oldest id first. */
    public synchronized JSONArray getCalls(String phone) {
        JSONArray result = new JSONArray();
        Map<Integer, JSONObject> received = calls.get(phone);
        if (received != null) {
            received.keySet().stream().sorted().forEach(id -> result.put(received.get(id)));
        }
        return result;
    }

    /** The last push token stored for this phone, or null. */
    public synchronized String getToken(String phone) {
        return tokens.get(phone);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject reply;
        try {
            String name = exchange.getRequestURI().getPath().replaceAll(".*/", "");
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
            if (name.equals("verifyPhone")) {
                reply = err(101);
            } else if (name.equals("checkPhone")) {
                // The app reads Usr.desktopPhone before the code, so the refusal carries it too.
                reply = err(101).put("Usr", new JSONObject().put("desktopPhone", false));
            } else {
                JSONObject person = findStaff(body.optString("phone"));
                if (person == null) {
                    status = 403;
                    reply = err(403);
                } else {
                    reply = answer(name, body, person);
                    if (reply == null) {
                        status = 404;
                        reply = err(404);
                    }
                }
            }
        } catch (JSONException e) {
            status = 400;
            reply = new JSONObject();
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject answer(String name, JSONObject body, JSONObject person) throws JSONException {
        String phone = person.getString("contactPhone");
        switch (name) {
            case "requestUserData": {
                JSONObject usr = new JSONObject()
                        .put("reg", person.getInt("reg"))
                        .put("supportMode", person.getInt("supportMode"))
                        .put("idC", data.getString("cif"))
                        .put("idU", "ct." + person.getInt("firebaseIdUser") + "." + randomHex(8))
                        .put("cId", lastCall(phone, "id"))
                        .put("fAc", lastCall(phone, "date"))
                        .put("rol", person.getString("rol"))
                        .put("fCu", System.currentTimeMillis() / 1000)
                        .put("updat", updat(body));
                return err(0).put("contactActDate", data.getLong("contactActDate")).put("Usr", usr);
            }
            case "requestUserContacts": {
                JSONArray cont = new JSONArray();
                JSONArray staff = data.getJSONArray("staff");
                for (int i = 0; i < staff.length(); i++) {
                    JSONObject s = staff.getJSONObject(i);
                    cont.put(new JSONObject()
                            .put("firebaseIdUser", s.getInt("firebaseIdUser"))
                            .put("contactIdClient", data.getString("cif"))
                            .put("contactName", s.getString("contactName"))
                            .put("contactPhone", s.getString("contactPhone"))
                            .put("contactEmail", s.getString("contactEmail"))
                            .put("contactUrlPhoto", s.getString("contactUrlPhoto"))
                            .put("contactActDate", String.valueOf(data.getLong("contactActDate")))
                            .put("department", s.getString("department"))
                            .put("num_ext", s.getString("num_ext"))
                            .put("agenda", 1));
                }
                return err(0).put("Cont", cont);
            }
            case "sendTokensToServer":
                tokens.put(phone, body.getString("token"));
                return err(0).put("updat", updat(body));
            case "getWebAccess":
                return err(0).put("Usr", new JSONObject().put("auth", randomHex(16)));
            case "uploadUserData":
                person.put("contactName", body.getString("name"))
                        .put("contactEmail", body.getString("email"))
                        .put("num_ext", body.getString("ext"));
                // The directory changed: a newer date makes the apps download it again.
                data.put("contactActDate", Math.max(data.getLong("contactActDate") + 1, System.currentTimeMillis() / 1000));
                return err(0);
            case "sendCallLog": {
                JSONArray sent = body.getJSONArray("calls");
                Map<Integer, JSONObject> received = calls.computeIfAbsent(phone, k -> new HashMap<>());
                for (int i = 0; i < sent.length(); i++) {
                    received.put(sent.getJSONObject(i).getInt("id"), sent.getJSONObject(i));
                }
                return err(0).put("Usr", new JSONObject().put("cId", lastCall(phone, "id")).put("fAc", lastCall(phone, "date")));
            }
            default:
                return null;
        }
    }

    private JSONObject findStaff(String phone) throws JSONException {
        JSONArray staff = data.getJSONArray("staff");
        for (int i = 0; i < staff.length(); i++) {
            if (staff.getJSONObject(i).getString("contactPhone").equals(phone)) {
                return staff.getJSONObject(i);
            }
        }
        return null;
    }

    /** The highest call id or date received for this phone, 0 before any. */
    private long lastCall(String phone, String key) throws JSONException {
        long last = 0;
        Map<Integer, JSONObject> received = calls.get(phone);
        if (received != null) {
            for (JSONObject call : received.values()) {
                last = Math.max(last, call.getLong(key));
            }
        }
        return last;
    }

    /** 1 when the data file names a newer version than the one the app sends. */
    private int updat(JSONObject body) {
        int sent = body.optInt("versionCode", 0);
        return sent > 0 && data.optInt("latestVersionCode", 0) > sent ? 1 : 0;
    }

    private static JSONObject err(int cod) throws JSONException {
        return new JSONObject().put("Err", new JSONObject().put("cod", cod));
    }

    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder hex = new StringBuilder();
        for (byte x : b) {
            hex.append(String.format("%02x", x));
        }
        return hex.toString();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        String dataFile = args.length > 1 ? args[1] : "stubs/server-data.json";
        VendorServer server = start(port, dataFile);
        System.out.println("Vendor server stand-in on http://127.0.0.1:" + server.getPort() + "/");
        Thread.currentThread().join();
    }
}
