/*
 * At startup, ensures each default expense category exists: it looks each name up
 * case-insensitively and saves a new CategoriaGasto only when none is found, so repeated starts
 * add no duplicates.
 */
package com.velrifen.velrifen.config;

import com.velrifen.velrifen.model.contabilidad.CategoriaGasto;
import com.velrifen.velrifen.repository.contabilidad.CategoriaGastoRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.stereotype.Component;

@Component
public class ContabilidadInitializer implements CommandLineRunner {

    /**
     * Names are saved exactly as written here, accents and capitals included.
     */
    private static final List<String> CATEGORIAS_DEFECTO =
            List.of("Alquiler", "Nóminas", "Servicios", "Proveedores", "Laboratorios", "Mantenimiento", "Impuestos", "Otros");

    @Autowired
    private CategoriaGastoRepository categoriaGastoRepository;

    @Override
    public void run(String... args) {
        for (String nombre : CATEGORIAS_DEFECTO) {
            // orElseGet defers the save to the not-found case only; an existing "alquiler"
            // satisfies the lookup for Alquiler.
            categoriaGastoRepository.findByNombreIgnoreCase(nombre)
                    .orElseGet(() -> {
                        CategoriaGasto c = new CategoriaGasto();
                        c.setNombre(nombre);
                        return categoriaGastoRepository.save(c);
                    });
        }
    }
}
