/*
 * Reads plans by codigo or lists them by orden ascending; activo is an Integer column, so the
 * filter matches exactly the value passed.
 */
package com.velrifen.velrifen.repository.saas;

import com.velrifen.velrifen.model.saas.PlanSaas;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PlanSaasRepository extends JpaRepository<PlanSaas, Long> {

    Optional<PlanSaas> findByCodigo(String codigo);

    List<PlanSaas> findByActivoOrderByOrdenAsc(Integer activo);

    List<PlanSaas> findAllByOrderByOrdenAsc();
}
