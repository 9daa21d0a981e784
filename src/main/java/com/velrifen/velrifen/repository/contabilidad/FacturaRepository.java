/*
 * Queries invoices by date range, state, sale and patient, finds the one with the largest id, and
 * loads lines, patient and sale together in one query.
 */
package com.velrifen.velrifen.repository.contabilidad;

import com.velrifen.velrifen.model.contabilidad.EstadoFactura;
import com.velrifen.velrifen.model.contabilidad.Factura;

import java.time.LocalDate;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface FacturaRepository extends JpaRepository<Factura, Long> {

    /**
     * Returns the invoice with the largest id, or empty when no invoice exists.
     */
    Optional<Factura> findTopByOrderByIdDesc();

    boolean existsByNumero(String numero);

    List<Factura> findByFechaBetweenOrderByFechaHoraDesc(LocalDate desde, LocalDate hasta);

    /**
     * Counts invoices in a date range where both dates are inclusive.
     */
    long countByFechaBetween(LocalDate desde, LocalDate hasta);

    /**
     * Counts invoices in the inclusive date range whose alegraId is null or empty text.
     */
    @Query("""
            SELECT COUNT(f) FROM Factura f
            WHERE f.fecha >= :desde AND f.fecha <= :hasta
              AND (f.alegraId IS NULL OR f.alegraId = '')
            """)
    long countSinAlegraEntreFechas(@Param("desde") LocalDate desde, @Param("hasta") LocalDate hasta);

    long countByEstado(EstadoFactura estado);

    List<Factura> findTop50ByOrderByFechaHoraDesc();

    Optional<Factura> findByVentaId(Long ventaId);

    /** Facturas vinculadas a las ventas indicadas. */
    List<Factura> findByVentaIdIn(Collection<Long> ventaIds);

    List<Factura> findByPacienteIdAndEstadoOrderByFechaHoraDesc(Long pacienteId, EstadoFactura estado);

    /**
     * DISTINCT keeps a single invoice even though joining its lines returns one row per line.
     */
    @Query("""
            SELECT DISTINCT f FROM Factura f
            LEFT JOIN FETCH f.lineas
            LEFT JOIN FETCH f.paciente
            LEFT JOIN FETCH f.venta
            WHERE f.id = :id
            """)
    Optional<Factura> findByIdConDetalle(@Param("id") Long id);
}
