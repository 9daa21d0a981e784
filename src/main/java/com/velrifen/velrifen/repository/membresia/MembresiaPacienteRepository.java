/*
 * Queries patient memberships by patient, state and plan, mostly ordered newest first, and finds
 * memberships whose expiration date has passed.
 */
package com.velrifen.velrifen.repository.membresia;

import com.velrifen.velrifen.model.membresia.EstadoMembresia;
import com.velrifen.velrifen.model.membresia.MembresiaPaciente;
import com.velrifen.velrifen.model.membresia.PlanMembresia;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface MembresiaPacienteRepository extends JpaRepository<MembresiaPaciente, Long> {

    List<MembresiaPaciente> findByPacienteIdOrderByFechaSolicitudDesc(Long pacienteId);

    /**
     * Among the patient's memberships in the given state, picks the one that expires last; empty
     * when the patient has none in that state.
     */
    Optional<MembresiaPaciente> findFirstByPacienteIdAndEstadoOrderByFechaExpiracionDesc(
            Long pacienteId, EstadoMembresia estado);

    /**
     * Picks the most recently requested membership whose state is any of the listed ones.
     */
    Optional<MembresiaPaciente> findFirstByPacienteIdAndEstadoInOrderByFechaSolicitudDesc(
            Long pacienteId, List<EstadoMembresia> estados);

    List<MembresiaPaciente> findByEstadoOrderByFechaSolicitudDesc(EstadoMembresia estado);

    default List<MembresiaPaciente> findPendientesPago() {
        return findByEstadoOrderByFechaSolicitudDesc(EstadoMembresia.PENDIENTE_PAGO);
    }

    long countByPacienteIdAndPlanAndEstado(Long pacienteId, PlanMembresia plan, EstadoMembresia estado);

    /**
     * Compares against the database's current date, so a membership that expires today is not
     * returned yet; the state to match is passed in rather than fixed in the query.
     */
    @Query("""
            select m from MembresiaPaciente m
            where m.estado = :estado
              and m.fechaExpiracion < CURRENT_DATE
            """)
    List<MembresiaPaciente> findActivasVencidas(@Param("estado") EstadoMembresia estado);
}
