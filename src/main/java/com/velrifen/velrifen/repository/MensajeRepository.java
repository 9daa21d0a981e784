package com.velrifen.velrifen.repository;

import com.velrifen.velrifen.model.Mensaje;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface MensajeRepository extends JpaRepository<Mensaje, Long> {

    /**
     * Conversación completa entre dos usuarios (sin importar quién es el emisor).
     */
    @Query("""
        SELECT m FROM Mensaje m
        WHERE (m.emisorId = :usuario1 AND m.receptorId = :usuario2)
           OR (m.emisorId = :usuario2 AND m.receptorId = :usuario1)
        ORDER BY m.fechaHora ASC
        """)
    List<Mensaje> buscarConversacion(Long usuario1, Long usuario2);

    /**
     * Total de mensajes sin leer del receptor (todas las conversaciones).
     */
    long countByReceptorIdAndLeidoFalse(Long receptorId);

    /**
     * Counts unread messages in one direction only, the same rows that marcarComoLeidos updates.
     */
    long countByEmisorIdAndReceptorIdAndLeidoFalse(Long emisorId, Long receptorId);

    /**
     * Marca todos los mensajes sin leer de "emisorId → receptorId" como leídos.
     */
    @Modifying
    @Query("""
        UPDATE Mensaje m
        SET m.leido = true
        WHERE m.emisorId = :emisorId
          AND m.receptorId = :receptorId
          AND m.leido = false
        """)
    void marcarComoLeidos(Long emisorId, Long receptorId);
}
