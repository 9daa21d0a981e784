/*
 * Lists active suppliers, and finds or checks supplier names without regard to letter case.
 */
package com.velrifen.velrifen.repository.catalogo;

import com.velrifen.velrifen.model.catalogo.Proveedor;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ProveedorRepository extends JpaRepository<Proveedor, Long> {

    List<Proveedor> findByActivoTrueOrderByNombreAsc();

    Optional<Proveedor> findByNombreIgnoreCase(String nombre);

    /**
     * True when a supplier other than the one with this id already has the name in any letter
     * case.
     */
    boolean existsByNombreIgnoreCaseAndIdNot(String nombre, Long id);
}
