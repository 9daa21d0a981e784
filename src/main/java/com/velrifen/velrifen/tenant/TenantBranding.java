/*
 * Keeps one display name for each thread and turns it into branding strings through static
 * helpers. A name that has been set wins. Without one, the slug in TenantContext chooses between
 * the fixed cristal texts and a capitalized slug, and "SoftOptica" is the last fallback. The
 * advice class sets the name once per request, before templates call these helpers.
 */
package com.velrifen.velrifen.tenant;

/**
 * Acceso estático al nombre comercial del tenant para templates Thymeleaf.
 * Se actualiza en cada petición vía {@link TenantBrandingAdvice}.
 */
public final class TenantBranding {

    /**
     * The value stays on the thread until clear() or a blank setNombreComercial removes it.
     */
    private static final ThreadLocal<String> NOMBRE_COMERCIAL = new ThreadLocal<>();

    private TenantBranding() {}

    public static void setNombreComercial(String nombre) {
        if (nombre == null || nombre.isBlank()) {
            NOMBRE_COMERCIAL.remove();
        } else {
            // The name is stored trimmed; null or blank input removes it instead, so nombreOptica
            // falls back.
            NOMBRE_COMERCIAL.set(nombre.trim());
        }
    }

    public static void clear() {
        NOMBRE_COMERCIAL.remove();
    }

    public static boolean esCristal() {
        return "cristal".equals(TenantContext.slugOrDefault("cristal"));
    }

    public static boolean esOma() {
        // Because the default is "cristal", this is false when no slug is set and true only for
        // the exact lowercase slug "oma-optica".
        return "oma-optica".equals(TenantContext.slugOrDefault("cristal"));
    }

    /** Nombre para UI: nombre comercial del tenant activo. */
    public static String nombreOptica() {
        String comercial = NOMBRE_COMERCIAL.get();
        if (comercial != null && !comercial.isBlank()) {
            return comercial;
        }
        // Reached only when no name is set. esCristal is also true when the thread has no slug,
        // because slugOrDefault then returns "cristal".
        if (esCristal()) {
            return "Óptica Cristal";
        }
        String slug = TenantContext.getSlug();
        if (slug != null && !slug.isBlank()) {
            // Only the first letter is capitalized: for example, slug "oma-optica" gives
            // "Oma-optica".
            return Character.toUpperCase(slug.charAt(0)) + slug.substring(1);
        }
        return "SoftOptica";
    }

    public static String nombreClub() {
        return esCristal() ? "Club Cristal" : "Club";
    }

    /**
     * Two-line variant for cristal; pieContactoUnaLinea joins the same parts with " · " instead of
     * a newline.
     */
    public static String pieContacto() {
        if (esCristal()) {
            return "Óptica Cristal. Avenida Ejemplo 100 - Ciudad Ejemplo\nGmail: contacto@optica.example";
        }
        return nombreOptica();
    }

    public static String pieContactoUnaLinea() {
        if (esCristal()) {
            return "Óptica Cristal. Avenida Ejemplo 100 - Ciudad Ejemplo · contacto@optica.example";
        }
        return nombreOptica();
    }
}
