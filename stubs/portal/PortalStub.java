// Stand-in for the clinic portal's API, for runs on this machine (the real portal can't be had
// here). Serves one APK and the update info for it, and takes push-token registrations and
// live-tracking calls, answering 200 when the session Cookie and X-CSRF-TOKEN headers are present
// and the JSON holds what the endpoint needs, else 403. It prints every request it takes.
//
//   java stubs/portal/PortalStub.java PORT APK VERSION_CODE VERSION_NAME
//
// then start the app with -Dedoor.portal.origin=http://127.0.0.1:PORT (see README.md).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PortalStub {
    private static final String NUMBER = "\\s*:\\s*-?\\d+(\\.\\d+)?";

    public static void main(String[] args) throws IOException {
        final int port = Integer.parseInt(args[0]);
        final byte[] apk = Files.readAllBytes(Path.of(args[1]));
        final int versionCode = Integer.parseInt(args[2]);
        final String versionName = args[3];
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/download/android", ex -> {
            final String path = ex.getRequestURI().getPath();
            if (path.equals("/download/android/info")) {
                final Matcher m = Pattern.compile("installed=(\\d+)").matcher(String.valueOf(ex.getRequestURI().getQuery()));
                final int installed = m.find() ? Integer.parseInt(m.group(1)) : 0;
                final String origin = "http://" + ex.getRequestHeaders().getFirst("Host");
                send(ex, 200, "application/json", ("{\"available\":true,\"updateAvailable\":" + (versionCode > installed)
                        + ",\"versionCode\":" + versionCode + ",\"versionName\":\"" + versionName
                        + "\",\"url\":\"" + origin + "/download/android\"}").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/download/android")) {
                send(ex, 200, "application/vnd.android.package-archive", apk);
            } else {
                send(ex, 404, "text/plain", new byte[0]);
            }
        });
        server.createContext("/api/push/register", ex -> guarded(ex, "\"token\"\\s*:\\s*\"[^\"]+\""));
        server.createContext("/api/live/location", ex -> guarded(ex, "\"lat\"" + NUMBER, "\"lng\"" + NUMBER));
        server.createContext("/api/live/stop", ex -> guarded(ex));
        server.start();
        System.out.println("Portal stand-in on http://127.0.0.1:" + port + " serving " + args[1] + " as " + versionName + " (" + versionCode + ")");
    }

    /** A POST that needs the session cookie, the CSRF value and each of [fields] in its JSON. */
    private static void guarded(HttpExchange ex, String... fields) throws IOException {
        final String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        final String cookie = ex.getRequestHeaders().getFirst("Cookie");
        final String csrf = ex.getRequestHeaders().getFirst("X-CSRF-TOKEN");
        boolean ok = ex.getRequestMethod().equals("POST") && cookie != null && !cookie.isBlank() && csrf != null && !csrf.isBlank();
        for (String field : fields) ok &= Pattern.compile(field).matcher(body).find();
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " Cookie=" + cookie + " X-CSRF-TOKEN=" + csrf + " " + body + " -> " + (ok ? 200 : 403));
        send(ex, ok ? 200 : 403, "application/json", (ok ? "{\"ok\":true}" : "{\"ok\":false}").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (!ex.getRequestURI().getPath().startsWith("/api/")) System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
