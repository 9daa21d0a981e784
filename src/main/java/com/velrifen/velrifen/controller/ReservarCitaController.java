/*
 * Serves public online booking. The form page lists the available hours for a chosen date and
 * branch, a JSON endpoint returns those hours for a date picker, and a POST books the appointment.
 * Each of the three first checks that the current plan includes appointments. A booking goes
 * through post-redirect-get: on success a flash attribute opens the confirmation page, and on
 * failure the browser returns to the form with the same date and branch.
 */
package com.velrifen.velrifen.controller;

import com.velrifen.velrifen.config.AppClock;
import com.velrifen.velrifen.model.Cita;
import com.velrifen.velrifen.model.Sucursal;
import com.velrifen.velrifen.service.AgendaConfigService;
import com.velrifen.velrifen.service.ReservaOnlineService;
import com.velrifen.velrifen.service.saas.PlanAccesoService;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.List;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@RequestMapping("/reservar")
public class ReservarCitaController {

    private final ReservaOnlineService reservaOnlineService;
    private final PlanAccesoService planAccesoService;
    private final AgendaConfigService agendaConfigService;
    private final AppClock clock;

    public ReservarCitaController(ReservaOnlineService reservaOnlineService,
                                  PlanAccesoService planAccesoService,
                                  AgendaConfigService agendaConfigService,
                                  AppClock clock) {
        this.reservaOnlineService = reservaOnlineService;
        this.planAccesoService = planAccesoService;
        this.agendaConfigService = agendaConfigService;
        this.clock = clock;
    }

    /**
     * Builds the booking form for one day and one branch.
     */
    @GetMapping({"", "/"})
    public String formulario(@RequestParam(required = false)
                             @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate fecha,
                             @RequestParam(required = false) Long sucursalId,
                             Model model) {
        if (!planAccesoService.actuales().isCitas()) {
            model.addAttribute("mensajeError", "La reserva online no está disponible en este momento.");
            // When the plan has no appointments, a separate view is shown, and no branch or hour
            // is loaded.
            return "reservar/no-disponible";
        }
        LocalDate hoy = clock.today();
        // A missing fecha and any past fecha are both clamped to today.
        LocalDate dia = fecha != null ? fecha : hoy;
        if (dia.isBefore(hoy)) {
            dia = hoy;
        }
        List<Sucursal> sedes = reservaOnlineService.sedesParaReserva();
        Long sedeSel = sucursalId;
        // With no sucursalId, the first branch marked principal is chosen, or else the first in
        // the list. With no branches at all, sedeSel stays null and is passed through as null.
        if (sedeSel == null && !sedes.isEmpty()) {
            sedeSel = sedes.stream()
                    .filter(Sucursal::isPrincipal)
                    .map(Sucursal::getId)
                    .findFirst()
                    .orElse(sedes.get(0).getId());
        }
        // The middle argument is passed as null.
        List<LocalTime> disponibles = reservaOnlineService.horasDisponibles(dia, null, sedeSel);
        model.addAttribute("fecha", dia);
        model.addAttribute("hoy", hoy);
        // The three-month limit only goes to the view; this method accepts any future fecha.
        model.addAttribute("maxFecha", hoy.plusMonths(3L));
        model.addAttribute("horasDisponibles", disponibles);
        model.addAttribute("minutosCita", agendaConfigService.minutosCita());
        model.addAttribute("sedes", sedes);
        model.addAttribute("mostrarSelectorSede", reservaOnlineService.mostrarSelectorSede());
        model.addAttribute("sucursalId", sedeSel);
        return "reservar/formulario";
    }

    /**
     * Returns the available hours as strings, and an empty list when the plan has no appointments.
     * Unlike the form, a past fecha is passed through unchanged.
     */
    @GetMapping("/horas")
    @ResponseBody
    public List<String> horasJson(@RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate fecha,
                                  @RequestParam(required = false) Long sucursalId) {
        if (!planAccesoService.actuales().isCitas()) {
            return List.of();
        }
        // Formato HH:mm
        return reservaOnlineService.horasDisponibles(fecha, null, sucursalId).stream()
                .map(h -> h.toString().substring(0, 5))
                .toList();
    }

    /**
     * Books an appointment from the public form.
     */
    @PostMapping
    public String guardar(@RequestParam String nombrePaciente,
                          @RequestParam String telefono,
                          @RequestParam(required = false) String documento,
                          @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate fecha,
                          @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.TIME) LocalTime hora,
                          @RequestParam(required = false) String motivo,
                          @RequestParam(required = false) Long sucursalId,
                          @RequestParam(required = false) String website,
                          RedirectAttributes redirect) {
        // Campo trampa: si viene relleno, se ignora el envío
        if (website != null && !website.isBlank()) {
            // A filled hidden field ends the request silently with no flash message, so the sender
            // just sees the empty form again.
            return "redirect:/reservar";
        }
        if (!planAccesoService.actuales().isCitas()) {
            redirect.addFlashAttribute("mensajeError", "La reserva online no está disponible.");
            return "redirect:/reservar";
        }
        try {
            // The service's validation errors arrive as IllegalArgumentException; any other
            // exception type is not caught here and propagates.
            Cita cita = reservaOnlineService.reservar(nombrePaciente, telefono, documento, fecha, hora, motivo, sucursalId);
            redirect.addFlashAttribute("citaReservada", true);
            redirect.addFlashAttribute("fechaReserva", cita.getFecha());
            redirect.addFlashAttribute("horaReserva", cita.getHora());
            redirect.addFlashAttribute("nombreReserva", cita.getNombrePaciente());
            return "redirect:/reservar/ok";
        } catch (IllegalArgumentException e) {
            redirect.addFlashAttribute("mensajeError", e.getMessage());
            // Sent as query parameters, so the form reopens on the same day and branch; toString
            // gives the ISO date the GET handler parses.
            redirect.addAttribute("fecha", fecha.toString());
            if (sucursalId != null) {
                redirect.addAttribute("sucursalId", sucursalId);
            }
            return "redirect:/reservar";
        }
    }

    @GetMapping("/ok")
    public String confirmacion(Model model) {
        // The flash attribute exists only on the redirect right after a booking, so reloading or
        // opening this URL directly goes back to the form.
        if (!model.containsAttribute("citaReservada")) {
            return "redirect:/reservar";
        }
        return "reservar/confirmacion";
    }
}
