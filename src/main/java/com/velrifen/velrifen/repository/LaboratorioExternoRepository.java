/*
 * Spring Data JPA repository for LaboratorioExterno. It lists all labs or only active ones, sorted
 * by name.
 */
package com.velrifen.velrifen.repository;

import com.velrifen.velrifen.model.LaboratorioExterno;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface LaboratorioExternoRepository extends JpaRepository<LaboratorioExterno, Long> {

    List<LaboratorioExterno> findByActivoTrueOrderByNombreAsc();

    List<LaboratorioExterno> findAllByOrderByNombreAsc();
}
