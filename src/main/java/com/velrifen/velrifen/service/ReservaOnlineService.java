/*
 * Handles online appointment booking, both anonymous by name and phone and from a logged-in
 * patient account, and lets patients reschedule or cancel their own bookings. Every booking or
 * rescheduling path checks the date and slot, resolves a branch from the active-branch list, and
 * then confirms the slot against horasDisponibles. That method removes the day's occupied
 * appointments from the configured daily slots. Patient-side changes first pass through
 * obtenerCitaModificable, which enforces ownership, a modifiable state and a time that has not yet
 * passed. When listing branches fails, the code falls back to no branch instead of throwing, so
 * bookings can still go through.
 */
package com.velrifen.velrifen.service;

import com.velrifen.velrifen.config.AppClock;
import com.velrifen.velrifen.model.Cita;
import com.velrifen.velrifen.model.EstadoCita;
import com.velrifen.velrifen.model.Paciente;
import com.velrifen.velrifen.model.Sucursal;
import com.velrifen.velrifen.repository.CitaRepository;
import com.velrifen.velrifen.repository.PacienteRepository;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reservas online de citas: reserva pública y gestión desde la cuenta del paciente.
 */
@Service
public class ReservaOnlineService {

    /**
     * An appointment in any of these states blocks its hour in horasDisponibles. Any state not
     * listed here, such as CANCELADA, leaves the slot free.
     */
    private static final Set<EstadoCita> ESTADOS_OCUPADOS = Set.of(
        EstadoCita.PROGRAMADA,
        EstadoCita.CONFIRMADA,
        EstadoCita.PENDIENTE_REVISION,
        EstadoCita.ATENDIDA,
        EstadoCita.OCUPADA);

    private final CitaRepository citaRepository;
    private final PacienteRepository pacienteRepository;
    private final AgendaConfigService agendaConfigService;
    private final SucursalService sucursalService;
    private final AppClock clock;

    public ReservaOnlineService(CitaRepository citaRepository,
                                PacienteRepository pacienteRepository,
                                AgendaConfigService agendaConfigService,
                                @Lazy SucursalService sucursalService,
                                AppClock clock) {
        this.citaRepository = citaRepository;
        this.pacienteRepository = pacienteRepository;
        this.agendaConfigService = agendaConfigService;
        this.sucursalService = sucursalService;
        this.clock = clock;
    }

    /** Estados que un paciente puede reprogramar o cancelar desde el portal */
    private static final Set<EstadoCita> ESTADOS_MODIFICABLES = Set.of(
        EstadoCita.PROGRAMADA,
        EstadoCita.CONFIRMADA,
        EstadoCita.PENDIENTE_REVISION);

    /**
     * Applies no exclusion and no explicit branch, so resolverSucursalId picks the principal
     * branch whenever any branch is active.
     */
    public List<LocalTime> horasDisponibles(LocalDate fecha) {
        return horasDisponibles(fecha, null, null);
    }

    /**
     * The excluded appointment does not count as occupying its hour, which lets a rescheduled
     * appointment keep or pick its own current slot.
     */
    public List<LocalTime> horasDisponibles(LocalDate fecha, Long excluirCitaId) {
        return horasDisponibles(fecha, excluirCitaId, null);
    }

    /**
     * A null date or a date before today returns an empty list. When active branches exist, only
     * appointments from the resolved branch's query mark hours as taken. Otherwise every
     * appointment on that date does.
     */
    public List<LocalTime> horasDisponibles(LocalDate fecha, Long excluirCitaId, Long sucursalId) {
        LocalDate hoy = clock.today();
        if (fecha == null || fecha.isBefore(hoy)) return List.of();

        Long sedeFiltro = resolverSucursalId(sucursalId);
        Set<LocalTime> ocupadas = new HashSet<>();
        List<Cita> delDia = sedeFiltro != null
            ? citaRepository.findByFechaAndSucursalIdOrSinSucursalOrderByHoraAsc(fecha, sedeFiltro)
            : citaRepository.findByFechaOrderByHoraAsc(fecha);
        for (Cita c : delDia) {
            if (excluirCitaId != null && excluirCitaId.equals(c.getId())) continue;
            // Appointments with no hour or no state cannot occupy a slot, so they are ignored.
            if (c.getHora() == null || c.getEstado() == null) continue;
            if (ESTADOS_OCUPADOS.contains(c.getEstado())) {
                // The stored time is cut to hour and minute, so a stored 10:30:15 still blocks the
                // 10:30 slot.
                ocupadas.add(LocalTime.of(c.getHora().getHour(), c.getHora().getMinute()));
            }
        }
        LocalTime ahora = clock.nowTime();
        boolean esHoy = fecha.equals(hoy);

        // For today, a slot is kept only while its end (start plus minutosCita) is not before now.
        // With 30-minute appointments at 10:20, the 10:00 slot (ending 10:30) stays and the 09:30
        // slot (ending 10:00) is dropped.
        return agendaConfigService.horasDelDia().stream()
            .filter(h -> !ocupadas.contains(h))
            .filter(h -> !esHoy
                || !h.plusMinutes(agendaConfigService.minutosCita()).isBefore(ahora))
            .toList();
    }

    /** Sedes donde el cliente puede reservar (vacío si no se pueden cargar). */
    public List<Sucursal> sedesParaReserva() {
        // Any failure while loading branches gives an empty list, and callers read that as no
        // branch filtering.
        try {
            return sucursalService.listarActivas();
        } catch (Exception e) {
            return List.of();
        }
    }

    /**
     * The branch selector appears only when two or more active branches exist.
     */
    public boolean mostrarSelectorSede() {
        return sedesParaReserva().size() > 1;
    }

    /**
     * Returns null when no branch is active. It returns the requested id only if it belongs to an
     * active branch. Otherwise it returns the first branch flagged as principal, or the first in
     * list order. For example, requesting an inactive id 9 yields the principal's id.
     */
    private Long resolverSucursalId(Long sucursalId) {
        List<Sucursal> sedes = sedesParaReserva();
        if (sedes.isEmpty()) {
            return null;
        }
        if (sucursalId != null) {
            boolean ok = sedes.stream().anyMatch(s -> sucursalId.equals(s.getId()));
            if (ok) {
                return sucursalId;
            }
        }
        Sucursal principal = sedes.stream()
            .filter(Sucursal::isPrincipal)
            .findFirst()
            .orElse(sedes.get(0));
        return principal.getId();
    }

    /**
     * Turns the resolved id into an entity. If no id resolves, or buscar finds nothing, it falls
     * back to principalOPrimera, and to null if that call throws.
     */
    private Sucursal resolverSucursal(Long sucursalId) {
        Long id = resolverSucursalId(sucursalId);
        if (id == null) {
            try {
                return sucursalService.principalOPrimera();
            } catch (Exception e) {
                return null;
            }
        }
        return sucursalService.buscar(id).orElseGet(() -> {
            try {
                return sucursalService.principalOPrimera();
            } catch (Exception e) {
                return null;
            }
        });
    }

    /**
     * Citas futuras del paciente (cuenta) que aún se pueden cambiar desde el portal.
     * Incluye citas ligadas al paciente y citas con su mismo documento.
     */
    public List<Cita> citasActivasPortal(Paciente paciente) {
        // A null patient, or one without an id, has no appointments.
        if (paciente == null || paciente.getId() == null) return List.of();
        LocalDate hoy = clock.today();
        LocalTime ahora = clock.nowTime();

        // Keyed by id, the map merges both queries without duplicates. Because appointments linked
        // to the patient go in first with put and document matches use putIfAbsent, the linked
        // copy wins.
        LinkedHashMap<Long, Cita> porId = new LinkedHashMap<>();
        for (Cita c : citaRepository.findByPacienteAndFechaGreaterThanEqualAndEstadoInOrderByFechaAscHoraAsc(
                paciente, hoy, ESTADOS_MODIFICABLES)) {
            if (c.getId() != null) porId.put(c.getId(), c);
        }
        // This second query picks up appointments booked with the same document that were never
        // linked to the account, such as public bookings. A blank document skips it.
        if (paciente.getCc() != null && !paciente.getCc().isBlank()) {
            for (Cita c : citaRepository.findByDocumentoAndFechaGreaterThanEqualAndEstadoInOrderByFechaAscHoraAsc(
                    paciente.getCc().trim(), hoy, ESTADOS_MODIFICABLES)) {
                if (c.getId() != null) porId.putIfAbsent(c.getId(), c);
            }
        }

        // The queries filter only by date, so today's appointments whose start time has already
        // passed are removed here. Unlike horasDisponibles, the cutoff is the start rather than
        // the end. The result is sorted again because merging two ordered lists breaks the overall
        // date and hour order.
        return porId.values().stream()
            .filter(c -> c.getFecha() != null && c.getHora() != null)
            .filter(c -> c.getFecha().isAfter(hoy)
                || (c.getFecha().equals(hoy) && !c.getHora().isBefore(ahora)))
            .sorted((a, b) -> {
                int cmp = a.getFecha().compareTo(b.getFecha());
                return cmp != 0 ? cmp : a.getHora().compareTo(b.getHora());
            })
            .toList();
    }

    /** Carga una cita modificable si pertenece al paciente; lanza error si no. */
    public Cita obtenerCitaModificable(Long citaId, Paciente paciente) {
        // Every rejection throws IllegalArgumentException with a message meant to be shown to the
        // patient.
        if (citaId == null || paciente == null || paciente.getId() == null) {
            throw new IllegalArgumentException("Cita no válida.");
        }
        Cita cita = citaRepository.findById(citaId)
            .orElseThrow(() -> new IllegalArgumentException("No encontramos esa cita."));
        if (!perteneceAlPaciente(cita, paciente)) {
            throw new IllegalArgumentException("No puede gestionar esa cita.");
        }
        if (cita.getEstado() == null || !ESTADOS_MODIFICABLES.contains(cita.getEstado())) {
            throw new IllegalArgumentException("Esa cita ya no se puede modificar ni cancelar.");
        }
        LocalDate hoy = clock.today();
        if (cita.getFecha() == null || cita.getFecha().isBefore(hoy)) {
            throw new IllegalArgumentException("Esa cita ya pasó.");
        }
        // An appointment today with a null hour is not treated as past.
        if (cita.getFecha().equals(hoy) && cita.getHora() != null
                && cita.getHora().isBefore(clock.nowTime())) {
            throw new IllegalArgumentException("Esa cita ya pasó.");
        }
        return cita;
    }

    @Transactional
    public Cita reprogramarDesdePortal(Paciente paciente, Long citaId, LocalDate fecha, LocalTime hora, String motivo) {
        // Passes no branch, so the appointment's current branch is preferred.
        return reprogramarDesdePortal(paciente, citaId, fecha, hora, motivo, null);
    }

    @Transactional
    public Cita reprogramarDesdePortal(Paciente paciente, Long citaId, LocalDate fecha, LocalTime hora,
                                        String motivo, Long sucursalId) {
        Cita cita = obtenerCitaModificable(citaId, paciente);
        LocalDate hoy = clock.today();
        if (fecha == null || fecha.isBefore(hoy)) {
            throw new IllegalArgumentException("Elija una fecha válida (hoy o posterior).");
        }
        if (!agendaConfigService.esFranjaValida(hora)) {
            throw new IllegalArgumentException("La hora seleccionada no es válida.");
        }
        // The time is cut to minutes, just as horasDisponibles does, so the contains check below
        // compares like with like.
        LocalTime franja = LocalTime.of(hora.getHour(), hora.getMinute());
        // The branch is chosen from the explicit sucursalId, else the appointment's current
        // branch, else whatever resolverSucursal falls back to. An id that is not an active branch
        // is replaced by the principal.
        Sucursal sede = resolverSucursal(sucursalId != null ? sucursalId
            : (cita.getSucursal() != null ? cita.getSucursal().getId() : null));
        Long sedeId = sede != null ? sede.getId() : null;
        // Excluding this appointment's own id keeps its current slot from blocking the move, so
        // picking the same hour on the same day is still accepted.
        if (!horasDisponibles(fecha, cita.getId(), sedeId).contains(franja)) {
            throw new IllegalArgumentException("Esa hora ya no está disponible. Elija otra.");
        }
        cita.setFecha(fecha);
        cita.setHora(franja);
        if (motivo != null && !motivo.isBlank()) {
            cita.setMotivo(motivo.trim());
        }
        // An appointment matched only by document becomes linked to the account when it is
        // rescheduled.
        if (cita.getPaciente() == null) {
            cita.setPaciente(paciente);
        }
        // A patient reschedule moves PENDIENTE_REVISION back to PROGRAMADA, while CONFIRMADA is
        // left as it is.
        if (cita.getEstado() == EstadoCita.PENDIENTE_REVISION) {
            cita.setEstado(EstadoCita.PROGRAMADA);
        }
        // When no branch resolves, the appointment keeps its existing branch.
        if (sede != null) cita.setSucursal(sede);
        return citaRepository.save(cita);
    }

    @Transactional
    public Cita cancelarDesdePortal(Paciente paciente, Long citaId) {
        Cita cita = obtenerCitaModificable(citaId, paciente);
        // Only the state changes and the appointment stays stored. Its slot becomes free because
        // CANCELADA is not in ESTADOS_OCUPADOS.
        cita.setEstado(EstadoCita.CANCELADA);
        return citaRepository.save(cita);
    }

    /**
     * An appointment belongs to the patient if its linked patient has the same id, or if the
     * patient's non-blank cc matches the appointment's document after trimming and ignoring case.
     */
    private boolean perteneceAlPaciente(Cita cita, Paciente paciente) {
        if (cita.getPaciente() != null && paciente.getId().equals(cita.getPaciente().getId())) {
            return true;
        }
        String cc = paciente.getCc();
        return cc != null && !cc.isBlank()
            && cita.getDocumento() != null
            && cc.trim().equalsIgnoreCase(cita.getDocumento().trim());
    }

    @Transactional
    public Cita reservar(String nombre, String telefono, String documento,
                         LocalDate fecha, LocalTime hora, String motivo) {
        return reservar(nombre, telefono, documento, fecha, hora, motivo, null);
    }

    /**
     * Checks run in this order: name, phone, date, slot, branch, availability. The first failure
     * throws with its user-facing message.
     */
    @Transactional
    public Cita reservar(String nombre, String telefono, String documento,
                         LocalDate fecha, LocalTime hora, String motivo, Long sucursalId) {
        if (nombre == null || nombre.isBlank()) {
            throw new IllegalArgumentException("Indique su nombre.");
        }
        if (telefono == null || telefono.isBlank()) {
            throw new IllegalArgumentException("Indique un teléfono de contacto.");
        }
        LocalDate hoy = clock.today();
        if (fecha == null || fecha.isBefore(hoy)) {
            throw new IllegalArgumentException("Elija una fecha válida (hoy o posterior).");
        }
        if (!agendaConfigService.esFranjaValida(hora)) {
            throw new IllegalArgumentException("La hora seleccionada no es válida.");
        }

        Sucursal sede = resolverSucursal(sucursalId);
        Long sedeId = sede != null ? sede.getId() : null;
        // With more than one active branch, the caller must pass a branch. A non-null id that is
        // not active still passes this check and falls back to the principal through
        // resolverSucursal.
        if (mostrarSelectorSede() && sucursalId == null) {
            throw new IllegalArgumentException("Seleccione la sede donde desea atenderse.");
        }

        LocalTime franja = LocalTime.of(hora.getHour(), hora.getMinute());
        // No appointment is excluded here, because the new one is not stored yet.
        if (!horasDisponibles(fecha, null, sedeId).contains(franja)) {
            throw new IllegalArgumentException("Esa hora ya no está disponible. Elija otra.");
        }

        Cita cita = new Cita();
        cita.setNombrePaciente(nombre.trim());
        cita.setTelefono(telefono.trim());
        // A blank document is stored as null, which also skips the patient lookup below.
        cita.setDocumento(documento != null && !documento.isBlank()
            ? documento.trim() : null);
        cita.setFecha(fecha);
        cita.setHora(franja);
        // If no reason is given, it defaults to "Reserva online".
        cita.setMotivo(motivo != null && !motivo.isBlank()
            ? motivo.trim() : "Reserva online");
        cita.setEstado(EstadoCita.PROGRAMADA);
        if (sede != null) {
            cita.setSucursal(sede);
        } else {
            // Reached only when resolverSucursal returned null. This makes a second attempt
            // through principalOPrimera.
            asignarSucursalReserva(cita);
        }

        if (cita.getDocumento() != null) {
            // Links the booking to an existing patient whose cc equals the trimmed document.
            pacienteRepository.findByCc(cita.getDocumento())
                .ifPresent(cita::setPaciente);
        }

        return citaRepository.save(cita);
    }

    /**
     * A branch that is already set is kept. If principalOPrimera fails, the branch simply stays
     * null.
     */
    private void asignarSucursalReserva(Cita cita) {
        if (cita.getSucursal() != null) return;
        try {
            Sucursal s = sucursalService.principalOPrimera();
            if (s != null) cita.setSucursal(s);
        } catch (Exception ignored) { }
    }

    /** Reserva directa para paciente autenticado (sin repetir datos). */
    @Transactional
    public Cita reservarDesdePortal(Paciente paciente, LocalDate fecha, LocalTime hora, String motivo) {
        return reservarDesdePortal(paciente, fecha, hora, motivo, null);
    }

    @Transactional
    public Cita reservarDesdePortal(Paciente paciente, LocalDate fecha, LocalTime hora, String motivo, Long sucursalId) {
        if (paciente == null || paciente.getId() == null) {
            throw new IllegalArgumentException("Sesión de paciente no válida.");
        }
        // Builds "nombre apellidos" from the trimmed parts. For example, " Ana " and "Ruiz" give
        // "Ana Ruiz", and an empty result becomes "Paciente".
        String nombre = (paciente.getNombre() != null ? paciente.getNombre().trim() : "")
            + (paciente.getApellidos() != null && !paciente.getApellidos().isBlank()
                ? " " + paciente.getApellidos().trim() : "");
        if (nombre.isBlank()) nombre = "Paciente";
        String telefono = paciente.getTelefono();
        if (telefono == null || telefono.isBlank()) {
            throw new IllegalArgumentException(
                "No tiene teléfono registrado. Actualícelo en la óptica o use el enlace público de reserva.");
        }
        // Delegates to reservar for every slot and branch check, then links the session patient
        // and saves again. This overrides any patient matched by cc inside reservar.
        Cita cita = reservar(nombre, telefono, paciente.getCc(), fecha, hora, motivo, sucursalId);
        cita.setPaciente(paciente);
        return citaRepository.save(cita);
    }
}
