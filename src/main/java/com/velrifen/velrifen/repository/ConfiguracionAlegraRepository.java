/*
 * Spring Data JPA repository for ConfiguracionAlegra, offering only the inherited CRUD methods.
 */
package com.velrifen.velrifen.repository;

import com.velrifen.velrifen.model.ConfiguracionAlegra;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ConfiguracionAlegraRepository extends JpaRepository<ConfiguracionAlegra, Long> {
}
