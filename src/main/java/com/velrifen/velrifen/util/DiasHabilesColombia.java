package com.velrifen.velrifen.util;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.HashSet;
import java.util.Set;

/**
 * Calendario laboral de Colombia: lunes a viernes sin festivos (fijos, Ley Emiliani y de Semana Santa).
 */
public final class DiasHabilesColombia {

    /** Sistecredito paga a la óptica a los 95 días hábiles. */
    private static final int DIAS_HABILES_SISTECREDITO = 95;

    private DiasHabilesColombia() {
    }

    public static boolean esDiaHabil(LocalDate fecha) {
        DayOfWeek dia = fecha.getDayOfWeek();
        if (dia == DayOfWeek.SATURDAY || dia == DayOfWeek.SUNDAY) {
            return false;
        }
        return !festivos(fecha.getYear()).contains(fecha);
    }

    /** Fecha de cobro Sistecredito: 95 días hábiles después de la aceptación. */
    public static LocalDate fechaCobroSistecredito(LocalDate aceptacion) {
        LocalDate d = aceptacion;
        int habiles = 0;
        while (habiles < DIAS_HABILES_SISTECREDITO) {
            d = d.plusDays(1);
            if (esDiaHabil(d)) {
                habiles++;
            }
        }
        return d;
    }

    /** Fecha de cobro Addi: un mes después de la aceptación, llevada al siguiente día hábil. */
    public static LocalDate fechaCobroAddi(LocalDate aceptacion) {
        LocalDate d = aceptacion.plusMonths(1);
        while (!esDiaHabil(d)) {
            d = d.plusDays(1);
        }
        return d;
    }

    private static Set<LocalDate> festivos(int anio) {
        Set<LocalDate> f = new HashSet<>();
        f.add(LocalDate.of(anio, 1, 1));
        f.add(LocalDate.of(anio, 5, 1));
        f.add(LocalDate.of(anio, 7, 20));
        f.add(LocalDate.of(anio, 8, 7));
        f.add(LocalDate.of(anio, 12, 8));
        f.add(LocalDate.of(anio, 12, 25));

        f.add(alLunes(LocalDate.of(anio, 1, 6)));
        f.add(alLunes(LocalDate.of(anio, 3, 19)));
        f.add(alLunes(LocalDate.of(anio, 6, 29)));
        f.add(alLunes(LocalDate.of(anio, 8, 15)));
        f.add(alLunes(LocalDate.of(anio, 10, 12)));
        f.add(alLunes(LocalDate.of(anio, 11, 1)));
        f.add(alLunes(LocalDate.of(anio, 11, 11)));

        LocalDate pascua = domingoDePascua(anio);
        f.add(pascua.minusDays(3));
        f.add(pascua.minusDays(2));
        f.add(pascua.plusDays(43));
        f.add(pascua.plusDays(64));
        f.add(pascua.plusDays(71));
        return f;
    }

    /** Ley Emiliani: el festivo se traslada al lunes siguiente (si no cae en lunes). */
    private static LocalDate alLunes(LocalDate fecha) {
        return fecha.with(TemporalAdjusters.nextOrSame(DayOfWeek.MONDAY));
    }

    /** Domingo de Pascua (algoritmo gregoriano anónimo). */
    private static LocalDate domingoDePascua(int anio) {
        int a = anio % 19;
        int b = anio / 100;
        int c = anio % 100;
        int d = b / 4;
        int e = b % 4;
        int f = (b + 8) / 25;
        int g = (b - f + 1) / 3;
        int h = (19 * a + b - d - g + 15) % 30;
        int i = c / 4;
        int k = c % 4;
        int l = (32 + 2 * e + 2 * i - h - k) % 7;
        int m = (a + 11 * h + 22 * l) / 451;
        int mes = (h + l - 7 * m + 114) / 31;
        int dia = ((h + l - 7 * m + 114) % 31) + 1;
        return LocalDate.of(anio, mes, dia);
    }
}
