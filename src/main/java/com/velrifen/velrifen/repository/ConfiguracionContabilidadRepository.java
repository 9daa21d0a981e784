/*
 * Spring Data JPA repository for ConfiguracionContabilidad, offering only the inherited CRUD
 * methods.
 */
package com.velrifen.velrifen.repository;

import com.velrifen.velrifen.model.ConfiguracionContabilidad;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ConfiguracionContabilidadRepository extends JpaRepository<ConfiguracionContabilidad, Long> {
}
