/*
 * Returns the 30 most recent cash-register opening attempts, newest first.
 */
package com.velrifen.velrifen.repository.contabilidad;

import com.velrifen.velrifen.model.contabilidad.IntentoAperturaCaja;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface IntentoAperturaCajaRepository extends JpaRepository<IntentoAperturaCaja, Long> {

    List<IntentoAperturaCaja> findTop30ByOrderByFechaHoraDesc();
}
