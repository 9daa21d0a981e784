/*
 * Manages the list of external laboratories: listing active or all of them by name, creating them,
 * and renaming or activating and deactivating them. Create and update trim names and save through
 * the repository.
 */
package com.velrifen.velrifen.service;

import com.velrifen.velrifen.model.LaboratorioExterno;
import com.velrifen.velrifen.repository.LaboratorioExternoRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class LaboratorioExternoService {

    @Autowired
    private LaboratorioExternoRepository laboratorioExternoRepository;

    public List<LaboratorioExterno> listarActivos() {
        return laboratorioExternoRepository.findByActivoTrueOrderByNombreAsc();
    }

    public List<LaboratorioExterno> listarTodos() {
        return laboratorioExternoRepository.findAllByOrderByNombreAsc();
    }

    /**
     * Unknown ids throw IllegalArgumentException, which actualizar also relies on.
     */
    public LaboratorioExterno obtener(Long id) {
        return laboratorioExternoRepository.findById(id)
                .orElseThrow(() -> new IllegalArgumentException("Laboratorio no encontrado."));
    }

    @Transactional
    public LaboratorioExterno crear(String nombre) {
        if (nombre == null || nombre.isBlank()) {
            throw new IllegalArgumentException("Indique el nombre del laboratorio.");
        }
        LaboratorioExterno lab = new LaboratorioExterno();
        lab.setNombre(nombre.trim());
        // New laboratories always start active.
        lab.setActivo(true);
        return laboratorioExternoRepository.save(lab);
    }

    @Transactional
    public LaboratorioExterno actualizar(Long id, String nombre, Boolean activo) {
        LaboratorioExterno lab = obtener(id);
        if (nombre != null && !nombre.isBlank()) {
            lab.setNombre(nombre.trim());
        }
        if (activo != null) {
            lab.setActivo(activo);
        }
        return laboratorioExternoRepository.save(lab);
    }
}
