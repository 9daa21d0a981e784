/*
 * Basic CRUD persistence for PagoVenta through the inherited JpaRepository methods.
 */
package com.velrifen.velrifen.repository.contabilidad;

import com.velrifen.velrifen.model.contabilidad.PagoVenta;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PagoVentaRepository extends JpaRepository<PagoVenta, Long> {
}
