/*
 * Stores ConfiguracionMembresia entities with only the standard JPA operations and no custom
 * queries.
 */
package com.velrifen.velrifen.repository.membresia;

import com.velrifen.velrifen.model.membresia.ConfiguracionMembresia;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ConfiguracionMembresiaRepository extends JpaRepository<ConfiguracionMembresia, Long> {
}
