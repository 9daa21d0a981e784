/*
 * Serves the internal admin panel under /control, where staff view totals, create and edit optical
 * shops and plans, and move shops through their lifecycle. Most handlers pass the work to the
 * panel service and turn the outcome into an "ok" or "error" flash attribute followed by a
 * redirect, so the result appears on the next page load after the post. Shop pages are keyed by
 * the numeric id in the path, and the tenant URL builder turns a shop's slug into its ERP login
 * and portal links. Service failures come back as IllegalArgumentException or RuntimeException and
 * send the user to the form, list or detail page. The account pages read and write the signed-in
 * user directly through the user repository and password encoder.
 */
package com.velrifen.velrifen.controller.saas;

import com.velrifen.velrifen.model.Rol;
import com.velrifen.velrifen.model.Usuario;
import com.velrifen.velrifen.model.saas.EstadoOpticaSaas;
import com.velrifen.velrifen.model.saas.OpticaSaas;
import com.velrifen.velrifen.model.saas.OrigenSuscripcion;
import com.velrifen.velrifen.model.saas.PlanSaas;
import com.velrifen.velrifen.repository.UsuarioRepository;
import com.velrifen.velrifen.service.saas.OpticaLogoService;
import com.velrifen.velrifen.service.saas.PanelSaasService;
import com.velrifen.velrifen.service.saas.TenantUrlBuilder;

import java.math.BigDecimal;

import org.springframework.security.core.Authentication;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * Panel interno en {@code /control} para alta, planes y prueba gratuita.
 */
@Controller
@RequestMapping("/control")
public class PanelSaasController {

    /**
     * Holds the business operations on shops, plans, subscriptions, provisioning and access tokens
     * that nearly every handler delegates to.
     */
    private final PanelSaasService panelSaasService;
    private final UsuarioRepository usuarioRepository;
    private final PasswordEncoder passwordEncoder;
    private final OpticaLogoService opticaLogoService;
    private final TenantUrlBuilder tenantUrlBuilder;

    public PanelSaasController(PanelSaasService panelSaasService,
                                 UsuarioRepository usuarioRepository,
                                 PasswordEncoder passwordEncoder,
                                 OpticaLogoService opticaLogoService,
                                 TenantUrlBuilder tenantUrlBuilder) {
        this.panelSaasService = panelSaasService;
        this.usuarioRepository = usuarioRepository;
        this.passwordEncoder = passwordEncoder;
        this.opticaLogoService = opticaLogoService;
        this.tenantUrlBuilder = tenantUrlBuilder;
    }

    @GetMapping("/login")
    public String loginControl() {
        return "control/login";
    }

    @GetMapping({"", "/"})
    public String dashboard(Model model) {
        // The total is the size of the full list, so it counts shops in every state, including any
        // state that has no counter of its own below.
        model.addAttribute("totalOpticas", panelSaasService.listarOpticas().size());
        model.addAttribute("activas", panelSaasService.contarPorEstado(EstadoOpticaSaas.ACTIVA));
        model.addAttribute("enPrueba", panelSaasService.contarPorEstado(EstadoOpticaSaas.EN_PRUEBA));
        model.addAttribute("pendientes", panelSaasService.contarPorEstado(EstadoOpticaSaas.PENDIENTE_PROVISION));
        model.addAttribute("borradores", panelSaasService.contarPorEstado(EstadoOpticaSaas.BORRADOR));
        model.addAttribute("suspendidas", panelSaasService.contarPorEstado(EstadoOpticaSaas.SUSPENDIDA));
        // Holds the service's revenue estimate, kept per currency rather than summed into one
        // figure.
        model.addAttribute("mrr", panelSaasService.mrrEstimadoPorMoneda());
        model.addAttribute("opticas", panelSaasService.listarOpticas());
        return "control/dashboard";
    }

    @GetMapping("/opticas")
    public String listarOpticas(Model model) {
        model.addAttribute("opticas", panelSaasService.listarOpticas());
        return "control/opticas";
    }

    @GetMapping("/opticas/nueva")
    public String nuevaOptica(Model model) {
        // The empty entity gives the form fields something to bind to; the edit handler reuses the
        // same template with a loaded entity and the "edicion" flag.
        model.addAttribute("optica", new OpticaSaas());
        model.addAttribute("planes", panelSaasService.listarPlanesActivos());
        model.addAttribute("estados", EstadoOpticaSaas.values());
        return "control/optica-form";
    }

    @PostMapping("/opticas/guardar")
    public String guardarOptica(@ModelAttribute OpticaSaas optica,
                                 @RequestParam(required = false) Long planId,
                                 @RequestParam(required = false, defaultValue = "12") Integer meses,
                                 @RequestParam(required = false, defaultValue = "0") Integer diasTrial,
                                 @RequestParam(required = false) Boolean pruebaGratuita,
                                 RedirectAttributes ra) {
        try {
            // The checkbox parameter may be absent, which makes it null; Boolean.TRUE.equals turns
            // null into false without the NullPointerException that unboxing would throw.
            boolean esPrueba = Boolean.TRUE.equals(pruebaGratuita);
            // A trial must be tied to a plan, so the request goes back to the new-shop form before
            // anything is saved; non-trial shops may be created with no plan.
            if (esPrueba && planId == null) {
                ra.addFlashAttribute("error", "La prueba gratuita requiere elegir un plan.");
                return "redirect:/control/opticas/nueva";
            }
            // When the fields are omitted, meses defaults to 12 and diasTrial to 0; the service
            // decides how those values and the trial flag shape the stored shop.
            OpticaSaas guardada = panelSaasService.altaOptica(optica, planId, meses, diasTrial, esPrueba);
            // The links are built from the slug of the entity the service returned, not from the
            // submitted form.
            if (esPrueba) {
                ra.addFlashAttribute("ok", "Prueba creada. ERP: "
                        + tenantUrlBuilder.urlLoginParaSlug(guardada.getSlug())
                        + " · Portal: " + tenantUrlBuilder.urlPortalParaSlug(guardada.getSlug())
                        + " · usuario admin / SoftOptica7d");
            } else {
                ra.addFlashAttribute("ok", "Óptica «" + guardada.getNombreComercial()
                        + "» creada. Portal: " + tenantUrlBuilder.urlPortalParaSlug(guardada.getSlug()));
            }
            // Redirects to the detail page of the id assigned to the stored record.
            return "redirect:/control/opticas/" + guardada.getId();
        } catch (IllegalArgumentException e) {
            ra.addFlashAttribute("error", e.getMessage());
            return "redirect:/control/opticas/nueva";
        }
    }

    @GetMapping("/opticas/{id}")
    public String detalleOptica(@PathVariable Long id, Model model, RedirectAttributes ra) {
        try {
            // An IllegalArgumentException from any lookup in this block discards the partly filled
            // model and sends the user back to the list with the exception's message.
            OpticaSaas optica = panelSaasService.obtenerOptica(id);
            model.addAttribute("optica", optica);
            model.addAttribute("suscripcion", panelSaasService.suscripcionActiva(id));
            model.addAttribute("historial", panelSaasService.historialSuscripciones(id));
            model.addAttribute("planes", panelSaasService.listarPlanesActivos());
            model.addAttribute("estados", EstadoOpticaSaas.values());
            // The provisioning command is derived by the service from the loaded shop and shown on
            // the page for staff to run.
            model.addAttribute("comandoProvision", panelSaasService.comandoProvision(optica));
            model.addAttribute("urlLogin", tenantUrlBuilder.urlLoginParaSlug(optica.getSlug()));
            model.addAttribute("urlPortal", tenantUrlBuilder.urlPortalParaSlug(optica.getSlug()));
            return "control/optica-detalle";
        } catch (IllegalArgumentException e) {
            ra.addFlashAttribute("error", e.getMessage());
            return "redirect:/control/opticas";
        }
    }

    @GetMapping("/opticas/{id}/editar")
    public String editarOptica(@PathVariable Long id, Model model, RedirectAttributes ra) {
        try {
            model.addAttribute("optica", panelSaasService.obtenerOptica(id));
            model.addAttribute("planes", panelSaasService.listarPlanesActivos());
            model.addAttribute("estados", EstadoOpticaSaas.values());
            // The shared form template receives this flag so it can tell an edit apart from the
            // empty new-shop form.
            model.addAttribute("edicion", true);
            return "control/optica-form";
        } catch (IllegalArgumentException e) {
            ra.addFlashAttribute("error", e.getMessage());
            return "redirect:/control/opticas";
        }
    }

    @PostMapping("/opticas/{id}/actualizar")
    public String actualizarOptica(@PathVariable Long id, @ModelAttribute OpticaSaas optica,
                                    RedirectAttributes ra) {
        try {
            // The id in the path selects the record, and the bound form object carries the new
            // values; on failure only the message is flashed, so the values the user entered are
            // not refilled.
            panelSaasService.actualizarOptica(id, optica);
            ra.addFlashAttribute("ok", "Óptica actualizada.");
            return "redirect:/control/opticas/" + id;
        } catch (IllegalArgumentException e) {
            ra.addFlashAttribute("error", e.getMessage());
            return "redirect:/control/opticas/" + id + "/editar";
        }
    }

    @PostMapping("/opticas/{id}/logo")
    public String subirLogo(@PathVariable Long id,
                             @RequestParam("logo") MultipartFile logo,
                             RedirectAttributes ra) {
        try {
            // Catches every Exception, checked upload errors included, and both outcomes return to
            // the detail page; the flashed message is null if the exception carries none.
            opticaLogoService.guardarLogo(id, logo);
            ra.addFlashAttribute("ok", "Logo actualizado. Se verá en el login de esa óptica.");
        } catch (Exception e) {
            ra.addFlashAttribute("error", e.getMessage());
        }
        return "redirect:/control/opticas/" + id;
    }

    @PostMapping("/opticas/{id}/plan")
    public String asignarPlan(@PathVariable Long id,
                              @RequestParam Long planId,
                              @RequestParam(defaultValue = "12") Integer meses,
                              @RequestParam(required = false, defaultValue = "0") Integer diasTrial,
                              RedirectAttributes ra) {
        try {
            // Assignments made from the panel are recorded with MANUAL origin and null as the last
            // argument. planId is required, so a request without it is rejected by Spring before
            // this method runs.
            panelSaasService.asignarPlan(id, planId, meses, diasTrial,
                    OrigenSuscripcion.MANUAL, null);
            ra.addFlashAttribute("ok", "Plan asignado. En Cristal se actualiza la licencia del dashboard del cliente.");
        } catch (RuntimeException e) {
            ra.addFlashAttribute("error", e.getMessage());
        }
        return "redirect:/control/opticas/" + id;
    }

    @PostMapping("/opticas/{id}/estado")
    public String cambiarEstado(@PathVariable Long id,
                                @RequestParam EstadoOpticaSaas estado,
                                RedirectAttributes ra) {
        try {
            // Spring binds estado from the enum constant name, so an unknown name fails conversion
            // before the method is reached.
            panelSaasService.cambiarEstado(id, estado);
            ra.addFlashAttribute("ok", "Estado actualizado a " + estado.name() + ".");
        } catch (RuntimeException e) {
            ra.addFlashAttribute("error", e.getMessage());
        }
        return "redirect:/control/opticas/" + id;
    }

    @PostMapping("/opticas/{id}/provisionar")
    public String marcarProvision(@PathVariable Long id, RedirectAttributes ra) {
        try {
            panelSaasService.marcarPendienteProvision(id);
            // The success message gives the login path pattern for the shop's slug.
            ra.addFlashAttribute("ok", "Acceso provisionado. Entra en la URL /{slug}/login con admin / SoftOptica7d");
        } catch (RuntimeException e) {
            ra.addFlashAttribute("error", e.getMessage());
        }
        return "redirect:/control/opticas/" + id;
    }

    @PostMapping("/opticas/{id}/reparar-admin")
    public String repararAdmin(@PathVariable Long id, RedirectAttributes ra) {
        try {
            // The service returns the updated shop, and its access URL is the base of the login
            // link shown to staff.
            OpticaSaas o = panelSaasService.repararAccesoAdmin(id);
            ra.addFlashAttribute("ok", "Admin restablecido. Entra en "
                    + o.getUrlAcceso() + "/login con usuario admin / SoftOptica7d");
        } catch (RuntimeException e) {
            ra.addFlashAttribute("error", e.getMessage());
        }
        return "redirect:/control/opticas/" + id;
    }

    @PostMapping("/opticas/{id}/activar")
    public String marcarActiva(@PathVariable Long id, RedirectAttributes ra) {
        try {
            panelSaasService.marcarActiva(id);
            ra.addFlashAttribute("ok", "Óptica marcada como ACTIVA.");
        } catch (RuntimeException e) {
            ra.addFlashAttribute("error", e.getMessage());
        }
        return "redirect:/control/opticas/" + id;
    }

    @PostMapping("/opticas/{id}/convertir-cliente")
    public String convertirCliente(@PathVariable Long id,
                                   @RequestParam(required = false) Long planId,
                                   @RequestParam(required = false, defaultValue = "12") Integer meses,
                                   RedirectAttributes ra) {
        try {
            // planId may be null and meses defaults to 12; the service decides what a missing plan
            // means when converting.
            panelSaasService.convertirPruebaACliente(id, planId, meses);
            ra.addFlashAttribute("ok", "Convertida a cliente de pago. Ya no se borrarán los datos al vencer el trial.");
        } catch (RuntimeException e) {
            ra.addFlashAttribute("error", e.getMessage());
        }
        return "redirect:/control/opticas/" + id;
    }

    @PostMapping("/opticas/{id}/eliminar-prueba")
    public String eliminarPrueba(@PathVariable Long id, RedirectAttributes ra) {
        try {
            // On success the user goes to the list because the deleted id has no detail page left;
            // on failure the user stays on that detail page.
            panelSaasService.eliminarPruebaManual(id);
            ra.addFlashAttribute("ok", "Prueba eliminada (registro SaaS y base de datos del tenant, si existía).");
            return "redirect:/control/opticas";
        } catch (RuntimeException e) {
            ra.addFlashAttribute("error", e.getMessage());
            return "redirect:/control/opticas/" + id;
        }
    }

    @GetMapping("/planes")
    public String listarPlanes(Model model) {
        model.addAttribute("planes", panelSaasService.listarPlanes());
        return "control/planes";
    }

    @GetMapping("/planes/nuevo")
    public String nuevoPlan(Model model) {
        PlanSaas plan = new PlanSaas();
        // Sets the defaults for a new plan form: the patients and appointments modules on, zero
        // prices in both currencies, 3 users, 1 branch, the branches module off, and active.
        plan.setModuloPacientes(true);
        plan.setModuloCitas(true);
        plan.setPrecioMensual(BigDecimal.ZERO);
        plan.setPrecioMensualCop(BigDecimal.ZERO);
        plan.setUsuariosMax(3);
        plan.setSucursalesMax(1);
        plan.setModuloSucursales(false);
        plan.setActivo(1);
        model.addAttribute("plan", plan);
        return "control/plan-form";
    }

    @GetMapping("/planes/{id}/editar")
    public String editarPlan(@PathVariable Long id, Model model, RedirectAttributes ra) {
        try {
            model.addAttribute("plan", panelSaasService.obtenerPlan(id));
            return "control/plan-form";
        } catch (IllegalArgumentException e) {
            ra.addFlashAttribute("error", e.getMessage());
            return "redirect:/control/planes";
        }
    }

    @PostMapping("/planes/guardar")
    public String guardarPlan(@ModelAttribute PlanSaas plan,
                               @RequestParam(required = false) Integer activoFlag,
                               RedirectAttributes ra) {
        try {
            // The flag overrides whatever activo the binding set: only an exact 1 stores 1, and a
            // missing flag (an unchecked box) or any other value stores 0, so 2 becomes 0.
            plan.setActivo(activoFlag != null && activoFlag == 1 ? 1 : 0);
            // Success and failure both return to the plan list, so a rejected plan does not reopen
            // the form and the entered values are lost.
            panelSaasService.guardarPlan(plan);
            ra.addFlashAttribute("ok", "Plan guardado. Si Cristal lo tiene activo, su licencia del dashboard se actualiza.");
            return "redirect:/control/planes";
        } catch (RuntimeException e) {
            ra.addFlashAttribute("error", e.getMessage());
            return "redirect:/control/planes";
        }
    }

    @PostMapping("/opticas/{id}/token-privado")
    public String generarTokenPrivado(@PathVariable Long id,
                                      @RequestParam(required = false, defaultValue = "probador") String modulos,
                                      RedirectAttributes ra) {
        try {
            String token = panelSaasService.generarTokenAccesoPrivado(id, modulos);
            // The token goes into two flash attributes, once inside the message text and once on
            // its own as tokenGenerado; flash attributes survive only the next request, so it
            // shows once on the detail page.
            ra.addFlashAttribute("ok", "Token generado. Entrégalo a la óptica: " + token);
            ra.addFlashAttribute("tokenGenerado", token);
        } catch (RuntimeException e) {
            ra.addFlashAttribute("error", e.getMessage());
        }
        return "redirect:/control/opticas/" + id;
    }

    @PostMapping("/opticas/{id}/token-privado/revocar")
    public String revocarTokenPrivado(@PathVariable Long id, RedirectAttributes ra) {
        try {
            panelSaasService.revocarTokenAccesoPrivado(id);
            ra.addFlashAttribute("ok", "Token de acceso privado desactivado.");
        } catch (RuntimeException e) {
            ra.addFlashAttribute("error", e.getMessage());
        }
        return "redirect:/control/opticas/" + id;
    }

    @GetMapping("/cuenta")
    public String cuenta(Authentication authentication, Model model) {
        // orElseThrow raises NoSuchElementException if the authenticated name has no matching user
        // row.
        Usuario u = usuarioRepository.findByUsername(authentication.getName()).orElseThrow();
        model.addAttribute("cuenta", u);
        return "control/cuenta";
    }

    @PostMapping("/cuenta")
    public String actualizarCuenta(Authentication authentication,
                                   @RequestParam String nombre,
                                   @RequestParam(required = false) String email,
                                   @RequestParam(required = false) String passwordNueva,
                                   @RequestParam(required = false) String passwordConfirm,
                                   RedirectAttributes ra) {
        Usuario u = usuarioRepository.findByUsername(authentication.getName()).orElseThrow();
        // Only the PROGRAMADOR role may save changes here, while the GET handler above shows the
        // page to any authenticated user who reaches it.
        if (u.getRol() != Rol.PROGRAMADOR) {
            ra.addFlashAttribute("error", "Solo el programador puede editar esta cuenta.");
            return "redirect:/control";
        }
        // nombre is a required parameter and is trimmed. An absent email leaves the stored one
        // unchanged, but a submitted empty email is stored as an empty string.
        u.setNombre(nombre != null ? nombre.trim() : u.getNombre());
        if (email != null) {
            u.setEmail(email.trim());
        }
        // A blank new password keeps the current one. The confirmation must match exactly with no
        // trimming, and a mismatch returns before the save call below, so that request's name and
        // email edits are not saved.
        if (passwordNueva != null && !passwordNueva.isBlank()) {
            if (passwordConfirm == null || !passwordNueva.equals(passwordConfirm)) {
                ra.addFlashAttribute("error", "Las contraseñas no coinciden.");
                return "redirect:/control/cuenta";
            }
            // The password is stored as the configured encoder's hash of the new value.
            u.setPassword(passwordEncoder.encode(passwordNueva));
        }
        usuarioRepository.save(u);
        ra.addFlashAttribute("ok", "Cuenta SoftOptica actualizada.");
        return "redirect:/control/cuenta";
    }
}
