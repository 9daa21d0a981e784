// Stand-in for the WhatsApp Cloud API (Meta Graph API, https://graph.facebook.com/v21.0) as used by WhatsAppService:
// GET /{phoneNumberId}, POST /{phoneNumberId}/messages (text, image/document by link or media id), POST /{phoneNumberId}/media.
// Keeps every message and upload; GET /_mensajes lists the kept messages. Any path prefix (e.g. /v21.0) is accepted.
// Run: java stubs/whatsapp/WhatsAppCloudStub.java 8790   then set app.whatsapp.api-base=http://127.0.0.1:8790
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WhatsAppCloudStub {

    static final List<String> mensajes = new ArrayList<>();
    static final Map<String, byte[]> medios = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", WhatsAppCloudStub::atender);
        server.start();
        System.out.println("WhatsApp Cloud API stand-in on port " + args[0]);
    }

    static synchronized void atender(HttpExchange ex) throws java.io.IOException {
        String[] partes = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
        String ultimo = partes[partes.length - 1];
        byte[] cuerpo = ex.getRequestBody().readAllBytes();
        // This listing path is not a Cloud API endpoint and is served without any token.
        if (ultimo.equals("_mensajes")) {
            responder(ex, 200, "[" + String.join(",", mensajes) + "]");
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // Any non-empty bearer value is accepted, while the Graph API rejects an invalid token
        // with code 190.
        if (auth == null || auth.replace("Bearer", "").isBlank()) {
            responder(ex, 401, error("Invalid OAuth access token.", 190));
            return;
        }
        String metodo = ex.getRequestMethod();
        // Any GET path returns a phone-number record for its last segment; the Graph API answers
        // an unknown or inaccessible id with an error.
        if (metodo.equals("GET") && partes.length >= 1) {
            long enviados = mensajes.stream().filter(m -> m.contains("\"desde\":\"" + ultimo + "\"")).count();
            responder(ex, 200, "{\"id\":\"" + ultimo + "\",\"display_phone_number\":\"+" + ultimo.replaceAll("\\D", "")
                    + "\",\"verified_name\":\"Stand-in (" + enviados + " mensajes)\",\"quality_rating\":\"GREEN\"}");
        } else if (metodo.equals("POST") && ultimo.equals("media") && partes.length >= 2) {
            // Keeps the raw body as the media without parsing or checking the multipart form that
            // the real upload endpoint requires.
            String id = String.valueOf(1000 + medios.size());
            medios.put(id, cuerpo);
            responder(ex, 200, "{\"id\":\"" + id + "\"}");
        } else if (metodo.equals("POST") && ultimo.equals("messages") && partes.length >= 2) {
            String json = new String(cuerpo, StandardCharsets.UTF_8);
            String to = campo(json, "to"), tipo = campo(json, "type");
            // The request is checked only by text search on the JSON, so the recipient number is
            // never validated.
            if (!json.contains("\"messaging_product\":\"whatsapp\"") || to == null || tipo == null
                    || !json.contains("\"" + tipo + "\":{")) {
                responder(ex, 400, error("(#100) Invalid parameter", 100));
                return;
            }
            String mediaId = campo(json, "id");
            if (mediaId != null && !medios.containsKey(mediaId)) {
                responder(ex, 400, error("(#131053) Media upload error: unknown media id " + mediaId, 131053));
                return;
            }
            String link = campo(json, "link");
            String wamid = "wamid.STUB" + (mensajes.size() + 1);
            mensajes.add("{\"id\":\"" + wamid + "\",\"desde\":\"" + partes[partes.length - 2] + "\",\"linkHttp\":"
                    + (link != null ? descargar(link) : "null") + ",\"bytesMedio\":"
                    + (mediaId != null ? medios.get(mediaId).length : 0) + ",\"mensaje\":" + json + "}");
            System.out.println("WhatsApp -> " + to + " (" + tipo + "): " + json);
            responder(ex, 200, "{\"messaging_product\":\"whatsapp\",\"contacts\":[{\"input\":\"" + to + "\",\"wa_id\":\""
                    + to + "\"}],\"messages\":[{\"id\":\"" + wamid + "\"}]}");
        } else {
            responder(ex, 400, error("Unsupported request " + metodo + " " + ex.getRequestURI().getPath(), 100));
        }
    }

    /** Fetches the media link as WhatsApp would; returns its HTTP status (0 if unreachable). */
    static int descargar(String link) {
        try {
            var con = (java.net.HttpURLConnection) URI.create(link.replace("\\/", "/")).toURL().openConnection();
            int status = con.getResponseCode();
            if (status == 200) {
                try (InputStream in = con.getInputStream()) {
                    in.readAllBytes();
                }
            }
            return status;
        } catch (Exception e) {
            return 0;
        }
    }

    static String campo(String json, String nombre) {
        Matcher m = Pattern.compile("\"" + nombre + "\":\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    static String error(String mensaje, int codigo) {
        return "{\"error\":{\"message\":\"" + mensaje + "\",\"type\":\"OAuthException\",\"code\":" + codigo + "}}";
    }

    static void responder(HttpExchange ex, int status, String json) throws java.io.IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }
}
