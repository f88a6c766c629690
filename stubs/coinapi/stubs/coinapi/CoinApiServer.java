// Stand-in for the coin price API that the code's URLs name (a server that can't be reached
// here): a small HTTPS server on this machine, port 443, answering from its own data file,
// stubs/coinapi/coins.csv. Its certificate and the hosts file that points the code's hosts here
// are made by build/test-network.sh. Tests and the start example start it themselves.
//   GET /v2/constants                 every coin's code, fullname, logo, increment_unit, active, market_cap
//   GET /v2/oracle/prices?assets=a,b  each asked coin's current price
//   GET /v2/minicharts?assets=a,b     each asked coin's 24 hourly prices, oldest first
//   GET /icons/<code>.svg             a plain placeholder logo: a circle in the coin's colour
// A coin it does not know is left out of an answer; an unknown path is answered 404.
package stubs.coinapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class CoinApiServer {
    private static final String DATA = "stubs/coinapi/coins.csv";
    private static final String KEY_STORE = "target/test-network/keystore.jks";
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final int HOURS = 24;
    private static HttpsServer server;

    /** Starts the server unless it already runs. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(KEY_STORE)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        try {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        } catch (BindException alreadyRunning) {
            return;
        }
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", CoinApiServer::answer);
        server.start();
    }

    /** Stops the server, so that the API is unreachable until start is called again. */
    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private static void answer(HttpExchange exchange) throws IOException {
        Map<String, String[]> coins = coins();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        String[] assets = query != null && query.startsWith("assets=") ? query.substring(7).split(",") : new String[0];
        String type = "application/json";
        String body;
        if (path.equals("/v2/constants")) {
            String host = exchange.getRequestHeaders().getFirst("Host");
            StringJoiner all = new StringJoiner(",", "{\"coins\":{", "}}");
            for (String[] c : coins.values()) {
                all.add(String.format("\"%s\":{\"code\":\"%s\",\"fullname\":\"%s\",\"logo\":\"https://%s/icons/%s.svg\","
                        + "\"increment_unit\":%s,\"active\":%s,\"market_cap\":%s}", c[0], c[0], c[1], host, c[0], c[2], c[3], c[4]));
            }
            body = all.toString();
        } else if (path.equals("/v2/oracle/prices")) {
            StringJoiner prices = new StringJoiner(",", "{", "}");
            for (String code : assets) {
                if (coins.containsKey(code)) prices.add("\"" + code + "\":" + coins.get(code)[5]);
            }
            body = prices.toString();
        } else if (path.equals("/v2/minicharts")) {
            StringJoiner charts = new StringJoiner(",", "{", "}");
            for (String code : assets) {
                if (coins.containsKey(code)) charts.add("\"" + code + "\":" + chart(coins.get(code)));
            }
            body = charts.toString();
        } else if (path.startsWith("/icons/") && path.endsWith(".svg")
                && coins.containsKey(path.substring(7, path.length() - 4))) {
            type = "image/svg+xml";
            body = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"48\" height=\"48\" viewBox=\"0 0 48 48\">"
                    + "<circle cx=\"24\" cy=\"24\" r=\"24\" fill=\"" + coins.get(path.substring(7, path.length() - 4))[7] + "\"/></svg>";
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Hourly prices from the price 24 h ago to the price now, swaying a little in between. */
    private static String chart(String[] coin) {
        double now = Double.parseDouble(coin[5]);
        double dayAgo = Double.parseDouble(coin[6]);
        StringJoiner points = new StringJoiner(",", "[", "]");
        for (int hour = 0; hour < HOURS; hour++) {
            double price = dayAgo + (now - dayAgo) * hour / (HOURS - 1);
            if (hour > 0 && hour < HOURS - 1) price *= 1 + 0.01 * Math.sin(hour);
            points.add("{\"price\":" + price + "}");
        }
        return points.toString();
    }

    private static Map<String, String[]> coins() throws IOException {
        Map<String, String[]> coins = new LinkedHashMap<>();
        for (String line : Files.readAllLines(Paths.get(DATA))) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                String[] fields = line.split(",");
                coins.put(fields[0], fields);
            }
        }
        return coins;
    }
}
