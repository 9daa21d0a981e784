/*
 * Queries referral invitations by referrer, link token, the invited person's document or phone,
 * and the two sets that have run out of time. Lookups by document or phone return only the newest
 * match. The caducadas queries compare against an instant the caller supplies, so the caller
 * decides what counts as now.
 */
package com.velrifen.velrifen.repository.referidos;

import com.velrifen.velrifen.model.referidos.EstadoReferidoInvitacion;
import com.velrifen.velrifen.model.referidos.ReferidoInvitacion;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface ReferidoInvitacionRepository extends JpaRepository<ReferidoInvitacion, Long> {

    List<ReferidoInvitacion> findByReferidorIdOrderByFechaCreacionDesc(Long referidorId);

    List<ReferidoInvitacion> findAllByOrderByFechaCreacionDesc();

    Optional<ReferidoInvitacion> findByTokenEnlace(String tokenEnlace);

    boolean existsByTokenEnlace(String tokenEnlace);

    Optional<ReferidoInvitacion> findFirstByCcInvitadoAndEstadoInOrderByFechaCreacionDesc(
            String cc, List<EstadoReferidoInvitacion> estados);

    /**
     * Newest invitation for this document number that is not yet linked to a patient; the next
     * method does the same by phone.
     */
    Optional<ReferidoInvitacion> findFirstByCcInvitadoAndPacienteVinculadoIsNullOrderByFechaCreacionDesc(String cc);

    Optional<ReferidoInvitacion> findFirstByTelefonoInvitadoAndPacienteVinculadoIsNullOrderByFechaCreacionDesc(String telefono);

    @Query("""
            select i from ReferidoInvitacion i
            where i.estado = com.velrifen.velrifen.model.referidos.EstadoReferidoInvitacion.PENDIENTE
              and i.fechaExpiracion is not null
              and i.fechaExpiracion < :ahora
            """)
    List<ReferidoInvitacion> findPendientesCaducadas(LocalDateTime ahora);

    /**
     * Matches ACTIVADO or EN_OPTICA invitations whose redemption deadline has passed; rows without
     * a deadline never match. ahora is bound by parameter name here as well.
     */
    @Query("""
            select i from ReferidoInvitacion i
            where i.estado in (
                com.velrifen.velrifen.model.referidos.EstadoReferidoInvitacion.ACTIVADO,
                com.velrifen.velrifen.model.referidos.EstadoReferidoInvitacion.EN_OPTICA
              )
              and i.fechaLimiteCanje is not null
              and i.fechaLimiteCanje < :ahora
            """)
    List<ReferidoInvitacion> findCanjesCaducados(LocalDateTime ahora);
}
