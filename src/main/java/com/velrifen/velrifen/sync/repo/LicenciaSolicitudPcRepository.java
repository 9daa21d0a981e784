/*
 * Spring Data JPA repository for PC license requests, with a lookup by machine id, listings
 * ordered by most recent contact, and a delete by machine id.
 */
package com.velrifen.velrifen.sync.repo;

import com.velrifen.velrifen.sync.model.LicenciaSolicitudPc;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface LicenciaSolicitudPcRepository extends JpaRepository<LicenciaSolicitudPc, Long> {

    Optional<LicenciaSolicitudPc> findByMachineId(String machineId);

    List<LicenciaSolicitudPc> findAllByOrderByUltimoContactoDesc();

    /**
     * Unlike countByTenantSlug in the node repository, this slug match ignores case; the most
     * recent contact comes first.
     */
    List<LicenciaSolicitudPc> findByTenantSlugIgnoreCaseOrderByUltimoContactoDesc(String tenantSlug);

    /**
     * Derived delete: Spring Data loads the matching rows and removes each one, which needs an
     * active transaction.
     */
    void deleteByMachineId(String machineId);
}
