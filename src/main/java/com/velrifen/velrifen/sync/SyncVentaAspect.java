/*
 * Runs after VentaService.registrarVenta returns normally and passes the returned Venta to
 * SyncService.encolarVenta, which queues it only in edge mode with sync enabled. Sales whose
 * registration throws are never queued.
 */
package com.velrifen.velrifen.sync;

import com.velrifen.velrifen.model.contabilidad.Venta;

import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/** Encola cada venta POS para retransmisión a la nube (modo EDGE). */
@Aspect
@Component
public class SyncVentaAspect {

    private static final Logger log = LoggerFactory.getLogger(SyncVentaAspect.class);

    private final SyncService syncService;

    public SyncVentaAspect(SyncService syncService) {
        this.syncService = syncService;
    }

    @AfterReturning(
            pointcut = "execution(* com.velrifen.velrifen.service.contabilidad.VentaService.registrarVenta(..))",
            returning = "venta"
    )
    public void despuesDeVentaPos(Venta venta) {
        // Queuing errors are logged and swallowed, so a sync problem never changes the outcome of
        // the registered sale.
        try {
            syncService.encolarVenta(venta);
        } catch (Exception e) {
            log.warn("No se pudo encolar venta POS para sync: {}", e.getMessage());
        }
    }
}
