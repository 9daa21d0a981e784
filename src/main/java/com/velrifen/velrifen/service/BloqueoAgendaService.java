/*
 * Blocks and frees agenda slots for one day and branch by saving placeholder appointments in state
 * OCUPADA and deleting them later. Creation checks the time range against the slot grid from
 * AgendaConfigService and gathers the times already held by appointments in an occupying state. It
 * then saves one placeholder for each remaining slot in range. Release deletes the day's OCUPADA
 * appointments. The overloads without a branch take CajaService's current branch, and a null
 * branch or one without an id widens both operations to every branch's appointments on that date.
 */
package com.velrifen.velrifen.service;

import com.velrifen.velrifen.model.Cita;
import com.velrifen.velrifen.model.EstadoCita;
import com.velrifen.velrifen.model.Sucursal;
import com.velrifen.velrifen.repository.CitaRepository;
import com.velrifen.velrifen.service.contabilidad.CajaService;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Bloqueo de huecos por brigada u operativo con estado {@link EstadoCita#OCUPADA}.
 */
@Service
public class BloqueoAgendaService {

    /**
     * States that count as holding a slot; an appointment in any other state leaves its slot free
     * to be blocked.
     */
    private static final Set<EstadoCita> ESTADOS_QUE_OCUPAN = Set.of(
            EstadoCita.PROGRAMADA,
            EstadoCita.CONFIRMADA,
            EstadoCita.PENDIENTE_REVISION,
            EstadoCita.ATENDIDA,
            EstadoCita.OCUPADA
    );

    private final CitaRepository citaRepository;
    private final AgendaConfigService agendaConfigService;
    private final CajaService cajaService;

    /**
     * CajaService is injected lazily, so it is only resolved when an overload without a branch
     * calls it.
     */
    public BloqueoAgendaService(
            CitaRepository citaRepository,
            AgendaConfigService agendaConfigService,
            @Lazy CajaService cajaService) {
        this.citaRepository = citaRepository;
        this.agendaConfigService = agendaConfigService;
        this.cajaService = cajaService;
    }

    @Transactional
    public int crearBloqueoBrigada(LocalDate fecha, LocalTime horaDesde, LocalTime horaHasta) {
        return crearBloqueoBrigada(fecha, horaDesde, horaHasta, cajaService.sucursalActual());
    }

    /**
     * A validation failure here does not mark the transaction for rollback, so a caller's
     * enclosing transaction can still commit.
     */
    @Transactional(noRollbackFor = IllegalArgumentException.class)
    public int crearBloqueoBrigada(LocalDate fecha, LocalTime horaDesde, LocalTime horaHasta, Sucursal sucursal) {
        if (fecha == null) {
            throw new IllegalArgumentException("Indique la fecha de la brigada.");
        }
        if (horaDesde == null || horaHasta == null) {
            throw new IllegalArgumentException("Indique hora de inicio y fin.");
        }
        // Seconds and nanoseconds are dropped so the bounds compare cleanly with slot times, e.g.
        // 09:30:15 becomes 09:30.
        horaDesde = LocalTime.of(horaDesde.getHour(), horaDesde.getMinute());
        horaHasta = LocalTime.of(horaHasta.getHour(), horaHasta.getMinute());
        // Equal start and end is allowed and blocks that single slot.
        if (horaHasta.isBefore(horaDesde)) {
            throw new IllegalArgumentException("La hora de fin debe ser posterior o igual a la de inicio.");
        }
        if (!agendaConfigService.esFranjaValida(horaDesde) || !agendaConfigService.esFranjaValida(horaHasta)) {
            throw new IllegalArgumentException("Las horas deben coincidir con huecos de la agenda "
                    + "(cada " + agendaConfigService.minutosCita() + " min, fuera de descanso/cierre).");
        }

        List<Cita> delDia = citasDelDia(fecha, sucursal);
        Set<LocalTime> yaOcupadas = new HashSet<>();
        for (Cita c : delDia) {
            if (c.getHora() == null || c.getEstado() == null) {
                continue;
            }
            if (!ESTADOS_QUE_OCUPAN.contains(c.getEstado())) {
                continue;
            }
            // Truncated to the minute, like the bounds, so a stored 10:00:30 still matches the
            // 10:00 slot.
            yaOcupadas.add(LocalTime.of(c.getHora().getHour(), c.getHora().getMinute()));
        }

        List<Cita> nuevas = new ArrayList<>();
        for (LocalTime h : agendaConfigService.horasDelDia()) {
            // Both bounds are inclusive: 09:00–10:00 on a 30-minute grid covers 09:00, 09:30 and
            // 10:00, minus any already taken.
            if (h.isBefore(horaDesde) || h.isAfter(horaHasta)) {
                continue;
            }
            if (yaOcupadas.contains(h)) {
                continue;
            }
            Cita bloqueo = new Cita();
            bloqueo.setNombrePaciente("Ocupado");
            bloqueo.setFecha(fecha);
            bloqueo.setHora(h);
            bloqueo.setMotivo("Brigada");
            bloqueo.setTelefono(null);
            bloqueo.setDocumento(null);
            bloqueo.setEstado(EstadoCita.OCUPADA);
            bloqueo.setSucursal(sucursal);
            nuevas.add(bloqueo);
        }

        // Reached when every slot in range is taken or the range contains no slot, so nothing is
        // saved.
        if (nuevas.isEmpty()) {
            throw new IllegalArgumentException("No se pudo bloquear ningún hueco: ya están ocupados "
                    + "o el rango no tiene franjas.");
        }
        citaRepository.saveAll(nuevas);
        return nuevas.size();
    }

    @Transactional
    public int liberarOcupadosDelDia(LocalDate fecha) {
        return liberarOcupadosDelDia(fecha, cajaService.sucursalActual());
    }

    @Transactional
    public int liberarOcupadosDelDia(LocalDate fecha, Sucursal sucursal) {
        // A null date returns 0 without querying the repository.
        if (fecha == null) {
            return 0;
        }
        // Every OCUPADA appointment of the day is deleted, whatever its motivo, and other states
        // are kept.
        List<Cita> ocupados = citasDelDia(fecha, sucursal).stream()
                .filter(c -> c.getEstado() == EstadoCita.OCUPADA)
                .toList();
        citaRepository.deleteAll(ocupados);
        return ocupados.size();
    }

    private List<Cita> citasDelDia(LocalDate fecha, Sucursal sucursal) {
        // Without a branch id the query is not filtered by branch, so it sees appointments of all
        // branches.
        if (sucursal == null || sucursal.getId() == null) {
            return citaRepository.findByFechaOrderByHoraAsc(fecha);
        }
        return citaRepository.findByFechaAndSucursalIdOrderByHoraAsc(fecha, sucursal.getId());
    }
}
