/*
 * Stores card reconciliations keyed by sale date and an optional branch. Each existence check and
 * each lookup has one form for a given branch id and another for rows with no branch. Range
 * queries list the reconciliations or sum their commissions over sale dates.
 */
package com.velrifen.velrifen.repository.contabilidad;

import com.velrifen.velrifen.model.contabilidad.ConciliacionTarjetaBold;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ConciliacionTarjetaBoldRepository extends JpaRepository<ConciliacionTarjetaBold, Long> {

    boolean existsByFechaVentaAndSucursalId(LocalDate fechaVenta, Long sucursalId);

    boolean existsByFechaVentaAndSucursalIsNull(LocalDate fechaVenta);

    Optional<ConciliacionTarjetaBold> findByFechaVentaAndSucursalId(LocalDate fechaVenta, Long sucursalId);

    Optional<ConciliacionTarjetaBold> findByFechaVentaAndSucursalIsNull(LocalDate fechaVenta);

    /**
     * Includes both ends of the range and lists the newest sale date first.
     */
    List<ConciliacionTarjetaBold> findByFechaVentaBetweenOrderByFechaVentaDesc(LocalDate desde, LocalDate hasta);

    /**
     * Both bounds are inclusive, and the sum returns zero instead of null when no row falls in the
     * range.
     */
    @Query("""
            SELECT COALESCE(SUM(c.comision), 0) FROM ConciliacionTarjetaBold c
            WHERE c.fechaVenta BETWEEN :desde AND :hasta
            """)
    BigDecimal sumComisionEntre(@Param("desde") LocalDate desde, @Param("hasta") LocalDate hasta);
}
