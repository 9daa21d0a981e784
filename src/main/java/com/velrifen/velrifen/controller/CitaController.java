/*
 * Serves the appointment agenda under /citas: one GET builds the day, week and month views, and
 * POST handlers create, delete, reschedule and change the state of appointments, save opening
 * hours, block hours for brigades and prepare a WhatsApp booking link. Every POST ends through
 * redirectAgenda with the date, month and calendar flag, so the agenda reopens where the user was.
 * Outcomes travel as the flash attributes mensajeOk, mensajeError or waEnlace. Each query goes
 * through sucursalIdAgenda: a null id selects the unscoped repository methods, and any other id
 * selects the branch-scoped variants. ESTADOS_SLOT_OCUPADO is shared by guardar and prorrogar to
 * decide whether an hour is already taken.
 */
package com.velrifen.velrifen.controller;

import com.velrifen.velrifen.config.AppClock;
import com.velrifen.velrifen.dto.DiaCalendario;
import com.velrifen.velrifen.model.BrigadaRecurrente;
import com.velrifen.velrifen.model.Cita;
import com.velrifen.velrifen.model.EstadoCita;
import com.velrifen.velrifen.repository.CitaRepository;
import com.velrifen.velrifen.service.AgendaConfigService;
import com.velrifen.velrifen.service.AgendaHorarios;
import com.velrifen.velrifen.service.BloqueoAgendaService;
import com.velrifen.velrifen.service.BrigadaRecurrenteService;
import com.velrifen.velrifen.service.SucursalService;
import com.velrifen.velrifen.service.contabilidad.CajaService;
import com.velrifen.velrifen.service.whatsapp.ConfiguracionWhatsAppService;

import jakarta.servlet.http.HttpServletRequest;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * Holds no per-request state in fields, only injected services and the configured public URL, so
 * every handler rebuilds what it needs from its parameters.
 */
@Controller
@RequestMapping("/citas")
public class CitaController {

    /** Estados que ocupan un hueco de la agenda para otra cita. */
    private static final Set<EstadoCita> ESTADOS_SLOT_OCUPADO = Set.of(
            EstadoCita.PROGRAMADA, EstadoCita.CONFIRMADA, EstadoCita.PENDIENTE_REVISION,
            EstadoCita.ATENDIDA, EstadoCita.OCUPADA);

    @Autowired private CitaRepository citaRepository;
    @Autowired private BloqueoAgendaService bloqueoAgendaService;
    @Autowired private BrigadaRecurrenteService brigadaRecurrenteService;
    @Autowired private AgendaConfigService agendaConfigService;
    @Autowired private ConfiguracionWhatsAppService configuracionWhatsAppService;
    @Autowired private CajaService cajaService;
    @Autowired private SucursalService sucursalService;
    /**
     * Every "today" in this class comes from clock.today() rather than LocalDate.now(), so the
     * current date follows whatever this bean reports.
     */
    @Autowired private AppClock clock;

    /**
     * Read only by compartirReservaWhatsApp to build the absolute booking link. The default after
     * the colon applies when the property is absent.
     */
    @Value("${app.public-url:https://optica.example}")
    private String appPublicUrl;

    /**
     * Fills the model for the citas/agenda view from three request values, all optional, and it
     * also materializes recurring brigades for the visible range before anything is queried.
     */
    @GetMapping
    public String agenda(@RequestParam(required = false) LocalDate fecha,
                         @RequestParam(required = false) String mes,
                         @RequestParam(defaultValue = "false") boolean calendario,
                         Model model) {
        LocalDate hoy = clock.today();
        LocalDate diaBase = fecha != null ? fecha : hoy;
        // A non-blank mes must be in the yyyy-MM form that YearMonth.parse expects, and unlike the
        // POST handlers it is neither trimmed nor cut here. Without it, the month of the selected
        // day is shown.
        YearMonth mesCalendario = mes != null && !mes.isBlank()
                ? YearMonth.parse(mes)
                : YearMonth.from(diaBase);

        // getValue is 1 for Monday through 7 for Sunday, so subtracting value minus one lands on
        // the Monday of the week. For example, a Thursday (4) goes back 3 days.
        LocalDate inicioSemana = diaBase.minusDays(diaBase.getDayOfWeek().getValue() - 1L);
        LocalDate finSemana = inicioSemana.plusDays(6);

        model.addAttribute("fecha", diaBase);
        model.addAttribute("hoy", hoy);
        model.addAttribute("mesCalendario", mesCalendario);
        model.addAttribute("mesAnterior", mesCalendario.minusMonths(1));
        model.addAttribute("mesSiguiente", mesCalendario.plusMonths(1));
        model.addAttribute("calendarioAbierto", calendario);
        model.addAttribute("inicioSemana", inicioSemana);
        model.addAttribute("finSemana", finSemana);
        // datesUntil excludes its end, so finSemana.plusDays(1) is what makes Sunday the seventh
        // and last date in the list.
        model.addAttribute("diasSemana", inicioSemana.datesUntil(finSemana.plusDays(1)).toList());

        var cfg = agendaConfigService.obtenerOCrear();
        model.addAttribute("horas", agendaConfigService.horasDelDia(cfg));
        model.addAttribute("configAgenda", cfg);
        // A stored slot length of zero or less falls back to AgendaHorarios.MINUTOS_CITA, so the
        // view never receives a non-positive duration.
        model.addAttribute("minutosCita", cfg.getMinutosCita() > 0 ? cfg.getMinutosCita() : AgendaHorarios.MINUTOS_CITA);

        // Materializa brigadas recurrentes; un fallo no debe impedir mostrar la agenda.
        try {
            // Takes the earlier of the month start and the week's Monday. A week that begins in
            // the previous month still gets covered.
            LocalDate matDesde = mesCalendario.atDay(1).isBefore(inicioSemana)
                    ? mesCalendario.atDay(1) : inicioSemana;
            LocalDate matHasta = mesCalendario.atEndOfMonth().isAfter(finSemana)
                    ? mesCalendario.atEndOfMonth() : finSemana;
            brigadaRecurrenteService.materializarRango(matDesde, matHasta.plusWeeks(2));
        } catch (Exception ignored) { }
        // Read after the materialization attempt, whether or not that attempt succeeded.
        model.addAttribute("brigadaRecurrente", brigadaRecurrenteService.obtenerActual());

        Long sucursalId = sucursalIdAgenda();
        model.addAttribute("citasSemana", sucursalId == null
                ? citaRepository.findByFechaBetweenOrderByFechaAscHoraAsc(inicioSemana, finSemana)
                : citaRepository.findByFechaBetweenAndSucursalIdOrSinSucursalOrderByFechaAscHoraAsc(
                        inicioSemana, finSemana, sucursalId));

        List<Cita> citasDia = sucursalId == null
                ? citaRepository.findByFechaOrderByHoraAsc(diaBase)
                : citaRepository.findByFechaAndSucursalIdOrSinSucursalOrderByHoraAsc(diaBase, sucursalId);
        model.addAttribute("citas", citasDia);
        long citasReales = citasDia.stream().filter(c -> c.getEstado() != EstadoCita.OCUPADA).count();
        model.addAttribute("totalHoy", citasReales);
        // These three counters come from repository count queries rather than from citasDia, but
        // they use the same day and the same branch scoping.
        model.addAttribute("atendidas", sucursalId == null
                ? citaRepository.countByFechaAndEstado(diaBase, EstadoCita.ATENDIDA)
                : citaRepository.countByFechaAndSucursalIdOrSinSucursalAndEstado(diaBase, sucursalId, EstadoCita.ATENDIDA));
        model.addAttribute("canceladas", sucursalId == null
                ? citaRepository.countByFechaAndEstado(diaBase, EstadoCita.CANCELADA)
                : citaRepository.countByFechaAndSucursalIdOrSinSucursalAndEstado(diaBase, sucursalId, EstadoCita.CANCELADA));
        model.addAttribute("noAsistieron", sucursalId == null
                ? citaRepository.countByFechaAndEstado(diaBase, EstadoCita.NO_ASISTIO)
                : citaRepository.countByFechaAndSucursalIdOrSinSucursalAndEstado(diaBase, sucursalId, EstadoCita.NO_ASISTIO));
        model.addAttribute("ocupadosHoy", citasDia.stream().filter(c -> c.getEstado() == EstadoCita.OCUPADA).count());

        // Pending reviews are listed from today onward, whatever day or month is being viewed.
        model.addAttribute("revisionesFuturas", sucursalId == null
                ? citaRepository.findByEstadoAndFechaGreaterThanEqualOrderByFechaAscHoraAsc(EstadoCita.PENDIENTE_REVISION, clock.today())
                : citaRepository.findByEstadoAndFechaGreaterThanEqualAndSucursalIdOrSinSucursalOrderByFechaAscHoraAsc(EstadoCita.PENDIENTE_REVISION, clock.today(), sucursalId));
        model.addAttribute("semanasMes", construirMesCalendario(mesCalendario, diaBase));

        return "citas/agenda";
    }

    /**
     * Only an admin may change the schedule, and the check runs before any input is parsed. The
     * redirect keeps the caller's date, month and calendar flag.
     */
    @PostMapping("/horario")
    public String guardarHorario(@RequestParam String horaApertura,
                                 @RequestParam String horaCierre,
                                 @RequestParam(defaultValue = "false") boolean descansoActivo,
                                 @RequestParam(required = false) String descansoInicio,
                                 @RequestParam(required = false) String descansoFin,
                                 @RequestParam(defaultValue = "20") int minutosCita,
                                 @RequestParam(required = false) LocalDate fecha,
                                 @RequestParam(required = false) String mes,
                                 @RequestParam(defaultValue = "false") boolean calendario,
                                 RedirectAttributes redirect) {
        if (!esAdmin()) {
            redirect.addFlashAttribute("mensajeError", "Solo el administrador puede cambiar el horario.");
            return redirectAgenda(fecha != null ? fecha : clock.today(),
                    YearMonth.from(fecha != null ? fecha : clock.today()), calendario);
        }
        LocalDate dia = fecha != null ? fecha : clock.today();
        try {
            // Any IllegalArgumentException from parsing or from agendaConfigService.guardar
            // becomes an error flash, and the redirect still happens.
            LocalTime apertura = parseHoraLibre(horaApertura);
            LocalTime cierre = parseHoraLibre(horaCierre);
            // Break times are parsed only when descansoActivo is true. Otherwise null is passed
            // for both, and blank break fields are never rejected.
            LocalTime dIni = descansoActivo ? parseHoraLibre(descansoInicio) : null;
            LocalTime dFin = descansoActivo ? parseHoraLibre(descansoFin) : null;
            agendaConfigService.guardar(apertura, cierre, descansoActivo, dIni, dFin, minutosCita);
            redirect.addFlashAttribute("mensajeOk",
                    "Horario guardado. Descanso y cierre ya no aparecen como huecos disponibles.");
        } catch (IllegalArgumentException e) {
            redirect.addFlashAttribute("mensajeError", e.getMessage());
        }
        // The month is trimmed and cut to its first seven characters, so a full yyyy-MM-dd value
        // still yields its month. This parse sits outside the try, so a malformed month is not
        // turned into a flash message.
        YearMonth mesCal = mes != null && !mes.isBlank()
                ? YearMonth.parse(mes.trim().substring(0, Math.min(7, mes.trim().length()))) : YearMonth.from(dia);
        return redirectAgenda(dia, mesCal, calendario);
    }

    /**
     * Spring binds the Cita from the posted form fields. The hour collision check runs only when
     * both a date and an hour were sent.
     */
    @PostMapping("/guardar")
    public String guardar(Cita cita, RedirectAttributes redirect) {
        if (cita.getFecha() != null && cita.getHora() != null
                && slotOcupado(cita.getFecha(), cita.getHora())) {
            redirect.addFlashAttribute("mensajeError",
                    "Esa hora ya está ocupada. Elija otro hueco o libere el bloqueo.");
            return redirectAgenda(cita.getFecha(), YearMonth.from(cita.getFecha()), false);
        }
        // A new appointment without a state starts as PROGRAMADA.
        if (cita.getEstado() == null) cita.setEstado(EstadoCita.PROGRAMADA);
        if (cita.getSucursal() == null) {
            // When the form carries no branch, the appointment takes the cashier's current branch,
            // which may itself be null.
            cita.setSucursal(cajaService.sucursalActual());
        }
        citaRepository.save(cita);
        return redirectAgenda(cita.getFecha(), YearMonth.from(cita.getFecha()), false);
    }

    @PostMapping("/compartir-reserva")
    public String compartirReservaWhatsApp(@RequestParam String telefono,
                                           @RequestParam(required = false) LocalDate fecha,
                                           @RequestParam(required = false) String mes,
                                           @RequestParam(defaultValue = "false") boolean calendario,
                                           HttpServletRequest request,
                                           RedirectAttributes redirect) {
        // Falls back to today, and a month that fails to parse falls back to the day's month
        // instead of failing the request.
        LocalDate dia = fecha != null ? fecha : clock.today();
        YearMonth mesCal;
        try {
            mesCal = mes != null && !mes.isBlank()
                    ? YearMonth.parse(mes.trim().substring(0, Math.min(7, mes.trim().length())))
                    : YearMonth.from(dia);
        } catch (Exception e) {
            mesCal = YearMonth.from(dia);
        }
        // The servlet context path is inserted so the link still reaches /reservar when the
        // application is deployed under a path prefix.
        String ctx = request.getContextPath() != null ? request.getContextPath() : "";
        // Strips one trailing slash from the configured URL, so a base ending in "/" joined with
        // "/reservar" does not produce a double slash. A blank setting leaves a relative link.
        String base = appPublicUrl != null && !appPublicUrl.isBlank()
                ? appPublicUrl.replaceAll("/$", "") : "";
        String enlaceReserva = base + ctx + "/reservar";
        try {
            String wa = configuracionWhatsAppService.enlaceWaMeReserva(telefono, enlaceReserva);
            // A null result or the bare wa.me prefix with nothing after it is treated as a phone
            // that produced no usable number, and it is reported through the same catch as other
            // bad input.
            if (wa == null || wa.equals("https://wa.me/")) {
                throw new IllegalArgumentException("Indique un teléfono válido del cliente.");
            }
            // The link is passed to the view as a flash attribute, so the user opens WhatsApp from
            // the redirected page.
            redirect.addFlashAttribute("waEnlace", wa);
            redirect.addFlashAttribute("mensajeOk",
                    "Pulse «Abrir WhatsApp» para enviar el enlace de citas con WhatsApp Business.");
        } catch (IllegalArgumentException e) {
            redirect.addFlashAttribute("mensajeError", e.getMessage());
        }
        return redirectAgenda(dia, mesCal, calendario);
    }

    /**
     * Blocks a range of hours on one date. Both bounds must be valid agenda slots, and the service
     * returns how many hours it marked, which goes into the success message.
     */
    @PostMapping("/brigada")
    public String crearBrigada(@RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate fecha,
                               @RequestParam String horaDesde,
                               @RequestParam String horaHasta,
                               @RequestParam(required = false) String mes,
                               @RequestParam(defaultValue = "false") boolean calendario,
                               RedirectAttributes redirect) {
        // fecha is a required parameter, so the today fallback only matters if binding ever yields
        // null.
        LocalDate dia = fecha != null ? fecha : clock.today();
        try {
            LocalTime desde = parseHoraAgenda(horaDesde);
            LocalTime hasta = parseHoraAgenda(horaHasta);
            int n = bloqueoAgendaService.crearBloqueoBrigada(dia, desde, hasta);
            redirect.addFlashAttribute("mensajeOk",
                    "Listo: " + n + " hora(s) marcadas como Ocupado el " + dia
                            + " (desde " + desde + " hasta " + hasta + ").");
        } catch (IllegalArgumentException e) {
            redirect.addFlashAttribute("mensajeError", e.getMessage());
        } catch (Exception e) {
            redirect.addFlashAttribute("mensajeError", "No se pudo bloquear la agenda: " + e.getMessage());
        }
        YearMonth mesCal;
        try {
            mesCal = mes != null && !mes.isBlank()
                    ? YearMonth.parse(mes.trim().substring(0, Math.min(7, mes.trim().length())))
                    : YearMonth.from(dia);
        } catch (Exception e) {
            mesCal = YearMonth.from(dia);
        }
        return redirectAgenda(dia, mesCal, calendario);
    }

    /**
     * A GET on the brigade URL, such as a reload after the POST, is sent back to the agenda
     * instead of hitting an unmapped method.
     */
    @GetMapping("/brigada")
    public String brigadaGet() {
        return "redirect:/citas";
    }

    /**
     * Adds a second rule on top of parseHoraLibre: the time must also be accepted by
     * agendaConfigService.esFranjaValida, otherwise it throws with the raw input.
     */
    private LocalTime parseHoraAgenda(String raw) {
        LocalTime hora = parseHoraLibre(raw);
        if (!agendaConfigService.esFranjaValida(hora)) {
            throw new IllegalArgumentException("Hora no válida en la agenda: " + raw);
        }
        return hora;
    }

    /**
     * Turns user text into a LocalTime. Null or blank input and anything LocalTime.parse rejects
     * both become IllegalArgumentException, which every caller catches as a flash message.
     */
    private static LocalTime parseHoraLibre(String raw) {
        if (raw == null || raw.isBlank()) {
            throw new IllegalArgumentException("Indique una hora válida.");
        }
        String t = raw.trim();
        // A five-character value such as HH:mm gets ":00" appended before parsing. Other lengths
        // are parsed as given.
        if (t.length() == 5) t = t + ":00";
        try {
            LocalTime hora = LocalTime.parse(t);
            // Seconds and nanoseconds are dropped, so 09:30:45 becomes 09:30 and comparisons
            // against slot times match on hour and minute only.
            return LocalTime.of(hora.getHour(), hora.getMinute());
        } catch (Exception e) {
            throw new IllegalArgumentException("Hora no válida: " + raw);
        }
    }

    /**
     * Returns false when there is no authentication. Otherwise it needs an authority whose string
     * equals ROLE_ADMIN exactly.
     */
    private boolean esAdmin() {
        var auth = SecurityContextHolder.getContext().getAuthentication();
        if (auth == null) return false;
        return auth.getAuthorities().stream()
                .anyMatch(a -> "ROLE_ADMIN".equals(a.getAuthority()));
    }

    @PostMapping("/brigada/liberar-dia")
    public String liberarOcupados(@RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate fecha,
                                  @RequestParam(required = false) String mes,
                                  @RequestParam(defaultValue = "false") boolean calendario,
                                  RedirectAttributes redirect) {
        // Counts the OCUPADA rows before calling the service, so the message can report how many
        // blocks existed on that day before the release.
        List<Cita> antes = citasDelDia(fecha);
        long nAntes = antes.stream().filter(c -> c.getEstado() == EstadoCita.OCUPADA).count();
        brigadaRecurrenteService.registrarExcepcionYLiberar(fecha);
        redirect.addFlashAttribute("mensajeOk", nAntes > 0
                ? "Se liberaron " + nAntes + " hora(s) ocupadas del día. "
                  + "Este día no se volverá a bloquear por la brigada recurrente."
                : "No había horas ocupadas (bloqueo) en ese día.");
        // Unlike the other brigade handlers, mes is parsed here without trimming or truncation.
        YearMonth mesCal = mes != null && !mes.isBlank() ? YearMonth.parse(mes) : YearMonth.from(fecha);
        return redirectAgenda(fecha, mesCal, calendario);
    }

    /**
     * Each weekday checkbox defaults to false when absent. Both hours are validated as agenda
     * slots before anything is saved, so one bad hour saves nothing.
     */
    @PostMapping("/brigada/recurrente")
    public String guardarBrigadaRecurrente(@RequestParam(defaultValue = "false") boolean lunes,
                                           @RequestParam(defaultValue = "false") boolean martes,
                                           @RequestParam(defaultValue = "false") boolean miercoles,
                                           @RequestParam(defaultValue = "false") boolean jueves,
                                           @RequestParam(defaultValue = "false") boolean viernes,
                                           @RequestParam(defaultValue = "false") boolean sabado,
                                           @RequestParam String horaDesde,
                                           @RequestParam String horaHasta,
                                           @RequestParam(defaultValue = "false") boolean activo,
                                           @RequestParam(required = false) LocalDate fecha,
                                           @RequestParam(required = false) String mes,
                                           @RequestParam(defaultValue = "false") boolean calendario,
                                           RedirectAttributes redirect) {
        LocalDate dia = fecha != null ? fecha : clock.today();
        YearMonth mesCal;
        try {
            mesCal = mes != null && !mes.isBlank()
                    ? YearMonth.parse(mes.trim().substring(0, Math.min(7, mes.trim().length())))
                    : YearMonth.from(dia);
        } catch (Exception e) {
            mesCal = YearMonth.from(dia);
        }
        try {
            LocalTime desde = parseHoraAgenda(horaDesde);
            LocalTime hasta = parseHoraAgenda(horaHasta);
            BrigadaRecurrente cfg = brigadaRecurrenteService.guardar(
                    lunes, martes, miercoles, jueves, viernes, sabado,
                    desde, hasta, activo);
            // The message is chosen from the saved configuration rather than the request:
            // inactive, or active with no day selected, both read as disabled.
            if (!cfg.isActivo() || !cfg.tieneAlgunDia()) {
                redirect.addFlashAttribute("mensajeOk",
                        "Brigada recurrente desactivada. Los bloqueos ya creados se mantienen; "
                        + "puede liberarlos día a día si lo necesita.");
            } else {
                redirect.addFlashAttribute("mensajeOk",
                        "Brigada recurrente guardada. Se bloquearán automáticamente los días marcados "
                        + "(desde " + desde + " hasta " + hasta + ").");
            }
        } catch (IllegalArgumentException e) {
            redirect.addFlashAttribute("mensajeError", e.getMessage());
        } catch (Exception e) {
            redirect.addFlashAttribute("mensajeError", "No se pudo guardar la brigada recurrente: " + e.getMessage());
        }
        return redirectAgenda(dia, mesCal, calendario);
    }

    /**
     * Deletes by id and redirects without any flash message, whether or not a row with that id
     * existed.
     */
    @PostMapping("/{id}/eliminar")
    public String eliminar(@PathVariable Long id,
                           @RequestParam(required = false) LocalDate fecha,
                           @RequestParam(required = false) String mes,
                           @RequestParam(defaultValue = "false") boolean calendario) {
        citaRepository.deleteById(id);
        LocalDate dia = fecha != null ? fecha : clock.today();
        YearMonth mesCal = mes != null && !mes.isBlank() ? YearMonth.parse(mes) : YearMonth.from(dia);
        return redirectAgenda(dia, mesCal, calendario);
    }

    /** Cambia el estado de una cita real: atendida, no llegó, programada, confirmada o cancelada. */
    @PostMapping("/{id}/estado")
    public String cambiarEstado(@PathVariable Long id,
                                @RequestParam EstadoCita estado,
                                @RequestParam(required = false) LocalDate fecha,
                                @RequestParam(required = false) String mes,
                                @RequestParam(defaultValue = "false") boolean calendario,
                                RedirectAttributes redirect) {
        // Every early return below redirects with an error and leaves the appointment unchanged.
        Cita cita = citaRepository.findById(id).orElse(null);
        if (cita == null) {
            redirect.addFlashAttribute("mensajeError", "Cita no encontrada.");
            return redirectAgenda(fecha != null ? fecha : clock.today(),
                    YearMonth.from(fecha != null ? fecha : clock.today()), calendario);
        }
        // Block rows (OCUPADA) cannot be changed through this endpoint.
        if (cita.getEstado() == EstadoCita.OCUPADA) {
            redirect.addFlashAttribute("mensajeError",
                    "No se puede cambiar el estado de un bloqueo (ocupado).");
            return redirectAgenda(cita.getFecha(), YearMonth.from(cita.getFecha()), calendario);
        }
        // Only five target states are accepted. PENDIENTE_REVISION and OCUPADA cannot be set here,
        // even though they can be bound from the request.
        if (estado != EstadoCita.ATENDIDA && estado != EstadoCita.NO_ASISTIO
                && estado != EstadoCita.PROGRAMADA && estado != EstadoCita.CONFIRMADA
                && estado != EstadoCita.CANCELADA) {
            redirect.addFlashAttribute("mensajeError", "Estado no permitido.");
            return redirectAgenda(cita.getFecha(), YearMonth.from(cita.getFecha()), calendario);
        }
        cita.setEstado(estado);
        citaRepository.save(cita);
        // The default branch produces the label for PROGRAMADA, the only accepted state without
        // its own case.
        String etiqueta = switch (estado) {
            case ATENDIDA -> "Atendida";
            case NO_ASISTIO -> "No llegó";
            case CONFIRMADA -> "Confirmada";
            case CANCELADA -> "Cancelada";
            default -> "Programada";
        };
        redirect.addFlashAttribute("mensajeOk",
                "Cita de " + (cita.getNombrePaciente() != null ? cita.getNombrePaciente() : "paciente")
                        + " marcada como: " + etiqueta + ".");
        // The redirect prefers the date the user was viewing. Without one, it opens the
        // appointment's own day.
        LocalDate dia = fecha != null ? fecha : cita.getFecha();
        YearMonth mesCal = mes != null && !mes.isBlank() ? YearMonth.parse(mes) : YearMonth.from(dia);
        return redirectAgenda(dia, mesCal, calendario);
    }

    /**
     * Moves the start time forward by 1 to 120 minutes (10 by default). It refuses block rows,
     * appointments without an hour, a move past midnight and a target hour that is already taken.
     */
    @PostMapping("/{id}/prorrogar")
    public String prorrogar(@PathVariable Long id,
                            @RequestParam(defaultValue = "10") int minutos,
                            @RequestParam(required = false) LocalDate fecha,
                            @RequestParam(required = false) String mes,
                            @RequestParam(defaultValue = "false") boolean calendario,
                            RedirectAttributes redirect) {
        Cita cita = citaRepository.findById(id).orElse(null);
        if (cita == null) {
            redirect.addFlashAttribute("mensajeError", "Cita no encontrada.");
            return redirectAgenda(fecha != null ? fecha : clock.today(),
                    YearMonth.from(fecha != null ? fecha : clock.today()), calendario);
        }
        if (cita.getEstado() == EstadoCita.OCUPADA) {
            redirect.addFlashAttribute("mensajeError", "No se puede prorrogar un bloqueo.");
            return redirectAgenda(cita.getFecha(), YearMonth.from(cita.getFecha()), calendario);
        }
        if (minutos < 1 || minutos > 120) {
            redirect.addFlashAttribute("mensajeError", "Minutos de prórroga no válidos.");
            return redirectAgenda(cita.getFecha(), YearMonth.from(cita.getFecha()), calendario);
        }
        LocalTime horaActual = cita.getHora();
        if (horaActual == null) {
            redirect.addFlashAttribute("mensajeError", "La cita no tiene hora.");
            return redirectAgenda(cita.getFecha(), YearMonth.from(cita.getFecha()), calendario);
        }
        // LocalTime wraps at midnight, so a result earlier than the original means the day was
        // crossed. For example, 23:50 plus 20 gives 00:10, which is rejected.
        LocalTime nuevaHora = horaActual.plusMinutes(minutos);
        if (nuevaHora.isBefore(horaActual)) {
            redirect.addFlashAttribute("mensajeError", "No se puede prorrogar más allá del día.");
            return redirectAgenda(cita.getFecha(), YearMonth.from(cita.getFecha()), calendario);
        }
        // Drops seconds so the comparison below matches how hours are stored by parseHoraLibre.
        LocalTime destino = LocalTime.of(nuevaHora.getHour(), nuevaHora.getMinute());
        // The appointment itself and rows without an id are excluded. Only an exact start match in
        // a live state blocks: 10:00 plus 10 is refused only if another live appointment starts at
        // 10:10.
        boolean ocupada = citasDelDia(cita.getFecha()).stream()
                .anyMatch(c -> c.getId() != null && !c.getId().equals(cita.getId())
                        && c.getHora() != null && c.getHora().equals(destino)
                        && c.getEstado() != null && ESTADOS_SLOT_OCUPADO.contains(c.getEstado()));
        if (ocupada) {
            redirect.addFlashAttribute("mensajeError",
                    "No se puede prorrogar: la hora " + destino + " ya está ocupada.");
            return redirectAgenda(cita.getFecha(), YearMonth.from(cita.getFecha()), calendario);
        }
        cita.setHora(destino);
        citaRepository.save(cita);
        redirect.addFlashAttribute("mensajeOk",
                "Cita prorrogada +" + minutos + " min → " + destino + ".");
        LocalDate dia = fecha != null ? fecha : cita.getFecha();
        YearMonth mesCal = mes != null && !mes.isBlank() ? YearMonth.parse(mes) : YearMonth.from(dia);
        return redirectAgenda(dia, mesCal, calendario);
    }
    /** Un hueco está ocupado si hay una cita viva a la misma hora. */
    private boolean slotOcupado(LocalDate fecha, LocalTime hora) {
        // CANCELADA and NO_ASISTIO are not in ESTADOS_SLOT_OCUPADO, so those appointments leave
        // their hour free for a new booking. Rows without an hour or state never block.
        return citasDelDia(fecha).stream()
                .anyMatch(c -> c.getHora() != null && c.getHora().equals(hora)
                        && c.getEstado() != null && ESTADOS_SLOT_OCUPADO.contains(c.getEstado()));
    }

    /** Citas del día en la sucursal de la agenda (todas si el módulo de sucursales está inactivo). */
    private List<Cita> citasDelDia(LocalDate fecha) {
        // Uses the same scoping as the agenda view, so a collision is checked against the same
        // appointments the user sees.
        Long sucursalId = sucursalIdAgenda();
        return sucursalId == null
                ? citaRepository.findByFechaOrderByHoraAsc(fecha)
                : citaRepository.findByFechaAndSucursalIdOrSinSucursalOrderByHoraAsc(fecha, sucursalId);
    }

    /**
     * Returns null, meaning no branch filter, when the branch module is inactive or when there is
     * no current branch.
     */
    private Long sucursalIdAgenda() {
        if (!sucursalService.moduloActivo()) return null;
        var s = cajaService.sucursalActual();
        return s != null ? s.getId() : null;
    }

    /**
     * LocalDate and YearMonth print in ISO form (yyyy-MM-dd and yyyy-MM), which the agenda GET
     * parses back. The calendar flag is added only when true, because false is its default.
     */
    private String redirectAgenda(LocalDate fecha, YearMonth mes, boolean calendario) {
        String url = "/citas?fecha=" + fecha + "&mes=" + mes;
        if (calendario) {
            url += "&calendario=true";
        }
        return "redirect:" + url;
    }

    /**
     * Builds the month grid as weeks from Monday to Sunday, padded with days of the neighbouring
     * months. Each day carries flags for the month, today and the selected day, plus its
     * appointment count.
     */
    private List<List<DiaCalendario>> construirMesCalendario(YearMonth mes, LocalDate diaSeleccionado) {
        LocalDate hoy = clock.today();
        LocalDate primerDia = mes.atDay(1);
        LocalDate ultimoDia = mes.atEndOfMonth();
        // Steps back to the Monday on or before the first of the month, the same arithmetic as the
        // week start in agenda.
        LocalDate inicioGrid = primerDia.minusDays(primerDia.getDayOfWeek().getValue() - 1L);
        // Steps forward to the Sunday on or after the last day. For example, a month ending on a
        // Wednesday (3) adds 4 days.
        LocalDate finGrid = ultimoDia.plusDays(7 - ultimoDia.getDayOfWeek().getValue());
        Long sucursalId = sucursalIdAgenda();

        Map<LocalDate, Long> citasPorDia = new HashMap<>();
        List<Cita> citasMes = sucursalId == null
                ? citaRepository.findByFechaBetweenOrderByFechaAscHoraAsc(inicioGrid, finGrid)
                : citaRepository.findByFechaBetweenAndSucursalIdOrSinSucursalOrderByFechaAscHoraAsc(
                        inicioGrid, finGrid, sucursalId);
        // Cancelled appointments are left out of the daily counts. Block rows and no-shows are
        // still counted.
        citasMes.forEach(cita -> {
            if (cita.getEstado() != EstadoCita.CANCELADA) {
                citasPorDia.merge(cita.getFecha(), 1L, Long::sum);
            }
        });

        List<List<DiaCalendario>> semanas = new ArrayList<>();
        List<DiaCalendario> semana = new ArrayList<>();
        for (LocalDate dia = inicioGrid; !dia.isAfter(finGrid); dia = dia.plusDays(1)) {
            // delMes lets the view tell padding days from days of the month itself.
            boolean delMes = !dia.isBefore(primerDia) && !dia.isAfter(ultimoDia);
            semana.add(new DiaCalendario(
                    dia, delMes, dia.equals(hoy), dia.equals(diaSeleccionado),
                    citasPorDia.getOrDefault(dia, 0L)));
            // A week is flushed on each Sunday as a copy, because semana is cleared and reused.
            // Since finGrid is always a Sunday, the last week is flushed too and no partial week
            // is left over.
            if (dia.getDayOfWeek() == DayOfWeek.SUNDAY) {
                semanas.add(new ArrayList<>(semana));
                semana.clear();
            }
        }
        return semanas;
    }
}
