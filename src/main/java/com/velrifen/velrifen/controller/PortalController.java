/*
 * Serves the patient self-service portal under /portal: login with an ID document plus a
 * verification value, a dashboard, and forms for referrals, membership and gift card requests, and
 * online appointment booking. Login stores the patient id in the HTTP session through
 * PortalSesion, and each handler that acts for a patient reads it back from there. That session
 * value is the only state the handlers share. POST handlers follow post-redirect-get: they put a
 * success or error text into flash attributes and redirect, mostly to /portal/inicio, which
 * renders them. Booking, rescheduling, cancelling and the hour list first check the current plan's
 * appointment flag and refuse when it is off.
 */
package com.velrifen.velrifen.controller;

import com.velrifen.velrifen.config.AppClock;
import com.velrifen.velrifen.model.Cita;
import com.velrifen.velrifen.model.HistoriaClinica;
import com.velrifen.velrifen.model.Paciente;
import com.velrifen.velrifen.model.Sucursal;
import com.velrifen.velrifen.model.contabilidad.Factura;
import com.velrifen.velrifen.model.contabilidad.GarantiaVenta;
import com.velrifen.velrifen.model.membresia.PlanMembresia;
import com.velrifen.velrifen.model.referidos.ReferidoInvitacion;
import com.velrifen.velrifen.portal.PortalSesion;
import com.velrifen.velrifen.service.AgendaConfigService;
import com.velrifen.velrifen.service.PortalClienteService;
import com.velrifen.velrifen.service.ReservaOnlineService;
import com.velrifen.velrifen.service.contabilidad.GarantiaVentaService;
import com.velrifen.velrifen.service.fidelidad.FidelidadService;
import com.velrifen.velrifen.service.giftcard.GiftCardService;
import com.velrifen.velrifen.service.membresia.MembresiaService;
import com.velrifen.velrifen.service.referidos.ReferidoService;
import com.velrifen.velrifen.service.saas.PlanAccesoService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@RequestMapping("/portal")
public class PortalController {

    @Autowired
    private PortalClienteService portalClienteService;

    @Autowired
    private FidelidadService fidelidadService;

    @Autowired
    private ReservaOnlineService reservaOnlineService;

    @Autowired
    private PlanAccesoService planAccesoService;

    @Autowired
    private AgendaConfigService agendaConfigService;

    @Autowired
    private MembresiaService membresiaService;

    @Autowired
    private ReferidoService referidoService;

    @Autowired
    private GiftCardService giftCardService;

    @Autowired
    private GarantiaVentaService garantiaVentaService;

    /**
     * Supplies "today" for the booking form's date bounds and clamping.
     */
    @Autowired
    private AppClock clock;

    /**
     * Entry page: when the session already holds a patient id, the form is skipped and the user
     * goes straight to the dashboard.
     */
    @GetMapping({"", "/", "/login"})
    public String login(HttpSession session) {
        if (PortalSesion.getPacienteId(session) != null) {
            return "redirect:/portal/inicio";
        }
        return "portal/login";
    }

    @PostMapping("/acceder")
    public String acceder(@RequestParam String cc,
                          @RequestParam String verificacion,
                          HttpSession session,
                          HttpServletRequest request,
                          RedirectAttributes redirect) {
        // autenticar yields an Optional patient. A match logs the patient in. No match sends the
        // user back to login with an error and the typed document number, so the form can be
        // refilled.
        return portalClienteService.autenticar(cc, verificacion)
                .map(p -> {
                    // A new session id is issued before the patient id is stored, so the id the
                    // browser held before login does not become the logged-in session.
                    request.changeSessionId();
                    PortalSesion.setPacienteId(session, p.getId());
                    return "redirect:/portal/inicio";
                })
                .orElseGet(() -> {
                    redirect.addFlashAttribute("error",
                            "No encontramos una coincidencia. Revise la cédula y el teléfono o email registrados en la óptica.");
                    redirect.addFlashAttribute("cc", cc);
                    return "redirect:/portal/login";
                });
    }

    /**
     * Builds the dashboard model for the session patient from several services. Some service
     * objects are also exposed to the view, so the template can call their helper methods for each
     * row it renders.
     */
    @GetMapping("/inicio")
    public String inicio(HttpSession session, Model model) {
        Long pacienteId = PortalSesion.getPacienteId(session);
        Paciente paciente = portalClienteService.obtenerPaciente(pacienteId);
        model.addAttribute("paciente", paciente);
        model.addAttribute("nombreCompleto", portalClienteService.nombreCompleto(paciente));

        HistoriaClinica ultimaHistoria = portalClienteService.ultimaHistoria(pacienteId).orElse(null);
        model.addAttribute("historia", ultimaHistoria);

        List<Factura> facturas = portalClienteService.facturas(pacienteId);
        model.addAttribute("facturas", facturas);
        model.addAttribute("encargos", portalClienteService.encargos(pacienteId));
        model.addAttribute("portalService", portalClienteService);
        model.addAttribute("garantias", garantiaVentaService.porPaciente(pacienteId));
        model.addAttribute("garantiaService", garantiaVentaService);
        // Maps each invoice id to its warranties so the template can list them under each invoice.
        // This makes one porFactura lookup per invoice, so 10 invoices mean 10 calls.
        Map<Long, List<GarantiaVenta>> garantiasPorFactura = new HashMap<>();
        for (Factura f : facturas) {
            garantiasPorFactura.put(f.getId(), garantiaVentaService.porFactura(f.getId()));
        }
        model.addAttribute("garantiasPorFactura", garantiasPorFactura);

        model.addAttribute("fidelidadActiva", fidelidadService.isActivo());
        model.addAttribute("saldoPuntos", fidelidadService.saldo(pacienteId));
        // The point balance is converted to a money value by the redemption rule in the loyalty
        // properties.
        model.addAttribute("valorPuntos", fidelidadService.getProperties().valorCanje(fidelidadService.saldo(pacienteId)));
        model.addAttribute("movimientosFidelidad", fidelidadService.historial(pacienteId));
        model.addAttribute("fidelidadService", fidelidadService);
        // Only the "etiquetaRegla" entry of the patient's loyalty summary reaches the view.
        model.addAttribute("reglaFidelidad", fidelidadService.resumenPaciente(pacienteId).get("etiquetaRegla"));

        model.addAttribute("puedeReservarCita", planAccesoService.actuales().isCitas());
        // Active appointments are loaded only when the plan includes appointments; otherwise the
        // view gets an empty list.
        model.addAttribute("misCitas", planAccesoService.actuales().isCitas()
                ? reservaOnlineService.citasActivasPortal(paciente) : List.of());

        // Próxima revisión en el portal: viene de la última historia clínica (requiere revisión o fecha registrada).
        boolean tieneRevision = ultimaHistoria != null
                && (Boolean.TRUE.equals(ultimaHistoria.getRequiereRevision())
                    && ultimaHistoria.getFechaProximaRevision() != null
                    || ultimaHistoria.getFechaProximaRevision() != null);
        // As written, the flag just computed is true exactly when a last history exists and has a
        // next-revision date. requiereRevision set to true without a date leaves it false.
        model.addAttribute("tieneRevisionProgramada", tieneRevision);
        if (tieneRevision) {
            model.addAttribute("mesesRevision", ultimaHistoria.getMesesRevision());
            model.addAttribute("fechaProximaRevision", ultimaHistoria.getFechaProximaRevision());
            // The revision counts as overdue only when its date is strictly before the current
            // system date, so a revision due today is not overdue.
            model.addAttribute("revisionVencida", ultimaHistoria.getFechaProximaRevision() != null
                    && ultimaHistoria.getFechaProximaRevision().isBefore(LocalDate.now()));
        }

        // Membership status, the plans that can be requested and the Nequi payment recipient are
        // shown next to the request form.
        model.addAttribute("membresia", membresiaService.estadoPaciente(pacienteId));
        model.addAttribute("planesMembresia", membresiaService.planesDisponibles());
        model.addAttribute("nequiTelefono", membresiaService.nequiTelefono());
        model.addAttribute("nequiTitular", membresiaService.nequiTitular());

        model.addAttribute("referidos", referidoService.resumenPortal(pacienteId));
        model.addAttribute("giftcardPago", giftCardService.infoPagoPortal());
        model.addAttribute("misGiftCards", giftCardService.listarDeComprador(pacienteId));
        return "portal/inicio";
    }

    /**
     * Creates a referral invitation for the session patient and continues to the WhatsApp page for
     * it. Any exception becomes a dashboard error, which uses the exception's message when it has
     * one.
     */
    @PostMapping("/referidos/invitar")
    public String invitarReferido(@RequestParam String nombre,
                                  @RequestParam String cc,
                                  @RequestParam String telefono,
                                  HttpSession session,
                                  RedirectAttributes redirect) {
        Long pacienteId = PortalSesion.getPacienteId(session);
        try {
            ReferidoInvitacion inv = referidoService.crearInvitacion(pacienteId, nombre, telefono, cc);
            return "redirect:/portal/referidos/enviar-whatsapp?id=" + inv.getId();
        } catch (Exception e) {
            redirect.addFlashAttribute("errorPortal", e.getMessage() != null ? e.getMessage() : "No se pudo registrar la invitación.");
            return "redirect:/portal/inicio";
        }
    }

    @GetMapping("/referidos/enviar-whatsapp")
    public String enviarWhatsAppReferido(@RequestParam Long id,
                                         HttpSession session,
                                         Model model,
                                         RedirectAttributes redirect) {
        Long pacienteId = PortalSesion.getPacienteId(session);
        try {
            // Loads the invitation by its id together with the session patient id. Any exception
            // here redirects to the dashboard with an error.
            ReferidoInvitacion inv = referidoService.obtenerParaReferidor(id, pacienteId);
            // The view gets a prebuilt WhatsApp URL plus the invitee's name and phone to display.
            model.addAttribute("waUrl", referidoService.urlWhatsAppReferido(inv));
            model.addAttribute("nombreInvitado", inv.getNombreInvitado());
            model.addAttribute("telefono", inv.getTelefonoInvitado());
            return "portal/enviar-whatsapp-referido";
        } catch (Exception e) {
            redirect.addFlashAttribute("errorPortal", e.getMessage() != null ? e.getMessage() : "No se pudo abrir WhatsApp.");
            return "redirect:/portal/inicio";
        }
    }

    /**
     * Links a referral code to the session patient as the referred person. This method only
     * records the link; the 15% in the success text is not computed here.
     */
    @PostMapping("/referidos/vincular")
    public String vincularReferido(@RequestParam String codigo,
                                   HttpSession session,
                                   RedirectAttributes redirect) {
        Long pacienteId = PortalSesion.getPacienteId(session);
        try {
            referidoService.vincularCodigoComoReferido(pacienteId, codigo);
            redirect.addFlashAttribute("mensajePortal", "Código vinculado. En su primera compra tendrá 15% de descuento sobre el total.");
        } catch (Exception e) {
            redirect.addFlashAttribute("errorPortal", e.getMessage() != null ? e.getMessage() : "No se pudo vincular el código.");
        }
        return "redirect:/portal/inicio";
    }

    @PostMapping("/membresia/solicitar")
    public String solicitarMembresia(@RequestParam String plan,
                                     HttpSession session,
                                     RedirectAttributes redirect) {
        Long pacienteId = PortalSesion.getPacienteId(session);
        try {
            // The plan text is trimmed and upper-cased before the enum lookup, so " x " and "X"
            // resolve the same way. An unknown name throws IllegalArgumentException, which the
            // catch turns into a dashboard error.
            PlanMembresia p = PlanMembresia.valueOf(plan.trim().toUpperCase());
            membresiaService.solicitarDesdePortal(pacienteId, p);
            redirect.addFlashAttribute("mensajePortal",
                    "Solicitud registrada. Envíe el pago por Nequi con el monto indicado. "
                            + "La membresía se activará cuando confirmen el ingreso.");
        } catch (Exception e) {
            redirect.addFlashAttribute("errorPortal", e.getMessage() != null ? e.getMessage() : "No se pudo solicitar la membresía.");
        }
        return "redirect:/portal/inicio";
    }

    @PostMapping("/giftcard/solicitar")
    public String solicitarGiftCard(@RequestParam String monto,
                                    @RequestParam String nombrePropietario,
                                    @RequestParam String telefonoPropietario,
                                    @RequestParam String metodoPago,
                                    HttpSession session,
                                    RedirectAttributes redirect) {
        Long pacienteId = PortalSesion.getPacienteId(session);
        try {
            // The amount must be a plain decimal: "50000" parses, while "50,000" throws
            // NumberFormatException and is reported through the catch.
            BigDecimal valor = new BigDecimal(monto.trim());
            giftCardService.solicitarDesdePortal(pacienteId, valor, nombrePropietario,
                    telefonoPropietario, metodoPago);
            // The payment hint is chosen only after the request has succeeded. The method is
            // matched after trimming and upper-casing, and any other value gets the generic hint.
            String tip = switch (metodoPago.trim().toUpperCase()) {
                case "NEQUI" -> "Envíe el pago por Nequi con el monto elegido.";
                case "TRANSFERENCIA" -> "Realice la transferencia bancaria con el monto elegido.";
                case "EFECTIVO" -> "Pague en la óptica (a mano) con el monto elegido.";
                default -> "Complete el pago indicado.";
            };
            redirect.addFlashAttribute("mensajePortal",
                    "Gift card solicitada. " + tip + " Cuando confirmen el pago, se generará la imagen con QR y código de barras y se enviará al destinatario.");
        } catch (Exception e) {
            redirect.addFlashAttribute("errorPortal", e.getMessage() != null ? e.getMessage() : "No se pudo solicitar la gift card.");
        }
        return "redirect:/portal/inicio";
    }

    /**
     * Shows the booking form, either for a new appointment or, with citaId, for rescheduling one.
     * It settles the day, the appointment and the branch before it loads the free hours.
     */
    @GetMapping("/reservar")
    public String reservarForm(@RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate fecha,
                               @RequestParam(required = false) Long citaId,
                               @RequestParam(required = false) Long sucursalId,
                               HttpSession session,
                               Model model,
                               RedirectAttributes redirect) {
        if (!planAccesoService.actuales().isCitas()) {
            model.addAttribute("mensajeError", "La reserva de citas no está disponible en este momento.");
            return "portal/reservar-no-disponible";
        }
        Paciente paciente = pacienteSesion(session);
        LocalDate hoy = clock.today();
        LocalDate dia = fecha != null ? fecha : hoy;
        // Past dates are clamped to today, so a link carrying yesterday's date opens on today.
        if (dia.isBefore(hoy)) {
            dia = hoy;
        }
        Cita citaEditar = null;
        if (citaId != null) {
            try {
                // Any IllegalArgumentException from this lookup ends the request and redirects to
                // the dashboard with its message.
                citaEditar = reservaOnlineService.obtenerCitaModificable(citaId, paciente);
                // An explicit fecha parameter takes precedence. Without one, the form opens on the
                // appointment's own day, still clamped to today.
                if (fecha == null) {
                    dia = citaEditar.getFecha();
                    if (dia.isBefore(hoy)) {
                        dia = hoy;
                    }
                }
            } catch (IllegalArgumentException e) {
                redirect.addFlashAttribute("errorPortal", e.getMessage());
                return "redirect:/portal/inicio";
            }
        }
        List<Sucursal> sedes = reservaOnlineService.sedesParaReserva();
        // Branch precedence: the sucursalId parameter, then the edited appointment's branch, then
        // the first branch flagged principal, then the first branch listed. With no branches the
        // value stays null.
        Long sedeSel = sucursalId;
        if (sedeSel == null && citaEditar != null && citaEditar.getSucursal() != null) {
            sedeSel = citaEditar.getSucursal().getId();
        }
        if (sedeSel == null && !sedes.isEmpty()) {
            sedeSel = sedes.stream()
                    .filter(Sucursal::isPrincipal)
                    .map(Sucursal::getId)
                    .findFirst()
                    .orElse(sedes.get(0).getId());
        }
        model.addAttribute("paciente", paciente);
        model.addAttribute("nombreCompleto", portalClienteService.nombreCompleto(paciente));
        model.addAttribute("fecha", dia);
        model.addAttribute("hoy", hoy);
        // Upper bound for the date picker, three months after today. plusMonths falls back to the
        // last valid day of the target month.
        model.addAttribute("maxFecha", hoy.plusMonths(3));
        // Passes the edited appointment's id, or null for a new booking, as the id to exclude when
        // availability is computed.
        model.addAttribute("horasDisponibles", reservaOnlineService.horasDisponibles(
                dia, citaEditar != null ? citaEditar.getId() : null, sedeSel));
        model.addAttribute("minutosCita", agendaConfigService.minutosCita());
        model.addAttribute("citaEditar", citaEditar);
        model.addAttribute("modificando", citaEditar != null);
        model.addAttribute("sedes", sedes);
        model.addAttribute("mostrarSelectorSede", reservaOnlineService.mostrarSelectorSede());
        model.addAttribute("sucursalId", sedeSel);
        return "portal/reservar";
    }

    /**
     * Returns available hours as JSON strings for a date and an optional branch. When appointments
     * are disabled it returns an empty list rather than an error.
     */
    @GetMapping("/reservar/horas")
    @ResponseBody
    public List<String> horasJson(@RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate fecha,
                                  @RequestParam(required = false) Long excluirCitaId,
                                  @RequestParam(required = false) Long sucursalId) {
        if (!planAccesoService.actuales().isCitas()) {
            return List.of();
        }
        return reservaOnlineService.horasDisponibles(fecha, excluirCitaId, sucursalId).stream()
                .map(h -> h.toString().substring(0, 5))
                .toList();
    }

    /**
     * Creates a booking, or reschedules one when citaId is present, then redirects to the
     * confirmation page with the booking details as flash attributes.
     */
    @PostMapping("/reservar")
    public String reservarGuardar(@RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate fecha,
                                  @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.TIME) LocalTime hora,
                                  @RequestParam(required = false) String motivo,
                                  @RequestParam(required = false) Long citaId,
                                  @RequestParam(required = false) Long sucursalId,
                                  HttpSession session,
                                  RedirectAttributes redirect) {
        if (!planAccesoService.actuales().isCitas()) {
            redirect.addFlashAttribute("mensajeError", "La reserva de citas no está disponible.");
            return "redirect:/portal/inicio";
        }
        try {
            Paciente paciente = pacienteSesion(session);
            boolean modificando = citaId != null;
            Cita cita;
            if (modificando) {
                cita = reservaOnlineService.reprogramarDesdePortal(
                        paciente, citaId, fecha, hora, motivo, sucursalId);
            } else {
                cita = reservaOnlineService.reservarDesdePortal(paciente, fecha, hora, motivo, sucursalId);
            }
            redirect.addFlashAttribute("citaReservada", true);
            redirect.addFlashAttribute("citaModificada", modificando);
            redirect.addFlashAttribute("fechaReserva", cita.getFecha());
            redirect.addFlashAttribute("horaReserva", cita.getHora());
            redirect.addFlashAttribute("nombreReserva", cita.getNombrePaciente());
            return "redirect:/portal/reservar/ok";
        } catch (IllegalArgumentException e) {
            redirect.addFlashAttribute("mensajeError", e.getMessage());
            redirect.addAttribute("fecha", fecha.toString());
            if (citaId != null) {
                redirect.addAttribute("citaId", citaId);
            }
            if (sucursalId != null) {
                redirect.addAttribute("sucursalId", sucursalId);
            }
            return "redirect:/portal/reservar";
        }
    }

    /**
     * Only IllegalArgumentException is turned into a dashboard error; other exceptions propagate
     * out of the handler.
     */
    @PostMapping("/citas/{id}/cancelar")
    public String cancelarCita(@PathVariable Long id,
                               HttpSession session,
                               RedirectAttributes redirect) {
        if (!planAccesoService.actuales().isCitas()) {
            redirect.addFlashAttribute("errorPortal", "La gestión de citas no está disponible.");
            return "redirect:/portal/inicio";
        }
        try {
            Paciente paciente = pacienteSesion(session);
            reservaOnlineService.cancelarDesdePortal(paciente, id);
            redirect.addFlashAttribute("mensajePortal", "Cita cancelada correctamente.");
        } catch (IllegalArgumentException e) {
            redirect.addFlashAttribute("errorPortal", e.getMessage());
        }
        return "redirect:/portal/inicio";
    }

    /**
     * Flash attributes from reservarGuardar are merged into the model here. Without citaReservada,
     * such as on a refresh or a direct visit, the user is sent back to the form.
     */
    @GetMapping("/reservar/ok")
    public String reservarOk(HttpSession session, Model model) {
        if (!model.containsAttribute("citaReservada")) {
            return "redirect:/portal/reservar";
        }
        Paciente paciente = pacienteSesion(session);
        model.addAttribute("nombreCompleto", portalClienteService.nombreCompleto(paciente));
        return "portal/reservar-ok";
    }

    @PostMapping("/salir")
    public String salir(HttpSession session) {
        // Removes the patient id and then invalidates the whole session, so no portal state
        // survives logout.
        PortalSesion.clearPacienteId(session);
        session.invalidate();
        return "redirect:/portal/login";
    }

    /**
     * Reloads the Paciente for the id stored in the session on every call.
     */
    private Paciente pacienteSesion(HttpSession session) {
        return portalClienteService.obtenerPaciente(PortalSesion.getPacienteId(session));
    }
}
