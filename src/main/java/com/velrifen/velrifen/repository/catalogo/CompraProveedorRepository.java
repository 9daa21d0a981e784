/*
 * Reads supplier purchases with their supplier, user or lines fetched in the same query, so the
 * returned objects can be read without further lazy loads, and totals the unpaid part of credit
 * purchases.
 */
package com.velrifen.velrifen.repository.catalogo;

import com.velrifen.velrifen.model.catalogo.CompraProveedor;
import com.velrifen.velrifen.model.catalogo.EstadoPagoCompra;

import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface CompraProveedorRepository extends JpaRepository<CompraProveedor, Long> {

    /**
     * Returns every purchase rather than a page; purchases on the same date are ordered with the
     * higher id first.
     */
    @Query("""
            SELECT DISTINCT c FROM CompraProveedor c
            LEFT JOIN FETCH c.proveedor
            LEFT JOIN FETCH c.usuario
            ORDER BY c.fecha DESC, c.id DESC
            """)
    List<CompraProveedor> findRecientesConDetalle();

    @Query("""
            SELECT DISTINCT c FROM CompraProveedor c
            LEFT JOIN FETCH c.proveedor
            WHERE c.estadoPago = :estado
            ORDER BY c.fecha DESC, c.id DESC
            """)
    List<CompraProveedor> findByEstadoPagoOrderByFechaDesc(EstadoPagoCompra estado);

    /**
     * Takes total minus paid for each credit purchase, counting a null paid amount as zero, and
     * yields zero when there is no credit purchase; totals of 100 and 100 with paid null and 40
     * give 100 + 60 = 160.
     */
    @Query("""
            SELECT COALESCE(SUM(c.total - COALESCE(c.pagado, 0)), 0) FROM CompraProveedor c
            WHERE c.estadoPago = com.velrifen.velrifen.model.catalogo.EstadoPagoCompra.CREDITO
            """)
    BigDecimal sumTotalCreditoPendiente();

    /**
     * Loads one purchase with its lines and each line's product; the result is empty when the id
     * is not found.
     */
    @Query("""
            SELECT c FROM CompraProveedor c
            LEFT JOIN FETCH c.proveedor
            LEFT JOIN FETCH c.lineas l
            LEFT JOIN FETCH l.producto
            WHERE c.id = :id
            """)
    Optional<CompraProveedor> findDetalleById(Long id);
}
