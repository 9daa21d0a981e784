/*
 * Reads and removes the subscriptions of one optica; active ones are those with activa equal to 1.
 */
package com.velrifen.velrifen.repository.saas;

import com.velrifen.velrifen.model.saas.SuscripcionSaas;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface SuscripcionSaasRepository extends JpaRepository<SuscripcionSaas, Long> {

    /**
     * Spring Data loads the matching rows and deletes them one by one, which needs an active
     * transaction.
     */
    void deleteByOpticaId(Long opticaId);

    List<SuscripcionSaas> findByOpticaIdOrderByFechaInicioDesc(Long opticaId);

    @Query("select s from SuscripcionSaas s where s.optica.id = :opticaId and s.activa = 1 order by s.fechaInicio desc")
    List<SuscripcionSaas> findActivasByOpticaId(Long opticaId);

    /**
     * When several subscriptions are active, only the one with the latest fechaInicio is returned;
     * empty when none is active.
     */
    default Optional<SuscripcionSaas> findActivaByOpticaId(Long opticaId) {
        return findActivasByOpticaId(opticaId).stream().findFirst();
    }
}
