/*
 * Spring Data JPA repository for ConfiguracionWhatsApp, offering only the inherited CRUD methods.
 */
package com.velrifen.velrifen.repository;

import com.velrifen.velrifen.model.ConfiguracionWhatsApp;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ConfiguracionWhatsAppRepository extends JpaRepository<ConfiguracionWhatsApp, Long> {
}
