/*
 * Calls the WhatsApp Cloud API through the JDK HttpClient and reports each outcome as a
 * ResultadoEnvio instead of throwing. The public send methods build the content object for one
 * message type and hand it to enviarMensaje, which normalises the phone number, wraps the content
 * in the message JSON and posts it. enviarDocumentoArchivo first uploads a local file as multipart
 * media and then sends it by id. Every request is built by base(), which sets the URL and bearer
 * token; error() explains non-2xx answers and fallo() turns exceptions into results.
 */
package com.velrifen.velrifen.service.whatsapp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.velrifen.velrifen.model.ConfiguracionWhatsApp;
import com.velrifen.velrifen.util.TelefonoUtils;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Envío de mensajes por la API de WhatsApp Cloud (Meta Graph API). No registra los envíos: lo hacen sus llamadores.
 */
@Service
public class WhatsAppService {

    private static final Logger log = LoggerFactory.getLogger(WhatsAppService.class);

    /** Resultado de una llamada a la API. */
    public record ResultadoEnvio(boolean ok, String mensaje) { }

    private final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * One client is shared by all calls, with a 15-second connect timeout; base() adds a 60-second
     * timeout to each request.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15)).build();

    @Value("${app.whatsapp.api-base:https://graph.facebook.com/v21.0}")
    private String apiBase;

    /** Comprueba que el número y el token son válidos (GET /{phoneNumberId}). */
    public ResultadoEnvio probarConexion(ConfiguracionWhatsApp config) {
        // A null or unconnected configuration fails without any network call.
        if (config == null || !config.estaConectado()) {
            return new ResultadoEnvio(false, "Falta el Phone Number ID o el token de acceso.");
        }
        try {
            HttpRequest req = base(config, "/" + config.getPhoneNumberId().trim()).GET().build();
            HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());
            // Dividing by 100 groups status codes by hundreds, so any code from 200 to 299 passes,
            // e.g. 204 / 100 = 2.
            if (resp.statusCode() / 100 != 2) {
                return new ResultadoEnvio(false, "WhatsApp rechazó la conexión: " + error(resp));
            }
            JsonNode n = objectMapper.readTree(resp.body());
            // Missing fields read as empty and are left out of the message.
            String numero = n.path("display_phone_number").asText("");
            String nombre = n.path("verified_name").asText("");
            return new ResultadoEnvio(true, "Conexión correcta con WhatsApp Business"
                    + (numero.isBlank() ? "" : " · " + numero) + (nombre.isBlank() ? "" : " (" + nombre + ")") + ".");
        } catch (Exception e) {
            return fallo(e);
        }
    }

    public ResultadoEnvio enviarTexto(ConfiguracionWhatsApp config, String telefono, String texto) {
        // A null text is sent as an empty body instead of failing.
        return enviarMensaje(config, telefono, "text", Map.of("body", texto != null ? texto : ""));
    }

    public ResultadoEnvio enviarImagen(ConfiguracionWhatsApp config, String telefono, String urlImagen, String caption) {
        Map<String, Object> image = new LinkedHashMap<>();
        image.put("link", urlImagen);
        // The caption is added only when it is non-blank, and the LinkedHashMap keeps link first
        // in the JSON.
        if (caption != null && !caption.isBlank()) image.put("caption", caption);
        return enviarMensaje(config, telefono, "image", image);
    }

    public ResultadoEnvio enviarDocumento(ConfiguracionWhatsApp config, String telefono, String urlDocumento,
                                          String nombreArchivo, String caption) {
        Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("link", urlDocumento);
        // A document sent by URL goes through documento() to add its optional filename and
        // caption.
        return enviarMensaje(config, telefono, "document", documento(doc, nombreArchivo, caption));
    }

    /** Sube el archivo local como media (POST /{phoneNumberId}/media) y lo envía por su id. */
    public ResultadoEnvio enviarDocumentoArchivo(ConfiguracionWhatsApp config, String telefono, Path archivo,
                                                 String nombreArchivo, String caption) {
        if (config == null || !config.estaConectado()) {
            return new ResultadoEnvio(false, "WhatsApp API no configurada.");
        }
        try {
            // A null or blank name falls back to the file's own name.
            String nombre = nombreArchivo != null && !nombreArchivo.isBlank()
                    ? nombreArchivo : archivo.getFileName().toString();
            String mime = Files.probeContentType(archivo);
            // When no type is detected, a .pdf name gets application/pdf and anything else gets
            // application/octet-stream.
            if (mime == null) mime = nombre.toLowerCase().endsWith(".pdf") ? "application/pdf" : "application/octet-stream";
            // A random boundary makes a clash with the file's bytes unlikely.
            String boundary = "----softoptica" + UUID.randomUUID().toString().replace("-", "");
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            parte(body, boundary, "messaging_product", null, null, "whatsapp".getBytes(StandardCharsets.UTF_8));
            parte(body, boundary, "type", null, null, mime.getBytes(StandardCharsets.UTF_8));
            // The whole file is read into memory as the third part, and the closing --boundary--
            // line ends the body.
            parte(body, boundary, "file", nombre, mime, Files.readAllBytes(archivo));
            body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));

            HttpRequest req = base(config, "/" + config.getPhoneNumberId().trim() + "/media")
                    .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                    .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()))
                    .build();
            HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());
            // A 2xx answer without an id also counts as a failure; error() then reports only the
            // HTTP code unless the body carries an error message.
            String mediaId = resp.statusCode() / 100 == 2 ? objectMapper.readTree(resp.body()).path("id").asText("") : "";
            if (mediaId.isBlank()) {
                return new ResultadoEnvio(false, "No se pudo subir el archivo: " + error(resp));
            }
            Map<String, Object> doc = new LinkedHashMap<>();
            doc.put("id", mediaId);
            return enviarMensaje(config, telefono, "document", documento(doc, nombre, caption));
        } catch (Exception e) {
            return fallo(e);
        }
    }

    /**
     * Adds filename and caption to the given map only when they are non-blank, then returns that
     * same map.
     */
    private static Map<String, Object> documento(Map<String, Object> doc, String nombreArchivo, String caption) {
        if (nombreArchivo != null && !nombreArchivo.isBlank()) doc.put("filename", nombreArchivo);
        if (caption != null && !caption.isBlank()) doc.put("caption", caption);
        return doc;
    }

    private ResultadoEnvio enviarMensaje(ConfiguracionWhatsApp config, String telefono, String tipo, Map<String, Object> contenido) {
        if (config == null || !config.estaConectado()) {
            return new ResultadoEnvio(false, "WhatsApp API no configurada.");
        }
        // TelefonoUtils builds the recipient number using the configured country prefix. A null
        // result stops the send before any request is made.
        String to = TelefonoUtils.normalizarWhatsApp(telefono, config.getPrefijoPais());
        if (to == null) {
            return new ResultadoEnvio(false, "Teléfono no válido.");
        }
        try {
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("messaging_product", "whatsapp");
            json.put("to", to);
            json.put("type", tipo);
            // The content goes under a key equal to the type, e.g. tipo "text" gives
            // {"messaging_product":"whatsapp","to":...,"type":"text","text":{"body":...}}.
            json.put(tipo, contenido);
            HttpRequest req = base(config, "/" + config.getPhoneNumberId().trim() + "/messages")
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(json), StandardCharsets.UTF_8))
                    .build();
            HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());
            if (resp.statusCode() / 100 != 2) {
                return new ResultadoEnvio(false, error(resp));
            }
            // The message id is read from messages[0].id and added to the text only when present.
            String id = objectMapper.readTree(resp.body()).path("messages").path(0).path("id").asText("");
            return new ResultadoEnvio(true, "Mensaje enviado" + (id.isBlank() ? "" : " (" + id + ")") + ".");
        } catch (Exception e) {
            return fallo(e);
        }
    }

    private HttpRequest.Builder base(ConfiguracionWhatsApp config, String ruta) {
        // One trailing slash is stripped from apiBase before the path is appended, e.g.
        // ".../v21.0/" plus "/123/messages" gives ".../v21.0/123/messages". The token is trimmed
        // so stray whitespace does not spoil the header.
        return HttpRequest.newBuilder(URI.create(apiBase.replaceAll("/$", "") + ruta))
                .timeout(Duration.ofSeconds(60))
                .header("Authorization", "Bearer " + config.getAccessToken().trim());
    }

    /**
     * Writes one multipart part: the boundary line, Content-Disposition with the field name and
     * optional filename, an optional Content-Type, a blank line, the bytes, then CRLF.
     */
    private static void parte(ByteArrayOutputStream out, String boundary, String campo, String nombreArchivo,
                              String mime, byte[] datos) throws java.io.IOException {
        StringBuilder h = new StringBuilder("--").append(boundary).append("\r\n")
                .append("Content-Disposition: form-data; name=\"").append(campo).append('"');
        // Double quotes are removed from the filename so they cannot close the quoted value early.
        if (nombreArchivo != null) h.append("; filename=\"").append(nombreArchivo.replace("\"", "")).append('"');
        h.append("\r\n");
        if (mime != null) h.append("Content-Type: ").append(mime).append("\r\n");
        out.write(h.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
        out.write(datos);
        out.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    /** Texto del error que devuelve la Graph API ({"error":{"message":...}}) o el código HTTP. */
    private String error(HttpResponse<String> resp) {
        try {
            // The message and code are combined, e.g. "Invalid token (HTTP 401)". A body that is
            // not JSON or has no message falls back to just "HTTP 401".
            String m = objectMapper.readTree(resp.body()).path("error").path("message").asText("");
            if (!m.isBlank()) return m + " (HTTP " + resp.statusCode() + ")";
        } catch (Exception ignored) {
            // Cuerpo no JSON
        }
        return "HTTP " + resp.statusCode();
    }

    private static ResultadoEnvio fallo(Exception e) {
        // Catching InterruptedException clears the thread's interrupt flag, so it is set again
        // here for callers to see.
        if (e instanceof InterruptedException) Thread.currentThread().interrupt();
        log.warn("Error llamando a WhatsApp Cloud API: {}", e.toString());
        return new ResultadoEnvio(false, "No se pudo conectar con WhatsApp: " + e.getMessage());
    }
}
