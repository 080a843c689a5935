// Stand-in for the app's HTTP back end (servicesHost, chatServicesHost), which can't be had here:
// a small working replacement that listens on this machine's loopback at the address those
// settings name. Callers are known by the Authorization header's ID token, mapped to the user
// through the Auth stand-in. Call status changes and chat messages are written into the Firebase
// stand-in. Charging is billing: it is refused unless a test's own call gives the patient minutes.
package backend;

import android.content.Context;

import co.com.jaltevio.R;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class BackendServer {
    private static BackendServer instance;
    private static final Map<String, Integer> balances = new ConcurrentHashMap<>();

    private final Context context;
    private final String chatHost;
    private final Map<String, Integer> charged = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, String> fileTypes = new ConcurrentHashMap<>();

    /** A call's node in the database: its path and whose it is. */
    private static class CallNode {
        String path, rol, uid, convenio;
    }

    private BackendServer(Context context) {
        this.context = context;
        this.chatHost = context.getString(R.string.chatServicesHost);
    }

    /** Starts listening at servicesHost and chatServicesHost, once per process. */
    public static synchronized void start(Context context) throws IOException {
        if (instance != null) return;
        BackendServer server = new BackendServer(context.getApplicationContext());
        Set<String> hosts = new LinkedHashSet<>();
        hosts.add(context.getString(R.string.servicesHost));
        hosts.add(context.getString(R.string.chatServicesHost));
        for (String host : hosts) {
            URL url = new URL(host);
            HttpServer http = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
            http.setExecutor(Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "backend-stand-in");
                t.setDaemon(true);
                return t;
            }));
            String prefix = url.getPath().replaceAll("/+$", "");
            http.createContext(prefix + "/", exchange -> server.handle(exchange, prefix));
            http.start();
        }
        instance = server;
    }

    /** Billing: gives a patient minutes that later charges take. Only tests call this. */
    public static void giveMinutes(String patientUid, int minutes) {
        balances.merge(patientUid, minutes, Integer::sum);
    }

    private void handle(HttpExchange exchange, String prefix) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(prefix.length() + 1).replaceAll("/+$", "");
            String[] parts = path.split("/");
            if (parts[0].equals("files") && parts.length == 2) {
                serveFile(exchange, parts[1]);
                return;
            }
            String uid = FirebaseAuth.getInstance().uidForIdToken(exchange.getRequestHeaders().getFirst("Authorization"));
            if (uid == null) {
                reply(exchange, 401, result("false", "AUTH01"));
                return;
            }
            if (parts[0].equals(context.getString(R.string.userBalance)) && parts.length == 4) {
                JSONObject balance = new JSONObject();
                balance.put("typeDisplay", 0);
                balance.put("m", balances.getOrDefault(parts[1], 0));
                reply(exchange, 200, balance);
                return;
            }
            JSONObject body = new JSONObject(readBody(exchange.getRequestBody()));
            if (path.equals("videoCall/attachFile")) {
                attachFile(exchange, uid, body);
            } else if (parts.length == 2 && parts[0].equals(context.getString(R.string.videoCallEndPoint))) {
                callAction(exchange, uid, parts[1], body);
            } else {
                reply(exchange, 404, result("false", "NF404"));
            }
        } catch (Exception e) {
            reply(exchange, 400, result("false", String.valueOf(e.getMessage())));
        }
    }

    private synchronized void callAction(HttpExchange exchange, String uid, String action, JSONObject body) throws Exception {
        String idVideoCall = body.getString("idVideoCall");
        List<CallNode> nodes = callNodes(idVideoCall);
        if (!isParticipant(nodes, uid)) {
            reply(exchange, 403, result("false", "VCL03"));
            return;
        }
        if (action.equals(context.getString(R.string.chargeEndPoint))) {
            charge(exchange, uid, idVideoCall, body.getInt("serviceQuantity"));
            return;
        }
        int status;
        if (action.equals(context.getString(R.string.answerEndPoint))) {
            Object current = FirebaseDatabase.getInstance().snapshot(nodes.get(0).path + "/statusCall").getValue();
            if (current instanceof Number && ((Number) current).intValue() == 1) {
                reply(exchange, 200, result("false", "VCL02"));
                return;
            }
            status = 1;
        } else if (action.equals(context.getString(R.string.endEndPoint))) {
            status = 2;
        } else if (action.equals(context.getString(R.string.rejectEndPoint))) {
            status = 3;
        } else if (action.equals(context.getString(R.string.noAnswerEndPoint))) {
            status = 4;
        } else {
            reply(exchange, 404, result("false", "NF404"));
            return;
        }
        Map<String, Object> update = new HashMap<>();
        for (CallNode node : nodes) update.put(node.path + "/statusCall", status);
        FirebaseDatabase.getInstance().getReference().updateChildren(update);
        reply(exchange, 200, result("true", "VCL01"));
    }

    /** serviceQuantity is the call's minute count so far; the minutes not yet charged are taken. */
    private void charge(HttpExchange exchange, String uid, String idVideoCall, int quantity) throws Exception {
        int due = Math.max(0, quantity - charged.getOrDefault(idVideoCall, 0));
        int balance = balances.getOrDefault(uid, 0);
        if (balance < due || balance == 0) {
            reply(exchange, 402, result("false", "PAY01"));
            return;
        }
        balances.put(uid, balance - due);
        charged.merge(idVideoCall, due, Integer::sum);
        JSONObject answer = result("true", "PAY00");
        answer.put("newBalance", balance - due);
        reply(exchange, 200, answer);
    }

    private void attachFile(HttpExchange exchange, String uid, JSONObject body) throws Exception {
        String type = body.getString("type");
        int messageType = type.startsWith("image/") ? 2 : type.equals("application/pdf") ? 3 : 0;
        String receiver = body.getString("idReceiver");
        String idVideoCall = body.getString("idChatVideoCall");
        CallNode own = null;
        for (CallNode node : callNodes(idVideoCall)) {
            if (node.uid.equals(uid)) own = node;
        }
        if (messageType == 0 || own == null) {
            reply(exchange, 400, result("false", "FIL01"));
            return;
        }
        String id = UUID.randomUUID().toString();
        files.put(id, Base64.getMimeDecoder().decode(body.getString("base64")));
        fileTypes.put(id, type);
        String url = chatHost + "/files/" + id;

        boolean business = own.convenio != null;
        String chat = context.getString(business ? R.string.firebaseChatVideoCallBusiness : R.string.firebaseChatVideoCall);
        String otherRol = context.getString(own.rol.equals(context.getString(R.string.nameRolUsuario))
                ? R.string.nameRolEspecialista : R.string.nameRolUsuario);
        String middle = business ? own.convenio + "/" : "";
        DatabaseReference root = FirebaseDatabase.getInstance().getReference();
        Map<String, Object> update = new HashMap<>();
        update.put(String.format("%s/%s/%s/%s%s/messages/%s/%s", chat, own.rol, uid, middle, receiver, idVideoCall,
                root.push().getKey()), message(0, url, messageType));
        update.put(String.format("%s/%s/%s/%s%s/messages/%s/%s", chat, otherRol, receiver, middle, uid, idVideoCall,
                root.push().getKey()), message(1, url, messageType));
        root.updateChildren(update);
        JSONObject answer = result("true", "FIL00");
        answer.put("url", url);
        reply(exchange, 200, answer);
    }

    private static Map<String, Object> message(int received, String url, int type) {
        Map<String, Object> message = new HashMap<>();
        message.put("received", received);
        message.put("message", url);
        message.put("type", type);
        return message;
    }

    private void serveFile(HttpExchange exchange, String id) throws IOException {
        byte[] data = files.get(id);
        if (data == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", fileTypes.get(id));
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    /** Every node of the call under both roles, with or without an agreement level. */
    private List<CallNode> callNodes(String idVideoCall) {
        List<CallNode> nodes = new ArrayList<>();
        FirebaseDatabase db = FirebaseDatabase.getInstance();
        String[] endpoints = {context.getString(R.string.firebaseVideoCall), context.getString(R.string.firebaseVideoCallBusiness)};
        String[] rols = {context.getString(R.string.nameRolUsuario), context.getString(R.string.nameRolEspecialista)};
        for (String endpoint : endpoints) {
            boolean business = endpoint.equals(endpoints[1]);
            for (String rol : rols) {
                Object users = db.snapshot(endpoint + "/" + rol).getValue();
                if (!(users instanceof Map)) continue;
                for (Map.Entry<?, ?> user : ((Map<?, ?>) users).entrySet()) {
                    if (!(user.getValue() instanceof Map)) continue;
                    if (!business) {
                        addNode(nodes, (Map<?, ?>) user.getValue(), idVideoCall, endpoint, rol, (String) user.getKey(), null);
                        continue;
                    }
                    for (Map.Entry<?, ?> convenio : ((Map<?, ?>) user.getValue()).entrySet()) {
                        if (convenio.getValue() instanceof Map) {
                            addNode(nodes, (Map<?, ?>) convenio.getValue(), idVideoCall, endpoint, rol, (String) user.getKey(), (String) convenio.getKey());
                        }
                    }
                }
            }
        }
        return nodes;
    }

    private static void addNode(List<CallNode> nodes, Map<?, ?> calls, String id, String endpoint, String rol, String uid, String convenio) {
        if (!calls.containsKey(id)) return;
        CallNode node = new CallNode();
        node.rol = rol;
        node.uid = uid;
        node.convenio = convenio;
        node.path = endpoint + "/" + rol + "/" + uid + (convenio == null ? "" : "/" + convenio) + "/" + id;
        nodes.add(node);
    }

    private static boolean isParticipant(List<CallNode> nodes, String uid) {
        for (CallNode node : nodes) {
            if (node.uid.equals(uid)) return true;
        }
        return false;
    }

    private static JSONObject result(String status, String code) {
        JSONObject result = new JSONObject();
        try {
            result.put("status", status);
            result.put("code", code);
        } catch (Exception ignored) {
        }
        return result;
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toString(StandardCharsets.UTF_8.name());
    }

    private static void reply(HttpExchange exchange, int code, JSONObject body) throws IOException {
        byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }
}
