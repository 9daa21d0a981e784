/*
 * Adds two model attributes to every view rendered by controllers: the sync status map and the
 * license summary. If either service throws, the attribute falls back to a fixed map so the view
 * still gets a value. That fallback reports the node as cloud with sync off, and the license as
 * not required and active.
 */
package com.velrifen.velrifen.sync;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ModelAttribute;

@ControllerAdvice
public class SoftOpticaModoAdvice {

    private static final Logger log = LoggerFactory.getLogger(SoftOpticaModoAdvice.class);

    private final SyncService syncService;
    private final LicenciaLocalService licenciaLocalService;

    public SoftOpticaModoAdvice(SyncService syncService, LicenciaLocalService licenciaLocalService) {
        this.syncService = syncService;
        this.licenciaLocalService = licenciaLocalService;
    }

    @ModelAttribute("softopticaEstado")
    public Map<String, Object> softopticaEstado() {
        try {
            return syncService.estado();
        } catch (Exception ex) {
            log.warn("softopticaEstado no disponible: {}", ex.getMessage());
            // Used when the status call fails: cloud mode, not edge, sync off, and zero pending
            // items as a Long.
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("modo", "CLOUD");
            m.put("edge", false);
            m.put("syncEnabled", false);
            m.put("etiqueta", "Nube SoftOptica");
            m.put("color", "green");
            m.put("pendientes", 0L);
            return m;
        }
    }

    @ModelAttribute("licenciaLocal")
    public Map<String, Object> licenciaLocal() {
        try {
            return licenciaLocalService.resumenUi();
        } catch (Exception ex) {
            log.warn("licenciaLocal no disponible: {}", ex.getMessage());
            // Map.of builds an immutable map that reports the license as not required and active
            // when the summary cannot be built.
            return Map.of("requerida", false, "activa", true);
        }
    }
}
