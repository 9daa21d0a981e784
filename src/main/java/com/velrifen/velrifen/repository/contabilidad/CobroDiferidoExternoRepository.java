/*
 * Lists deferred collections in a given state by earliest scheduled collection date first, or
 * lists the collections of one sale in id order.
 */
package com.velrifen.velrifen.repository.contabilidad;

import com.velrifen.velrifen.model.contabilidad.CobroDiferidoExterno;
import com.velrifen.velrifen.model.contabilidad.EstadoCobroDiferido;

import java.time.LocalDate;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CobroDiferidoExternoRepository extends JpaRepository<CobroDiferidoExterno, Long> {

    List<CobroDiferidoExterno> findByEstadoOrderByFechaCobroProgramadaAsc(EstadoCobroDiferido estado);

    /**
     * Includes collections scheduled on the given date as well as earlier ones, so passing today
     * returns everything due up to and including today.
     */
    List<CobroDiferidoExterno> findByEstadoAndFechaCobroProgramadaLessThanEqualOrderByFechaCobroProgramadaAsc(
            EstadoCobroDiferido estado, LocalDate fecha);

    List<CobroDiferidoExterno> findByVentaIdOrderByIdAsc(Long ventaId);
}
