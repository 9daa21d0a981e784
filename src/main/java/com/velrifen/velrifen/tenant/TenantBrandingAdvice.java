/*
 * Adds tenant branding values to the model of controllers it advises: the slug, cristal and oma
 * flags, the display name, the club name, the chat label, the contact footer, the logo URL and the
 * trial flag. slugActual settles the slug, preferring the configured edge slug in edge mode and
 * otherwise TenantContext with defaultSlug as fallback. Outside edge mode, opticaActual looks up
 * the master record for that slug, and the name, logo and trial values draw on it first.
 * syncTenantBrandingHolder also copies the resolved name into TenantBranding, so static template
 * helpers see the same name.
 */
package com.velrifen.velrifen.tenant;

import com.velrifen.velrifen.controller.saas.TenantLoginController;
import com.velrifen.velrifen.model.saas.OpticaSaas;
import com.velrifen.velrifen.service.saas.MasterSaasQueryService;
import com.velrifen.velrifen.sync.SoftOpticaRuntimeProperties;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ModelAttribute;

/**
 * Expone el tenant actual ({@link TenantContext}) y branding para Thymeleaf
 * sin hardcodear «Óptica Cristal» en plantillas multi-tenant.
 */
@ControllerAdvice
public class TenantBrandingAdvice {

    private final MasterSaasQueryService masterSaasQueryService;
    private final SoftOpticaRuntimeProperties softOpticaProps;
    /**
     * Comes from app.saas.tenant-slug and defaults to "cristal"; it is used only when the context
     * has no slug.
     */
    private final String defaultSlug;

    public TenantBrandingAdvice(MasterSaasQueryService masterSaasQueryService,
                                SoftOpticaRuntimeProperties softOpticaProps,
                                @Value("${app.saas.tenant-slug:cristal}") String defaultSlug) {
        this.masterSaasQueryService = masterSaasQueryService;
        this.softOpticaProps = softOpticaProps;
        this.defaultSlug = defaultSlug;
    }

    /**
     * In edge mode with a configured slug that is not "pendiente", a usable context slug still
     * wins over the edge slug; both results are trimmed and lowercased. For example, edge
     * "Oma-Optica" with no context slug gives "oma-optica". Without edge mode, or with a
     * "pendiente" or blank edge slug, the context slug or defaultSlug is returned as it stands.
     */
    private String slugActual() {
        if (softOpticaProps != null && softOpticaProps.isEdge()) {
            String edge = softOpticaProps.getTenantSlug();
            if (edge != null && !edge.isBlank() && !"pendiente".equalsIgnoreCase(edge.trim())) {
                String ctx = TenantContext.getSlug();
                // The context slug is compared with "pendiente" without trimming, unlike the edge
                // value above.
                if (ctx != null && !ctx.isBlank() && !"pendiente".equalsIgnoreCase(ctx)) {
                    return ctx.trim().toLowerCase();
                }
                return edge.trim().toLowerCase();
            }
        }
        return TenantContext.slugOrDefault(defaultSlug);
    }

    @ModelAttribute("tenantSlug")
    public String tenantSlug() {
        return slugActual();
    }

    @ModelAttribute("tenantEsCristal")
    public boolean tenantEsCristal() {
        return "cristal".equals(slugActual());
    }

    /** Indica si el tenant actual es oma-optica. */
    @ModelAttribute("tenantEsOma")
    public boolean tenantEsOma() {
        return "oma-optica".equals(slugActual());
    }

    @ModelAttribute("tenantNombre")
    public String tenantNombre() {
        // Fallback chain: the master record's nombreComercial, then the edge nombreOptica unless
        // it is the generic "Optica", then "Óptica Cristal" for cristal, else the raw slug. Unlike
        // TenantBranding.nombreOptica, the slug is not capitalized here.
        OpticaSaas o = opticaActual();
        if (o != null && o.getNombreComercial() != null && !o.getNombreComercial().isBlank()) {
            return o.getNombreComercial().trim();
        }
        if (softOpticaProps != null && softOpticaProps.isEdge()) {
            String nombre = softOpticaProps.getNombreOptica();
            if (nombre != null && !nombre.isBlank()
                    && !"Optica".equalsIgnoreCase(nombre.trim())) {
                return nombre.trim();
            }
        }
        String slug = slugActual();
        return "cristal".equals(slug) ? "Óptica Cristal" : slug;
    }

    @ModelAttribute("nombreClub")
    public String nombreClub() {
        return tenantEsCristal() ? "Club Cristal" : "Club";
    }

    /** Etiqueta del equipo: Óptica Cristal o el nombre del tenant actual. */
    @ModelAttribute("equipoChatLabel")
    public String equipoChatLabel() {
        // Non-cristal tenants get "Equipo " plus tenantNombre, which repeats the master lookup.
        return tenantEsCristal() ? "Equipo Óptica Cristal" : "Equipo " + tenantNombre();
    }

    @ModelAttribute("pieContactoOptica")
    public String pieContactoOptica() {
        if (tenantEsCristal()) {
            return "Óptica Cristal. Avenida Ejemplo 100 - Ciudad Ejemplo · contacto@optica.example";
        }
        return tenantNombre();
    }

    @ModelAttribute("tenantLogoUrl")
    public String tenantLogoUrl() {
        OpticaSaas o = opticaActual();
        if (o != null) {
            // Whenever a master record exists, the logo comes from TenantLoginController.logoUrl.
            return TenantLoginController.logoUrl(o);
        }
        String slug = slugActual();
        // Without a record, only cristal gets a fixed logo; other tenants get null, so templates
        // must handle a missing logo.
        return "cristal".equals(slug) ? "/img/logo.png" : null;
    }

    @ModelAttribute("tenantEsPrueba")
    public boolean tenantEsPrueba() {
        OpticaSaas o = opticaActual();
        // False in edge mode and when the lookup fails, because opticaActual then returns null.
        return o != null && o.isEsPruebaGratuita();
    }

    @ModelAttribute
    public void syncTenantBrandingHolder() {
        TenantBranding.setNombreComercial(tenantNombre());
    }

    /**
     * Edge mode never queries the master service. Any exception from the lookup is swallowed and
     * treated as "no record", so callers fall back to slug-based defaults. Each call repeats the
     * lookup.
     */
    private OpticaSaas opticaActual() {
        if (softOpticaProps != null && softOpticaProps.isEdge()) {
            return null;
        }
        String slug = slugActual();
        try {
            return masterSaasQueryService.findOpticaBySlug(slug);
        } catch (Exception ex) {
            return null;
        }
    }
}
