/*
 * At startup, makes sure a license row exists. If a first row exists, only its version is updated
 * to app.version. If the repository is empty, a new license is created with fixed plan data, ten
 * permitted users and one active user.
 */
package com.velrifen.velrifen.config;

import com.velrifen.velrifen.model.Licencia;
import com.velrifen.velrifen.repository.LicenciaRepository;

import java.time.LocalDate;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.stereotype.Component;

@Component
public class LicenciaInitializer implements CommandLineRunner {

    private final LicenciaRepository licenciaRepository;
    private final String appVersion;

    public LicenciaInitializer(LicenciaRepository licenciaRepository,
                               @Value("${app.version}") String appVersion) {
        this.licenciaRepository = licenciaRepository;
        this.appVersion = appVersion;
    }

    @Override
    public void run(String... args) {
        licenciaRepository.findFirstBy().ifPresentOrElse(licencia -> {
            // Saves only when the stored version differs, so restarts on the same version write
            // nothing. A null stored version also counts as different.
            if (!appVersion.equals(licencia.getVersion())) {
                licencia.setVersion(appVersion);
                licenciaRepository.save(licencia);
            }
        }, () -> {
            // These defaults apply only when no license exists; changing them later leaves any
            // existing row unchanged.
            Licencia licencia = new Licencia();
            licencia.setNombrePlan("Óptica Premium");
            licencia.setFechaContratacion(LocalDate.of(2026, 7, 1));
            licencia.setFechaVencimiento(LocalDate.of(2027, 7, 1));
            licencia.setUsuariosPermitidos(10);
            licencia.setUsuariosActivos(1);
            licencia.setVersion(appVersion);
            licenciaRepository.save(licencia);
        });
    }
}
