/*
 * Reads and writes a single Alegra configuration, treating the first stored row as the
 * configuration. It also validates item ids and produces a masked token for display, and the sync
 * service calls it to persist the generic item id it discovers.
 */
package com.velrifen.velrifen.service.alegra;

import com.velrifen.velrifen.model.ConfiguracionAlegra;
import com.velrifen.velrifen.repository.ConfiguracionAlegraRepository;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ConfiguracionAlegraService {

    private final ConfiguracionAlegraRepository repository;

    public ConfiguracionAlegraService(ConfiguracionAlegraRepository repository) {
        this.repository = repository;
    }

    @Transactional(readOnly = true)
    public ConfiguracionAlegra obtener() {
        // When no row exists, the returned object has a null id and is not saved; callers check
        // getId() to tell the two cases apart.
        return repository.findAll().stream().findFirst().orElseGet(ConfiguracionAlegra::new);
    }

    @Transactional
    public ConfiguracionAlegra guardar(ConfiguracionAlegra form) {
        ConfiguracionAlegra cfg = obtener();
        if (cfg.getId() == null) {
            cfg = new ConfiguracionAlegra();
        }
        cfg.setActivo(form.isActivo());
        cfg.setEmailApi(trim(form.getEmailApi()));
        // The token is replaced only by a non-blank value without the mask character, so
        // resubmitting the masked value from tokenEnmascarado keeps the stored token.
        if (form.getTokenApi() != null && !form.getTokenApi().isBlank()
                && !form.getTokenApi().contains("•")) {
            cfg.setTokenApi(form.getTokenApi().trim());
        }
        // La emisión automática al cobrar en caja queda siempre desactivada
        cfg.setSincronizarAutoPos(false);
        // A valid numeric id is stored, non-numeric text clears the stored id, and a null or blank
        // field leaves it unchanged.
        String item = trim(form.getItemIdGenerico());
        if (item != null && esIdItemValido(item)) {
            cfg.setItemIdGenerico(item);
        } else if (item != null && !item.isBlank()) {
            // El formulario envía algo que no es un ID numérico
            cfg.setItemIdGenerico(null);
        }
        return repository.save(cfg);
    }

    @Transactional
    public void guardarItemId(String itemId) {
        if (!esIdItemValido(itemId)) return;
        ConfiguracionAlegra cfg = obtener();
        if (cfg.getId() == null) return;
        cfg.setItemIdGenerico(itemId.trim());
        repository.save(cfg);
    }

    /** Solo acepta el ID numérico de Alegra (ej. 3029), no URLs ni basura del campo. */
    public static boolean esIdItemValido(String itemId) {
        if (itemId == null || itemId.isBlank()) return false;
        String t = itemId.trim();
        if (t.contains("http") || t.contains("/") || t.contains("alegra")) return false;
        return t.matches("\\d+");
    }

    public String tokenEnmascarado() {
        ConfiguracionAlegra cfg = obtener();
        if (cfg.getTokenApi() == null || cfg.getTokenApi().isBlank()) return "";
        String t = cfg.getTokenApi();
        // Tokens of 8 characters or fewer are fully masked; longer ones show only their first and
        // last four characters around eight mask characters.
        if (t.length() <= 8) return "••••••••";
        return t.substring(0, 4) + "••••••••" + t.substring(t.length() - 4);
    }

    private static String trim(String v) {
        return v != null ? v.trim() : null;
    }
}
