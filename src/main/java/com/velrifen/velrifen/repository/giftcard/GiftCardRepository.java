/*
 * Reads gift cards by code, buyer or state, and redeems them. Two guards against concurrent
 * redemption are offered: findByCodigoForUpdate locks the row, and marcarCanjeadaSiDisponible
 * changes the row only while it is still in the available state.
 */
package com.velrifen.velrifen.repository.giftcard;

import com.velrifen.velrifen.model.giftcard.EstadoGiftCard;
import com.velrifen.velrifen.model.giftcard.GiftCard;

import jakarta.persistence.LockModeType;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface GiftCardRepository extends JpaRepository<GiftCard, Long> {

    Optional<GiftCard> findByCodigo(String codigo);

    /**
     * Takes a pessimistic write lock that lasts until the surrounding transaction ends, so it must
     * run inside one; other callers locking the same code wait.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @Query("select g from GiftCard g where g.codigo = :codigo")
    Optional<GiftCard> findByCodigoForUpdate(@Param("codigo") String codigo);

    boolean existsByCodigo(String codigo);

    List<GiftCard> findByCompradorIdOrderByFechaSolicitudDesc(Long compradorId);

    List<GiftCard> findByEstadoOrderByFechaSolicitudDesc(EstadoGiftCard estado);

    List<GiftCard> findAllByOrderByFechaSolicitudDesc();

    /**
     * Works as a compare-and-set: it returns the number of rows changed, and 0 when the code is
     * unknown or its estado no longer equals disponible, so two concurrent redemptions cannot both
     * succeed. Pending changes are flushed first and the persistence context is cleared
     * afterwards, so GiftCard entities loaded earlier are detached and must be reloaded to see the
     * new state.
     */
    @Modifying(clearAutomatically = true, flushAutomatically = true)
    @Query("""
            update GiftCard g
               set g.estado = :canjeada,
                   g.fechaCanje = :fechaCanje,
                   g.ventaCanjeId = :ventaId,
                   g.notas = :notas
             where g.codigo = :codigo
               and g.estado = :disponible
            """)
    int marcarCanjeadaSiDisponible(@Param("codigo") String codigo,
                                   @Param("fechaCanje") LocalDateTime fechaCanje,
                                   @Param("ventaId") Long ventaId,
                                   @Param("notas") String notas,
                                   @Param("canjeada") EstadoGiftCard canjeada,
                                   @Param("disponible") EstadoGiftCard disponible);
}
