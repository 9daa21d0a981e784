/*
 * Queries cash sessions by state, date and branch. These include counts, the latest session opened
 * or closed in a given state (as an Optional that is empty when none match) and the 20 most
 * recently opened sessions.
 */
package com.velrifen.velrifen.repository.contabilidad;

import com.velrifen.velrifen.model.contabilidad.EstadoSesionCaja;
import com.velrifen.velrifen.model.contabilidad.SesionCaja;

import java.time.LocalDate;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface SesionCajaRepository extends JpaRepository<SesionCaja, Long> {

    /**
     * Both ends of the date range are inclusive, the same as a BETWEEN.
     */
    @Query("""
            SELECT COUNT(s) FROM SesionCaja s
            WHERE s.estado = :estado
              AND s.fecha >= :desde AND s.fecha <= :hasta
            """)
    long countByEstadoAndFechaBetween(@Param("estado") EstadoSesionCaja estado,
                                      @Param("desde") LocalDate desde,
                                      @Param("hasta") LocalDate hasta);

    long countByEstado(EstadoSesionCaja estado);

    Optional<SesionCaja> findFirstByEstadoOrderByFechaAperturaDesc(EstadoSesionCaja estado);

    Optional<SesionCaja> findFirstByEstadoOrderByFechaCierreDesc(EstadoSesionCaja estado);

    Optional<SesionCaja> findFirstByEstadoAndSucursalIdOrderByFechaAperturaDesc(EstadoSesionCaja estado, Long sucursalId);

    Optional<SesionCaja> findFirstByEstadoAndSucursalIdOrderByFechaCierreDesc(EstadoSesionCaja estado, Long sucursalId);

    /**
     * Only considers sessions that have no branch at all.
     */
    Optional<SesionCaja> findFirstByEstadoAndSucursalIsNullOrderByFechaAperturaDesc(EstadoSesionCaja estado);

    /**
     * Returns at most 20 sessions, most recently opened first. Fewer come back if fewer exist.
     */
    List<SesionCaja> findTop20ByOrderByFechaAperturaDesc();

    List<SesionCaja> findTop20BySucursalIdOrderByFechaAperturaDesc(Long sucursalId);
}
