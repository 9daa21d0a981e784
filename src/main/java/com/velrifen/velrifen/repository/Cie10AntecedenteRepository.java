/*
 * Spring Data JPA repository for Cie10Antecedente codes, searched by substring of description or
 * code, or matched exactly on code.
 */
package com.velrifen.velrifen.repository;

import com.velrifen.velrifen.model.Cie10Antecedente;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface Cie10AntecedenteRepository extends JpaRepository<Cie10Antecedente, Long> {

    /**
     * Containing wraps the argument in wildcards, and IgnoreCase lowers both sides before
     * comparing.
     */
    List<Cie10Antecedente> findByDescripcionContainingIgnoreCase(String descripcion);

    List<Cie10Antecedente> findByCodigoContainingIgnoreCase(String codigo);

    Optional<Cie10Antecedente> findByCodigoIgnoreCase(String codigo);
}
