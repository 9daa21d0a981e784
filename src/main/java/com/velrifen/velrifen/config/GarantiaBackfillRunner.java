/*
 * At startup, calls GarantiaVentaService.sincronizarEntregadosPendientes once and logs how many
 * guarantees it synchronised. Nothing is logged when the count is zero or negative. Any exception
 * becomes a warning, so a failed backfill never blocks startup, and @Order(19) places it after the
 * schema runners ordered 15 and 18.
 */
package com.velrifen.velrifen.config;

import com.velrifen.velrifen.service.contabilidad.GarantiaVentaService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.CommandLineRunner;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(19)
public class GarantiaBackfillRunner implements CommandLineRunner {

    private static final Logger log = LoggerFactory.getLogger(GarantiaBackfillRunner.class);

    private final GarantiaVentaService garantiaVentaService;

    public GarantiaBackfillRunner(GarantiaVentaService garantiaVentaService) {
        this.garantiaVentaService = garantiaVentaService;
    }

    @Override
    public void run(String... args) {
        try {
            int n = garantiaVentaService.sincronizarEntregadosPendientes();
            if (n > 0) {
                log.info("Backfill garantías desde laboratorio: {} sincronizadas", n);
            }
        } catch (Exception e) {
            log.warn("Backfill garantías: {}", e.getMessage());
        }
    }
}
