/*
 * Keeps one stored mail configuration. obtener reads the first stored row, or saves a fresh
 * default row when none exists. guardar copies form values onto that same row, so repeated saves
 * update it instead of adding rows.
 */
package com.velrifen.velrifen.service.correo;

import com.velrifen.velrifen.model.ConfiguracionCorreo;
import com.velrifen.velrifen.repository.ConfiguracionCorreoRepository;

import org.springframework.stereotype.Service;

@Service
public class ConfiguracionCorreoService {

    private final ConfiguracionCorreoRepository repository;

    public ConfiguracionCorreoService(ConfiguracionCorreoRepository repository) {
        this.repository = repository;
    }

    /**
     * When several rows exist, the order returned by findAll decides which one is used. Reading an
     * empty table writes a row as a side effect.
     */
    public ConfiguracionCorreo obtener() {
        return repository.findAll().stream().findFirst().orElseGet(this::crearPorDefecto);
    }

    public ConfiguracionCorreo guardar(ConfiguracionCorreo incoming) {
        ConfiguracionCorreo config = obtener();
        config.setActivo(incoming.isActivo());
        config.setHost(trim(incoming.getHost()));
        // A null port falls back to 587, the same default the sender uses.
        config.setPuerto(incoming.getPuerto() != null ? incoming.getPuerto() : 587);
        config.setUsuario(trim(incoming.getUsuario()));
        // Se ignora la contraseña enmascarada que devuelve el formulario
        if (incoming.getPassword() != null && !incoming.getPassword().isBlank()
                && !incoming.getPassword().contains("••••")) {
            // Reached only for a real new value. A null, blank or masked value keeps the stored
            // password, so resubmitting the form without retyping it does not erase it.
            config.setPassword(incoming.getPassword().trim());
        }
        config.setRemitente(trim(incoming.getRemitente()));
        // A null name becomes the default sender name, but a blank one is trimmed and stored as an
        // empty string.
        config.setNombreRemitente(trim(incoming.getNombreRemitente()) != null
                ? trim(incoming.getNombreRemitente()) : "Visión Aurora");
        config.setUsarTls(incoming.isUsarTls());
        config.setAvisarLaboratorio(incoming.isAvisarLaboratorio());
        return repository.save(config);
    }

    public String passwordEnmascarada() {
        ConfiguracionCorreo c = obtener();
        // A password shorter than four characters is reported as empty, so the form shows no mask
        // for it.
        if (c.getPassword() == null || c.getPassword().length() < 4) {
            return "";
        }
        return "••••••••";
    }

    private ConfiguracionCorreo crearPorDefecto() {
        return repository.save(new ConfiguracionCorreo());
    }

    private String trim(String s) {
        return s != null ? s.trim() : null;
    }
}
