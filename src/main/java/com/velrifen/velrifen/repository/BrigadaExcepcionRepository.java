/*
 * Spring Data JPA repository for BrigadaExcepcion rows. Each row is looked up by date, either for
 * one sucursal or as a row with no sucursal.
 */
package com.velrifen.velrifen.repository;

import com.velrifen.velrifen.model.BrigadaExcepcion;

import java.time.LocalDate;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface BrigadaExcepcionRepository extends JpaRepository<BrigadaExcepcion, Long> {

    Optional<BrigadaExcepcion> findByFechaAndSucursalId(LocalDate fecha, Long sucursalId);

    boolean existsByFechaAndSucursalId(LocalDate fecha, Long sucursalId);

    void deleteByFechaAndSucursalId(LocalDate fecha, Long sucursalId);

    /**
     * These variants target only rows whose sucursal is null, kept apart from the per-sucursal
     * methods above.
     */
    boolean existsByFechaAndSucursalIsNull(LocalDate fecha);

    void deleteByFechaAndSucursalIsNull(LocalDate fecha);
}
