/*
 * Searches CIE-11 codes by free text. When a client id and secret are both set, it queries the OMS
 * ICD-API MMS search with a client-credentials token; otherwise it searches an in-memory list.
 * buscar also falls back to the list when the remote call fails or returns nothing. Both paths
 * return maps with the same keys (codigo, titulo, uri, fuente), capped at 15 entries. The token
 * and its expiry live in instance fields and are refreshed only inside the synchronized
 * obtenerToken. estado reports which mode is active.
 */
package com.velrifen.velrifen.service.cie11;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * Búsqueda CIE-11 vía OMS si hay credenciales; si no, catálogo local de respaldo.
 */
@Service
public class Cie11ApiService {

    private static final Logger log = LoggerFactory.getLogger(Cie11ApiService.class);

    /**
     * These are plain instances rather than injected beans, and every search and token request
     * shares them.
     */
    private final RestTemplate restTemplate = new RestTemplate();
    private final ObjectMapper objectMapper = new ObjectMapper();

    private final String clientId;
    private final String clientSecret;
    private final String tokenUrl;
    private final String apiBase;
    private final String releaseId;
    private final String acceptLanguage;

    /**
     * The expiry starts at EPOCH, so the first remote search always fetches a token. Both fields
     * are read and written only inside obtenerToken.
     */
    private String cachedToken;
    private Instant tokenExpira = Instant.EPOCH;

    public Cie11ApiService(
            @Value("${icd.client-id:}") String clientId,
            @Value("${icd.client-secret:}") String clientSecret,
            @Value("${icd.token-url:https://icdaccessmanagement.who.int/connect/token}") String tokenUrl,
            @Value("${icd.api-base:https://id.who.int}") String apiBase,
            @Value("${icd.release-id:2025-01}") String releaseId,
            @Value("${icd.accept-language:es}") String acceptLanguage) {
        // Null becomes "" and values are trimmed, so apiConfigurada can call isBlank without a
        // null check.
        this.clientId = clientId == null ? "" : clientId.trim();
        this.clientSecret = clientSecret == null ? "" : clientSecret.trim();
        this.tokenUrl = tokenUrl;
        // One trailing slash is removed, so "base/" + "/icd/..." does not produce a double slash.
        this.apiBase = apiBase.endsWith("/") ? apiBase.substring(0, apiBase.length() - 1) : apiBase;
        this.releaseId = releaseId;
        this.acceptLanguage = acceptLanguage;
    }

    /**
     * The API is used only when both the client id and the secret are non-blank; either one
     * missing selects the local list.
     */
    public boolean apiConfigurada() {
        return !clientId.isBlank() && !clientSecret.isBlank();
    }

    /**
     * The map keeps insertion order. modo and mensaje both follow apiConfigurada, giving OMS_API
     * or CATALOGO_LOCAL.
     */
    public Map<String, Object> estado() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("apiConfigurada", apiConfigurada());
        m.put("releaseId", releaseId);
        m.put("idioma", acceptLanguage);
        m.put("modo", apiConfigurada() ? "OMS_API" : "CATALOGO_LOCAL");
        m.put("mensaje", apiConfigurada()
                ? "Buscando en CIE-11 oficial (OMS)."
                : "Sin claves OMS: catálogo oftalmológico local. Configure icd.client-id / icd.client-secret.");
        return m;
    }

    public List<Map<String, String>> buscar(String q) {
        // Terms shorter than two characters after trimming return an empty list without any
        // lookup, so " a " gives [].
        if (q == null || q.trim().length() < 2) {
            return List.of();
        }
        String termino = q.trim();
        if (apiConfigurada()) {
            try {
                List<Map<String, String>> remotos = buscarEnOms(termino);
                // An empty remote result also falls through to the local list, so a term the
                // remote search misses can still match locally.
                if (!remotos.isEmpty()) {
                    return remotos;
                }
            } catch (Exception e) {
                log.warn("CIE-11 API OMS falló, usando catálogo local: {}", e.getMessage());
            }
        }
        return buscarLocal(termino);
    }

    private List<Map<String, String>> buscarEnOms(String q) throws Exception {
        String token = obtenerToken();
        // The query is URL-encoded as UTF-8, so spaces become "+". flatResults and useFlexisearch
        // are passed as fixed flags.
        String url = apiBase + "/icd/release/11/" + releaseId + "/mms/search?q="
                + URLEncoder.encode(q, StandardCharsets.UTF_8)
                + "&flatResults=true&useFlexisearch=true";

        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(token);
        headers.set("Accept", "application/json");
        // ICD-API expects the API-Version header, and Accept-Language carries the configured
        // language, which defaults to es.
        headers.set("API-Version", "v2");
        headers.set("Accept-Language", acceptLanguage);

        ResponseEntity<String> resp = restTemplate.exchange(url, HttpMethod.GET, new HttpEntity<>(headers), String.class);
        JsonNode root = objectMapper.readTree(resp.getBody());
        // path() returns a missing node rather than null, so an absent destinationEntities fails
        // isArray and yields an empty list, which leads to the local fallback.
        JsonNode entities = root.path("destinationEntities");
        List<Map<String, String>> out = new ArrayList<>();
        if (!entities.isArray()) {
            return out;
        }
        for (JsonNode n : entities) {
            // The cap of 15 matches the local search.
            if (out.size() >= 15) {
                break;
            }
            String codigo = text(n, "theCode");
            // Titles go through stripHtml, so any tags in them are removed: "<em>Mio</em>pía"
            // becomes "Miopía".
            String titulo = stripHtml(text(n, "title"));
            String uri = text(n, "id");
            // An entity is skipped only when both code and title are empty; a missing code, title
            // or uri is stored as "".
            if ((codigo == null || codigo.isBlank()) && (titulo == null || titulo.isBlank())) {
                continue;
            }
            Map<String, String> item = new LinkedHashMap<>();
            item.put("codigo", codigo != null ? codigo : "");
            item.put("titulo", titulo != null ? titulo : "");
            item.put("uri", uri != null ? uri : "");
            item.put("fuente", "OMS");
            out.add(item);
        }
        return out;
    }

    /**
     * synchronized makes concurrent searches wait for a single refresh instead of each requesting
     * its own token.
     */
    private synchronized String obtenerToken() {
        // A token is reused until 60 seconds before its expiry: with expires_in 3600, it is reused
        // for about 3540 seconds.
        if (cachedToken != null && Instant.now().isBefore(tokenExpira.minusSeconds(60))) {
            return cachedToken;
        }
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        // This is a client-credentials grant with the icdapi_access scope, sent form-encoded.
        form.add("grant_type", "client_credentials");
        form.add("client_id", clientId);
        form.add("client_secret", clientSecret);
        form.add("scope", "icdapi_access");

        ResponseEntity<String> resp = restTemplate.exchange(
                tokenUrl, HttpMethod.POST, new HttpEntity<>(form, headers), String.class);
        try {
            JsonNode root = objectMapper.readTree(resp.getBody());
            // asText(null) yields null when access_token is absent, which the blank check below
            // catches.
            cachedToken = root.path("access_token").asText(null);
            int expiresIn = root.path("expires_in").asInt(3600);
            // A missing expires_in counts as 3600. The floor of 60 keeps the expiry at least one
            // minute ahead, so a 60-second token is refetched on the next call.
            tokenExpira = Instant.now().plusSeconds(Math.max(60, expiresIn));
            if (cachedToken == null || cachedToken.isBlank()) {
                // This exception and any parse error are wrapped by the catch below into a single
                // IllegalStateException, which buscar logs.
                throw new IllegalStateException("Token CIE-11 vacío");
            }
            return cachedToken;
        } catch (Exception e) {
            throw new IllegalStateException("No se pudo autenticar en ICD-API OMS: " + e.getMessage(), e);
        }
    }

    /** Busca por código o título en el catálogo local de respaldo. */
    private List<Map<String, String>> buscarLocal(String q) {
        // Locale.ROOT keeps case folding independent of the server locale. The match is a
        // substring of either the code or the title, in list order, so "glauc" returns 9C61 and
        // then 9C61.0.
        String low = q.toLowerCase(Locale.ROOT);
        List<Map<String, String>> out = new ArrayList<>();
        for (String[] row : CATALOGO_LOCAL) {
            // The cap of 15 matches the remote search.
            if (out.size() >= 15) {
                break;
            }
            String codigo = row[0];
            String titulo = row[1];
            if (codigo.toLowerCase(Locale.ROOT).contains(low)
                    || titulo.toLowerCase(Locale.ROOT).contains(low)) {
                Map<String, String> item = new LinkedHashMap<>();
                item.put("codigo", codigo);
                item.put("titulo", titulo);
                // Local entries have no entity URI, so uri is "".
                item.put("uri", "");
                item.put("fuente", "LOCAL");
                out.add(item);
            }
        }
        return out;
    }

    private static String text(JsonNode n, String field) {
        JsonNode v = n.get(field);
        if (v == null || v.isNull()) {
            return null;
        }
        if (v.isTextual()) {
            return v.asText();
        }
        if (v.has("@value")) {
            return v.path("@value").asText(null);
        }
        return v.asText(null);
    }

    private static String stripHtml(String s) {
        if (s == null) {
            return null;
        }
        // Anything between angle brackets is removed, then the result is trimmed.
        return s.replaceAll("<[^>]+>", "").trim();
    }

    /** Códigos CIE-11 usados cuando no hay API de la OMS configurada. */
    private static final String[][] CATALOGO_LOCAL = {
        {"9D00", "Miopía"},
        {"9D00.0", "Miopía leve"},
        {"9D00.1", "Miopía moderada"},
        {"9D00.2", "Miopía grave"},
        {"9D01", "Hipermetropía"},
        {"9D02", "Astigmatismo"},
        {"9D03", "Presbicia"},
        {"9D0Z", "Trastornos de la refracción, sin especificación"},
        {"9B10", "Conjuntivitis"},
        {"9B71", "Catarata"},
        {"9B71.0", "Catarata senil"},
        {"9C61", "Glaucoma"},
        {"9C61.0", "Glaucoma primario de ángulo abierto"},
        {"9B65", "Degeneración macular"},
        {"9D44", "Ambliopía"},
        {"9D42", "Estrabismo"},
        {"9A60", "Blefaritis"},
        {"9A01", "Orzuelo / chalación"},
        {"9B01", "Queratoconjuntivitis seca (ojo seco)"},
        {"9A73", "Pterigión"},
        {"MC81", "Cefalea"},
        {"5A11", "Diabetes mellitus tipo 2"},
        {"BA00", "Hipertensión esencial"},
        {"8A80", "Migraña"},
        {"LA11", "Retinopatía diabética"},
        {"9B72", "Afakia"},
        {"9C20", "Neuritis óptica"},
        {"QA48.1", "Antecedente personal de cirugía ocular"},
        {"5A10", "Diabetes mellitus tipo 1"},
        {"5A11", "Diabetes mellitus tipo 2"},
        {"BA00", "Hipertensión esencial"},
        {"BA81", "Insuficiencia cardíaca"},
        {"CA23", "Asma"},
        {"CA40", "Neumonía"},
        {"DA90", "Enfermedad por reflujo gastroesofágico"},
        {"5A14", "Hipotiroidismo"},
        {"5B81", "Obesidad"},
        {"8A80", "Migraña"},
        {"8A60", "Epilepsia"},
        {"6A70", "Trastorno depresivo"},
        {"6B00", "Trastorno de ansiedad generalizada"},
        {"FA20", "Artritis reumatoide"},
        {"FA01", "Artrosis"},
        {"GB90", "Enfermedad renal crónica"},
        {"DB90", "Cirrosis hepática"},
        {"2C82", "Neoplasia maligna de mama"},
        {"2C25", "Neoplasia maligna de próstata"},
        {"QA02", "Antecedente familiar de diabetes mellitus"},
        {"QA00", "Antecedente familiar de hipertensión"},
        {"ND56", "Traumatismo craneal"},
        {"NA07", "Fractura"},
        {"XB25", "Alergia a fármacos"},
        {"CA20", "Rinitis alérgica"},
        {"EE60", "Dermatitis atópica"},
        {"1B10", "Tuberculosis"},
        {"1C62", "Infección por VIH"},
        {"JA65", "Trastornos hipertensivos en el embarazo"},
    };
}
