/*
 * At startup, with order 25 so after the schema runners ordered 6 and 16, it calls
 * importarDiagnosticosSiExiste and then importarAntecedentesSiExiste, in that order.
 */
package com.velrifen.velrifen.config;

import com.velrifen.velrifen.service.cie.Cie10JsonImportService;

import org.springframework.boot.CommandLineRunner;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(25)
public class Cie10JsonImportRunner implements CommandLineRunner {

    private final Cie10JsonImportService importService;

    public Cie10JsonImportRunner(Cie10JsonImportService importService) {
        this.importService = importService;
    }

    @Override
    public void run(String... args) {
        importService.importarDiagnosticosSiExiste();
        importService.importarAntecedentesSiExiste();
    }
}
