/*
 * Spring Data JPA repository for outbox events, with queries that read a batch by state, count
 * rows by state, and find one row by event id.
 */
package com.velrifen.velrifen.sync.repo;

import com.velrifen.velrifen.sync.model.SyncOutbox;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SyncOutboxRepository extends JpaRepository<SyncOutbox, Long> {
    /**
     * Returns at most 50 rows in the given state, with the oldest creadoEn first, so repeated
     * calls walk the outbox in creation order.
     */
    List<SyncOutbox> findTop50ByEstadoOrderByCreadoEnAsc(SyncOutbox.Estado estado);
    long countByEstado(SyncOutbox.Estado estado);
    Optional<SyncOutbox> findByEventoId(String eventoId);
}
