/*
 * Runs once a day and settles overdue deferred charges. It makes one pass under the master tenant
 * context, then one pass per tenant slug, and adds up how many charges each pass settled. Each
 * pass runs inside its own TenantContext wrapper and its own try/catch, so a failing tenant is
 * only logged and the remaining tenants still run. The slug list is read from the master's óptica
 * registry and keeps only ACTIVA or EN_PRUEBA entries with a non-blank slug. Slugs are trimmed,
 * lowercased and de-duplicated.
 */
package com.velrifen.velrifen.service.contabilidad;

import com.velrifen.velrifen.model.saas.EstadoOpticaSaas;
import com.velrifen.velrifen.model.saas.OpticaSaas;
import com.velrifen.velrifen.repository.saas.OpticaSaasRepository;
import com.velrifen.velrifen.tenant.TenantContext;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Liquida a diario los cobros diferidos vencidos en el tenant maestro y en cada óptica activa o en prueba.
 */
@Service
public class CobroDiferidoLiquidacionJob {

    private static final Logger log = LoggerFactory.getLogger(CobroDiferidoLiquidacionJob.class);

    private final CobroDiferidoExternoService cobroDiferidoExternoService;
    private final OpticaSaasRepository opticaSaasRepository;

    public CobroDiferidoLiquidacionJob(CobroDiferidoExternoService cobroDiferidoExternoService,
                                       OpticaSaasRepository opticaSaasRepository) {
        this.cobroDiferidoExternoService = cobroDiferidoExternoService;
        this.opticaSaasRepository = opticaSaasRepository;
    }

    /** Cada día a las 06:10 (zona del servidor). */
    @Scheduled(cron = "0 10 6 * * *")
    public void liquidarCobrosDiferidosVencidos() {
        // The date is taken once so that every tenant is settled against the same day, even if the
        // loop runs past midnight.
        LocalDate hoy = LocalDate.now();
        int total = 0;

        try {
            // The master pass runs first and is guarded on its own, so a failure here does not
            // stop the per-tenant passes below.
            total += TenantContext.withMaster(() -> cobroDiferidoExternoService.liquidarVencidos(hoy));
        } catch (Exception e) {
            log.warn("Liquidación cobros diferidos (cristal/master) falló: {}", e.getMessage());
        }

        // If listing the ópticas fails, this list is empty and only the master pass contributes to
        // the total.
        for (String slug : slugsTenantsActivos()) {
            try {
                int n = TenantContext.withSlug(slug, () -> cobroDiferidoExternoService.liquidarVencidos(hoy));
                total += n;
                if (n > 0) {
                    log.info("Liquidación cobros diferidos {}: {} cobro(s)", slug, n);
                }
            } catch (Exception e) {
                log.warn("Liquidación cobros diferidos ({}) falló: {}", slug, e.getMessage());
            }
        }

        if (total > 0) {
            log.info("Cobros diferidos liquidados automáticamente: {}", total);
        }
    }

    private List<String> slugsTenantsActivos() {
        // LinkedHashSet keeps first-seen order and drops repeats after normalising, e.g. "Norte"
        // and " norte " both end up as a single "norte".
        Set<String> slugs = new LinkedHashSet<>();
        try {
            // The óptica registry is read under the master context, whichever tenant is current
            // when the job fires.
            List<OpticaSaas> opticas = TenantContext.withMaster(() -> opticaSaasRepository.findAll());
            for (OpticaSaas o : opticas) {
                if (o.getSlug() == null || o.getSlug().isBlank()) {
                    continue;
                }
                // "cristal" is left out of the per-tenant list; the master pass above logs its
                // failure under the label cristal/master.
                if ("cristal".equalsIgnoreCase(o.getSlug())) {
                    continue;
                }
                EstadoOpticaSaas est = o.getEstado();
                if (est == EstadoOpticaSaas.ACTIVA || est == EstadoOpticaSaas.EN_PRUEBA) {
                    slugs.add(o.getSlug().trim().toLowerCase());
                }
            }
        } catch (Exception e) {
            // If the failure happens partway through the loop, the slugs gathered before it are
            // still returned.
            log.warn("No se pudieron listar ópticas para cobros diferidos: {}", e.getMessage());
        }
        return new ArrayList<>(slugs);
    }
}
