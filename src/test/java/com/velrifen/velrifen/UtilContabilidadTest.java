/*
 * Plain unit tests, with no Spring context, for the static helpers that decide Colombian business
 * days and holidays, compute a deferred collection date and format peso amounts.
 */
package com.velrifen.velrifen;

import static org.assertj.core.api.Assertions.assertThat;

import com.velrifen.velrifen.util.ContabilidadFormatUtils;
import com.velrifen.velrifen.util.DiasHabilesColombia;

import java.math.BigDecimal;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;

/** Calendario laboral de Colombia y formato de importes contables. */
class UtilContabilidadTest {

    @Test
    void festivosDeColombia() {
        // Christmas is a fixed holiday, and the day after it is a working day.
        assertThat(DiasHabilesColombia.esDiaHabil(LocalDate.of(2025, 12, 25))).isFalse();
        assertThat(DiasHabilesColombia.esDiaHabil(LocalDate.of(2025, 12, 26))).isTrue();
        // San José (miércoles 19 de marzo) se traslada al lunes 24
        assertThat(DiasHabilesColombia.esDiaHabil(LocalDate.of(2025, 3, 19))).isTrue();
        assertThat(DiasHabilesColombia.esDiaHabil(LocalDate.of(2025, 3, 24))).isFalse();
        // Pascua 2025: 20 de abril; Viernes Santo y Corpus Christi (lunes 23 de junio)
        assertThat(DiasHabilesColombia.esDiaHabil(LocalDate.of(2025, 4, 18))).isFalse();
        assertThat(DiasHabilesColombia.esDiaHabil(LocalDate.of(2025, 6, 23))).isFalse();
    }

    @Test
    void sistecreditoCobraA95DiasHabiles() {
        // The collection date is counted in business days, so weekends and holidays such as those
        // checked above are skipped.
        assertThat(DiasHabilesColombia.fechaCobroSistecredito(LocalDate.of(2025, 1, 2)))
                .isEqualTo(LocalDate.of(2025, 5, 22));
    }

    @Test
    void formatoDePesosYNulos() {
        // Amounts round to whole pesos, so 1234567.5 becomes 1.234.568, with dots as thousands
        // separators. A minus sign goes before the symbol, null prints as zero, and nz turns null
        // into zero.
        assertThat(ContabilidadFormatUtils.cop(new BigDecimal("1234567.5"))).isEqualTo("$ 1.234.568");
        assertThat(ContabilidadFormatUtils.cop(new BigDecimal("-1500"))).isEqualTo("-$ 1.500");
        assertThat(ContabilidadFormatUtils.cop(null)).isEqualTo("$ 0");
        assertThat(ContabilidadFormatUtils.nz(null)).isEqualByComparingTo("0");
        assertThat(ContabilidadFormatUtils.nz(BigDecimal.TEN)).isEqualByComparingTo("10");
    }
}
