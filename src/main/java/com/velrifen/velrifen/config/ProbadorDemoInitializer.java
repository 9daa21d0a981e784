/*
 * Seeds demo data for the virtual try-on feature at startup, then rewrites stored frame image
 * paths from SVG to PNG. run first ensures a default config row exists. It then inserts twelve
 * frames, built through the frame helper, but only when the frame table is empty. Last, it always
 * calls migrarSvgAPng. The seed already writes .png paths, so the migration changes only rows
 * whose stored URL still ends in .svg, and later starts leave the data as it is.
 */
package com.velrifen.velrifen.config;

import com.velrifen.velrifen.model.probador.ProbadorConfig;
import com.velrifen.velrifen.model.probador.ProbadorMontura;
import com.velrifen.velrifen.repository.probador.ProbadorConfigRepository;
import com.velrifen.velrifen.repository.probador.ProbadorMonturaRepository;

import java.math.BigDecimal;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.CommandLineRunner;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Carga monturas demo y configuración del Probador Virtual.
 */
@Component
@Order(80)
public class ProbadorDemoInitializer implements CommandLineRunner {

    private static final Logger log = LoggerFactory.getLogger(ProbadorDemoInitializer.class);

    private final ProbadorMonturaRepository monturaRepository;
    private final ProbadorConfigRepository configRepository;

    public ProbadorDemoInitializer(
            ProbadorMonturaRepository monturaRepository,
            ProbadorConfigRepository configRepository) {
        this.monturaRepository = monturaRepository;
        this.configRepository = configRepository;
    }

    @Override
    public void run(String... args) {
        // The config is looked up by id 1. When that lookup is empty, a default-constructed
        // ProbadorConfig is saved, and the id it receives comes from the entity's own mapping.
        if (configRepository.findById(1L).isEmpty()) {
            configRepository.save(new ProbadorConfig());
        }

        // Seeding happens only on a completely empty table. A table holding even one frame is left
        // alone, and missing demo codes are not added back.
        if (monturaRepository.count() == 0) {
            List<ProbadorMontura> demo = List.of(
                    frame("FRAME-001", "Lumina", "Classic", "Classic Negro", "square", "black", 140, 52, 18, 140, "129.00"),
                    frame("FRAME-002", "Lumina", "SoftRound", "Round Carey", "round", "tortoise", 138, 50, 20, 145, "149.00"),
                    frame("FRAME-003", "Aero", "Pilot", "Aviador Metal", "aviator", "gold", 145, 58, 16, 140, "159.00"),
                    frame("FRAME-004", "Nordic", "Recta", "Rectangular Azul", "rectangular", "navy", 142, 54, 18, 145, "119.00"),
                    frame("FRAME-005", "Belle", "Feline", "Cat-Eye Rosa", "cat-eye", "rose", 136, 51, 17, 140, "139.00"),
                    frame("FRAME-006", "Urban", "Geo", "Geométrica Humo", "geometric", "smoke", 140, 53, 18, 142, "99.00"),
                    frame("FRAME-007", "Lumina", "Oval Soft", "Óvalo Transparente", "oval", "clear", 137, 52, 19, 140, "109.00"),
                    frame("FRAME-008", "Aero", "Slim", "Fina Negra", "rectangular", "black", 132, 48, 18, 140, "89.00"),
                    frame("FRAME-009", "Nordic", "Bold", "Cuadrada Bold", "square", "bold", 148, 55, 18, 145, "169.00"),
                    frame("FRAME-010", "Belle", "Circle", "Redonda Vintage", "round", "gold", 134, 49, 20, 140, "129.00"),
                    frame("FRAME-011", "Urban", "Wide", "Ancha Carey", "rectangular", "tortoise", 150, 56, 18, 145, "155.00"),
                    frame("FRAME-012", "Lumina", "Harmony", "Óvalo Azul", "oval", "navy", 139, 51, 18, 140, "125.00")
            );
            demo.forEach(monturaRepository::save);
            // The logged number is count() after saving, so it is the total row count, which is 12
            // on a fresh table.
            log.info("Probador Virtual: {} monturas demo cargadas", monturaRepository.count());
        }
        // Runs on every start, including starts where nothing was seeded.
        migrarSvgAPng();
    }

    /**
     * Cambia las imágenes SVG guardadas por su versión PNG fotorealista.
     */
    private void migrarSvgAPng() {
        int n = 0;
        for (ProbadorMontura m : monturaRepository.findAll()) {
            String url = m.getImagenUrl();
            // Null URLs and any URL not ending exactly in ".svg" (the check is case-sensitive) are
            // skipped, so PNG rows and rows without an image stay untouched.
            if (url == null || !url.endsWith(".svg")) continue;
            // FRAME-009 gets a fixed path and has its color set to "bold", instead of the generic
            // suffix swap.
            if ("FRAME-009".equals(m.getCodigo())) {
                m.setImagenUrl("/img/probador/frames/square-bold.png");
                m.setColor("bold");
            } else {
                // Drops the four characters of ".svg" and appends ".png", so
                // "/img/probador/frames/round-tortoise.svg" becomes
                // "/img/probador/frames/round-tortoise.png".
                m.setImagenUrl(url.substring(0, url.length() - 4) + ".png");
            }
            monturaRepository.save(m);
            n++;
        }
        if (n > 0) {
            log.info("Probador Virtual: {} monturas migradas a PNG fotorealista", n);
        }
    }

    /**
     * Builds an unsaved frame from the given values, with widths, bridge and temple in
     * millimetres. Every frame made here is "unisex" with stock and active set to true. The price
     * string is parsed into a BigDecimal that keeps its two decimals, as in "129.00"; a malformed
     * string would throw NumberFormatException and abort run.
     */
    private static ProbadorMontura frame(String codigo, String marca, String modelo, String nombre,
                                           String forma, String color, int fw, int lw, int bridge, int temple, String precio) {
        ProbadorMontura m = new ProbadorMontura();
        m.setCodigo(codigo);
        m.setMarca(marca);
        m.setModelo(modelo);
        m.setNombre(nombre);
        m.setForma(forma);
        m.setColor(color);
        m.setFrameWidthMm(fw);
        m.setLensWidthMm(lw);
        m.setBridgeWidthMm(bridge);
        m.setTempleLengthMm(temple);
        m.setGenero("unisex");
        m.setPrecio(new BigDecimal(precio));
        m.setStock(true);
        m.setActivo(true);
        // The image path is derived from shape and color, so forma "square" with color "black"
        // gives "/img/probador/frames/square-black.png".
        m.setImagenUrl("/img/probador/frames/" + forma + "-" + color + ".png");
        return m;
    }
}
