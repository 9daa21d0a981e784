/*
 * Spring Data JPA repository for ConfiguracionAgenda, holding one configuration per sucursal and a
 * general one without sucursal.
 */
package com.velrifen.velrifen.repository;

import com.velrifen.velrifen.model.ConfiguracionAgenda;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ConfiguracionAgendaRepository extends JpaRepository<ConfiguracionAgenda, Long> {

    Optional<ConfiguracionAgenda> findFirstBySucursalId(Long sucursalId);

    /**
     * Returns the configuration whose sucursal is null. findFirst returns only one row, even if
     * several exist.
     */
    Optional<ConfiguracionAgenda> findFirstBySucursalIsNull();
}
