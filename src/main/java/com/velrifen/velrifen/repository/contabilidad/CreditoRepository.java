/*
 * Finds the credit of a sale, lists credits by state with the nearest deadline first, and totals
 * or counts them by state.
 */
package com.velrifen.velrifen.repository.contabilidad;

import com.velrifen.velrifen.model.contabilidad.Credito;
import com.velrifen.velrifen.model.contabilidad.EstadoCredito;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface CreditoRepository extends JpaRepository<Credito, Long> {

    Optional<Credito> findByVentaId(Long ventaId);

    List<Credito> findByEstadoInOrderByFechaLimiteAsc(List<EstadoCredito> estados);

    /**
     * Adds up the pending balances of credits in the ACTIVO and VENCIDO states only; the result is
     * zero when there are none.
     */
    @Query("SELECT COALESCE(SUM(c.saldoPendiente), 0) FROM Credito c WHERE c.estado IN ('ACTIVO', 'VENCIDO')")
    BigDecimal sumSaldoPendiente();

    /**
     * Returns only deadlines strictly before the date, so a credit whose deadline equals the date
     * is not returned.
     */
    List<Credito> findByEstadoAndFechaLimiteBefore(EstadoCredito estado, LocalDate fecha);

    long countByEstado(EstadoCredito estado);
}
