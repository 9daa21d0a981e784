/*
 * Control panel for local nodes. It lists nodes, access requests and registered opticians for a
 * tenant filter, and handles authorising a machine, suspending a machine and registering a new
 * optician. Each action delegates to the licence service, which answers with a map holding an "ok"
 * flag and a "mensaje" text. The controller turns that answer into an ok or error flash message
 * and redirects back to the list, carrying the tenant filter where one was given.
 */
package com.velrifen.velrifen.controller;

import com.velrifen.velrifen.sync.LicenciaLocalService;
import com.velrifen.velrifen.sync.SoftOpticaRuntimeProperties;

import java.util.Map;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@RequestMapping("/control/licencias-locales")
public class LicenciasLocalesAdminController {

    private final LicenciaLocalService licenciaLocalService;
    private final SoftOpticaRuntimeProperties props;

    public LicenciasLocalesAdminController(LicenciaLocalService licenciaLocalService,
            SoftOpticaRuntimeProperties props) {
        this.licenciaLocalService = licenciaLocalService;
        this.props = props;
    }

    @GetMapping
    public String listar(@RequestParam(required = false) String tenant, Model model) {
        // A missing or blank tenant parameter becomes the sentinel TODAS, which is passed to both
        // listing calls and echoed to the view. A given value is trimmed: " lentes " becomes
        // "lentes".
        String filtro = tenant != null && !tenant.isBlank() ? tenant.trim() : "TODAS";
        model.addAttribute("nodos", licenciaLocalService.listarNodos(filtro));
        model.addAttribute("solicitudes", licenciaLocalService.listarSolicitudes(filtro));
        model.addAttribute("opticas", licenciaLocalService.listarOpticas());
        model.addAttribute("activosPorTenant", licenciaLocalService.conteoActivosPorTenant());
        // The configured limit of local nodes, placed next to the per-tenant active counts.
        model.addAttribute("maxNodos", props.getMaxNodosLocal());
        model.addAttribute("tenantFiltro", filtro);
        return "control/licencias-locales";
    }

    @PostMapping("/autorizar")
    public String autorizar(@RequestParam String machineId,
            @RequestParam(required = false) String nombreEquipo,
            @RequestParam String tenantSlug,
            @RequestParam(required = false) String tenantFiltro,
            RedirectAttributes ra) {
        Map<String, Object> r = licenciaLocalService.autorizarDesdeControl(machineId, nombreEquipo, tenantSlug);
        // Boolean.TRUE.equals treats a missing, null or non-Boolean "ok" entry as a failure, so
        // the message goes to the error flash.
        if (Boolean.TRUE.equals(r.get("ok"))) {
            ra.addFlashAttribute("ok", r.get("mensaje"));
        } else {
            ra.addFlashAttribute("error", r.get("mensaje"));
        }
        return redirectConFiltro(tenantFiltro);
    }

    @PostMapping("/suspender")
    public String suspender(@RequestParam String machineId,
            @RequestParam(required = false) String tenantFiltro,
            RedirectAttributes ra) {
        Map<String, Object> r = licenciaLocalService.suspenderDesdeControl(machineId);
        if (Boolean.TRUE.equals(r.get("ok"))) {
            ra.addFlashAttribute("ok", r.get("mensaje"));
        } else {
            ra.addFlashAttribute("error", r.get("mensaje"));
        }
        return redirectConFiltro(tenantFiltro);
    }

    @PostMapping("/registrar-optica")
    public String registrarOptica(@RequestParam String slug,
            @RequestParam(required = false) String nombreComercial,
            RedirectAttributes ra) {
        Map<String, Object> r = licenciaLocalService.registrarOptica(slug, nombreComercial);
        if (Boolean.TRUE.equals(r.get("ok"))) {
            ra.addFlashAttribute("ok", r.get("mensaje"));
            // On success the list is filtered to the new optician, using the slug trimmed and
            // lowercased: " Norte " gives ?tenant=norte. On failure the unfiltered list is shown
            // instead.
            return "redirect:/control/licencias-locales?tenant=" + slug.trim().toLowerCase();
        }
        ra.addFlashAttribute("error", r.get("mensaje"));
        return "redirect:/control/licencias-locales";
    }

    /**
     * Returns to the filtered list unless the filter is null, blank or TODAS in any case. For
     * example, "norte" gives ?tenant=norte and "todas" gives the plain list. The value is appended
     * exactly as received.
     */
    private String redirectConFiltro(String tenantFiltro) {
        if (tenantFiltro != null && !tenantFiltro.isBlank() && !"TODAS".equalsIgnoreCase(tenantFiltro)) {
            return "redirect:/control/licencias-locales?tenant=" + tenantFiltro;
        }
        return "redirect:/control/licencias-locales";
    }
}
