/*
 * Spring Data JPA repository for ConfiguracionCorreo, offering only the inherited CRUD methods.
 */
package com.velrifen.velrifen.repository;

import com.velrifen.velrifen.model.ConfiguracionCorreo;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ConfiguracionCorreoRepository extends JpaRepository<ConfiguracionCorreo, Long> {
}
