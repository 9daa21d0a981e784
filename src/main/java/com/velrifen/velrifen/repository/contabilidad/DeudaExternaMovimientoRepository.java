/*
 * Reads external debt movements in two orders: the 50 newest, or every movement oldest first.
 */
package com.velrifen.velrifen.repository.contabilidad;

import com.velrifen.velrifen.model.contabilidad.DeudaExternaMovimiento;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface DeudaExternaMovimientoRepository extends JpaRepository<DeudaExternaMovimiento, Long> {

    List<DeudaExternaMovimiento> findTop50ByOrderByFechaHoraDesc();

    List<DeudaExternaMovimiento> findAllByOrderByFechaHoraAsc();
}
