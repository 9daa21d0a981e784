/*
 * Spring Data JPA repository for local license nodes, with a lookup by machine id, per-tenant
 * counts, and listings ordered by first activation with the oldest first.
 */
package com.velrifen.velrifen.sync.repo;

import com.velrifen.velrifen.sync.model.LicenciaNodoLocal;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface LicenciaNodoLocalRepository extends JpaRepository<LicenciaNodoLocal, Long> {

    Optional<LicenciaNodoLocal> findByMachineId(String machineId);

    /**
     * Counts only rows whose activo flag is true, and matches the tenant slug exactly, case
     * included.
     */
    long countByTenantSlugAndActivoTrue(String tenantSlug);

    List<LicenciaNodoLocal> findByTenantSlugOrderByPrimeraActivacionAsc(String tenantSlug);

    List<LicenciaNodoLocal> findAllByOrderByPrimeraActivacionAsc();
}
