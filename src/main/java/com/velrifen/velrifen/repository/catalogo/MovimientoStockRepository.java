/*
 * Reads stock movements newest first. Some reads are capped at 50 overall or 20 per product, and
 * others fetch product, user and branches for display. One query has several filters, and each
 * filter switches off when its parameter is null.
 */
package com.velrifen.velrifen.repository.catalogo;

import com.velrifen.velrifen.model.catalogo.MotivoMovimientoStock;
import com.velrifen.velrifen.model.catalogo.MovimientoStock;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface MovimientoStockRepository extends JpaRepository<MovimientoStock, Long> {

    List<MovimientoStock> findTop50ByOrderByFechaHoraDesc();

    List<MovimientoStock> findTop20ByProductoIdOrderByFechaHoraDesc(Long productoId);

    /**
     * Returns all movements with no cap; the inner join on product drops any movement that has no
     * product.
     */
    @Query("""
            SELECT m FROM MovimientoStock m
            JOIN FETCH m.producto
            LEFT JOIN FETCH m.usuario
            ORDER BY m.fechaHora DESC
            """)
    List<MovimientoStock> findRecientesConDetalle();

    /**
     * Each null argument disables its own condition. desde is inclusive and hasta is exclusive, so
     * midnight of one day to midnight of the next covers exactly that day. A branch id matches
     * movements that leave from that branch or arrive at it.
     */
    @Query("""
            SELECT m FROM MovimientoStock m
            JOIN FETCH m.producto p
            LEFT JOIN FETCH m.usuario u
            LEFT JOIN FETCH m.sucursal
            LEFT JOIN FETCH m.sucursalDestino
            WHERE (:productoId IS NULL OR p.id = :productoId)
            AND (:desde IS NULL OR m.fechaHora >= :desde)
            AND (:hasta IS NULL OR m.fechaHora < :hasta)
            AND (:motivo IS NULL OR m.motivo = :motivo)
            AND (:sucursalId IS NULL
                 OR m.sucursal.id = :sucursalId
                 OR m.sucursalDestino.id = :sucursalId)
            ORDER BY m.fechaHora DESC
            """)
    List<MovimientoStock> buscarFiltrados(
            @Param("productoId") Long productoId,
            @Param("desde") LocalDateTime desde,
            @Param("hasta") LocalDateTime hasta,
            @Param("motivo") MotivoMovimientoStock motivo,
            @Param("sucursalId") Long sucursalId);
}
