// Stand-in for the service.example server (the real one is not here): serves the Apps-for-you catalogue and
// takes reports over HTTPS on 127.0.0.1:443, with its own certificate (server.p12 beside this file).
// Run from the project's root: java stubs/service/ServiceStub.java DATA LOG
// DATA: tab-separated lines "AppId AppPackage Phrase Relevance"; LOG: each report received is appended as a line.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ServiceStub {

    static final String[] FIELDS = {"AppId", "AppPackage", "Phrase", "Relevance"};

    public static void main(String[] args) throws Exception {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(Path.of(args[0])))
            if (!line.isBlank())
                rows.add(line.split("\t"));
        Path log = Path.of(args[1]);

        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream("stubs/service/server.p12"), password);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));

        // Every concept row of the apps whose id is above last_id.
        server.createContext("/recom/update_exa_db.php", exchange -> {
            long lastId = Long.parseLong(form(exchange).getOrDefault("last_id", "0"));
            List<String> con = new ArrayList<>();
            for (String[] row : rows)
                if (Long.parseLong(row[0]) > lastId)
                    con.add(object(row, 0));
            reply(exchange, "{\"con\":[" + String.join(",", con) + "]}");
        });

        // The phrases of one package, or no_req when the catalogue does not know it.
        server.createContext("/recom/get_concepts.php", exchange -> {
            String pack = form(exchange).get("Package");
            List<String> con = new ArrayList<>();
            for (String[] row : rows)
                if (row[1].equals(pack))
                    con.add(object(row, 2));
            reply(exchange, con.isEmpty() ? "{\"no_req\":1}" : "{\"con\":[" + String.join(",", con) + "]}");
        });

        HttpHandler report = exchange -> {
            String text = form(exchange).get("report");
            if (text == null || text.isEmpty()) {
                reply(exchange, "{\"result\":0}");
                return;
            }
            synchronized (log) {
                Files.writeString(log, text.replace('\n', ' ') + "\n", StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            reply(exchange, "{\"result\":1}");
        };
        server.createContext("/mobile/recom_report.php", report);
        server.createContext("/mobile/action_report.php", report);
        server.start();
    }

    // The row's fields from index first on, as a JSON object of strings.
    static String object(String[] row, int first) {
        List<String> members = new ArrayList<>();
        for (int i = first; i < FIELDS.length; i++)
            members.add("\"" + FIELDS[i] + "\":\"" + row[i].replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
        return "{" + String.join(",", members) + "}";
    }

    static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return fields;
    }

    static void reply(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
