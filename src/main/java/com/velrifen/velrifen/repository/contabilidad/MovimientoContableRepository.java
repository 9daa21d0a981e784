/*
 * Reads and totals accounting movements through Spring Data JPA. Derived finders list movements by
 * date range, by cash session or by a reference pair. JPQL queries sum importe by period, movement
 * types, payment method and branch. Every sum wraps SUM in COALESCE, so when nothing matches the
 * result is 0 rather than null. Branch filters go through the movement's cash session, so a
 * movement with no session never counts toward any branch total.
 */
package com.velrifen.velrifen.repository.contabilidad;

import com.velrifen.velrifen.model.contabilidad.MetodoPagoContable;
import com.velrifen.velrifen.model.contabilidad.MovimientoContable;
import com.velrifen.velrifen.model.contabilidad.TipoMovimientoContable;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface MovimientoContableRepository extends JpaRepository<MovimientoContable, Long> {

    /**
     * Both dates are inclusive. Rows are filtered on fecha but ordered on fechaHora, newest first.
     */
    List<MovimientoContable> findByFechaBetweenOrderByFechaHoraDesc(LocalDate from, LocalDate to);

    /** Salidas del periodo, con el usuario cargado en la misma consulta. */
    @Query("""
            SELECT m FROM MovimientoContable m
            LEFT JOIN FETCH m.usuario
            WHERE m.fecha BETWEEN :desde AND :hasta
              AND m.tipo IN :tipos
              AND (:metodo IS NULL OR m.metodoPago = :metodo)
            ORDER BY m.fechaHora DESC
            """)
    List<MovimientoContable> findSalidas(
            @Param("desde") LocalDate desde,
            @Param("hasta") LocalDate hasta,
            @Param("tipos") List<TipoMovimientoContable> tipos,
            @Param("metodo") MetodoPagoContable metodo);

    /**
     * Sums movements of the given types over the inclusive range, across all branches and payment
     * methods. A period with no matching movements returns 0.
     */
    @Query("SELECT COALESCE(SUM(m.importe), 0) FROM MovimientoContable m WHERE m.fecha BETWEEN :desde AND :hasta AND m.tipo IN :tipos")
    BigDecimal sumImportePorTipos(@Param("desde") LocalDate desde, @Param("hasta") LocalDate hasta, @Param("tipos") List<TipoMovimientoContable> tipos);

    /**
     * Same sum as sumImportePorTipos, limited to movements whose session belongs to the given
     * branch.
     */
    @Query("""
            SELECT COALESCE(SUM(m.importe), 0) FROM MovimientoContable m
            WHERE m.fecha BETWEEN :desde AND :hasta
              AND m.tipo IN :tipos
              AND m.sesionCaja IS NOT NULL
              AND m.sesionCaja.sucursal.id = :sucursalId
            """)
    BigDecimal sumImportePorTiposYSucursal(
            @Param("desde") LocalDate desde,
            @Param("hasta") LocalDate hasta,
            @Param("tipos") List<TipoMovimientoContable> tipos,
            @Param("sucursalId") Long sucursalId);

    /**
     * Uses plain equality on metodoPago, so movements with no payment method are left out. A null
     * metodo argument matches no rows, because an equality test against null is never true in
     * JPQL.
     */
    @Query("""
            SELECT COALESCE(SUM(m.importe), 0) FROM MovimientoContable m
            WHERE m.fecha BETWEEN :desde AND :hasta
              AND m.tipo IN :tipos
              AND m.metodoPago = :metodo
            """)
    BigDecimal sumImportePorTiposYMetodo(
            @Param("desde") LocalDate desde,
            @Param("hasta") LocalDate hasta,
            @Param("tipos") List<TipoMovimientoContable> tipos,
            @Param("metodo") MetodoPagoContable metodo);

    @Query("""
            SELECT COALESCE(SUM(m.importe), 0) FROM MovimientoContable m
            WHERE m.fecha BETWEEN :desde AND :hasta
              AND m.tipo IN :tipos
              AND m.metodoPago = :metodo
              AND m.sesionCaja IS NOT NULL
              AND m.sesionCaja.sucursal.id = :sucursalId
            """)
    BigDecimal sumImportePorTiposYMetodoYSucursal(
            @Param("desde") LocalDate desde,
            @Param("hasta") LocalDate hasta,
            @Param("tipos") List<TipoMovimientoContable> tipos,
            @Param("metodo") MetodoPagoContable metodo,
            @Param("sucursalId") Long sucursalId);

    /**
     * Unlike sumImportePorTiposYMetodo, this also counts movements whose metodoPago is null. For
     * example, with matching movements of 100 (no method), 50 (the given method) and 30 (another
     * method), the sum is 150.
     */
    @Query("""
            SELECT COALESCE(SUM(m.importe), 0) FROM MovimientoContable m
            WHERE m.fecha BETWEEN :desde AND :hasta
              AND m.tipo IN :tipos
              AND (m.metodoPago IS NULL OR m.metodoPago = :metodo)
            """)
    BigDecimal sumImporteEfectivoPorTipos(
            @Param("desde") LocalDate desde,
            @Param("hasta") LocalDate hasta,
            @Param("tipos") List<TipoMovimientoContable> tipos,
            @Param("metodo") MetodoPagoContable metodo);

    /**
     * Branch-limited form of sumImporteEfectivoPorTipos, so movements with a null method are
     * counted here as well.
     */
    @Query("""
            SELECT COALESCE(SUM(m.importe), 0) FROM MovimientoContable m
            WHERE m.fecha BETWEEN :desde AND :hasta
              AND m.tipo IN :tipos
              AND (m.metodoPago IS NULL OR m.metodoPago = :metodo)
              AND m.sesionCaja IS NOT NULL
              AND m.sesionCaja.sucursal.id = :sucursalId
            """)
    BigDecimal sumImporteEfectivoPorTiposYSucursal(
            @Param("desde") LocalDate desde,
            @Param("hasta") LocalDate hasta,
            @Param("tipos") List<TipoMovimientoContable> tipos,
            @Param("metodo") MetodoPagoContable metodo,
            @Param("sucursalId") Long sucursalId);

    /**
     * Has no date bounds, so the total covers every recorded movement of these types paid with the
     * given method.
     */
    @Query("""
            SELECT COALESCE(SUM(m.importe), 0) FROM MovimientoContable m
            WHERE m.tipo IN :tipos
              AND m.metodoPago = :metodo
            """)
    BigDecimal sumImportePorTiposYMetodoTodo(
            @Param("tipos") List<TipoMovimientoContable> tipos,
            @Param("metodo") MetodoPagoContable metodo);

    /**
     * All-time total limited to one branch through the movement's cash session.
     */
    @Query("""
            SELECT COALESCE(SUM(m.importe), 0) FROM MovimientoContable m
            WHERE m.tipo IN :tipos
              AND m.metodoPago = :metodo
              AND m.sesionCaja IS NOT NULL
              AND m.sesionCaja.sucursal.id = :sucursalId
            """)
    BigDecimal sumImportePorTiposYMetodoTodoYSucursal(
            @Param("tipos") List<TipoMovimientoContable> tipos,
            @Param("metodo") MetodoPagoContable metodo,
            @Param("sucursalId") Long sucursalId);

    /**
     * Returns a session's movements oldest first, in the order they were recorded.
     */
    List<MovimientoContable> findBySesionCajaIdOrderByFechaHoraAsc(Long sesionCajaId);

    /**
     * Matches on both values together; either one alone is not enough.
     */
    List<MovimientoContable> findByReferenciaTipoAndReferenciaId(String referenciaTipo, Long referenciaId);

    /**
     * Removes every movement that matches the pair, and does nothing when none match.
     */
    void deleteByReferenciaTipoAndReferenciaId(String referenciaTipo, Long referenciaId);

    /**
     * Each row is an Object[] of year, month and sum, ordered by year and then month, using the
     * database's YEAR and MONTH functions. A month with no movements produces no row.
     */
    @Query("""
            SELECT FUNCTION('YEAR', m.fecha), FUNCTION('MONTH', m.fecha), COALESCE(SUM(m.importe), 0)
            FROM MovimientoContable m
            WHERE m.tipo IN :tipos
            GROUP BY FUNCTION('YEAR', m.fecha), FUNCTION('MONTH', m.fecha)
            ORDER BY FUNCTION('YEAR', m.fecha), FUNCTION('MONTH', m.fecha)
            """)
    List<Object[]> sumImporteAgrupadoPorAnioMes(@Param("tipos") List<TipoMovimientoContable> tipos);
}
