/*
 * Keeps a weekly brigade template per branch (weekday flags plus a time window) and turns it into
 * agenda blocks through BloqueoAgendaService. Saving the template stores it and then materializes
 * blocks for the next eight weeks. materializarRango walks each date, skipping weekdays the
 * template does not cover and dates with a recorded exception. Recording an exception frees the
 * day's OCUPADA slots and stores a BrigadaExcepcion so later runs leave that date alone; removing
 * it blocks the date again when the template applies. Every operation resolves the branch through
 * sedeActual, where a null branch or id selects the shared, branch-less records.
 */
package com.velrifen.velrifen.service;

import com.velrifen.velrifen.model.BrigadaExcepcion;
import com.velrifen.velrifen.model.BrigadaRecurrente;
import com.velrifen.velrifen.model.Sucursal;
import com.velrifen.velrifen.repository.BrigadaExcepcionRepository;
import com.velrifen.velrifen.repository.BrigadaRecurrenteRepository;
import com.velrifen.velrifen.service.contabilidad.CajaService;

import java.time.LocalDate;
import java.time.LocalTime;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Brigada con días de la semana fijos (p. ej. lun–vie 09:00–10:00).
 * Materializa bloqueos en agenda a partir de la plantilla activa. Una excepción de un día
 * borra los huecos ya marcados y evita recrear la brigada.
 */
@Service
public class BrigadaRecurrenteService {

    private final BrigadaRecurrenteRepository repository;
    private final BrigadaExcepcionRepository excepcionRepository;
    private final BloqueoAgendaService bloqueoAgendaService;
    private final CajaService cajaService;
    private final SucursalService sucursalService;

    public BrigadaRecurrenteService(
            BrigadaRecurrenteRepository repository,
            BrigadaExcepcionRepository excepcionRepository,
            BloqueoAgendaService bloqueoAgendaService,
            CajaService cajaService,
            SucursalService sucursalService) {
        this.repository = repository;
        this.excepcionRepository = excepcionRepository;
        this.bloqueoAgendaService = bloqueoAgendaService;
        this.cajaService = cajaService;
        this.sucursalService = sucursalService;
    }

    /**
     * Prefers the branch's own template, falls back to the shared one, and otherwise returns a new
     * unsaved instance.
     */
    public BrigadaRecurrente obtenerActual() {
        Sucursal sede = sedeActual();
        if (sede == null || sede.getId() == null) {
            return repository.findFirstBySucursalIsNull().orElseGet(BrigadaRecurrente::new);
        }
        return repository.findFirstBySucursalId(sede.getId())
                .or(repository::findFirstBySucursalIsNull)
                .orElseGet(BrigadaRecurrente::new);
    }

    @Transactional
    public BrigadaRecurrente guardar(boolean lunes, boolean martes, boolean miercoles, boolean jueves,
                                     boolean viernes, boolean sabado,
                                     LocalTime horaDesde, LocalTime horaHasta, boolean activo) {
        if (horaDesde == null || horaHasta == null) {
            throw new IllegalArgumentException("Indique hora de inicio y fin de la brigada.");
        }
        if (horaHasta.isBefore(horaDesde)) {
            throw new IllegalArgumentException("La hora de fin debe ser ≥ a la de inicio.");
        }
        // An inactive template may have no days marked; an active one needs at least one.
        if (activo && !lunes && !martes && !miercoles && !jueves && !viernes && !sabado) {
            throw new IllegalArgumentException(
                    "Marque al menos un día de la semana, o desactive la brigada recurrente.");
        }
        Sucursal sede = sedeActual();
        // Unlike obtenerActual, this lookup does not fall back to the shared template, so saving
        // from a branch creates or updates that branch's own record and leaves the shared one
        // untouched.
        BrigadaRecurrente cfg = (sede == null || sede.getId() == null)
                ? repository.findFirstBySucursalIsNull().orElseGet(BrigadaRecurrente::new)
                : repository.findFirstBySucursalId(sede.getId()).orElseGet(BrigadaRecurrente::new);
        cfg.setSucursal(sede);
        cfg.setLunes(lunes);
        cfg.setMartes(martes);
        cfg.setMiercoles(miercoles);
        cfg.setJueves(jueves);
        cfg.setViernes(viernes);
        cfg.setSabado(sabado);
        cfg.setHoraDesde(LocalTime.of(horaDesde.getHour(), horaDesde.getMinute()));
        cfg.setHoraHasta(LocalTime.of(horaHasta.getHour(), horaHasta.getMinute()));
        cfg.setActivo(activo);
        cfg = repository.save(cfg);

        // Blocks are created from today through eight weeks ahead, both ends included (57 dates);
        // turning the template off stops new blocks but deletes none already created.
        LocalDate hoy = LocalDate.now();
        materializarRango(hoy, hoy.plusWeeks(8));
        return cfg;
    }

    @Transactional
    public void materializarRango(LocalDate desde, LocalDate hasta) {
        if (desde == null || hasta == null || hasta.isBefore(desde)) {
            return;
        }
        Sucursal sede = sedeActual();
        BrigadaRecurrente cfg = obtenerPlantillaActiva(sede);
        // Nothing is created unless the template is active and marks at least one weekday.
        if (cfg == null || !cfg.isActivo() || !cfg.tieneAlgunDia()) {
            return;
        }
        // Inclusive day loop: for a Monday-to-Sunday range and a template marking Monday to
        // Friday, crearBloqueoBrigada runs for at most five dates, fewer if some have exceptions.
        for (LocalDate d = desde; !d.isAfter(hasta); d = d.plusDays(1)) {
            if (!cfg.aplicaEn(d.getDayOfWeek())) {
                continue;
            }
            if (hayExcepcion(d, sede)) {
                continue;
            }
            // A date whose slots are all taken, or whose window has no valid slots, throws inside
            // crearBloqueoBrigada; the catch works per date so the rest of the range is still
            // processed, and rerunning a range only fills slots still free.
            try {
                bloqueoAgendaService.crearBloqueoBrigada(d, cfg.getHoraDesde(), cfg.getHoraHasta(), sede);
            } catch (IllegalArgumentException ignored) {
                // Ya hay huecos ocupados o no hay franjas para ese día; se omite.
            }
        }
    }

    /**
     * Registra que el día no cuenta como brigada: limpia huecos {@link com.velrifen.velrifen.model.EstadoCita#OCUPADA}
     * y evita volver a crear la brigada en esa fecha.
     */
    @Transactional
    public void registrarExcepcionYLiberar(LocalDate fecha) {
        if (fecha == null) {
            return;
        }
        Sucursal sede = sedeActual();
        // Slots are freed even when the exception already exists, and this removes every OCUPADA
        // appointment of that day, not only ones created for the brigade.
        bloqueoAgendaService.liberarOcupadosDelDia(fecha, sede);
        // The existence check avoids storing a second exception for the same date and branch
        // scope.
        if (hayExcepcion(fecha, sede)) {
            return;
        }
        BrigadaExcepcion ex = new BrigadaExcepcion();
        ex.setFecha(fecha);
        ex.setSucursal(sede);
        excepcionRepository.save(ex);
    }

    /** Quita la excepción (vuelve a aplicar la brigada recurrente si corresponde). */
    @Transactional
    public void quitarExcepcion(LocalDate fecha) {
        if (fecha == null) {
            return;
        }
        Sucursal sede = sedeActual();
        // Uses the same scope rule as hayExcepcion, so only the current branch's exception, or the
        // shared one when there is no branch, is removed.
        if (sede == null || sede.getId() == null) {
            excepcionRepository.deleteByFechaAndSucursalIsNull(fecha);
        } else {
            excepcionRepository.deleteByFechaAndSucursalId(fecha, sede.getId());
        }
        BrigadaRecurrente cfg = obtenerPlantillaActiva(sede);
        // Re-blocking depends only on the active template covering the date's weekday; a fully
        // booked date is skipped silently, as in materializarRango.
        if (cfg != null && cfg.isActivo() && cfg.aplicaEn(fecha.getDayOfWeek())) {
            try {
                bloqueoAgendaService.crearBloqueoBrigada(fecha, cfg.getHoraDesde(), cfg.getHoraHasta(), sede);
            } catch (IllegalArgumentException ignored) {
                // Ya hay huecos ocupados o no hay franjas para ese día; se omite.
            }
        }
    }

    private boolean hayExcepcion(LocalDate fecha, Sucursal sede) {
        if (sede == null || sede.getId() == null) {
            return excepcionRepository.existsByFechaAndSucursalIsNull(fecha);
        }
        return excepcionRepository.existsByFechaAndSucursalId(fecha, sede.getId());
    }

    /**
     * With a branch, its own template wins even when inactive: an inactive branch template yields
     * null instead of falling back, and the shared one is used only when the branch has none.
     * Without a branch only an active shared template counts.
     */
    private BrigadaRecurrente obtenerPlantillaActiva(Sucursal sede) {
        if (sede == null || sede.getId() == null) {
            return repository.findFirstBySucursalIsNullAndActivoTrue().orElse(null);
        }
        return repository.findFirstBySucursalId(sede.getId())
                .or(repository::findFirstBySucursalIsNull)
                .filter(BrigadaRecurrente::isActivo)
                .orElse(null);
    }

    /**
     * Tries the cash module's current branch, then the principal or first branch; any exception
     * from either lookup is swallowed, and the final fallback is null, which selects the shared,
     * branch-less records.
     */
    private Sucursal sedeActual() {
        try {
            Sucursal s = cajaService.sucursalActual();
            if (s != null) {
                return s;
            }
        } catch (Exception ignored) {
            // se recurre a la sucursal principal
        }
        try {
            return sucursalService.principalOPrimera();
        } catch (Exception ignored) {
            return null;
        }
    }
}
