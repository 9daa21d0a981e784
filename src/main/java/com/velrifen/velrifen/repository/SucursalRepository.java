/*
 * Looks up branch records by an Integer active flag and an Integer principal marker, with each
 * list sorted so rows with a higher principal value come first and then by name.
 */
package com.velrifen.velrifen.repository;

import com.velrifen.velrifen.model.Sucursal;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SucursalRepository extends JpaRepository<Sucursal, Long> {

    List<Sucursal> findAllByOrderByPrincipalDescNombreAsc();

    List<Sucursal> findByActivaOrderByPrincipalDescNombreAsc(Integer activa);

    long countByActiva(Integer activa);

    Optional<Sucursal> findFirstByPrincipal(Integer principal);

    /**
     * Picks one branch with the given flag: highest principal value first, then lowest id, so of
     * two rows with equal principal and ids 5 and 3 it returns 3.
     */
    Optional<Sucursal> findFirstByActivaOrderByPrincipalDescIdAsc(Integer activa);
}
