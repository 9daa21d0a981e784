/*
 * Decides whether an HTTP path is open under the current tenant's SaaS plan, and names the module
 * that gates a path. The tenant slug comes from TenantContext, with the configured slug as
 * fallback, and MasterSaasQueryService turns it into a PlanModulos whose flags are matched against
 * path prefixes. permiteRuta and nombreModuloRequerido keep separate prefix lists, so a newly
 * gated section needs an entry in both.
 */
package com.velrifen.velrifen.service.saas;

import com.velrifen.velrifen.tenant.TenantContext;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class PlanAccesoService {

    private final MasterSaasQueryService masterSaasQueryService;
    private final String tenantSlug;

    public PlanAccesoService(MasterSaasQueryService masterSaasQueryService,
                             @Value("${app.saas.tenant-slug:cristal}") String tenantSlug) {
        this.masterSaasQueryService = masterSaasQueryService;
        // Stores the slug trimmed and lower-cased, and replaces a null or blank value with a
        // built-in default, so actuales() always has a non-blank fallback to pass on.
        this.tenantSlug = (tenantSlug != null && !tenantSlug.isBlank())
                ? tenantSlug.trim().toLowerCase()
                : "cristal";
    }

    /** Plan del tenant actual (request → fallback slug por defecto). */
    public PlanModulos actuales() {
        String slug = TenantContext.slugOrDefault(tenantSlug);
        return masterSaasQueryService.planModulosParaSlug(slug);
    }

    /**
     * Indica si la ruta HTTP está permitida por el plan SaaS de la óptica.
     * Rutas base (login, dashboard, admin óptica, imágenes) siempre permitidas.
     */
    public boolean permiteRuta(String path) {
        // A null or blank path is allowed without loading any plan.
        if (path == null || path.isBlank()) {
            return true;
        }
        String p = path;
        // Removes a single trailing slash, except from "/" itself, so "/citas/" is matched as
        // "/citas"; "/citas//" keeps one slash.
        if (p.length() > 1 && p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }

        // Always-open paths are tested before the plan is loaded, so they never cost a plan
        // lookup. Several entries are prefixes, so "/chatbot" passes just as "/chat" does.
        if (p.equals("/") || p.equals("/login") || p.equals("/dashboard")
                || p.equals("/logout") || p.startsWith("/img/") || p.startsWith("/css/")
                || p.startsWith("/js/") || p.startsWith("/uploads/")
                || p.startsWith("/chat") || p.startsWith("/control")
                || p.startsWith("/api/cie10") || p.startsWith("/api/cie11")
                || p.equals("/generar-password")
                || p.startsWith("/admin/")
                || p.startsWith("/usuarios") || p.startsWith("/configuracion")) {
            return true;
        }

        // The plan is looked up once per call and reused by every branch below; the first matching
        // prefix decides the result.
        PlanModulos m = actuales();

        if (p.startsWith("/sucursales")) {
            return m.isSucursales();
        }
        if (p.startsWith("/portal")) {
            return m.isPortal();
        }
        if (p.startsWith("/reservar")) {
            return m.isCitas();
        }
        if (p.startsWith("/partes-trabajo")) {
            return m.isLaboratorio();
        }
        // This must come before the general "/contabilidad" test: WhatsApp accounting paths need
        // both the WhatsApp and accounting flags, and the later branch would check accounting
        // alone.
        if (p.startsWith("/contabilidad/whatsapp")) {
            return m.isWhatsapp() && m.isContabilidad();
        }
        if (p.startsWith("/contabilidad/correo")) {
            return m.isContabilidad();
        }
        if (p.startsWith("/contabilidad")) {
            return m.isContabilidad();
        }
        // Sales, catalog and fitting-room paths share the catalog flag, as PlanModulos.isVentas
        // and isProbador do.
        if (p.startsWith("/ventas") || p.startsWith("/catalogo") || p.startsWith("/probador")) {
            return m.isCatalogo();
        }
        if (p.startsWith("/citas")) {
            return m.isCitas();
        }
        if (p.startsWith("/pacientes") || p.startsWith("/historias-clinicas")
                || p.startsWith("/api/pacientes")) {
            return m.isPacientes();
        }

        // Any path outside the gated prefixes is allowed, so a new section stays open until a
        // branch is added here.
        return true;
    }

    /**
     * Gives the display name of the module behind a path, for a denial message. It tests the raw
     * path without trimming a slash, and its "/historias" prefix also covers
     * "/historias-clinicas". Null or unmatched paths get the generic "este módulo".
     */
    public String nombreModuloRequerido(String path) {
        if (path == null) {
            return "este módulo";
        }
        if (path.startsWith("/sucursales")) {
            return "Sucursales";
        }
        if (path.startsWith("/portal")) {
            return "Portal paciente";
        }
        if (path.startsWith("/reservar") || path.startsWith("/citas")) {
            return "Citas";
        }
        if (path.startsWith("/partes-trabajo")) {
            return "Laboratorio";
        }
        // Tested before "/contabilidad" so that WhatsApp accounting paths are reported as
        // WhatsApp.
        if (path.startsWith("/contabilidad/whatsapp")) {
            return "WhatsApp";
        }
        if (path.startsWith("/contabilidad")) {
            return "Contabilidad";
        }
        if (path.startsWith("/ventas") || path.startsWith("/catalogo") || path.startsWith("/probador")) {
            return "Ventas / Catálogo";
        }
        if (path.startsWith("/pacientes") || path.startsWith("/historias")) {
            return "Pacientes";
        }
        return "este módulo";
    }
}
