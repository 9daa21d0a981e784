/*
 * Spring Data JPA repository for CumpleanosAtencion entities with Long ids; Spring derives each
 * query from its method name, filtering by paciente id, anio, or both.
 */
package com.velrifen.velrifen.repository;

import com.velrifen.velrifen.model.CumpleanosAtencion;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CumpleanosAtencionRepository extends JpaRepository<CumpleanosAtencion, Long> {

    boolean existsByPacienteIdAndAnio(Long pacienteId, Integer anio);

    Optional<CumpleanosAtencion> findByPacienteIdAndAnio(Long pacienteId, Integer anio);

    /**
     * This derived delete loads the matching entities and then removes each one, so it must run
     * inside a transaction.
     */
    void deleteByPacienteId(Long pacienteId);

    List<CumpleanosAtencion> findByPacienteId(Long pacienteId);

    List<CumpleanosAtencion> findByAnio(Integer anio);
}
