package com.velrifen.velrifen.tenant;

import java.util.Set;
import java.util.function.Supplier;

/**
 * Contexto de tenant por hilo según la ruta (/{slug}/...).
 *
 * El slug 'cristal' es el tenant maestro.
 *
 * withMaster() / withSlug() permiten operaciones puntuales sobre otro tenant o
 * sobre el maestro.
 */
public final class TenantContext {

    /** Slug reservado de la óptica maestra (Óptica Cristal). */
    public static final String MASTER_SLUG = "cristal";

    /** Clave de enrutamiento de la DB maestra. */
    public static final String LOOKUP_MASTER = "MASTER";

    /**
     * Palabras que NO pueden usarse como slug de óptica (reservadas al sistema).
     */
    public static final Set<String> SLUGS_RESERVADOS = Set.of(
            "www", "admin", "api", "portal", "mail", "app", "control",
            "login", "logout", "dashboard", "pacientes", "historias-clinicas",
            "citas", "ventas", "contabilidad", "catalogo", "partes-trabajo",
            "usuarios", "configuracion", "chat", "uploads", "img", "css", "js",
            "error", "actuator", "softoptica", "generar-password",
            "reservar", "referido", "membresias", "marketing", "giftcards",
            "cumpleanos", "producto", "saas", "probador", "robots.txt", "sitemap.xml"
    );

    private TenantContext() {}

    /** Fuerza el uso de la DB maestra en el hilo actual. */
    private static final ThreadLocal<Boolean> FORCE_MASTER = ThreadLocal.withInitial(() -> false);

    /**
     * Slugs are stored trimmed and lowercased, so " Norte " and "norte" route alike; a blank slug
     * removes it.
     */
    public static void setSlug(String slug) {
        if (slug == null || slug.isBlank()) {
            SLUG.remove();
        } else {
            SLUG.set(slug.trim().toLowerCase());
        }
    }

    /** Slug de la óptica actual, o null si no hay slug en el contexto. */
    public static String getSlug() {
        return SLUG.get();
    }

    public static String slugOrDefault(String defaultSlug) {
        String s = SLUG.get();
        if (s != null && !s.isBlank()) {
            return s;
        }
        // A null default falls back to the master slug.
        return defaultSlug != null ? defaultSlug : MASTER_SLUG;
    }

    public static void setForceMaster(boolean force) {
        FORCE_MASTER.set(force);
    }

    public static boolean isForceMaster() {
        return Boolean.TRUE.equals(FORCE_MASTER.get());
    }

    /**
     * Must run when each request ends, or pooled threads keep the previous slug and flag.
     */
    public static void clear() {
        SLUG.remove();
        FORCE_MASTER.remove();
    }

    /** ¿El segmento de la ruta es palabra reservada del sistema? */
    public static boolean isReservedPathSegment(String segment) {
        // Null is never reserved; segments match after trimming and lowercasing.
        return segment != null && SLUGS_RESERVADOS.contains(segment.trim().toLowerCase());
    }

    /**
     * Ejecuta la acción contra la DB maestra (Óptica Cristal), restaurando el
     * contexto anterior al terminar.
     */
    public static <T> T withMaster(Supplier<T> action) {
        // Keeps the previous flag so that nested calls restore it instead of switching master off.
        boolean prev = FORCE_MASTER.get();
        FORCE_MASTER.set(true);
        try {
            return action.get();
        } finally {
            FORCE_MASTER.set(prev);
        }
    }

    public static void withMaster(Runnable action) {
        withMaster(() -> { action.run(); return null; });
    }

    /**
     * Ejecuta la acción contra la DB de un tenant distinto (por slug),
     * restaurando el contexto anterior al terminar.
     */
    public static <T> T withSlug(String slug, Supplier<T> action) {
        // Force-master is turned off here; otherwise lookupKey would ignore the slug and still
        // route to the master.
        String prev = SLUG.get();
        boolean prevForce = FORCE_MASTER.get();
        FORCE_MASTER.set(false);
        setSlug(slug);
        try {
            return action.get();
        } finally {
            // A null previous slug is removed rather than set, so the thread goes back to having
            // no slug.
            if (prev == null) {
                SLUG.remove();
            } else {
                SLUG.set(prev);
            }
            FORCE_MASTER.set(prevForce);
        }
    }

    public static void withSlug(String slug, Runnable action) {
        withSlug(slug, () -> { action.run(); return null; });
    }

    /**
     * Clave interna de enrutamiento: "MASTER" si forzado, sin slug o con el slug
     * maestro; de lo contrario el slug actual.
     */
    public static String lookupKey() {
        // Forcing takes priority over any slug. Example: slug "cristal" or no slug gives "MASTER",
        // and "norte" gives "norte".
        if (isForceMaster()) {
            return LOOKUP_MASTER;
        }
        String slug = getSlug();
        if (slug == null || slug.isBlank() || MASTER_SLUG.equals(slug)) {
            return LOOKUP_MASTER;
        }
        return slug;
    }

    private static final ThreadLocal<String> SLUG = new ThreadLocal<>();
}
