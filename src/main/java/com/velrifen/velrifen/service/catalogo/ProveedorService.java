/*
 * Keeps supplier records. It lists the active ones by name, loads one by id, creates or updates
 * one after a case-insensitive check that the name is unique, and deactivates one by clearing its
 * active flag. guardar and desactivar both load through obtener, so an unknown id fails the same
 * way in each, with an IllegalArgumentException.
 */
package com.velrifen.velrifen.service.catalogo;

import com.velrifen.velrifen.model.catalogo.Proveedor;
import com.velrifen.velrifen.repository.catalogo.ProveedorRepository;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ProveedorService {

    private final ProveedorRepository proveedorRepository;

    public ProveedorService(ProveedorRepository proveedorRepository) {
        this.proveedorRepository = proveedorRepository;
    }

    public List<Proveedor> listarActivos() {
        return proveedorRepository.findByActivoTrueOrderByNombreAsc();
    }

    public Proveedor obtener(Long id) {
        return proveedorRepository.findById(id)
                .orElseThrow(() -> new IllegalArgumentException("Proveedor no encontrado."));
    }

    @Transactional
    public Proveedor guardar(Long id, String nombre, String nit, String telefono, String email, String notas) {
        if (nombre == null || nombre.isBlank()) {
            throw new IllegalArgumentException("El nombre del proveedor es obligatorio.");
        }
        String limpio = nombre.trim();
        // On create there is no own row to skip, so -1 is passed. On update the row's own id is
        // excluded, so saving it again with an unchanged name is not reported as a duplicate.
        Long excluir = id != null ? id : -1L;
        // The check runs on the trimmed name and ignores case, so " lentes " collides with a
        // stored "Lentes".
        if (proveedorRepository.existsByNombreIgnoreCaseAndIdNot(limpio, excluir)) {
            throw new IllegalArgumentException("Ya existe un proveedor con ese nombre.");
        }
        Proveedor p = id != null ? obtener(id) : new Proveedor();
        // The creation date and active flag are set only for new records; updates keep their
        // stored values.
        if (id == null) {
            p.setFechaCreacion(LocalDateTime.now());
            p.setActivo(true);
        }
        p.setNombre(limpio);
        p.setNit(blankToNull(nit));
        p.setTelefono(blankToNull(telefono));
        p.setEmail(blankToNull(email));
        p.setNotas(blankToNull(notas));
        return proveedorRepository.save(p);
    }

    @Transactional
    public void desactivar(Long id) {
        // Deactivation keeps the row; listarActivos no longer returns it.
        Proveedor p = obtener(id);
        p.setActivo(false);
        proveedorRepository.save(p);
    }

    /**
     * Null or whitespace gives null, anything else is trimmed: "  " becomes null and " 123 "
     * becomes "123".
     */
    private static String blankToNull(String v) {
        return v == null || v.isBlank() ? null : v.trim();
    }
}
