/*
 * Records uses of a sales warranty. Callers can count the uses or list them newest first, either
 * plain or with the user loaded in the same query.
 */
package com.velrifen.velrifen.repository.contabilidad;

import com.velrifen.velrifen.model.contabilidad.GarantiaUso;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface GarantiaUsoRepository extends JpaRepository<GarantiaUso, Long> {

    long countByGarantiaVentaId(Long garantiaVentaId);

    List<GarantiaUso> findByGarantiaVentaIdOrderByFechaHoraDesc(Long garantiaVentaId);

    /**
     * The left join keeps uses that have no user.
     */
    @Query("""
            SELECT u FROM GarantiaUso u
            LEFT JOIN FETCH u.usuario
            WHERE u.garantiaVenta.id = :garantiaId
            ORDER BY u.fechaHora DESC
            """)
    List<GarantiaUso> findDetallePorGarantia(@Param("garantiaId") Long garantiaId);
}
