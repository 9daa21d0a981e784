package com.velrifen.velrifen.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class TelefonoUtils {

    private TelefonoUtils() {
    }

    /**
     * Normaliza un teléfono móvil para enlaces wa.me.
     * Asume prefijo país configurable (Colombia 57 por defecto); números sin código país los antepone.
     */
    public static String normalizarWhatsApp(String raw, String prefijoPais) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        // Keeps only digits, so "+57 300-123 4567" becomes "573001234567".
        String digits = raw.replaceAll("\\D", "");
        if (digits.isBlank()) {
            return null;
        }
        String prefijo = prefijoPais != null ? prefijoPais.replaceAll("\\D", "") : "57";
        if (prefijo.isBlank()) {
            prefijo = "57";
        }
        // Numbers that already start with the prefix and have at least 8 digits after it are
        // returned unchanged.
        if (digits.startsWith(prefijo) && digits.length() >= prefijo.length() + 8) {
            return digits;
        }
        if (digits.startsWith("0")) {
            digits = digits.substring(1);
        }
        if (digits.length() == 10 && prefijo.equals("57")) {
            return prefijo + digits;
        }
        // Local numbers of 9 to 11 digits get the prefix. Longer ones are taken to already carry a
        // country code. Shorter ones still get the prefix.
        if (digits.length() >= 9 && digits.length() <= 11) {
            return prefijo + digits;
        }
        if (digits.length() >= 10) {
            return digits;
        }
        return prefijo + digits;
    }

    /**
     * Enlace wa.me con texto opcional (URL-encoded).
     * Convierte las secuencias literales {@code \n} y {@code \r} en saltos reales antes de codificar.
     */
    public static String enlaceWaMe(String telefonoNormalizado, String mensaje) {
        if (telefonoNormalizado == null) {
            // A null phone still yields the bare wa.me link, and the message is dropped.
            return "https://wa.me/";
        }
        String base = "https://wa.me/" + telefonoNormalizado;
        if (mensaje == null || mensaje.isBlank()) {
            return base;
        }
        String texto = mensaje;
        // Turns literal backslash-n and backslash-r sequences into real newlines, at most five
        // passes. The two-character pair "\r\n" is replaced first, so it yields one newline, not
        // two.
        for (int i = 0; i < 5 && (texto.contains("\\n") || texto.contains("\\r")); i++) {
            texto = texto.replace("\\r\\n", "\n").replace("\\n", "\n").replace("\\r", "\n");
        }
        // URLEncoder encodes spaces as "+" (form style). They are rewritten to %20 so the text
        // query keeps real spaces.
        String encoded = URLEncoder.encode(texto, StandardCharsets.UTF_8)
                .replace("+", "%20");
        return base + "?text=" + encoded;
    }
}
