/*
 * Adds two attributes, licenciaActiva and appVersion, to the model of the controllers covered by
 * this @ControllerAdvice, so views can read the license and the configured app.version.
 */
package com.velrifen.velrifen.config;

import com.velrifen.velrifen.model.Licencia;
import com.velrifen.velrifen.repository.LicenciaRepository;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ModelAttribute;

@ControllerAdvice
public class LicenciaAdvice {

    private final LicenciaRepository licenciaRepository;
    private final String appVersion;

    /**
     * app.version has no default value, so the context fails to start if that property is missing.
     */
    public LicenciaAdvice(LicenciaRepository licenciaRepository,
                          @Value("${app.version}") String appVersion) {
        this.licenciaRepository = licenciaRepository;
        this.appVersion = appVersion;
    }

    @ModelAttribute("licenciaActiva")
    public Licencia licenciaActiva() {
        try {
            // An empty table or any repository error yields null, so views must handle a missing
            // license, and a database failure does not break page rendering.
            return licenciaRepository.findFirstBy().orElse(null);
        } catch (Exception e) {
            return null;
        }
    }

    @ModelAttribute("appVersion")
    public String appVersion() {
        return appVersion;
    }
}
