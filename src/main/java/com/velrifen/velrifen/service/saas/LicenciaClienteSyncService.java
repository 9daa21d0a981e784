/*
 * Copies the plan of the "cristal" optica's subscription into the local licencia row: plan name,
 * user limit, current count of active users and contract dates. Each of the three public entry
 * points narrows down to a subscription and a plan, then ends in aplicarPlan inside a transaction.
 * Subscriptions of any other slug are ignored. sincronizarSiPlanAfectaCliente acts only when the
 * edited plan is the one cristal's active subscription uses, and sincronizarCristalSiExiste
 * re-runs the sync from that active subscription.
 */
package com.velrifen.velrifen.service.saas;

import com.velrifen.velrifen.model.Licencia;
import com.velrifen.velrifen.model.Rol;
import com.velrifen.velrifen.model.saas.OpticaSaas;
import com.velrifen.velrifen.model.saas.PlanSaas;
import com.velrifen.velrifen.model.saas.SuscripcionSaas;
import com.velrifen.velrifen.repository.LicenciaRepository;
import com.velrifen.velrifen.repository.UsuarioRepository;
import com.velrifen.velrifen.repository.saas.OpticaSaasRepository;
import com.velrifen.velrifen.repository.saas.PlanSaasRepository;
import com.velrifen.velrifen.repository.saas.SuscripcionSaasRepository;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Mantiene la tabla licencia alineada con la óptica CRISTAL
 * en el maestro SaaS. Solo aplica cambios al slug cristal.
 */
@Service
public class LicenciaClienteSyncService {

    private final LicenciaRepository licenciaRepository;
    private final UsuarioRepository usuarioRepository;
    private final OpticaSaasRepository opticaRepository;
    private final SuscripcionSaasRepository suscripcionRepository;
    private final PlanSaasRepository planRepository;

    public LicenciaClienteSyncService(LicenciaRepository licenciaRepository,
                                      UsuarioRepository usuarioRepository,
                                      OpticaSaasRepository opticaRepository,
                                      SuscripcionSaasRepository suscripcionRepository,
                                      PlanSaasRepository planRepository) {
        this.licenciaRepository = licenciaRepository;
        this.usuarioRepository = usuarioRepository;
        this.opticaRepository = opticaRepository;
        this.suscripcionRepository = suscripcionRepository;
        this.planRepository = planRepository;
    }

    @Transactional
    public void sincronizarDesdeSuscripcion(SuscripcionSaas suscripcion) {
        if (suscripcion == null || suscripcion.getPlan() == null || suscripcion.getOptica() == null) {
            return;
        }
        // The slug check ignores case, so "Cristal" also passes.
        if (!"cristal".equalsIgnoreCase(suscripcion.getOptica().getSlug())) {
            return;
        }
        // The plan is reloaded by id to read its stored values, falling back to the object on the
        // subscription when no row is found.
        PlanSaas plan = planRepository.findById(suscripcion.getPlan().getId())
                .orElse(suscripcion.getPlan());
        aplicarPlan(plan, suscripcion);
    }

    @Transactional
    public void sincronizarSiPlanAfectaCliente(Long planId) {
        OpticaSaas cristal = opticaRepository.findBySlug("cristal").orElse(null);
        if (cristal == null) {
            return;
        }
        SuscripcionSaas activa = suscripcionRepository.findActivaByOpticaId(cristal.getId()).orElse(null);
        // Stops unless cristal has an active subscription whose plan id equals planId; a null
        // planId never matches.
        if (activa == null || activa.getPlan() == null || !activa.getPlan().getId().equals(planId)) {
            return;
        }
        PlanSaas plan = planRepository.findById(planId).orElse(activa.getPlan());
        aplicarPlan(plan, activa);
    }

    @Transactional
    public void sincronizarCristalSiExiste() {
        OpticaSaas cristal = opticaRepository.findBySlug("cristal").orElse(null);
        if (cristal == null) {
            return;
        }
        // With no active subscription, nothing changes.
        suscripcionRepository.findActivaByOpticaId(cristal.getId())
                .ifPresent(this::sincronizarDesdeSuscripcion);
    }

    /**
     * Only one licencia row is kept. The first one found is updated, or a new one is created when
     * the table is empty.
     */
    private void aplicarPlan(PlanSaas plan, SuscripcionSaas suscripcion) {
        Licencia licencia = licenciaRepository.findFirstBy().orElseGet(Licencia::new);
        licencia.setNombrePlan(plan.getNombre());
        licencia.setUsuariosPermitidos(plan.getUsuariosMax());
        // Active users exclude PROGRAMADOR, and activo is compared with 1. The long count is
        // narrowed to int.
        long activos = usuarioRepository.countByRolNotAndActivo(Rol.PROGRAMADOR, 1);
        licencia.setUsuariosActivos((int) activos);
        // Null subscription dates leave the dates already stored on the licencia unchanged.
        if (suscripcion.getFechaInicio() != null) {
            licencia.setFechaContratacion(suscripcion.getFechaInicio());
        }
        if (suscripcion.getFechaFin() != null) {
            licencia.setFechaVencimiento(suscripcion.getFechaFin());
        }
        licenciaRepository.save(licencia);
    }
}
