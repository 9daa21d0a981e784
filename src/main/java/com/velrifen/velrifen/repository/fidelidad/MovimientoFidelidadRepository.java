/*
 * Reads loyalty account movements: all of them or at most the 30 latest per account, newest
 * fechaHora first with higher id winning ties, or those tied to one sale.
 */
package com.velrifen.velrifen.repository.fidelidad;

import com.velrifen.velrifen.model.fidelidad.MovimientoFidelidad;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MovimientoFidelidadRepository extends JpaRepository<MovimientoFidelidad, Long> {

    List<MovimientoFidelidad> findByCuentaIdOrderByFechaHoraDescIdDesc(Long cuentaId);

    List<MovimientoFidelidad> findTop30ByCuentaIdOrderByFechaHoraDescIdDesc(Long cuentaId);

    List<MovimientoFidelidad> findByVentaId(Long ventaId);
}
