/*
 * Stand-in for the app's backend at http://maps.example/backend/ (the PHP services that
 * ShareTextBuilder posts to), which is not available. A small HTTP server on 127.0.0.1 working
 * from files in a folder:
 *   map/<version>_<filename>     map updates offered by api/mapApiService.php
 *   search/<version>_<filename>  search data updates offered by api/searchDataApiService.php
 *   received/feedback.txt, received/contribution.txt  what feedbackReceiver.php and
 *                                contributionReceiver.php received, one form body (as sent) a line
 * POST v=<version> to an api service answers "error" without a numeric v, "no updates" when no
 * version above v is offered, else a JSON array [{"id":version,"filename":..,"url":..}] of the
 * versions above v in ascending order; each url (GET /backend/updates/<kind>/<file>) serves that
 * file. The receivers take posts over HTTPS only; they store the post and answer "success".
 * The same services are also served over HTTPS on tlsPort, with the key and certificate (for
 * maps.example) of the JVM's default SSL context, i.e. the javax.net.ssl.keyStore setting.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.security.GeneralSecurityException;
import java.util.TreeMap;

import javax.net.ssl.SSLContext;

public class BackendServer {
    private static HttpServer server;
    private static HttpsServer tlsServer;

    public static void start(int port, int tlsPort, final File folder) throws IOException, GeneralSecurityException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        tlsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", tlsPort), 0);
        tlsServer.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        HttpHandler handler = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                String body = new String(read(exchange.getRequestBody()), "UTF-8");
                String host = exchange.getRequestHeaders().getFirst("Host");
                byte[] answer = null;
                if (path.equals("/backend/api/mapApiService.php")) {
                    answer = offers(new File(folder, "map"), param(body, "v"), "http://" + host + "/backend/updates/map/");
                } else if (path.equals("/backend/api/searchDataApiService.php")) {
                    answer = offers(new File(folder, "search"), param(body, "v"), "http://" + host + "/backend/updates/search/");
                } else if (exchange instanceof HttpsExchange && (path.equals("/backend/api/feedbackReceiver.php")
                        || path.equals("/backend/api/contributionReceiver.php"))) {
                    File received = new File(folder, "received");
                    received.mkdirs();
                    String kind = path.contains("feedback") ? "feedback" : "contribution";
                    OutputStream out = new FileOutputStream(new File(received, kind + ".txt"), true);
                    out.write((body + "\n").getBytes("UTF-8"));
                    out.close();
                    answer = "success".getBytes("UTF-8");
                } else if (path.matches("/backend/updates/(map|search)/[^/]+")) {
                    File file = new File(folder, path.substring("/backend/updates/".length()));
                    String[] offered = file.getParentFile().list();
                    if (offered != null && Arrays.asList(offered).contains(file.getName())) {
                        answer = Files.readAllBytes(file.toPath());
                    }
                }
                exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : answer.length);
                if (answer != null) {
                    exchange.getResponseBody().write(answer);
                }
                exchange.close();
            }
        };
        server.createContext("/backend/", handler);
        tlsServer.createContext("/backend/", handler);
        server.start();
        tlsServer.start();
    }

    public static void stop() {
        server.stop(0);
        tlsServer.stop(0);
        server = null;
        tlsServer = null;
    }

    /** The updates in folder above the posted version, as the app's api services answer them. */
    static byte[] offers(File folder, String v, String baseUrl) throws IOException {
        if (v == null || !v.matches("\\d+")) {
            return "error".getBytes("UTF-8");
        }
        TreeMap<Integer, String> updates = new TreeMap<Integer, String>();
        String[] names = folder.list();
        for (String name : names == null ? new String[0] : names) {
            if (name.matches("\\d+_.+") && Integer.parseInt(name.split("_")[0]) > Integer.parseInt(v)) {
                updates.put(Integer.parseInt(name.split("_")[0]), name);
            }
        }
        if (updates.isEmpty()) {
            return "no updates".getBytes("UTF-8");
        }
        StringBuilder json = new StringBuilder("[");
        for (Integer version : updates.keySet()) {
            String name = updates.get(version);
            json.append(json.length() > 1 ? "," : "").append("{\"id\":").append(version)
                    .append(",\"filename\":\"").append(quote(name.substring(name.indexOf('_') + 1)))
                    .append("\",\"url\":\"").append(quote(baseUrl + name)).append("\"}");
        }
        return json.append("]").toString().getBytes("UTF-8");
    }

    static String quote(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    static String param(String form, String name) throws IOException {
        for (String pair : form.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2 && URLDecoder.decode(parts[0], "UTF-8").equals(name)) {
                return URLDecoder.decode(parts[1], "UTF-8");
            }
        }
        return null;
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }
}
