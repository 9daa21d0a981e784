/*
 * Spring Data JPA repository for tenant optics, with a slug lookup that ignores case and listings
 * sorted by nombreComercial, either all rows or active rows only.
 */
package com.velrifen.velrifen.sync.repo;

import com.velrifen.velrifen.sync.model.TenantOptica;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TenantOpticaRepository extends JpaRepository<TenantOptica, Long> {

    Optional<TenantOptica> findBySlugIgnoreCase(String slug);

    List<TenantOptica> findByActivoTrueOrderByNombreComercialAsc();

    List<TenantOptica> findAllByOrderByNombreComercialAsc();
}
