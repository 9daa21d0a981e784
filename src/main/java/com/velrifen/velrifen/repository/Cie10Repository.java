/*
 * Spring Data JPA repository for the Cie10 code catalogue.
 */
package com.velrifen.velrifen.repository;

import com.velrifen.velrifen.model.Cie10;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface Cie10Repository extends JpaRepository<Cie10, Long> {

    Optional<Cie10> findByCodigoIgnoreCase(String codigo);

    /**
     * The Or splits into two conditions, each of which requires activo, so inactive codes never
     * match; at most 10 rows come back, in no fixed order.
     */
    List<Cie10> findTop10ByActivoTrueAndCodigoContainingIgnoreCaseOrActivoTrueAndPatologiaContainingIgnoreCase(
            String codigo, String patologia);
}
