/*
 * Queries OpticaSaas records: by slug, all of them newest first, counts per state, and free trials
 * ending before a given date.
 */
package com.velrifen.velrifen.repository.saas;

import com.velrifen.velrifen.model.saas.EstadoOpticaSaas;
import com.velrifen.velrifen.model.saas.OpticaSaas;

import java.time.LocalDate;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface OpticaSaasRepository extends JpaRepository<OpticaSaas, Long> {

    Optional<OpticaSaas> findBySlug(String slug);

    boolean existsBySlug(String slug);

    List<OpticaSaas> findAllByOrderByFechaAltaDesc();

    long countByEstado(EstadoOpticaSaas estado);

    /**
     * Before is strict: a trial whose trialHasta equals the given date is not returned.
     */
    List<OpticaSaas> findByEsPruebaGratuitaTrueAndTrialHastaBefore(LocalDate trialHasta);
}
