/*
 * Lets administrators list, save and deactivate branches and view a per-branch summary for one
 * day; it also lets a user switch the active branch held in their session. Admin rights come from
 * looking up the authenticated username in the user repository, and only the listing and the
 * summary also check that the plan includes the branches module. Switching the branch returns the
 * user to a page chosen by safeRedirect. That method keeps only local paths, falls back to the
 * path of the Referer header, and strips the context path, because a redirect: view adds it back.
 */
package com.velrifen.velrifen.controller;

import com.velrifen.velrifen.model.Rol;
import com.velrifen.velrifen.model.Sucursal;
import com.velrifen.velrifen.model.Usuario;
import com.velrifen.velrifen.repository.UsuarioRepository;
import com.velrifen.velrifen.service.SucursalContextoService;
import com.velrifen.velrifen.service.SucursalDashboardService;
import com.velrifen.velrifen.service.SucursalService;
import com.velrifen.velrifen.service.contabilidad.ConfiguracionContabilidadService;
import com.velrifen.velrifen.service.saas.PlanAccesoService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.net.URI;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@RequestMapping("/sucursales")
public class SucursalController {

    private final SucursalService sucursalService;
    private final SucursalContextoService sucursalContextoService;
    private final PlanAccesoService planAccesoService;
    private final UsuarioRepository usuarioRepository;
    private final SucursalDashboardService sucursalDashboardService;
    private final ConfiguracionContabilidadService configuracionContabilidadService;

    public SucursalController(SucursalService sucursalService,
                              SucursalContextoService sucursalContextoService,
                              PlanAccesoService planAccesoService,
                              UsuarioRepository usuarioRepository,
                              SucursalDashboardService sucursalDashboardService,
                              ConfiguracionContabilidadService configuracionContabilidadService) {
        this.sucursalService = sucursalService;
        this.sucursalContextoService = sucursalContextoService;
        this.planAccesoService = planAccesoService;
        this.usuarioRepository = usuarioRepository;
        this.sucursalDashboardService = sucursalDashboardService;
        this.configuracionContabilidadService = configuracionContabilidadService;
    }

    /**
     * The admin check comes before the module check, so a non-admin always sees the role message.
     * The page shows the plan's branch limit next to the current count of active branches.
     */
    @GetMapping
    public String listar(Model model, Authentication auth, RedirectAttributes ra) {
        if (!esAdmin(auth)) {
            ra.addFlashAttribute("error", "Solo el administrador puede gestionar sucursales.");
            return "redirect:/dashboard";
        }
        if (!sucursalService.moduloActivo()) {
            ra.addFlashAttribute("error", "Tu plan no incluye el módulo Sucursales.");
            return "redirect:/dashboard";
        }
        model.addAttribute("sucursales", sucursalService.listarTodas());
        model.addAttribute("nueva", new Sucursal());
        model.addAttribute("sucursalesMax", planAccesoService.actuales().getSucursalesMax());
        model.addAttribute("sucursalesActivas", sucursalService.listarActivas().size());
        return "sucursales/lista";
    }

    /** Resumen comparativo del día por sucursal; solo para administradores. */
    @GetMapping("/resumen")
    public String resumen(@RequestParam(required = false)
                          @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate fecha,
                          Authentication auth, Model model, RedirectAttributes ra) {
        if (!esAdmin(auth)) {
            ra.addFlashAttribute("error", "Solo el administrador puede ver el resumen del grupo.");
            return "redirect:/dashboard";
        }
        if (!sucursalService.moduloActivo()) {
            ra.addFlashAttribute("error", "Tu plan no incluye el módulo Sucursales.");
            return "redirect:/dashboard";
        }
        // Defaults to the current date when no fecha is given.
        LocalDate dia = fecha != null ? fecha : LocalDate.now();
        List<Map<String, Object>> filas = sucursalDashboardService.resumenPorSucursal(dia);
        model.addAttribute("fecha", dia);
        model.addAttribute("filas", filas);
        // The group totals are computed from the same rows that are displayed, so the two always
        // agree.
        model.addAttribute("totales", sucursalDashboardService.totalesGrupo(filas));
        model.addAttribute("moneda", configuracionContabilidadService.obtenerConfiguracion().getMoneda());
        return "sucursales/resumen";
    }

    /**
     * Gated on the admin role. A service exception becomes a flash error, and in either case the
     * browser returns to the branch list.
     */
    @PostMapping("/guardar")
    public String guardar(@ModelAttribute Sucursal sucursal, Authentication auth, RedirectAttributes ra) {
        if (!esAdmin(auth)) {
            ra.addFlashAttribute("error", "Solo el administrador puede gestionar sucursales.");
            return "redirect:/dashboard";
        }
        try {
            sucursalService.guardar(sucursal);
            ra.addFlashAttribute("ok", "Sucursal guardada.");
        } catch (Exception e) {
            ra.addFlashAttribute("error", e.getMessage());
        }
        return "redirect:/sucursales";
    }

    /**
     * Same gating and error handling as guardar, for deactivating the branch with the given id.
     */
    @PostMapping("/{id}/desactivar")
    public String desactivar(@PathVariable Long id, Authentication auth, RedirectAttributes ra) {
        if (!esAdmin(auth)) {
            ra.addFlashAttribute("error", "Solo el administrador puede gestionar sucursales.");
            return "redirect:/dashboard";
        }
        try {
            sucursalService.desactivar(id);
            ra.addFlashAttribute("ok", "Sucursal desactivada.");
        } catch (Exception e) {
            ra.addFlashAttribute("error", e.getMessage());
        }
        return "redirect:/sucursales";
    }

    /** Fija la sucursal activa en sesión y vuelve a la página de origen. */
    @PostMapping("/activa")
    public String cambiarActiva(@RequestParam Long sucursalId,
                                @RequestParam(required = false) String redirect,
                                Authentication auth,
                                HttpSession session,
                                HttpServletRequest request,
                                RedirectAttributes ra) {
        // Null when the request is not authenticated or the username is not found; it is passed to
        // puedeUsar as is.
        Usuario usuario = usuarioActual(auth);
        Sucursal s = sucursalService.buscar(sucursalId).orElse(null);
        // A missing or inactive branch is rejected before the access check.
        if (s == null || !s.isActiva()) {
            ra.addFlashAttribute("error", "Sucursal no disponible.");
            return "redirect:" + safeRedirect(redirect, request);
        }
        if (!sucursalContextoService.puedeUsar(usuario, s)) {
            ra.addFlashAttribute("error", "No tienes acceso a esa sucursal.");
            return "redirect:" + safeRedirect(redirect, request);
        }
        // The session is changed only after both checks pass; on each path, the redirect target
        // goes through safeRedirect.
        sucursalContextoService.fijar(session, s.getId());
        return "redirect:" + safeRedirect(redirect, request);
    }

    /**
     * Looks the current user up by the authenticated name; it returns null for a null or
     * unauthenticated Authentication.
     */
    private Usuario usuarioActual(Authentication auth) {
        if (auth != null && auth.isAuthenticated()) {
            return usuarioRepository.findByUsername(auth.getName()).orElse(null);
        }
        return null;
    }

    /**
     * True for the ADMIN and PROGRAMADOR roles and false when no user is found.
     */
    private boolean esAdmin(Authentication auth) {
        Usuario u = usuarioActual(auth);
        return u != null && (u.getRol() == Rol.ADMIN || u.getRol() == Rol.PROGRAMADOR);
    }

    /**
     * Evita open-redirect y URLs absolutas externas.
     * Si no llega un redirect válido, usa la ruta del Referer.
     */
    private String safeRedirect(String redirect, HttpServletRequest request) {
        String target = null;
        if (redirect != null && !redirect.isBlank()
                && redirect.startsWith("/")
                && !redirect.startsWith("//")
                && !redirect.startsWith("/\\")
                && !redirect.contains("://")) {
            target = redirect;
        } else {
            // Only the path and the raw query of the Referer are kept, and the scheme and host are
            // dropped. A Referer whose path is /app/ventas with query d=1 gives "/app/ventas?d=1",
            // before the context path is stripped.
            String referer = request != null ? request.getHeader("Referer") : null;
            if (referer != null && !referer.isBlank()) {
                try {
                    // URI.create throws IllegalArgumentException on a malformed header; the catch
                    // leaves target null.
                    URI uri = URI.create(referer);
                    String path = uri.getPath();
                    if (path != null && path.startsWith("/") && !path.startsWith("//")) {
                        String q = uri.getRawQuery();
                        target = (q != null && !q.isBlank()) ? path + "?" + q : path;
                    }
                } catch (Exception ignored) {
                    // Referer malformado → dashboard
                }
            }
        }
        // With no usable redirect or Referer, the result is the dashboard.
        if (target == null || target.isBlank()) {
            return "/dashboard";
        }
        return sinContextPathTenant(target, request);
    }

    /**
     * {@code redirect:} antepone el context-path; se devuelve solo la ruta de aplicación
     * (p. ej. {@code /dashboard}).
     */
    private String sinContextPathTenant(String pathConQuery, HttpServletRequest request) {
        // Splits at the first '?', so the query is removed before the path comparisons and
        // reattached at the end.
        String path = pathConQuery;
        String query = null;
        int qIdx = pathConQuery.indexOf('?');
        if (qIdx >= 0) {
            path = pathConQuery.substring(0, qIdx);
            query = pathConQuery.substring(qIdx + 1);
        }
        String ctx = request != null ? request.getContextPath() : null;
        // With context path "/app": "/app" becomes "/dashboard", "/app/ventas" becomes "/ventas",
        // and "/application" is left unchanged because the prefix must be ctx followed by "/".
        if (ctx != null && !ctx.isBlank() && !"/".equals(ctx)) {
            if (path.equals(ctx)) {
                path = "/dashboard";
            } else if (path.startsWith(ctx + "/")) {
                path = path.substring(ctx.length());
                if (path.isEmpty()) {
                    path = "/";
                }
            }
        }
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        // The root path is redirected to the dashboard instead, so "/app/" ends as "/dashboard".
        if ("/".equals(path) || path.isBlank()) {
            path = "/dashboard";
        }
        // The query is reattached only when it is non-blank, so "/ventas?" comes back as
        // "/ventas".
        return query != null && !query.isBlank() ? path + "?" + query : path;
    }
}
