/*
 * Spring Data JPA repository that adds nothing to the inherited CRUD operations on
 * LicenciaLocalEstado rows, which are keyed by a String id.
 */
package com.velrifen.velrifen.sync.repo;

import com.velrifen.velrifen.sync.model.LicenciaLocalEstado;

import org.springframework.data.jpa.repository.JpaRepository;

public interface LicenciaLocalEstadoRepository extends JpaRepository<LicenciaLocalEstado, String> {
}
