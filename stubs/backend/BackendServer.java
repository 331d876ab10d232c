// Stand-in for the cabinet's backend server (see README): a small HTTP server on loopback that answers
// the terminal login, the server time and the update check, and serves the APKs it offers.
package backend;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {
    private static final Pattern APK = Pattern.compile("BrilatroPPE_(.+)\\.apk");
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxxx");

    private final Gson gson = new Gson();
    private final Collection<String> registeredMacs;
    private final File apkDir;
    private HttpServer server;

    /** Logs in only the terminals whose LAN MAC is registered; offers the newest BrilatroPPE_version.apk of apkDir. */
    public BackendServer(Collection<String> registeredMacs, File apkDir) {
        this.registeredMacs = registeredMacs;
        this.apkDir = apkDir;
    }

    /** Starts on a free loopback port and returns the server's address. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/LoginTerminal", ex -> {
            Map<?, ?> body = gson.fromJson(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8), Map.class);
            String mac = String.valueOf(body.get("mac_lan"));
            boolean registered = registeredMacs.contains(mac);
            answer(ex, registered, registered ? "ok" : "terminal " + mac + " is not registered", null);
        });
        server.createContext("/api/EWSRefresh", ex -> answer(ex, true, "ok",
                Map.of("currentTime", OffsetDateTime.now(ZoneOffset.ofHours(8)).format(ISO))));
        server.createContext("/api/CheckUpdate", ex -> checkUpdate(ex));
        server.createContext("/apk/", ex -> {
            File apk = new File(apkDir, new File(ex.getRequestURI().getPath()).getName());
            if (apk.isFile()) send(ex, 200, Files.readAllBytes(apk.toPath()));
            else send(ex, 404, new byte[0]);
        });
        server.start();
        return getAddress();
    }

    public String getAddress() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void checkUpdate(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getQuery();
        String appVersion = query != null && query.startsWith("version=") ? query.substring(8) : "0";
        String newest = null;
        String newestVersion = appVersion;
        for (File file : apkDir.listFiles()) {
            Matcher m = APK.matcher(file.getName());
            if (m.matches() && compareVersions(m.group(1), newestVersion) > 0) {
                newest = file.getName();
                newestVersion = m.group(1);
            }
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("isLastVersion", newest == null);
        result.put("isIsShowUpdateDioLog", newest != null);
        result.put("version", newestVersion);
        if (newest != null) result.put("fileName", getAddress() + "/apk/" + newest);
        answer(ex, true, "ok", result);
    }

    /** Compares dotted numeric versions part by part. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) return d;
        }
        return 0;
    }

    private void answer(HttpExchange ex, boolean success, String message, Object result) throws IOException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("success", success);
        body.put("message", message);
        body.put("result", result);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(ex, 200, gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
