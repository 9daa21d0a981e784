/*
 * Stores ProbadorConfig entities with only the standard JPA operations and no custom queries.
 */
package com.velrifen.velrifen.repository.probador;

import com.velrifen.velrifen.model.probador.ProbadorConfig;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ProbadorConfigRepository extends JpaRepository<ProbadorConfig, Long> {
}
