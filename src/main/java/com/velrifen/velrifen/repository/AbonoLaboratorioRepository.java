/*
 * Spring Data JPA repository for AbonoLaboratorio rows, adding one query that lists a work order's
 * entries with the newest fechaHora first.
 */
package com.velrifen.velrifen.repository;

import com.velrifen.velrifen.model.AbonoLaboratorio;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AbonoLaboratorioRepository extends JpaRepository<AbonoLaboratorio, Long> {

    List<AbonoLaboratorio> findByParteTrabajoIdOrderByFechaHoraDesc(Long parteTrabajoId);
}
