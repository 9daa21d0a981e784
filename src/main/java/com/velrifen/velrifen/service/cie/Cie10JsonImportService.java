/*
 * Loads CIE-10 diagnoses and antecedents from JSON arrays of objects and upserts each row by its
 * code, ignoring case. Both imports read through leerJson, which returns null for a blank
 * location, a missing resource or any read or parse error. Callers then get 0 instead of an
 * exception. Rows without a code or a text are skipped, the category defaults to "General", and
 * every saved row is marked active. The *SiExiste methods import from the configured paths, which
 * default to classpath files.
 */
package com.velrifen.velrifen.service.cie;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.velrifen.velrifen.model.Cie10;
import com.velrifen.velrifen.model.Cie10Antecedente;
import com.velrifen.velrifen.repository.Cie10AntecedenteRepository;
import com.velrifen.velrifen.repository.Cie10Repository;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Importa diagnósticos (y opcionalmente antecedentes) desde JSON en
 * classpath:cie/.
 *
 * <p>Formato esperado de cada registro:
 * <pre>{"codigo":"H52.0","descripcion":"Miopía","categoria":"Ojos"}</pre>
 *
 * <p>Archivos sugeridos (opcionales): cie10-diagnosticos.json, cie10-antecedentes.json
 */
@Service
public class Cie10JsonImportService {

    private static final Logger log = LoggerFactory.getLogger(Cie10JsonImportService.class);

    private final Cie10Repository cie10Repository;
    private final Cie10AntecedenteRepository antecedenteRepository;
    private final ResourceLoader resourceLoader;
    private final ObjectMapper objectMapper;

    /**
     * Any Spring resource location works here, such as classpath: or file:. The property overrides
     * the classpath default.
     */
    @Value("${cie10.json.diagnosticos:classpath:cie/cie10-diagnosticos.json}")
    private String rutaDiagnosticos;

    @Value("${cie10.json.antecedentes:classpath:cie/cie10-antecedentes.json}")
    private String rutaAntecedentes;

    public Cie10JsonImportService(Cie10Repository cie10Repository,
                                  Cie10AntecedenteRepository antecedenteRepository,
                                  ResourceLoader resourceLoader,
                                  ObjectMapper objectMapper) {
        this.cie10Repository = cie10Repository;
        this.antecedenteRepository = antecedenteRepository;
        this.resourceLoader = resourceLoader;
        this.objectMapper = objectMapper;
    }

    @Transactional
    public int importarDiagnosticosSiExiste() {
        return importarDiagnosticos(rutaDiagnosticos);
    }

    @Transactional
    public int importarAntecedentesSiExiste() {
        return importarAntecedentes(rutaAntecedentes);
    }

    @Transactional
    public int importarDiagnosticos(String location) {
        // Null means there is nothing to read. An empty array also ends with 0 and logs nothing.
        List<Map<String, Object>> filas = leerJson(location);
        if (filas == null) {
            return 0;
        }
        int n = 0;
        for (Map<String, Object> fila : filas) {
            String codigo = texto(fila, "codigo");
            if (codigo == null || codigo.isBlank()) {
                continue;
            }
            // patologia is tried first and descripcion second, so the documented sample
            // {"codigo":"H52.0","descripcion":"Miopía"} saves patologia "Miopía" with categoria
            // "General".
            String patologia = texto(fila, "patologia");
            if (patologia == null || patologia.isBlank()) {
                patologia = texto(fila, "descripcion");
            }
            if (patologia == null || patologia.isBlank()) {
                continue;
            }
            String categoria = texto(fila, "categoria");
            if (categoria == null || categoria.isBlank()) {
                categoria = "General";
            }

            // The lookup uses the trimmed code and ignores case, so re-running the import updates
            // rows instead of duplicating them. A file code "h52.0" updates the stored "H52.0" and
            // rewrites it with the file's casing.
            Cie10 cie = cie10Repository.findByCodigoIgnoreCase(codigo.trim())
                    .orElseGet(Cie10::new);
            cie.setCodigo(codigo.trim());
            cie.setPatologia(patologia.trim());
            cie.setCategoria(categoria.trim());
            // Rows that were deactivated come back active when they appear in the file.
            cie.setActivo(true);
            cie10Repository.save(cie);
            // n counts every saved row, whether it was created or updated.
            n++;
        }
        if (n > 0) {
            log.info("CIE-10 diagnósticos importados/actualizados desde {}: {}", location, n);
        }
        return n;
    }

    @Transactional
    public int importarAntecedentes(String location) {
        List<Map<String, Object>> filas = leerJson(location);
        if (filas == null) {
            return 0;
        }
        int n = 0;
        for (Map<String, Object> fila : filas) {
            String codigo = texto(fila, "codigo");
            if (codigo == null || codigo.isBlank()) {
                continue;
            }
            // This mirrors the diagnosis fallback in reverse: descripcion is tried first, then
            // patologia.
            String descripcion = texto(fila, "descripcion");
            if (descripcion == null || descripcion.isBlank()) {
                descripcion = texto(fila, "patologia");
            }
            if (descripcion == null || descripcion.isBlank()) {
                continue;
            }
            String categoria = texto(fila, "categoria");
            if (categoria == null || categoria.isBlank()) {
                categoria = "General";
            }

            Cie10Antecedente ant = antecedenteRepository.findByCodigoIgnoreCase(codigo.trim())
                    .orElseGet(Cie10Antecedente::new);
            ant.setCodigo(codigo.trim());
            ant.setDescripcion(descripcion.trim());
            ant.setCategoria(categoria.trim());
            ant.setActivo(true);
            antecedenteRepository.save(ant);
            n++;
        }
        if (n > 0) {
            log.info("CIE-10 antecedentes importados/actualizados desde {}: {}", location, n);
        }
        return n;
    }

    private List<Map<String, Object>> leerJson(String location) {
        if (location == null || location.isBlank()) {
            return null;
        }
        try {
            Resource resource = resourceLoader.getResource(location.trim());
            // The JSON files are optional, so a missing one is logged only at debug level.
            if (!resource.exists()) {
                log.debug("JSON CIE-10 no encontrado (ok si aún no lo añadió): {}", location);
                return null;
            }
            try (InputStream in = resource.getInputStream()) {
                // The whole array is parsed before any row is saved, so a malformed file saves
                // nothing. Non-string values stay as Jackson types until texto converts them.
                return objectMapper.readValue(in, new TypeReference<List<Map<String, Object>>>() {});
            }
        } catch (Exception e) {
            // Any failure, whether I/O or parse, is logged as a warning and turned into null, so
            // startup or the caller continues with 0 imported.
            log.warn("No se pudo leer JSON CIE-10 {}: {}", location, e.getMessage());
            return null;
        }
    }

    /**
     * Non-string values are converted with String.valueOf, so a numeric categoria 7 becomes "7".
     * An absent key gives null, and results are trimmed.
     */
    private static String texto(Map<String, Object> fila, String clave) {
        Object v = fila.get(clave);
        return v == null ? null : String.valueOf(v).trim();
    }
}
