/*
 * Reads sales warranties by patient, invoice, sale or work order, and splits them into current and
 * expired by comparing the end date with a given day. The fetching variants load patient and
 * invoice, plus the work order where joined, so the results can be read without further loads.
 */
package com.velrifen.velrifen.repository.contabilidad;

import com.velrifen.velrifen.model.contabilidad.GarantiaVenta;

import java.time.LocalDate;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface GarantiaVentaRepository extends JpaRepository<GarantiaVenta, Long> {

    List<GarantiaVenta> findByPacienteIdOrderByFechaFinDesc(Long pacienteId);

    /**
     * Left joins keep warranties that have no invoice or no work order.
     */
    @Query("""
            SELECT g FROM GarantiaVenta g
            LEFT JOIN FETCH g.paciente
            LEFT JOIN FETCH g.factura
            LEFT JOIN FETCH g.parteTrabajo
            WHERE g.paciente.id = :pacienteId
            ORDER BY g.fechaFin DESC
            """)
    List<GarantiaVenta> findByPacienteIdConDetalle(@Param("pacienteId") Long pacienteId);

    @Query("""
            SELECT g FROM GarantiaVenta g
            LEFT JOIN FETCH g.paciente
            LEFT JOIN FETCH g.factura
            LEFT JOIN FETCH g.parteTrabajo
            WHERE g.id = :id
            """)
    Optional<GarantiaVenta> findByIdConDetalle(@Param("id") Long id);

    List<GarantiaVenta> findByFacturaIdOrderByFechaFinDesc(Long facturaId);

    List<GarantiaVenta> findByVentaId(Long ventaId);

    List<GarantiaVenta> findByParteTrabajoId(Long parteTrabajoId);

    /**
     * A warranty that ends on hoy still counts as current; it moves to findVencidas only from the
     * next day.
     */
    @Query("""
            SELECT g FROM GarantiaVenta g
            LEFT JOIN FETCH g.paciente
            LEFT JOIN FETCH g.factura
            WHERE g.fechaFin >= :hoy
            ORDER BY g.fechaFin ASC
            """)
    List<GarantiaVenta> findVigentes(@Param("hoy") LocalDate hoy);

    /**
     * Takes end dates strictly before hoy, the complement of findVigentes, so each warranty with a
     * non-null end date falls in exactly one of the two lists; the two count methods follow the
     * same split.
     */
    @Query("""
            SELECT g FROM GarantiaVenta g
            LEFT JOIN FETCH g.paciente
            LEFT JOIN FETCH g.factura
            WHERE g.fechaFin < :hoy
            ORDER BY g.fechaFin DESC
            """)
    List<GarantiaVenta> findVencidas(@Param("hoy") LocalDate hoy);

    @Query("""
            SELECT g FROM GarantiaVenta g
            LEFT JOIN FETCH g.paciente
            LEFT JOIN FETCH g.factura
            ORDER BY g.fechaFin DESC
            """)
    List<GarantiaVenta> findAllConDetalle();

    /**
     * Pass the same day to both count methods to get totals that match findVigentes and
     * findVencidas.
     */
    long countByFechaFinGreaterThanEqual(LocalDate fecha);

    long countByFechaFinLessThan(LocalDate fecha);
}
