package com.velrifen.velrifen.portal;

import com.velrifen.velrifen.tenant.TenantContext;

import jakarta.servlet.http.HttpSession;

/**
 * Clave de sesión para el portal del paciente, separada de los atributos del usuario del backoffice.
 *
 * <p>Por tenant: la llave incluye el slug, de modo que un login del portal en una sede
 * no queda activo en otra sede que comparta la misma sesión.
 */
public final class PortalSesion {

    /**
     * The key is rebuilt from the current tenant on every call, so get, set and clear reach the
     * same attribute only under the same tenant context.
     */
    private static final String PREFIX = "PORTAL_PACIENTE_ID_";

    private PortalSesion() {}

    /** Nombre del atributo en sesión para el tenant actual. */
    public static String attrPacienteId() {
        return PREFIX + TenantContext.slugOrDefault("cristal");
    }

    public static Long getPacienteId(HttpSession session) {
        if (session == null) {
            return null;
        }
        Object v = session.getAttribute(attrPacienteId());
        if (v instanceof Long id) {
            return id;
        }
        // Any other numeric type is widened to a Long, so an Integer 42 reads as 42L. A
        // non-numeric value reads as null.
        if (v instanceof Number n) {
            return n.longValue();
        }
        return null;
    }

    /**
     * Under the servlet API, a null pacienteId removes the attribute, just as clearPacienteId
     * does.
     */
    public static void setPacienteId(HttpSession session, Long pacienteId) {
        if (session == null) {
            return;
        }
        session.setAttribute(attrPacienteId(), pacienteId);
    }

    public static void clearPacienteId(HttpSession session) {
        if (session == null) {
            return;
        }
        session.removeAttribute(attrPacienteId());
    }
}
