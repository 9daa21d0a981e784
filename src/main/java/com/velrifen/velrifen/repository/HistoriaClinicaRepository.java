/*
 * Spring Data JPA repository for HistoriaClinica entries, read per patient.
 */
package com.velrifen.velrifen.repository;

import com.velrifen.velrifen.model.HistoriaClinica;
import com.velrifen.velrifen.model.Paciente;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface HistoriaClinicaRepository extends JpaRepository<HistoriaClinica, Long> {

    /**
     * Newest entry first; the id breaks ties between entries with the same date.
     */
    List<HistoriaClinica> findByPacienteOrderByFechaDescIdDesc(Paciente paciente);

    List<HistoriaClinica> findByPacienteId(Long pacienteId);

    /**
     * Finds an entry only if it belongs to the given patient, and is empty otherwise.
     */
    Optional<HistoriaClinica> findByIdAndPacienteId(Long id, Long pacienteId);

    /**
     * Returns the latest entry of the patient using the same date-then-id order, or empty if the
     * patient has none.
     */
    Optional<HistoriaClinica> findFirstByPacienteIdOrderByFechaDescIdDesc(Long pacienteId);
}
