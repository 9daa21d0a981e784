/*
 * Reads sales and totals their amounts. It has day and range listings, a per-patient count, a sum
 * of total over a range (overall or for one branch), a count of invoiced sales and a per-month
 * series. The range queries use inclusive BETWEEN on fecha. The sums use COALESCE, so an empty
 * period yields 0.
 */
package com.velrifen.velrifen.repository.contabilidad;

import com.velrifen.velrifen.model.contabilidad.Venta;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface VentaRepository extends JpaRepository<Venta, Long> {

    List<Venta> findByFechaBetweenOrderByFechaHoraDesc(LocalDate from, LocalDate to);

    /**
     * Covers a single day, newest first by fechaHora.
     */
    List<Venta> findByFechaOrderByFechaHoraDesc(LocalDate fecha);

    List<Venta> findByFechaAndSucursalIdOrderByFechaHoraDesc(LocalDate fecha, Long sucursalId);

    /**
     * Counts every sale linked to the patient, regardless of date.
     */
    long countByPacienteId(Long pacienteId);

    @Query("""
            SELECT COALESCE(SUM(v.total), 0) FROM Venta v
            WHERE v.fecha BETWEEN :desde AND :hasta
            """)
    BigDecimal sumTotalEntreFechas(@Param("desde") LocalDate desde, @Param("hasta") LocalDate hasta);

    @Query("""
            SELECT COALESCE(SUM(v.total), 0) FROM Venta v
            WHERE v.fecha BETWEEN :desde AND :hasta
              AND v.sucursal.id = :sucursalId
            """)
    BigDecimal sumTotalEntreFechasPorSucursal(
            @Param("desde") LocalDate desde,
            @Param("hasta") LocalDate hasta,
            @Param("sucursalId") Long sucursalId);

    /**
     * Only counts sales that have a factura. A null sucursalId turns off the branch filter and
     * counts all branches.
     */
    @Query("""
            SELECT COUNT(v) FROM Venta v
            WHERE v.fecha BETWEEN :desde AND :hasta
              AND v.factura IS NOT NULL
              AND (:sucursalId IS NULL OR v.sucursal.id = :sucursalId)
            """)
    long countVentasConFacturaEntre(
            @Param("desde") LocalDate desde,
            @Param("hasta") LocalDate hasta,
            @Param("sucursalId") Long sucursalId);

    /** Ventas del periodo con sus líneas y productos cargados en una sola consulta. */
    @Query("""
            SELECT DISTINCT v FROM Venta v
            LEFT JOIN FETCH v.lineas l
            LEFT JOIN FETCH l.producto
            WHERE v.fecha BETWEEN :desde AND :hasta
            """)
    List<Venta> findConLineasYProductoPorPeriodo(@Param("desde") LocalDate desde, @Param("hasta") LocalDate hasta);

    /**
     * Returns rows of year, month and summed total over all sales, ordered chronologically. A
     * month with no sales produces no row.
     */
    @Query("""
            SELECT FUNCTION('YEAR', v.fecha), FUNCTION('MONTH', v.fecha), COALESCE(SUM(v.total), 0)
            FROM Venta v
            GROUP BY FUNCTION('YEAR', v.fecha), FUNCTION('MONTH', v.fecha)
            ORDER BY FUNCTION('YEAR', v.fecha), FUNCTION('MONTH', v.fecha)
            """)
    List<Object[]> sumTotalAgrupadoPorAnioMes();
}
