/*
 * Spring Data JPA repository for ParteTrabajo work orders. It covers lookups, lists of active and
 * delivered orders, and the lab-payment balance. The JPQL lists fetch the patient and the external
 * lab in the same query. The pending-payment list and the sum share one filter, so the total
 * equals the balance of the rows listed.
 */
package com.velrifen.velrifen.repository;

import com.velrifen.velrifen.model.EstadoParteTrabajo;
import com.velrifen.velrifen.model.ParteTrabajo;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ParteTrabajoRepository extends JpaRepository<ParteTrabajo, Long> {

    /**
     * LEFT fetch joins load the patient, the venta and its factura together, and still return
     * partes with no venta.
     */
    @Query("""
        SELECT pt FROM ParteTrabajo pt
        LEFT JOIN FETCH pt.paciente
        LEFT JOIN FETCH pt.venta v
        LEFT JOIN FETCH v.factura
        WHERE pt.id = :id
        """)
    Optional<ParteTrabajo> findWithVentaById(@Param("id") Long id);

    /**
     * Reads only the venta id without loading the parte. The result is empty when no parte matches
     * or it has no venta.
     */
    @Query("SELECT pt.venta.id FROM ParteTrabajo pt WHERE pt.id = :id")
    Optional<Long> findVentaIdByParteId(@Param("id") Long id);

    /**
     * The inner JOIN FETCH on paciente leaves out partes without a patient. Results are ordered by
     * planned pickup date, earliest first.
     */
    @Query("SELECT pt FROM ParteTrabajo pt JOIN FETCH pt.paciente LEFT JOIN FETCH pt.laboratorioExterno WHERE pt.estado IN :estados ORDER BY pt.fechaRecogidaPrevista ASC")
    List<ParteTrabajo> findActivosConPaciente(@Param("estados") List<EstadoParteTrabajo> estados);

    /**
     * Searches the partes in the given states by case-insensitive substring over the patient's
     * name, surname, full name, cc and phone, and over the order and invoice numbers. The
     * full-name concatenation lets "ana lopez" match across two fields.
     */
    @Query("""
        SELECT pt FROM ParteTrabajo pt
        JOIN FETCH pt.paciente p
        LEFT JOIN FETCH pt.laboratorioExterno
        WHERE pt.estado IN :estados
          AND (
                LOWER(COALESCE(p.nombre, '')) LIKE LOWER(CONCAT('%', :q, '%'))
             OR LOWER(COALESCE(p.apellidos, '')) LIKE LOWER(CONCAT('%', :q, '%'))
             OR LOWER(CONCAT(COALESCE(p.nombre, ''), ' ', COALESCE(p.apellidos, ''))) LIKE LOWER(CONCAT('%', :q, '%'))
             OR LOWER(COALESCE(p.cc, '')) LIKE LOWER(CONCAT('%', :q, '%'))
             OR LOWER(COALESCE(p.telefono, '')) LIKE LOWER(CONCAT('%', :q, '%'))
             OR LOWER(COALESCE(pt.numeroOrden, '')) LIKE LOWER(CONCAT('%', :q, '%'))
             OR LOWER(COALESCE(pt.numeroFactura, '')) LIKE LOWER(CONCAT('%', :q, '%'))
          )
        ORDER BY pt.fechaRecogidaPrevista ASC
        """)
    List<ParteTrabajo> buscarActivos(@Param("estados") List<EstadoParteTrabajo> estados,
                                     @Param("q") String q);

    /**
     * Derived version of the active list that does not fetch the patient or the lab.
     */
    List<ParteTrabajo> findByEstadoInOrderByFechaRecogidaPrevistaAsc(List<EstadoParteTrabajo> estados);

    /**
     * Before is strict: partes due exactly on fecha are left out, so passing today returns only
     * those already overdue.
     */
    List<ParteTrabajo> findByEstadoAndFechaRecogidaPrevistaBeforeOrderByFechaRecogidaPrevistaAsc(
            EstadoParteTrabajo estado,
            LocalDate fecha
    );

    /**
     * Most recent delivery first, with the id breaking ties on the same delivery date.
     */
    @Query("SELECT pt FROM ParteTrabajo pt JOIN FETCH pt.paciente LEFT JOIN FETCH pt.laboratorioExterno WHERE pt.estado = :estado ORDER BY pt.fechaEntrega DESC, pt.id DESC")
    List<ParteTrabajo> findEntregadosConPaciente(@Param("estado") EstadoParteTrabajo estado);

    /**
     * Same search fields as buscarActivos, but for a single state and in delivery order.
     */
    @Query("""
        SELECT pt FROM ParteTrabajo pt
        JOIN FETCH pt.paciente p
        LEFT JOIN FETCH pt.laboratorioExterno
        WHERE pt.estado = :estado
          AND (
                LOWER(COALESCE(p.nombre, '')) LIKE LOWER(CONCAT('%', :q, '%'))
             OR LOWER(COALESCE(p.apellidos, '')) LIKE LOWER(CONCAT('%', :q, '%'))
             OR LOWER(CONCAT(COALESCE(p.nombre, ''), ' ', COALESCE(p.apellidos, ''))) LIKE LOWER(CONCAT('%', :q, '%'))
             OR LOWER(COALESCE(p.cc, '')) LIKE LOWER(CONCAT('%', :q, '%'))
             OR LOWER(COALESCE(p.telefono, '')) LIKE LOWER(CONCAT('%', :q, '%'))
             OR LOWER(COALESCE(pt.numeroOrden, '')) LIKE LOWER(CONCAT('%', :q, '%'))
             OR LOWER(COALESCE(pt.numeroFactura, '')) LIKE LOWER(CONCAT('%', :q, '%'))
          )
        ORDER BY pt.fechaEntrega DESC, pt.id DESC
        """)
    List<ParteTrabajo> buscarEntregados(@Param("estado") EstadoParteTrabajo estado,
                                        @Param("q") String q);

    List<ParteTrabajo> findByVentaId(Long ventaId);

    List<ParteTrabajo> findByPacienteId(Long pacienteId);

    long countByEstado(EstadoParteTrabajo estado);

    long countByEstadoIn(List<EstadoParteTrabajo> estados);

    /**
     * Partes with a positive lab cost that is not yet fully paid, where a null payment counts as
     * unpaid; newest created first.
     */
    @Query("""
        SELECT pt FROM ParteTrabajo pt
        JOIN FETCH pt.paciente
        LEFT JOIN FETCH pt.laboratorioExterno
        WHERE pt.costeLaboratorio IS NOT NULL
          AND pt.costeLaboratorio > 0
          AND (pt.pagadoLaboratorio IS NULL OR pt.pagadoLaboratorio < pt.costeLaboratorio)
        ORDER BY pt.fechaCreacion DESC, pt.id DESC
        """)
    List<ParteTrabajo> findPendientesPagoLaboratorio();

    /**
     * Sums cost minus paid over the same rows. For example, cost 100 with 40 paid plus cost 50
     * with null paid gives 60 + 50 = 110. Rows that are fully paid or overpaid are excluded, so
     * they never reduce the total. No rows yields 0.
     */
    @Query("""
        SELECT COALESCE(SUM(pt.costeLaboratorio - COALESCE(pt.pagadoLaboratorio, 0)), 0)
        FROM ParteTrabajo pt
        WHERE pt.costeLaboratorio IS NOT NULL
          AND pt.costeLaboratorio > 0
          AND (pt.pagadoLaboratorio IS NULL OR pt.pagadoLaboratorio < pt.costeLaboratorio)
        """)
    BigDecimal sumSaldoPendienteLaboratorio();

    /**
     * The patient's partes except those in the state passed as anulado, newest first; the patient
     * itself is not fetched.
     */
    @Query("""
        SELECT pt FROM ParteTrabajo pt
        LEFT JOIN FETCH pt.laboratorioExterno
        WHERE pt.paciente.id = :pacienteId
          AND pt.estado <> :anulado
        ORDER BY pt.fechaCreacion DESC, pt.id DESC
        """)
    List<ParteTrabajo> findByPacienteIdParaPortal(
            @Param("pacienteId") Long pacienteId,
            @Param("anulado") EstadoParteTrabajo anulado);
}
