/*
 * Reads period closings identified by year and month. It looks up a single year-month pair, or
 * lists the newest period first, either all periods or only closed ones; sorting by year and then
 * month keeps each year's months together.
 */
package com.velrifen.velrifen.repository.contabilidad;

import com.velrifen.velrifen.model.contabilidad.CierrePeriodo;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CierrePeriodoRepository extends JpaRepository<CierrePeriodo, Long> {

    Optional<CierrePeriodo> findByAnioAndMes(int anio, int mes);

    List<CierrePeriodo> findByCerradoTrueOrderByAnioDescMesDesc();

    List<CierrePeriodo> findAllByOrderByAnioDescMesDesc();
}
