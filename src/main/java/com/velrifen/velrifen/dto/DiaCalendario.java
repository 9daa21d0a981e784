/*
 * Immutable record of one calendar day: date, three flags, citas count.
 */
package com.velrifen.velrifen.dto;

import java.time.LocalDate;

public record DiaCalendario(
        LocalDate fecha,
        boolean delMes,
        boolean hoy,
        boolean seleccionado,
        long citas
) {
}
