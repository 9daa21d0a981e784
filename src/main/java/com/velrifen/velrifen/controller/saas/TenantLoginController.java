/*
 * Renders the login page of one shop's ERP at /{slug}/login. It looks up the normalized slug in
 * the master data and makes sure a routing data source exists for that shop's database. It then
 * stores the slug in TenantContext and fills the model with the shop's name, trial flag, logo and
 * country for the shared login view. Reserved or unknown slugs go back to the home page's access
 * anchor.
 */
package com.velrifen.velrifen.controller.saas;

import com.velrifen.velrifen.model.saas.OpticaSaas;
import com.velrifen.velrifen.service.saas.MasterSaasQueryService;
import com.velrifen.velrifen.tenant.TenantContext;
import com.velrifen.velrifen.tenant.TenantRoutingDataSource;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;

/**
 * Login del ERP de cada óptica en {@code /{slug}/login}.
 */
@Controller
public class TenantLoginController {

    private final MasterSaasQueryService masterSaasQueryService;
    private final TenantRoutingDataSource routingDataSource;

    public TenantLoginController(MasterSaasQueryService masterSaasQueryService,
                                 TenantRoutingDataSource routingDataSource) {
        this.masterSaasQueryService = masterSaasQueryService;
        this.routingDataSource = routingDataSource;
    }

    @GetMapping("/{slug}/login")
    public String loginTenant(@PathVariable String slug, Model model) {
        // Path segments reserved for other routes are never treated as shop slugs.
        if (TenantContext.isReservedPathSegment(slug)) {
            return "redirect:/#acceso";
        }
        // The slug is normalized before lookup, so " Mi-Optica" becomes "mi-optica".
        String s = slug.trim().toLowerCase();
        OpticaSaas optica = masterSaasQueryService.findOpticaBySlug(s);
        if (optica == null) {
            return "redirect:/#acceso";
        }
        // With no stored database name, it falls back to the fixed prefix plus the slug with
        // hyphens turned into underscores, so "mi-optica" ends in "mi_optica".
        String nombreBd = optica.getNombreBd() != null && !optica.getNombreBd().isBlank()
                ? optica.getNombreBd()
                : "softoptica_" + s.replace('-', '_');
        // One hard-coded slug is skipped and gets no tenant data source created here.
        if (!"cristal".equals(s)) {
            routingDataSource.getOrCreateTenantDataSource(s, nombreBd);
        }
        TenantContext.setSlug(s);
        model.addAttribute("tenantSlug", s);
        model.addAttribute("tenantNombre", optica.getNombreComercial());
        model.addAttribute("tenantEsPrueba", optica.isEsPruebaGratuita());
        model.addAttribute("tenantLogoUrl", logoUrl(optica));
        model.addAttribute("tenantPais", optica.getPais());
        return "login";
    }

    /**
     * Prefixes a stored relative path with a slash, so "logos/7.png" becomes "/logos/7.png". It
     * returns a bundled image for the hard-coded slug and null otherwise, so the view must handle
     * a missing logo.
     */
    public static String logoUrl(OpticaSaas optica) {
        if (optica.getLogoPath() != null && !optica.getLogoPath().isBlank()) {
            return optica.getLogoPath().startsWith("/")
                    ? optica.getLogoPath()
                    : "/" + optica.getLogoPath();
        }
        if ("cristal".equals(optica.getSlug())) {
            return "/img/logo.png";
        }
        return null;
    }
}
