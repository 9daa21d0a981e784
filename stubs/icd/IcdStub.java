// Stand-in for the WHO ICD-11 API (icdaccessmanagement.who.int token endpoint and id.who.int MMS search),
// answering only the two calls Cie11ApiService makes. Run: java stubs/icd/IcdStub.java <port>
// then start the app with icd.client-id=<any> icd.client-secret=<any>
// icd.token-url=http://127.0.0.1:<port>/connect/token icd.api-base=http://127.0.0.1:<port>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class IcdStub {

    /** Small ICD-11 MMS list (code, Spanish title) the stub searches. */
    static final String[][] ENTIDADES = {
        {"9D00.0", "Hipermetropía"}, {"9D00.1", "Miopía"}, {"9D00.2", "Astigmatismo"}, {"9D00.3", "Presbicia"},
        {"9C61", "Glaucoma o sospecha de glaucoma"}, {"9B10", "Catarata relacionada con la edad"},
        {"9A60", "Conjuntivitis"}, {"9B71.0", "Retinopatía diabética"}, {"9B75.0", "Degeneración macular relacionada con la edad"},
        {"5A11", "Diabetes mellitus tipo 2"}, {"BA00", "Hipertensión esencial"},
    };

    /** Tokens issued, with the client id they were issued to. */
    static final Map<String, String> tokens = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/connect/token", IcdStub::token);
        server.createContext("/icd/release/11/", IcdStub::buscar);
        server.start();
        System.out.println("ICD-11 stub on port " + args[0]);
    }

    static void token(HttpExchange ex) throws IOException {
        Map<String, String> form = parametros(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String cliente = form.getOrDefault("client_id", "");
        // Any non-blank client id and secret get a token; the WHO token server rejects unknown
        // credentials.
        if (!"POST".equals(ex.getRequestMethod()) || !"client_credentials".equals(form.get("grant_type"))
                || cliente.isBlank() || form.getOrDefault("client_secret", "").isBlank()) {
            responder(ex, 400, "{\"error\":\"invalid_client\"}");
            return;
        }
        String token = UUID.randomUUID().toString();
        // Tokens are never removed, so they keep working past the advertised 3600 seconds, unlike
        // real ICD-11 tokens.
        tokens.put(token, cliente);
        responder(ex, 200, "{\"access_token\":\"" + token + "\",\"expires_in\":3600,\"token_type\":\"Bearer\",\"scope\":\""
                + form.getOrDefault("scope", "") + "\"}");
    }

    static void buscar(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !tokens.containsKey(auth.replaceFirst("^Bearer ", ""))) {
            responder(ex, 401, "{\"error\":\"unauthorized\"}");
            return;
        }
        String path = ex.getRequestURI().getPath();
        String q = sinTildes(parametros(ex.getRequestURI().getRawQuery()).getOrDefault("q", ""));
        StringBuilder json = new StringBuilder();
        for (String[] e : ENTIDADES) {
            // Only this fixed list is searched, by substring of the code or the accent-free title,
            // and a blank q returns nothing.
            if (!q.isBlank() && (sinTildes(e[0]).contains(q) || sinTildes(e[1]).contains(q))) {
                json.append(json.isEmpty() ? "" : ",").append("{\"id\":\"http://id.who.int").append(path.replace("/search", "/"))
                        .append(e[0]).append("\",\"title\":\"").append(e[1]).append("\",\"theCode\":\"").append(e[0]).append("\"}");
            }
        }
        responder(ex, 200, "{\"error\":false,\"destinationEntities\":[" + json + "]}");
    }

    static String sinTildes(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase();
    }

    static Map<String, String> parametros(String s) {
        Map<String, String> m = new HashMap<>();
        for (String par : s == null ? new String[0] : s.split("&")) {
            String[] kv = par.split("=", 2);
            m.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return m;
    }

    static void responder(HttpExchange ex, int codigo, String cuerpo) throws IOException {
        byte[] b = cuerpo.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(codigo, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }
}
