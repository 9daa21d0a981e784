/*
 * Keeps stock quantities per product and branch, with lookups of one pair, of all branches of a
 * product, and of the product's total across branches.
 */
package com.velrifen.velrifen.repository.catalogo;

import com.velrifen.velrifen.model.catalogo.StockSucursal;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface StockSucursalRepository extends JpaRepository<StockSucursal, Long> {

    Optional<StockSucursal> findByProductoIdAndSucursalId(Long productoId, Long sucursalId);

    List<StockSucursal> findByProductoId(Long productoId);

    /**
     * Fetches each row's branch in the same query and orders the rows by branch name.
     */
    @Query("SELECT s FROM StockSucursal s JOIN FETCH s.sucursal WHERE s.producto.id = :productoId ORDER BY s.sucursal.nombre ASC")
    List<StockSucursal> findByProductoIdWithSucursal(@Param("productoId") Long productoId);

    /**
     * Returns zero rather than null when the product has no branch rows; rows holding 3 and 5 give
     * 8.
     */
    @Query("SELECT COALESCE(SUM(s.cantidad), 0) FROM StockSucursal s WHERE s.producto.id = :productoId")
    int sumCantidadByProductoId(@Param("productoId") Long productoId);
}
