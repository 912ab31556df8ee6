// Stand-in for the Remuc server, which cannot be had here: a small in-memory HTTP server (JDK only)
// that answers the calls RemoteRequestQueue and TaskRunner build, from what clients and devices
// told it. Run it with `java stubs/RemucServer.java PORT`; tests start it on a free port.
// Device-side and operator-side data (a device's status line, fleet page, tickets, messages) are
// put with PUT on the same path a client reads with GET.

package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RemucServer {
    static final Pattern CLIENT_PATH = Pattern.compile("/client/([^/]+)/(.*)");
    static final Pattern DEVICE_PATH = Pattern.compile("(?:fleet/(\\d+)/)?device/([^/]+)/([a-z0-9]+)");

    public final HttpServer server;
    public int nextClient = 1;
    public int nextId = 1;
    public final Map<String, String> secrets = new HashMap<>();
    public final Map<String, String> clientData = new HashMap<>();
    public final Map<String, Map<String, String>> devices = new HashMap<>();
    public final Map<String, Set<String>> associations = new HashMap<>();
    /** Every call as "METHOD path body", in order. */
    public final List<String> calls = new CopyOnWriteArrayList<>();

    public RemucServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The stored text of a device, e.g. its "status" line or "fleetpage". */
    public synchronized String device(String code, String key) {
        return devices.computeIfAbsent(code, c -> new HashMap<>()).get(key);
    }

    public synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        calls.add(method + " " + path + " " + body);
        if (path.equals("/generated-client-id")) {
            reply(ex, 200, "CLIENT" + nextClient++);
            return;
        }
        Matcher c = CLIENT_PATH.matcher(path);
        if (!c.matches()) {
            reply(ex, 404, "Not found");
            return;
        }
        String client = c.group(1), rest = c.group(2);
        Matcher d = DEVICE_PATH.matcher(rest);
        if (d.matches() && method.equals("PUT")) { // told by the device or the fleet operator
            devices.computeIfAbsent(d.group(2), k -> new HashMap<>()).put(key(d), body);
            reply(ex, 200, "OK");
            return;
        }
        if (method.equals("PUT")) {
            clientData.put(client + "/" + rest, body);
            reply(ex, 200, "OK");
            return;
        }
        if (rest.equals("register")) {
            secrets.put(client, body.split(" ")[0]);
            reply(ex, 200, "OK");
            return;
        }
        String secret = secrets.get(client);
        if (secret == null || !secret.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            reply(ex, 401, "Unauthorized");
            return;
        }
        if (!d.matches()) {
            clientCall(ex, client, rest, body);
            return;
        }
        String code = d.group(2), call = d.group(3);
        Map<String, String> device = devices.get(code);
        if (device == null || !device.containsKey("status")) {
            reply(ex, 404, "Unknown device");
            return;
        }
        Set<String> clients = associations.computeIfAbsent(code, k -> new HashSet<>());
        if (call.equals("assoc4")) {
            clients.add(client);
            reply(ex, 200, "OK");
            return;
        }
        if (!clients.contains(client)) {
            reply(ex, 401, "Association required");
            return;
        }
        deviceCall(ex, device, call, key(d), body);
    }

    static String key(Matcher d) {
        return d.group(1) == null ? d.group(3) : d.group(3) + "/" + d.group(1);
    }

    void clientCall(HttpExchange ex, String client, String call, String body) throws IOException {
        switch (call) {
            case "messages":
                reply(ex, 200, clientData.getOrDefault(client + "/messages", ""));
                break;
            case "confirmmsg": { // drops the message with this id
                StringBuilder kept = new StringBuilder();
                for (String line : clientData.getOrDefault(client + "/messages", "").split("\n"))
                    if (!line.isEmpty() && !line.split(" ")[1].equals(body))
                        kept.append(line).append('\n');
                clientData.put(client + "/messages", kept.toString());
                reply(ex, 200, "OK");
                break;
            }
            case "assocreqs":
                reply(ex, 200, clientData.getOrDefault(client + "/assocreqs", ""));
                break;
            default: // info, setandroiduri, updatelang, approveterms
                clientData.put(client + "/" + call, body);
                reply(ex, 200, "OK");
        }
    }

    void deviceCall(HttpExchange ex, Map<String, String> device, String call, String key, String body) throws IOException {
        switch (call) {
            case "cmd": { // "OUT 1 ON" turns "OUT1:OFF" into "OUT1:ON" in the status line
                String[] words = body.trim().split(" ");
                String status = device.get("status");
                String out = words[0] + words[1] + ":";
                if (words.length < 3 || !status.contains(" " + out)) {
                    reply(ex, 400, "Unknown output");
                    return;
                }
                device.put("status", status.replaceAll(" " + out + "\\S*", " " + out + words[2]));
                reply(ex, 200, "OK");
                break;
            }
            case "assocstatus2":
                reply(ex, 200, device.getOrDefault("assocstatus2", "associated"));
                break;
            case "status":
            case "location2":
            case "fleetpage":
            case "tickets":
                reply(ex, 200, device.getOrDefault(key, ""));
                break;
            case "seen":
                reply(ex, 200, device.getOrDefault("seen", "0"));
                break;
            case "radminpermission":
                reply(ex, 200, device.getOrDefault("radminpermission", "{\"allow\":false}"));
                break;
            case "changeradminpermission":
            case "timers2":
                if (ex.getRequestMethod().equals("GET")) {
                    reply(ex, 200, device.getOrDefault(call, "[]"));
                    return;
                }
                device.put(call.equals("timers2") ? "timers2" : "radminpermission", body);
                reply(ex, 200, "OK");
                break;
            case "webclientlogincode":
                reply(ex, 200, "{\"code\":\"" + (10000000 + new Random().nextInt(90000000)) + "\",\"expiration\":"
                        + device.getOrDefault("codeexpiration", "300") + "}");
                break;
            case "startevent":
            case "stopevent":
            case "updateevent":
            case "pinpointevent": {
                int id = nextId++;
                device.merge("events", call + " " + id + " " + body + "\n", String::concat);
                reply(ex, 200, String.valueOf(id));
                break;
            }
            default: // setassoc, ack
                device.put(call, body);
                reply(ex, 200, "OK");
        }
    }

    static void reply(HttpExchange ex, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        RemucServer server = new RemucServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Remuc stand-in server on port " + server.port());
    }
}
