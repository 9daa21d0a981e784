/*
 * Spring Data JPA repository for PermisoRol, which links a role to a permission.
 */
package com.velrifen.velrifen.repository;

import com.velrifen.velrifen.model.Permiso;
import com.velrifen.velrifen.model.PermisoRol;
import com.velrifen.velrifen.model.Rol;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PermisoRolRepository extends JpaRepository<PermisoRol, Long> {

    List<PermisoRol> findByRol(Rol rol);

    /**
     * Returns the single link for a role and permission pair, or empty when that role lacks the
     * permission.
     */
    Optional<PermisoRol> findByRolAndPermiso(Rol rol, Permiso permiso);

    List<PermisoRol> findAllByOrderByRolAscPermisoAsc();
}
