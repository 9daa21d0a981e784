/*
 * Serves the technician page of the admin area and runs destructive maintenance through
 * ContabilidadTecnicoService: deleting one sale, resetting accounting, deleting one product and
 * wiping the catalog. Access is a per-session flag. desbloquear sets it when the submitted
 * password matches the configured one, and bloquear or a failed attempt clears it. Every mutating
 * endpoint checks the flag before doing anything, and the two bulk resets also require a typed
 * confirmation phrase. Each POST ends with a redirect back to the page, carrying the outcome as a
 * flash "mensaje" or "error" attribute.
 */
package com.velrifen.velrifen.controller;

import com.velrifen.velrifen.model.Usuario;
import com.velrifen.velrifen.service.contabilidad.ContabilidadTecnicoService;

import jakarta.servlet.http.HttpSession;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * Zona técnica del ERP: borrar ventas, resetear contabilidad, borrar productos
 * y borrar el catálogo entero.
 *
 * <p>Cualquier operación destructiva exige la contraseña de técnico
 * (app.backup.acceso-password), que se introduce una vez por sesión.
 */
@Controller
@RequestMapping("/admin/tecnico")
public class TecnicoController {

    /**
     * Session attribute key whose value Boolean.TRUE marks the technician zone as unlocked for
     * that session; it is public, so the same key is reachable outside this class.
     */
    public static final String SESSION_TECNICO_OK = "TECNICO_OPS_OK";

    @Autowired private ContabilidadTecnicoService contabilidadTecnicoService;
    /**
     * Defaults to an empty string when the property is absent, and passwordCorrecta rejects a
     * blank value, so the zone cannot be unlocked until a password is configured.
     */
    @Value("${app.backup.acceso-password:}")
    private String accesoPassword;

    @GetMapping
    public String pagina(HttpSession session, Model model) {
        // A locked session gets only the bloqueado flag, so no sales, products or counts are
        // loaded or put in the model before unlocking.
        if (!tieneAcceso(session)) {
            model.addAttribute("bloqueado", true);
            return "admin/tecnico";
        }
        // Once unlocked, the page shows the recent sales and product lists from the service
        // together with the totals of sales, movements and products.
        model.addAttribute("bloqueado", false);
        model.addAttribute("ventas", contabilidadTecnicoService.listarVentasRecientes());
        model.addAttribute("totalVentas", contabilidadTecnicoService.contarVentas());
        model.addAttribute("totalMovimientos", contabilidadTecnicoService.contarMovimientos());
        model.addAttribute("productos", contabilidadTecnicoService.listarProductos());
        model.addAttribute("totalProductos", contabilidadTecnicoService.contarProductos());
        return "admin/tecnico";
    }

    @PostMapping("/desbloquear")
    public String desbloquear(@RequestParam String password,
                              HttpSession session,
                              RedirectAttributes redirect) {
        // A wrong password also removes the flag, so a failed attempt relocks a session that was
        // already unlocked.
        if (passwordCorrecta(password)) {
            session.setAttribute(SESSION_TECNICO_OK, Boolean.TRUE);
            redirect.addFlashAttribute("mensaje", "Zona técnico desbloqueada.");
        } else {
            session.removeAttribute(SESSION_TECNICO_OK);
            redirect.addFlashAttribute("error", "Contraseña incorrecta.");
        }
        return "redirect:/admin/tecnico";
    }

    @PostMapping("/bloquear")
    public String bloquear(HttpSession session, RedirectAttributes redirect) {
        session.removeAttribute(SESSION_TECNICO_OK);
        redirect.addFlashAttribute("mensaje", "Zona técnico bloqueada.");
        return "redirect:/admin/tecnico";
    }

    @PostMapping("/ventas/{id}/eliminar")
    public String eliminarVenta(@PathVariable Long id,
                                HttpSession session,
                                @ModelAttribute("usuarioActual") Usuario usuario,
                                RedirectAttributes redirect) {
        // Every destructive endpoint repeats this check independently, because the flag can be
        // cleared at any time by bloquear or a failed unlock.
        if (!tieneAcceso(session)) {
            redirect.addFlashAttribute("error", "Introduzca la contraseña de técnico.");
            return "redirect:/admin/tecnico";
        }
        // Expected refusals come back through Resultado.ok() and are shown as errors, while
        // exceptions become a flash error with their message, so the user always lands back on the
        // page.
        try {
            ContabilidadTecnicoService.Resultado res = contabilidadTecnicoService.eliminarVenta(id, usuario);
            if (res.ok()) {
                redirect.addFlashAttribute("mensaje", res.mensaje());
            } else {
                redirect.addFlashAttribute("error", res.mensaje());
            }
        } catch (Exception e) {
            redirect.addFlashAttribute("error", "No se pudo eliminar: " + e.getMessage());
        }
        return "redirect:/admin/tecnico";
    }

    @PostMapping("/reset-contabilidad")
    public String resetContabilidad(@RequestParam String confirmacion,
                                    HttpSession session,
                                    @ModelAttribute("usuarioActual") Usuario usuario,
                                    RedirectAttributes redirect) {
        if (!tieneAcceso(session)) {
            redirect.addFlashAttribute("error", "Introduzca la contraseña de técnico.");
            return "redirect:/admin/tecnico";
        }
        if (!"BORRAR TODO".equals(confirmacion.trim())) {
            redirect.addFlashAttribute("error", "Para confirmar escriba exactamente: BORRAR TODO");
            return "redirect:/admin/tecnico";
        }
        try {
            // The Resultado message is shown as a success message without consulting ok(), unlike
            // the single-sale and single-product deletions, which branch on it.
            ContabilidadTecnicoService.Resultado res = contabilidadTecnicoService.resetearContabilidad(usuario);
            redirect.addFlashAttribute("mensaje", res.mensaje());
        } catch (Exception e) {
            redirect.addFlashAttribute("error", "No se pudo resetear: " + e.getMessage());
        }
        return "redirect:/admin/tecnico";
    }

    /** Borra un producto del catálogo. */
    @PostMapping("/productos/{id}/eliminar")
    public String eliminarProducto(@PathVariable Long id,
                                   HttpSession session,
                                   RedirectAttributes redirect) {
        // Deleting a product needs only the session flag, with no confirmation phrase; this
        // matches the single-sale deletion.
        if (!tieneAcceso(session)) {
            redirect.addFlashAttribute("error", "Introduzca la contraseña de técnico.");
            return "redirect:/admin/tecnico";
        }
        try {
            ContabilidadTecnicoService.Resultado res = contabilidadTecnicoService.eliminarProducto(id);
            if (res.ok()) {
                redirect.addFlashAttribute("mensaje", res.mensaje());
            } else {
                redirect.addFlashAttribute("error", res.mensaje());
            }
        } catch (Exception e) {
            redirect.addFlashAttribute("error", "No se pudo eliminar el producto: " + e.getMessage());
        }
        return "redirect:/admin/tecnico";
    }

    @PostMapping("/reset-catalogo")
    public String resetCatalogo(@RequestParam String confirmacion,
                                HttpSession session,
                                RedirectAttributes redirect) {
        if (!tieneAcceso(session)) {
            redirect.addFlashAttribute("error", "Introduzca la contraseña de técnico.");
            return "redirect:/admin/tecnico";
        }
        if (!"BORRAR CATALOGO".equals(confirmacion.trim())) {
            redirect.addFlashAttribute("error", "Para confirmar escriba exactamente: BORRAR CATALOGO");
            return "redirect:/admin/tecnico";
        }
        try {
            // As with the accounting reset, the returned message is flashed as success whatever
            // ok() says.
            ContabilidadTecnicoService.Resultado res = contabilidadTecnicoService.resetearCatalogo();
            redirect.addFlashAttribute("mensaje", res.mensaje());
        } catch (Exception e) {
            redirect.addFlashAttribute("error", "No se pudo borrar el catálogo: " + e.getMessage());
        }
        return "redirect:/admin/tecnico";
    }

    private boolean tieneAcceso(HttpSession session) {
        // Only an attribute equal to Boolean.TRUE counts; a missing attribute (null) or any other
        // value means locked.
        return Boolean.TRUE.equals(session.getAttribute(SESSION_TECNICO_OK));
    }

    private boolean passwordCorrecta(String ingresada) {
        // An unconfigured password or a null input returns false before any comparison, so an
        // empty configured value can never match.
        if (accesoPassword == null || accesoPassword.isBlank() || ingresada == null) return false;
        byte[] a = accesoPassword.getBytes(StandardCharsets.UTF_8);
        byte[] b = ingresada.getBytes(StandardCharsets.UTF_8);
        // MessageDigest.isEqual compares the UTF-8 bytes of both strings and does not stop at the
        // first differing byte; arrays of different lengths are simply unequal.
        return MessageDigest.isEqual(a, b);
    }
}
