/*
 * Runs a cron job every day at 04:15 server time that asks PanelSaasService to purge expired
 * free-trial tenants and logs how many were removed. On a day with nothing to purge, only the
 * debug line is written.
 */
package com.velrifen.velrifen.service.saas;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Elimina automáticamente ópticas de prueba gratuita cuando vence el plazo.
 */
@Service
public class PruebaGratuitaPurgeJob {

    private static final Logger log = LoggerFactory.getLogger(PruebaGratuitaPurgeJob.class);

    private final PanelSaasService panelSaasService;

    public PruebaGratuitaPurgeJob(PanelSaasService panelSaasService) {
        this.panelSaasService = panelSaasService;
    }

    /** Cada día a las 04:15 (hora del servidor). */
    @Scheduled(cron = "0 15 4 * * *")
    public void purgarPruebasVencidas() {
        log.debug("Job: comprobando pruebas gratuitas vencidas…");
        // The purge returns the number of tenants removed; an info line is logged only when that
        // number is positive.
        int n = panelSaasService.purgarPruebasVencidas();
        if (n > 0) {
            log.info("Job prueba gratuita: {} óptica(s) purgada(s)", n);
        }
    }
}
