/*
 * Looks up active PartidaGastoObjetivo entries of one type, either listing them or counting them.
 */
package com.velrifen.velrifen.repository.contabilidad;

import com.velrifen.velrifen.model.contabilidad.PartidaGastoObjetivo;
import com.velrifen.velrifen.model.contabilidad.TipoPartidaGastoObjetivo;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PartidaGastoObjetivoRepository extends JpaRepository<PartidaGastoObjetivo, Long> {

    /**
     * Sorts by orden and then by id, so entries with the same orden still come back in a stable
     * order.
     */
    List<PartidaGastoObjetivo> findByTipoAndActivoTrueOrderByOrdenAscIdAsc(TipoPartidaGastoObjetivo tipo);

    long countByTipoAndActivoTrue(TipoPartidaGastoObjetivo tipo);
}
