/*
 * Reads, validates and saves frame records through one repository and a single configuration row,
 * always id 1, through another, and flattens both into ordered string-keyed maps for API output.
 * Frame saves require a code and a name, and store the code trimmed and upper-cased. Config saves
 * force id 1 and reject weights whose sum is not positive. Reading the config saves a default row
 * when none exists, so the first read writes to the database.
 */
package com.velrifen.velrifen.service.probador;

import com.velrifen.velrifen.model.probador.ProbadorConfig;
import com.velrifen.velrifen.model.probador.ProbadorMontura;
import com.velrifen.velrifen.repository.probador.ProbadorConfigRepository;
import com.velrifen.velrifen.repository.probador.ProbadorMonturaRepository;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ProbadorCatalogoService {

    private final ProbadorMonturaRepository monturaRepository;
    private final ProbadorConfigRepository configRepository;

    public ProbadorCatalogoService(ProbadorMonturaRepository monturaRepository,
                                   ProbadorConfigRepository configRepository) {
        this.monturaRepository = monturaRepository;
        this.configRepository = configRepository;
    }

    public List<ProbadorMontura> listarActivas() {
        return monturaRepository.findByActivoTrueOrderByMarcaAscNombreAsc();
    }

    public List<ProbadorMontura> listarTodas() {
        return monturaRepository.findAllByOrderByMarcaAscNombreAsc();
    }

    /**
     * Throws IllegalArgumentException when no row matches, so callers never receive null.
     */
    public ProbadorMontura obtener(Long id) {
        return monturaRepository.findById(id).orElseThrow(() -> new IllegalArgumentException("Montura no encontrada"));
    }

    @Transactional
    public ProbadorMontura guardar(ProbadorMontura m) {
        // Both checks run before the code is trimmed, so a blank code is rejected instead of being
        // saved as an empty string.
        if (m.getCodigo() == null || m.getCodigo().isBlank()) {
            throw new IllegalArgumentException("El código es obligatorio");
        }
        if (m.getNombre() == null || m.getNombre().isBlank()) {
            throw new IllegalArgumentException("El nombre es obligatorio");
        }
        // For example, " ab-1 " is stored as "AB-1".
        m.setCodigo(m.getCodigo().trim().toUpperCase());
        return monturaRepository.save(m);
    }

    @Transactional
    public void eliminar(Long id) {
        monturaRepository.deleteById(id);
    }

    /**
     * When row 1 is missing, a fresh default is saved and returned, so later reads find it.
     */
    public ProbadorConfig obtenerConfig() {
        return configRepository.findById(1L).orElseGet(this::crearConfigDefault);
    }

    @Transactional
    public ProbadorConfig guardarConfig(ProbadorConfig cfg) {
        // Forcing id 1 makes every save overwrite the single row, whatever id the caller sent.
        cfg.setId(1L);
        normalizarPesos(cfg);
        return configRepository.save(cfg);
    }

    private ProbadorConfig crearConfigDefault() {
        ProbadorConfig c = new ProbadorConfig();
        c.setId(1L);
        return configRepository.save(c);
    }

    /**
     * Only checks the weights and leaves them as given. Null weights count as zero, so weights 0,
     * null, 0, 0, 0 sum to 0 and are rejected, while 0.5 and four nulls pass.
     */
    private void normalizarPesos(ProbadorConfig cfg) {
        BigDecimal sum = nz(cfg.getPesoForma())
                .add(nz(cfg.getPesoAnchura()))
                .add(nz(cfg.getPesoProporcion()))
                .add(nz(cfg.getPesoOjos()))
                .add(nz(cfg.getPesoPreferencias()));
        if (sum.compareTo(BigDecimal.ZERO) <= 0) {
            throw new IllegalArgumentException("La suma de pesos debe ser mayor que cero");
        }
    }

    /**
     * The LinkedHashMap keeps these keys in insertion order when serialized. Going through
     * obtenerConfig means this call may create the default row.
     */
    public Map<String, Object> configApi() {
        ProbadorConfig c = obtenerConfig();
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("pesoForma", c.getPesoForma());
        m.put("pesoAnchura", c.getPesoAnchura());
        m.put("pesoProporcion", c.getPesoProporcion());
        m.put("pesoOjos", c.getPesoOjos());
        m.put("pesoPreferencias", c.getPesoPreferencias());
        m.put("umbralConfianzaForma", c.getUmbralConfianzaForma());
        return m;
    }

    public Map<String, Object> monturaApi(ProbadorMontura f) {
        Map<String, Object> m = new LinkedHashMap<>();
        // The business code is exposed as "id", and the numeric database key goes under "dbId".
        m.put("id", f.getCodigo());
        m.put("dbId", f.getId());
        m.put("brand", f.getMarca());
        m.put("model", f.getModelo());
        m.put("name", f.getNombre());
        m.put("image", f.getImagenUrl());
        m.put("shape", f.getForma());
        m.put("color", f.getColor());
        m.put("frameWidth", f.getFrameWidthMm());
        m.put("lensWidth", f.getLensWidthMm());
        m.put("bridgeWidth", f.getBridgeWidthMm());
        m.put("templeLength", f.getTempleLengthMm());
        m.put("gender", f.getGenero());
        m.put("price", f.getPrecio());
        m.put("stock", f.isStock());
        m.put("activo", f.isActivo());
        return m;
    }

    /**
     * Lets the weight sum treat missing values as zero instead of failing on null.
     */
    private static BigDecimal nz(BigDecimal v) {
        return v != null ? v : BigDecimal.ZERO;
    }
}
