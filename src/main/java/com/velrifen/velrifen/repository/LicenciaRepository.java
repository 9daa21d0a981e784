package com.velrifen.velrifen.repository;

import com.velrifen.velrifen.model.Licencia;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Spring Data JPA repository for Licencia.
 */
public interface LicenciaRepository extends JpaRepository<Licencia, Long> {

    /**
     * Has no criteria and no order, so it returns an arbitrary single row, or empty when the table
     * is empty.
     */
    Optional<Licencia> findFirstBy();
}
