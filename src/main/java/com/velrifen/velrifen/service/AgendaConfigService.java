/*
 * Reads and saves the agenda settings for each branch (opening hours, break, slot length) and
 * derives the bookable start times of a day. Reads only fall back through existing rows and
 * in-memory defaults and never insert. obtenerOCrear inserts a row for a branch, copied from the
 * principal branch's settings. Overloads without a branch use cajaService.sucursalActual().
 * guardar validates its input and writes through obtenerOCrear. horasDelDia builds the slot list
 * that esFranjaValida checks against.
 */
package com.velrifen.velrifen.service;

import com.velrifen.velrifen.model.ConfiguracionAgenda;
import com.velrifen.velrifen.model.Sucursal;
import com.velrifen.velrifen.repository.ConfiguracionAgendaRepository;
import com.velrifen.velrifen.service.contabilidad.CajaService;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AgendaConfigService {

    private final ConfiguracionAgendaRepository repository;
    private final SucursalService sucursalService;
    /**
     * Injected as a lazy proxy, so the real bean is only resolved on the first call to
     * sucursalActual().
     */
    private final CajaService cajaService;

    public AgendaConfigService(ConfiguracionAgendaRepository repository,
                               SucursalService sucursalService,
                               @Lazy CajaService cajaService) {
        this.repository = repository;
        this.sucursalService = sucursalService;
        this.cajaService = cajaService;
    }

    /** Configuración de la sucursal actual. */
    @Transactional(readOnly = true)
    public ConfiguracionAgenda obtener() {
        return obtener(cajaService.sucursalActual());
    }

    @Transactional(readOnly = true)
    public ConfiguracionAgenda obtener(Sucursal sucursal) {
        // With no branch, or a branch that has no id yet, the order is: the branch-less row, then
        // whatever row findAll returns first, then unsaved defaults.
        if (sucursal == null || sucursal.getId() == null) {
            return repository.findFirstBySucursalIsNull()
                    .or(() -> repository.findAll().stream().findFirst())
                    .orElseGet(this::defaultsEnMemoria);
        }
        // For a saved branch the order is: its own row, then the branch-less row; another branch's
        // row is never used here.
        return repository.findFirstBySucursalId(sucursal.getId())
                .or(() -> repository.findFirstBySucursalIsNull())
                .orElseGet(this::defaultsEnMemoria);
    }

    @Transactional
    public ConfiguracionAgenda obtenerOCrear() {
        return obtenerOCrear(cajaService.sucursalActual());
    }

    @Transactional
    public ConfiguracionAgenda obtenerOCrear(Sucursal sucursal) {
        // A null branch means the principal branch, or the first one.
        Sucursal sede = sucursal != null ? sucursal : sucursalService.principalOPrimera();
        return repository.findFirstBySucursalId(sede.getId()).orElseGet(() -> {
            // The copy comes from the principal branch's settings; clearing the id makes save
            // insert a new row for this branch instead of overwriting the source.
            ConfiguracionAgenda cfg = clonarDesdePrincipalODefaults();
            cfg.setId(null);
            cfg.setSucursal(sede);
            return repository.save(cfg);
        });
    }

    @Transactional
    public void asegurarParaSucursal(Sucursal sucursal) {
        // Branches with no id are skipped; otherwise a row is guaranteed to exist and the result
        // is discarded.
        if (sucursal == null || sucursal.getId() == null) {
            return;
        }
        obtenerOCrear(sucursal);
    }

    @Transactional
    public ConfiguracionAgenda guardar(LocalTime apertura, LocalTime cierre,
                                       boolean descansoActivo, LocalTime descansoInicio, LocalTime descansoFin,
                                       int minutosCita) {
        return guardar(apertura, cierre, descansoActivo, descansoInicio, descansoFin, minutosCita,
                cajaService.sucursalActual());
    }

    @Transactional
    public ConfiguracionAgenda guardar(LocalTime apertura, LocalTime cierre,
                                       boolean descansoActivo, LocalTime descansoInicio, LocalTime descansoFin,
                                       int minutosCita,
                                       Sucursal sucursal) {
        if (apertura == null || cierre == null) {
            throw new IllegalArgumentException("Indique apertura y cierre.");
        }
        if (!cierre.isAfter(apertura)) {
            throw new IllegalArgumentException("La hora de cierre debe ser posterior a la apertura.");
        }
        // Only 10, 15, 20 or 30 minute slots are accepted.
        if (minutosCita != 10 && minutosCita != 15 && minutosCita != 20 && minutosCita != 30) {
            throw new IllegalArgumentException("Duración de cita no válida.");
        }
        if (descansoActivo) {
            if (descansoInicio == null || descansoFin == null) {
                throw new IllegalArgumentException("Indique inicio y fin del descanso.");
            }
            if (descansoFin.isBefore(descansoInicio)) {
                throw new IllegalArgumentException("El fin del descanso debe ser ≥ al inicio.");
            }
            // The break may start exactly at opening but must end strictly before closing. With
            // 08:00–18:00, a break of 12:20–13:40 passes and one ending at 18:00 is rejected. A
            // zero-length break (fin equal to inicio) is allowed.
            if (descansoInicio.isBefore(apertura) || !descansoFin.isBefore(cierre)) {
                throw new IllegalArgumentException("El descanso debe quedar dentro del horario de apertura (antes del cierre).");
            }
        }
        // All validation runs before this call, so invalid input never creates a row for the
        // branch.
        ConfiguracionAgenda cfg = obtenerOCrear(sucursal);
        cfg.setHoraApertura(norm(apertura));
        cfg.setHoraCierre(norm(cierre));
        cfg.setDescansoActivo(descansoActivo);
        // With the break off, the stored times are reset to the same 12:20 and 13:40 used by
        // defaultsEnMemoria; estaEnDescanso ignores them while descansoActivo is false.
        cfg.setDescansoInicio(descansoActivo ? norm(descansoInicio) : LocalTime.of(12, 20));
        cfg.setDescansoFin(descansoActivo ? norm(descansoFin) : LocalTime.of(13, 40));
        cfg.setMinutosCita(minutosCita);
        return repository.save(cfg);
    }

    public List<LocalTime> horasDelDia() {
        return horasDelDia(obtener());
    }

    /**
     * Steps from the minute-truncated opening time by the slot length while before closing,
     * skipping slots inside the break. Example: 08:00–10:00, 20 minutes, break 09:00–09:20 gives
     * 08:00, 08:20, 08:40, 09:40, because both break ends are excluded.
     */
    public List<LocalTime> horasDelDia(ConfiguracionAgenda cfg) {
        if (cfg == null) {
            cfg = defaultsEnMemoria();
        }
        LocalTime apertura = cfg.getHoraApertura() != null ? cfg.getHoraApertura() : AgendaHorarios.INICIO;
        LocalTime cierre = cfg.getHoraCierre() != null ? cfg.getHoraCierre() : AgendaHorarios.FIN;
        // A non-positive stored slot length falls back to AgendaHorarios.MINUTOS_CITA (20), which
        // avoids an endless loop.
        int min = cfg.getMinutosCita() > 0 ? cfg.getMinutosCita() : AgendaHorarios.MINUTOS_CITA;
        List<LocalTime> horas = new ArrayList<>();
        for (LocalTime t = norm(apertura); t.isBefore(cierre); t = t.plusMinutes(min)) {
            if (!estaEnDescanso(cfg, t)) {
                horas.add(t);
            }
            // LocalTime wraps at midnight: with closing at 23:59, t at 23:50 plus 20 minutes gives
            // 00:10, which is still before closing, so this check ends the loop.
            if (!t.plusMinutes(min).isAfter(t)) {
                break;
            }
        }
        return horas;
    }

    public boolean esFranjaValida(LocalTime hora) {
        if (hora == null) {
            return false;
        }
        LocalTime n = norm(hora);
        // The whole slot list is rebuilt from the current branch's settings on every call; seconds
        // are dropped first, so 09:20:45 matches a 09:20 slot.
        return horasDelDia().contains(n);
    }

    public int minutosCita() {
        ConfiguracionAgenda cfg = obtener();
        return cfg.getMinutosCita() > 0 ? cfg.getMinutosCita() : AgendaHorarios.MINUTOS_CITA;
    }

    /**
     * The source is the principal branch's row, then the branch-less row, then any row, then
     * defaults. Only the schedule fields are copied onto a fresh object, so the caller's setId and
     * setSucursal never touch the source entity.
     */
    private ConfiguracionAgenda clonarDesdePrincipalODefaults() {
        Sucursal principal = sucursalService.principalOPrimera();
        ConfiguracionAgenda base = repository.findFirstBySucursalId(principal.getId())
                .or(() -> repository.findFirstBySucursalIsNull())
                .or(() -> repository.findAll().stream().findFirst())
                .orElseGet(this::defaultsEnMemoria);
        ConfiguracionAgenda c = defaultsEnMemoria();
        c.setHoraApertura(base.getHoraApertura());
        c.setHoraCierre(base.getHoraCierre());
        c.setDescansoActivo(base.isDescansoActivo());
        c.setDescansoInicio(base.getDescansoInicio());
        c.setDescansoFin(base.getDescansoFin());
        c.setMinutosCita(base.getMinutosCita());
        return c;
    }

    private boolean estaEnDescanso(ConfiguracionAgenda cfg, LocalTime t) {
        if (cfg == null || !cfg.isDescansoActivo() || cfg.getDescansoInicio() == null || cfg.getDescansoFin() == null) {
            return false;
        }
        LocalTime di = norm(cfg.getDescansoInicio());
        LocalTime df = norm(cfg.getDescansoFin());
        // Both ends count as break: a slot starting exactly at descansoFin is excluded.
        return !t.isBefore(di) && !t.isAfter(df);
    }

    /**
     * These defaults use AgendaHorarios values (08:00–18:00, 20 minutes) with a 12:20–13:40 break.
     * They are never saved here, except as the source copied by obtenerOCrear.
     */
    private ConfiguracionAgenda defaultsEnMemoria() {
        ConfiguracionAgenda c = new ConfiguracionAgenda();
        c.setHoraApertura(AgendaHorarios.INICIO);
        c.setHoraCierre(AgendaHorarios.FIN);
        c.setDescansoActivo(true);
        c.setDescansoInicio(LocalTime.of(12, 20));
        c.setDescansoFin(LocalTime.of(13, 40));
        c.setMinutosCita(AgendaHorarios.MINUTOS_CITA);
        return c;
    }

    /**
     * Drops seconds and nanoseconds, so stored times and slot comparisons use whole minutes.
     */
    private static LocalTime norm(LocalTime t) {
        return LocalTime.of(t.getHour(), t.getMinute());
    }
}
