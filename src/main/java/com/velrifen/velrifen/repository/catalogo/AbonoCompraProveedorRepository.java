/*
 * Lists the payments recorded against one supplier purchase by its id, newest timestamp first.
 */
package com.velrifen.velrifen.repository.catalogo;

import com.velrifen.velrifen.model.catalogo.AbonoCompraProveedor;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AbonoCompraProveedorRepository extends JpaRepository<AbonoCompraProveedor, Long> {

    List<AbonoCompraProveedor> findByCompraIdOrderByFechaHoraDesc(Long compraId);
}
