package com.velrifen.velrifen.service.alegra;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.velrifen.velrifen.model.ConfiguracionAlegra;

import java.math.BigDecimal;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * HTTP client for the Alegra REST API. Calls never throw. HTTP failures and transport errors both
 * come back as AlegraResponse.fail, and status 0 means no HTTP response was received.
 */
@Component
public class AlegraApiClient {

    private static final Logger log = LoggerFactory.getLogger(AlegraApiClient.class);
    public static final String BASE_URL = "https://api.alegra.com/api/v1";
    /**
     * Can be overridden by configuration. Defaults to BASE_URL.
     */
    @Value("${alegra.api-url:" + BASE_URL + "}")
    private String baseUrl;

    /**
     * One client is shared by every call. The 15 s connect timeout applies to all requests, and
     * each request adds its own total timeout.
     */
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .build();
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * body holds parsed JSON only on success, and may be null when the reply is empty or not JSON.
     * raw always keeps the text as received.
     */
    public record AlegraResponse(boolean ok, int status, JsonNode body, String raw, String error) {
        public static AlegraResponse success(int status, JsonNode body, String raw) {
            return new AlegraResponse(true, status, body, raw, null);
        }
        public static AlegraResponse fail(int status, String error, String raw) {
            return new AlegraResponse(false, status, null, raw, error);
        }
    }

    public AlegraResponse get(ConfiguracionAlegra cfg, String path) {
        return request(cfg, "GET", path, null);
    }

    public AlegraResponse post(ConfiguracionAlegra cfg, String path, ObjectNode body) {
        return request(cfg, "POST", path, body);
    }

    public AlegraResponse probarConexion(ConfiguracionAlegra cfg) {
        return get(cfg, "/company");
    }

    /** Busca contacto por cédula/NIT; devuelve el primero encontrado. */
    public Optional<JsonNode> buscarContactoPorIdentificacion(ConfiguracionAlegra cfg, String identification) {
        if (identification == null || identification.isBlank()) {
            return Optional.empty();
        }
        String q = URLEncoder.encode(identification.trim(), StandardCharsets.UTF_8);
        AlegraResponse res = get(cfg, "/contacts?identification=" + q);
        if (res.ok() && res.body() != null && res.body().isArray() && !res.body().isEmpty()) {
            return Optional.of(res.body().get(0));
        }
        return Optional.empty();
    }

    public AlegraResponse put(ConfiguracionAlegra cfg, String path, ObjectNode body) {
        return request(cfg, "PUT", path, body);
    }

    /**
     * Crea contacto en Alegra con campos colombianos (kindOfPerson / regime / identificationObject).
     */
    public AlegraResponse crearContacto(ConfiguracionAlegra cfg, String firstName, String lastName,
            String identification, Integer edad, String phone, String email) {
        ObjectNode body = cuerpoContactoColombia(firstName, lastName, identification, edad, phone, email);
        return post(cfg, "/contacts", body);
    }

    public AlegraResponse actualizarContacto(ConfiguracionAlegra cfg, String contactId,
            String firstName, String lastName, String identification, Integer edad,
            String phone, String email) {
        ObjectNode body = cuerpoContactoColombia(firstName, lastName, identification, edad, phone, email);
        return put(cfg, "/contacts/" + contactId, body);
    }

    /**
     * Missing names default to fixed placeholders. name is capped at 150 characters and each name
     * part at 60.
     */
    private ObjectNode cuerpoContactoColombia(String firstName, String lastName, String identification,
            Integer edad, String phone, String email) {
        String fn = firstName != null && !firstName.isBlank() ? firstName.trim() : "Cliente";
        String ln = lastName != null && !lastName.isBlank() ? lastName.trim() : "SoftOptica";

        ObjectNode body = mapper.createObjectNode();
        body.put("name", truncate((fn + " " + ln).trim(), 150));

        ObjectNode nameObj = body.putObject("nameObject");
        nameObj.put("firstName", truncate(fn, 60));
        nameObj.put("lastName", truncate(ln, 60));

        body.put("kindOfPerson", "PERSON_ENTITY");
        body.put("regime", "SIMPLIFIED_REGIME");

        if (identification != null && !identification.isBlank()) {
            String raw = identification.trim();
            String type = inferTipoIdentificacion(raw, edad);
            String number = raw.replaceAll("[^0-9]", "");
            String dv = null;
            if (raw.contains("-")) {
                String[] parts = raw.split("-", 2);
                number = parts[0].replaceAll("[^0-9]", "");
                if (parts.length > 1) {
                    dv = parts[1].replaceAll("[^0-9]", "");
                }
            }
            ObjectNode idObj = body.putObject("identificationObject");
            idObj.put("type", type);
            idObj.put("number", number);
            if ("NIT".equals(type) && dv != null && !dv.isBlank()) {
                idObj.put("dv", dv);
            }
            body.put("identification", number);
        }

        if (phone != null && !phone.isBlank()) {
            // The same phone is sent as both primary and mobile.
            body.put("phonePrimary", phone.trim());
            body.put("mobile", phone.trim());
        }
        if (email != null && !email.isBlank()) {
            body.put("email", email.trim());
        }

        body.put("type", "client");
        // Every contact body is sent with ignoreRepeated set to true.
        body.put("ignoreRepeated", true);
        return body;
    }

    /**
     * Precedence: a dash or a "NIT" prefix means NIT. Otherwise an age under 18 means TI.
     * Everything else, including null, means CC.
     */
    static String inferTipoIdentificacion(String identification, Integer edad) {
        if (identification == null) {
            return "CC";
        }
        String t = identification.trim().toUpperCase();
        if (t.contains("-") || t.startsWith("NIT")) {
            return "NIT";
        }
        if (edad != null && edad < 18) {
            return "TI";
        }
        String digits = identification.replaceAll("[^0-9]", "");
        if (digits.length() >= 10 && edad == null) {
            // cédula larga sin menor: asumir CC
        }
        return "CC";
    }

    /** Consulta una factura por id. */
    public AlegraResponse obtenerFactura(ConfiguracionAlegra cfg, String invoiceId) {
        return get(cfg, "/invoices/" + invoiceId);
    }

    public AlegraResponse obtenerFacturaConPdf(ConfiguracionAlegra cfg, String invoiceId) {
        return get(cfg, "/invoices/" + invoiceId + "?fields=pdf");
    }

    /** Extrae URL del PDF desde la respuesta de GET /invoices/{id}?fields=pdf. */
    public Optional<String> extraerUrlPdf(JsonNode body) {
        if (body == null || !body.has("pdf")) {
            return Optional.empty();
        }
        JsonNode pdf = body.get("pdf");
        if (pdf.isTextual() && !pdf.asText().isBlank()) {
            return Optional.of(pdf.asText().trim());
        }
        if (pdf.isObject()) {
            if (pdf.has("url") && !pdf.get("url").asText("").isBlank()) {
                return Optional.of(pdf.get("url").asText().trim());
            }
            if (pdf.has("file") && !pdf.get("file").asText("").isBlank()) {
                return Optional.of(pdf.get("file").asText().trim());
            }
        }
        return Optional.empty();
    }

    /**
     * The Basic credentials are not attached here, so the URL is fetched as given. Only 2xx
     * responses return bytes. Anything else throws, unlike request().
     */
    public byte[] descargarBytes(String url) throws Exception {
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofSeconds(45))
                .GET()
                .build();
        HttpResponse<byte[]> response = http.send(request, HttpResponse.BodyHandlers.ofByteArray());
        if (response.statusCode() >= 200 && response.statusCode() < 300) {
            return response.body();
        }
        throw new IllegalStateException("No se pudo descargar el PDF de Alegra (HTTP " + response.statusCode() + ").");
    }

    public AlegraResponse crearItem(ConfiguracionAlegra cfg, String name, BigDecimal price) {
        ObjectNode body = mapper.createObjectNode();
        body.put("name", name != null && !name.isBlank() ? truncate(name, 150) : "Producto SoftOptica");
        body.put("price", price != null ? price.doubleValue() : 0);
        body.put("type", "service");
        body.put("description", "Creado desde SoftOptica para factura electrónica");
        return post(cfg, "/items", body);
    }

    public AlegraResponse listarItems(ConfiguracionAlegra cfg) {
        return get(cfg, "/items?limit=30");
    }

    /**
     * Defaults paymentForm to CASH. For CASH, paymentMethod also defaults to CASH. For other forms
     * it is only sent when provided.
     */
    public AlegraResponse crearFactura(ConfiguracionAlegra cfg, String clientId, String date, String dueDate,
            String observations, ArrayNode items, String paymentForm, String paymentMethod) {
        ObjectNode body = mapper.createObjectNode();
        body.put("date", date);
        body.put("dueDate", dueDate);
        String form = paymentForm != null && !paymentForm.isBlank() ? paymentForm : "CASH";
        body.put("paymentForm", form);
        if ("CASH".equals(form)) {
            body.put("paymentMethod", paymentMethod != null && !paymentMethod.isBlank() ? paymentMethod : "CASH");
        } else if (paymentMethod != null && !paymentMethod.isBlank()) {
            body.put("paymentMethod", paymentMethod);
        }

        ObjectNode stamp = body.putObject("stamp");
        // Every invoice sent through here asks for stamp generation.
        stamp.put("generateStamp", true);

        if (cfg.getNumberTemplateId() != null && !cfg.getNumberTemplateId().isBlank()) {
            ObjectNode nt = body.putObject("numberTemplate");
            putId(nt, "id", cfg.getNumberTemplateId().trim());
        }

        ObjectNode client = body.putObject("client");
        putId(client, "id", clientId);

        if (observations != null && !observations.isBlank()) {
            // The same truncated text is sent under both keys.
            body.put("observations", truncate(observations, 500));
            body.put("anotation", truncate(observations, 500));
        }
        body.set("items", items);
        return post(cfg, "/invoices", body);
    }

    public ObjectNode itemLinea(String itemId, BigDecimal price, int quantity, String description) {
        ObjectNode item = mapper.createObjectNode();
        putId(item, "id", itemId);
        item.put("price", price != null ? price.doubleValue() : 0);
        // A zero or negative quantity is sent as 1.
        item.put("quantity", Math.max(quantity, 1));
        if (description != null && !description.isBlank()) {
            item.put("description", truncate(description, 500));
        }
        return item;
    }

    /**
     * Numeric ids are sent as JSON numbers, for example "123" becomes 123. Anything Long can't
     * parse, including values too large for a long, is sent as a string. Blank ids leave the field
     * out.
     */
    private static void putId(ObjectNode node, String field, String id) {
        if (id == null || id.isBlank()) {
            return;
        }
        try {
            node.put(field, Long.parseLong(id.trim()));
        } catch (NumberFormatException e) {
            node.put(field, id.trim());
        }
    }

    public ArrayNode newArray() {
        return mapper.createArrayNode();
    }

    private AlegraResponse request(ConfiguracionAlegra cfg, String method, String path, ObjectNode body) {
        // Returns before any network call when credentials are not configured.
        if (cfg == null || !cfg.estaConectado()) {
            return AlegraResponse.fail(0, "Configure el correo y el token de Alegra.", null);
        }
        try {
            // Adds a leading slash if missing, so "contacts" and "/contacts" reach the same URL.
            String url = baseUrl + (path.startsWith("/") ? path : "/" + path);
            HttpRequest.Builder b = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .timeout(Duration.ofSeconds(30))
                    .header("Authorization", basicAuth(cfg))
                    .header("Accept", "application/json");
            if ("GET".equalsIgnoreCase(method)) {
                b.GET();
            } else {
                // Non-GET calls always carry a body. It is "{}" when none is given.
                String json = body != null ? mapper.writeValueAsString(body) : "{}";
                b.header("Content-Type", "application/json")
                        .method(method.toUpperCase(), HttpRequest.BodyPublishers.ofString(json));
            }
            HttpResponse<String> response = http.send(b.build(), HttpResponse.BodyHandlers.ofString());
            String raw = response.body();
            JsonNode node = null;
            if (raw != null && !raw.isBlank()) {
                // A parse failure is ignored. The reply is still classified by status, with raw
                // kept for the caller.
                try {
                    node = mapper.readTree(raw);
                } catch (Exception ignored) {
                    // respuesta no JSON
                }
            }
            if (response.statusCode() >= 200 && response.statusCode() < 300) {
                return AlegraResponse.success(response.statusCode(), node, raw);
            }
            String err = mensajeError(node, raw, response.statusCode());
            log.warn("Alegra {} {} → {}: {}", method, path, response.statusCode(), err);
            return AlegraResponse.fail(response.statusCode(), err, raw);
        } catch (Exception e) {
            log.error("Error llamando Alegra {} {}", method, path, e);
            return AlegraResponse.fail(0, "Error de conexión con Alegra: " + e.getMessage(), null);
        }
    }

    private static String basicAuth(ConfiguracionAlegra cfg) {
        String pair = cfg.getEmailApi().trim() + ":" + cfg.getTokenApi().trim();
        return "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Tries in order: top-level "message", the first array element's "message", "error" as text,
     * then "error.message". Next it uses raw text under 300 characters, and finally a generic HTTP
     * status message.
     */
    private static String mensajeError(JsonNode node, String raw, int status) {
        if (node != null) {
            if (node.has("message")) {
                return node.get("message").asText();
            }
            if (node.isArray() && !node.isEmpty() && node.get(0).has("message")) {
                return node.get(0).get("message").asText();
            }
            if (node.has("error")) {
                JsonNode err = node.get("error");
                if (err.isTextual()) {
                    return err.asText();
                }
                if (err.has("message")) {
                    return err.get("message").asText();
                }
            }
        }
        if (raw != null && !raw.isBlank() && raw.length() < 300) {
            return raw;
        }
        return "Alegra respondió HTTP " + status;
    }

    private static String truncate(String s, int max) {
        if (s == null) {
            return null;
        }
        return s.length() <= max ? s : s.substring(0, max);
    }
}
