/*
 * Spring Data JPA repository for BrigadaRecurrente rows. It looks them up per sucursal or with no
 * sucursal, with or without the active flag.
 */
package com.velrifen.velrifen.repository;

import com.velrifen.velrifen.model.BrigadaRecurrente;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface BrigadaRecurrenteRepository extends JpaRepository<BrigadaRecurrente, Long> {

    /**
     * findFirst returns at most one row even if several match; no order is given, so which one
     * comes back is not fixed.
     */
    Optional<BrigadaRecurrente> findFirstBySucursalIdAndActivoTrue(Long sucursalId);

    Optional<BrigadaRecurrente> findFirstBySucursalId(Long sucursalId);

    Optional<BrigadaRecurrente> findFirstBySucursalIsNullAndActivoTrue();

    Optional<BrigadaRecurrente> findFirstBySucursalIsNull();

    List<BrigadaRecurrente> findByActivoTrue();
}
