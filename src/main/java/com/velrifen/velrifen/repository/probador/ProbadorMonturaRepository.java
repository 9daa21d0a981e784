/*
 * Reads ProbadorMontura entries by codigo, or lists them ordered by marca and then nombre, either
 * all of them or only those flagged activo.
 */
package com.velrifen.velrifen.repository.probador;

import com.velrifen.velrifen.model.probador.ProbadorMontura;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ProbadorMonturaRepository extends JpaRepository<ProbadorMontura, Long> {

    Optional<ProbadorMontura> findByCodigo(String codigo);

    List<ProbadorMontura> findByActivoTrueOrderByMarcaAscNombreAsc();

    List<ProbadorMontura> findAllByOrderByMarcaAscNombreAsc();
}
