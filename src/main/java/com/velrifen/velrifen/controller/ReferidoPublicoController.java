/*
 * Runs the public referral-invitation flow, keyed by a token in the URL. A GET shows the
 * registration form while the link is still available, and the POST registers the invitee and
 * redirects to the appointment page. That page only opens once the invitation's enlaceUsado flag
 * is true, and its POST books an appointment and redirects to the confirmation page. Between
 * steps, data travels as flash attributes, and every service exception is turned into an error
 * message, shown either on the invalid-link view or flashed back to the previous page.
 */
package com.velrifen.velrifen.controller;

import com.velrifen.velrifen.config.AppClock;
import com.velrifen.velrifen.model.referidos.ReferidoInvitacion;
import com.velrifen.velrifen.service.AgendaConfigService;
import com.velrifen.velrifen.service.ReservaOnlineService;
import com.velrifen.velrifen.service.referidos.ReferidoService;
import com.velrifen.velrifen.service.saas.PlanAccesoService;
import com.velrifen.velrifen.tenant.TenantBranding;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.List;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@RequestMapping("/referido")
public class ReferidoPublicoController {

    private final ReferidoService referidoService;
    private final ReservaOnlineService reservaOnlineService;
    private final PlanAccesoService planAccesoService;
    private final AgendaConfigService agendaConfigService;
    /**
     * Supplies "today" for the appointment page, so the date bounds follow the application clock.
     */
    private final AppClock clock;

    public ReferidoPublicoController(ReferidoService referidoService,
                                     ReservaOnlineService reservaOnlineService,
                                     PlanAccesoService planAccesoService,
                                     AgendaConfigService agendaConfigService,
                                     AppClock clock) {
        this.referidoService = referidoService;
        this.reservaOnlineService = reservaOnlineService;
        this.planAccesoService = planAccesoService;
        this.agendaConfigService = agendaConfigService;
        this.clock = clock;
    }

    /**
     * Loads the invitation by token and lets validarEnlaceDisponible throw when the link can no
     * longer be used; any exception renders the invalid-link view with that exception's message.
     */
    @GetMapping("/{token}")
    public String formulario(@PathVariable String token, Model model) {
        try {
            ReferidoInvitacion inv = referidoService.obtenerPorToken(token);
            referidoService.validarEnlaceDisponible(inv);
            model.addAttribute("inv", inv);
            model.addAttribute("token", token);
            // An invitation without a referrer gives an empty string, so the view never receives
            // null here.
            model.addAttribute("codigoReferidor", inv.getReferidor() != null
                    ? inv.getReferidor().getCodigoReferido() : "");
            // The discount and the two day limits are read from the referral service's properties,
            // so the form shows the configured values.
            model.addAttribute("descuentoPct", referidoService.getProperties().getDescuentoPrimeraCompraPct());
            model.addAttribute("diasCaducidad", referidoService.getProperties().getDiasParaRegistrarEnlace());
            model.addAttribute("diasCanje", referidoService.getProperties().getDiasParaCanjear());
            return "referido/registro";
        } catch (Exception e) {
            model.addAttribute("error", e.getMessage());
            return "referido/invalido";
        }
    }

    /**
     * Post-redirect-get: on success the invitee's data is flashed to the appointment page; on
     * failure the error is flashed and the browser returns to the registration form for the same
     * token.
     */
    @PostMapping("/{token}")
    public String registrar(@PathVariable String token,
                            @RequestParam String nombre,
                            @RequestParam String cc,
                            @RequestParam String telefono,
                            @RequestParam String codigo,
                            RedirectAttributes redirect) {
        try {
            ReferidoInvitacion inv = referidoService.registrarEnEnlace(token, nombre, cc, telefono, codigo);
            redirect.addFlashAttribute("referidoOk", true);
            redirect.addFlashAttribute("nombreReferido", inv.getNombreInvitado());
            redirect.addFlashAttribute("telefonoReferido", inv.getTelefonoInvitado());
            redirect.addFlashAttribute("documentoReferido", inv.getCcInvitado());
            redirect.addFlashAttribute("mensajeReferido",
                    "Código activado. Tiene 1 mes para canjear el 15% en la óptica (no es traspasable). Reserve su cita.");
            // The appointment page checks enlaceUsado and sends the user back to the form when it
            // is false.
            return "redirect:/referido/" + token + "/cita";
        } catch (Exception e) {
            redirect.addFlashAttribute("error", e.getMessage());
            return "redirect:/referido/" + token;
        }
    }

    /**
     * Renders the appointment page for an activated invitation, with its available hours when the
     * plan includes appointments.
     */
    @GetMapping("/{token}/cita")
    public String cita(@PathVariable String token,
                       @RequestParam(required = false)
                       @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate fecha,
                       Model model) {
        try {
            ReferidoInvitacion inv = referidoService.obtenerPorToken(token);
            // The link has not been used to register yet, so the appointment page stays closed and
            // the user is sent back to the form.
            if (!inv.isEnlaceUsado()) {
                return "redirect:/referido/" + token;
            }
            model.addAttribute("inv", inv);
            model.addAttribute("token", token);
            model.addAttribute("descuentoPct", referidoService.getProperties().getDescuentoPrimeraCompraPct());
            model.addAttribute("diasCanje", referidoService.getProperties().getDiasParaCanjear());
            model.addAttribute("fechaLimiteCanje", inv.getFechaLimiteCanje());

            // Without the appointments feature, the page still renders and shows the sinAgenda
            // flag, but it lists no hours and adds no date bounds.
            if (!planAccesoService.actuales().isCitas()) {
                model.addAttribute("sinAgenda", true);
                return "referido/cita";
            }
            LocalDate hoy = clock.today();
            // A missing fecha and any past fecha both become today, so hours are never listed for
            // a past day.
            LocalDate dia = fecha != null ? fecha : hoy;
            if (dia.isBefore(hoy)) {
                dia = hoy;
            }

            List<LocalTime> disponibles = reservaOnlineService.horasDisponibles(dia);
            model.addAttribute("fecha", dia);
            model.addAttribute("hoy", hoy);
            // maxFecha is only handed to the view: with hoy three months ahead, a later fecha in
            // the request still reaches horasDisponibles.
            model.addAttribute("maxFecha", hoy.plusMonths(3L));
            model.addAttribute("horasDisponibles", disponibles);
            model.addAttribute("minutosCita", agendaConfigService.minutosCita());
            // The booking form is prefilled with the name, phone and document saved when the
            // invitee registered.
            model.addAttribute("nombrePrefill", inv.getNombreInvitado());
            model.addAttribute("telefonoPrefill", inv.getTelefonoInvitado());
            model.addAttribute("documentoPrefill", inv.getCcInvitado());
            return "referido/cita";
        } catch (Exception e) {
            model.addAttribute("error", e.getMessage());
            return "referido/invalido";
        }
    }

    /**
     * Books the appointment. The enlaceUsado check is repeated because this POST can be sent
     * without first loading the GET page.
     */
    @PostMapping("/{token}/cita")
    public String guardarCita(@PathVariable String token,
                              @RequestParam String nombrePaciente,
                              @RequestParam String telefono,
                              @RequestParam(required = false) String documento,
                              @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate fecha,
                              @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.TIME) LocalTime hora,
                              @RequestParam(required = false) String motivo,
                              RedirectAttributes redirect) {
        try {
            ReferidoInvitacion inv = referidoService.obtenerPorToken(token);
            if (!inv.isEnlaceUsado()) {
                throw new IllegalArgumentException("Debe activar el código antes de pedir cita.");
            }
            // The invitee's stored cc is used when no documento is sent; a null or blank motivo is
            // replaced by a default text built from the club name.
            reservaOnlineService.reservar(nombrePaciente, telefono,
                    documento != null ? documento : inv.getCcInvitado(),
                    fecha, hora, motivo != null && !motivo.isBlank()
                            ? motivo
                            : "Cita por referido " + TenantBranding.nombreClub()
                                    + " — descuento 15%");
            redirect.addFlashAttribute("mensajeOk",
                    "Cita reservada. Acuda a la óptica para su examen y canjear el descuento (solo allí, no traspasable).");
            return "redirect:/referido/" + token + "/ok";
        } catch (Exception e) {
            redirect.addFlashAttribute("error", e.getMessage());
            return "redirect:/referido/" + token + "/cita";
        }
    }

    /**
     * Echoes the token to the view without re-checking the invitation or any flash state.
     */
    @GetMapping("/{token}/ok")
    public String ok(@PathVariable String token, Model model) {
        model.addAttribute("token", token);
        return "referido/ok";
    }
}
