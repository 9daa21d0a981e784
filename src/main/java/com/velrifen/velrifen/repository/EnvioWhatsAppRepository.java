/*
 * Spring Data JPA repository for EnvioWhatsApp sends.
 */
package com.velrifen.velrifen.repository;

import com.velrifen.velrifen.model.EnvioWhatsApp;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface EnvioWhatsAppRepository extends JpaRepository<EnvioWhatsApp, Long> {

    /**
     * Returns at most the 30 most recent sends, newest first.
     */
    List<EnvioWhatsApp> findTop30ByOrderByFechaHoraDesc();
}
