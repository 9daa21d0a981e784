/*
 * Loads users by username, and lists or counts the users whose role differs from a given one; the
 * count also filters by an Integer active flag.
 */
package com.velrifen.velrifen.repository;

import com.velrifen.velrifen.model.Rol;
import com.velrifen.velrifen.model.Usuario;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface UsuarioRepository extends JpaRepository<Usuario, Long> {

    Optional<Usuario> findByUsername(String username);

    /**
     * Selects only the id column, so callers get the key without loading the whole user; the
     * result is empty when no username matches.
     */
    @Query("SELECT u.id FROM Usuario u WHERE u.username = :username")
    Optional<Long> findIdByUsername(@Param("username") String username);

    /**
     * Leaves out every user who holds the given role and sorts the rest by name.
     */
    List<Usuario> findByRolNotOrderByNombreAsc(Rol rol);

    long countByRolNotAndActivo(Rol rol, Integer activo);
}
