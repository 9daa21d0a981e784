/*
 * Spring Data JPA repository for pending license activations; each derived finder returns at most
 * one row, looked up by machine id or by sync token.
 */
package com.velrifen.velrifen.sync.repo;

import com.velrifen.velrifen.sync.model.LicenciaActivacionPendiente;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface LicenciaActivacionPendienteRepository extends JpaRepository<LicenciaActivacionPendiente, Long> {

    Optional<LicenciaActivacionPendiente> findByMachineId(String machineId);

    Optional<LicenciaActivacionPendiente> findBySyncToken(String syncToken);
}
