/*
 * Spring Data JPA repository for SecuenciaNumerica, whose primary key is a String.
 */
package com.velrifen.velrifen.repository;

import com.velrifen.velrifen.model.SecuenciaNumerica;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SecuenciaNumericaRepository extends JpaRepository<SecuenciaNumerica, String> {
}
