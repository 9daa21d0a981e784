/*
 * Gates restricted modules behind a per-optica access token kept in the master saas_optica row,
 * and remembers successful unlocks in the HTTP session. validarYDesbloquear resolves the tenant
 * slug, loads the token row through buscarTokenActivo, compares the typed token, checks the module
 * list, then calls concederAcceso. tieneAcceso later reads the same session set. Module names are
 * trimmed and lower-cased with Locale.ROOT when written and when read, so they match.
 * generarTokenValor only produces a new value and stores nothing.
 */
package com.velrifen.velrifen.service.saas;

import com.velrifen.velrifen.tenant.TenantContext;
import com.velrifen.velrifen.tenant.TenantRoutingDataSource;

import jakarta.servlet.http.HttpSession;

import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Acceso por código oculto (token maestro en saas_optica) para módulos
 * restringidos. El token se valida contra el maestro, no contra la tabla usuario.
 */
@Service
public class AccesoPrivadoService {

    public static final String MODULO_PROBADOR = "probador";
    /**
     * Session attribute holding a Set of unlocked module names; the entry "*" counts as every
     * module.
     */
    public static final String SESSION_KEY = "SOFTOPTICA_ACCESO_PRIVADO";

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final char[] ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".toCharArray();

    private final JdbcTemplate masterJdbc;

    /**
     * Queries use the master datasource directly, so they read saas_optica whichever tenant the
     * request is routed to.
     */
    public AccesoPrivadoService(TenantRoutingDataSource routingDataSource) {
        this.masterJdbc = new JdbcTemplate(routingDataSource.getMaster());
    }

    /**
     * Builds "SOFT-" plus three dash-separated blocks of four symbols, for example
     * SOFT-K7QD-2MXA-HP9R: 19 characters, with 32^12 possible bodies.
     */
    public static String generarTokenValor() {
        return "SOFT-" + bloque() + "-" + bloque() + "-" + bloque();
    }

    private static String bloque() {
        StringBuilder sb = new StringBuilder(4);
        for (int i = 0; i < 4; i++) {
            sb.append(ALPHABET[RANDOM.nextInt(ALPHABET.length)]);
        }
        return sb.toString();
    }

    public boolean tieneAcceso(HttpSession session, String modulo) {
        if (session == null || modulo == null) {
            return false;
        }
        Object raw = session.getAttribute(SESSION_KEY);
        if (!(raw instanceof Set<?> set)) {
            return false;
        }
        // A session that unlocked "probador" passes for " Probador " because the argument is
        // normalised the same way concederAcceso stored it.
        return set.contains(modulo.trim().toLowerCase(Locale.ROOT)) || set.contains("*");
    }

    /**
     * The stored set is copied and set again rather than changed in place, so the session gets a
     * new attribute value on every grant. A null session or module throws NullPointerException.
     */
    public void concederAcceso(HttpSession session, String modulo) {
        @SuppressWarnings("unchecked")
        Set<String> set = (Set<String>) session.getAttribute(SESSION_KEY);
        if (set == null) {
            set = new HashSet<>();
        } else {
            set = new HashSet<>(set);
        }
        set.add(modulo.trim().toLowerCase(Locale.ROOT));
        session.setAttribute(SESSION_KEY, set);
    }

    public boolean validarYDesbloquear(HttpSession session, String tokenIngresado, String modulo) {
        String slug = TenantContext.getSlug();
        if (slug == null || slug.isBlank()) {
            // With no tenant in the context, the token of the "cristal" optica is used.
            slug = "cristal";
        }
        TokenInfo info = buscarTokenActivo(slug);
        // A missing row, a null token or an inactive flag each reject before any comparison.
        if (info == null || info.token() == null || !info.activo()) {
            return false;
        }
        // A null input becomes "" and never equals a non-null token; spaces around the typed code
        // are ignored.
        String ingresado = tokenIngresado == null ? "" : tokenIngresado.trim().toUpperCase(Locale.ROOT);
        if (!ingresado.equalsIgnoreCase(info.token().trim())) {
            return false;
        }
        if (!moduloPermitido(info.modulos(), modulo)) {
            return false;
        }
        concederAcceso(session, modulo);
        return true;
    }

    /**
     * An empty or blank list allows only the probador module. Otherwise the list is split on
     * commas, semicolons and whitespace, and "*" or "all" allows any module. Example: "probador;
     * agenda" with "Agenda" gives the parts probador and agenda and returns true.
     */
    private boolean moduloPermitido(String modulosCsv, String modulo) {
        if (modulosCsv == null || modulosCsv.isBlank()) {
            return MODULO_PROBADOR.equalsIgnoreCase(modulo);
        }
        String m = modulo.trim().toLowerCase(Locale.ROOT);
        for (String part : modulosCsv.split("[,;\\s]+")) {
            // A list that starts with a separator makes split return an empty first part, which is
            // skipped.
            if (part.isBlank()) {
                continue;
            }
            if ("*".equals(part) || "all".equalsIgnoreCase(part) || part.equalsIgnoreCase(m)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the row even when the token is disabled, so callers must check activo themselves.
     * Returns null for a blank slug or no match.
     */
    public TokenInfo buscarTokenActivo(String slug) {
        if (slug == null || slug.isBlank()) {
            return null;
        }
        List<TokenInfo> list = masterJdbc.query(
                """
                SELECT token_acceso_privado, token_acceso_privado_activo,
                       token_acceso_privado_fecha, token_acceso_privado_modulos
                FROM saas_optica WHERE slug = ? LIMIT 1
                """,
                (rs, rowNum) -> new TokenInfo(
                        rs.getString("token_acceso_privado"),
                        flag(rs.getObject("token_acceso_privado_activo")),
                        rs.getTimestamp("token_acceso_privado_fecha") != null
                                ? rs.getTimestamp("token_acceso_privado_fecha").toLocalDateTime() : null,
                        rs.getString("token_acceso_privado_modulos")),
                slug.trim().toLowerCase(Locale.ROOT));
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Reads the activo column whatever type the driver returns. A Boolean is used as is, and any
     * non-zero Number is true. A byte array is true if any byte is non-zero, and text is true only
     * for "1" or "true".
     */
    private static boolean flag(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean b) {
            return b;
        }
        if (v instanceof Number n) {
            return n.intValue() != 0;
        }
        if (v instanceof byte[] bytes) {
            for (byte b : bytes) {
                if (b != 0) {
                    return true;
                }
            }
            return false;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public record TokenInfo(String token, boolean activo, LocalDateTime fecha, String modulos) {
    }
}
