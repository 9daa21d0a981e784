package com.velrifen.velrifen.service;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

/**
 * Franjas horarias base de la agenda.
 */
public final class AgendaHorarios {

    public static final LocalTime INICIO = LocalTime.of(8, 0);
    public static final LocalTime FIN = LocalTime.of(18, 0);
    public static final int MINUTOS_CITA = 20;

    private AgendaHorarios() {
    }

    /** Horas de inicio válidas desde INICIO hasta FIN (exclusivo), cada MINUTOS_CITA. */
    @Deprecated
    public static List<LocalTime> horasDelDia() {
        return horasHastaCierre(INICIO, FIN, MINUTOS_CITA);
    }

    /**
     * Returns an empty list for null bounds or a non-positive step. cierreExclusivo is never a
     * slot: 08:00–18:00 every 20 minutes gives 30 slots, the last at 17:40.
     */
    public static List<LocalTime> horasHastaCierre(LocalTime inicio, LocalTime cierreExclusivo, int minutos) {
        List<LocalTime> horas = new ArrayList<>();
        if (inicio == null || cierreExclusivo == null || minutos <= 0) {
            return horas;
        }
        for (LocalTime t = inicio; t.isBefore(cierreExclusivo); t = t.plusMinutes(minutos)) {
            horas.add(t);
        }
        return horas;
    }

    /** Comprueba si la hora coincide exactamente con una franja (HH:mm). */
    @Deprecated
    public static boolean esFranjaValida(LocalTime hora) {
        // Checks against the fixed default range, not a branch's stored configuration.
        return hora != null && horasDelDia().contains(LocalTime.of(hora.getHour(), hora.getMinute()));
    }
}
