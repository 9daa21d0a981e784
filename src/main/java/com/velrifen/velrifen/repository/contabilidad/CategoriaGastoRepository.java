/*
 * Lists active expense categories by name and finds one by name without regard to letter case; the
 * lookup is empty when no name matches.
 */
package com.velrifen.velrifen.repository.contabilidad;

import com.velrifen.velrifen.model.contabilidad.CategoriaGasto;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CategoriaGastoRepository extends JpaRepository<CategoriaGasto, Long> {

    List<CategoriaGasto> findByActivaTrueOrderByNombreAsc();

    Optional<CategoriaGasto> findByNombreIgnoreCase(String nombre);
}
