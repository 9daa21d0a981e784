/*
 * Looks up loyalty accounts; findByPacienteId returns the account of one patient, or an empty
 * Optional when that patient has none.
 */
package com.velrifen.velrifen.repository.fidelidad;

import com.velrifen.velrifen.model.fidelidad.CuentaFidelidad;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CuentaFidelidadRepository extends JpaRepository<CuentaFidelidad, Long> {
    Optional<CuentaFidelidad> findByPacienteId(Long pacienteId);
}
