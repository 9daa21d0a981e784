/*
 * Holds one row of tuning values for the fitting module, stored in table probador_config: five
 * weights and a per-shape confidence threshold. Every new instance starts with id 1, so saving one
 * writes to that same single row instead of adding another. The default weights are 30, 25, 20, 15
 * and 10, which add up to 100, and the threshold defaults to 0.40. Nothing here checks that edited
 * weights still add up to 100 or that the threshold stays between 0 and 1.
 */
package com.velrifen.velrifen.model.probador;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.math.BigDecimal;

@Entity
@Table(name = "probador_config")
public class ProbadorConfig {

    /**
     * The id is assigned here rather than generated, so every instance points at row 1 unless
     * setId changes it.
     */
    @Id
    private Long id = 1L;

    /**
     * Each weight column allows precision 5 and scale 2, so values up to 999.99 fit, with two
     * decimals.
     */
    @Column(precision = 5, scale = 2, nullable = false)
    private BigDecimal pesoForma         = new BigDecimal("30.00");
    @Column(precision = 5, scale = 2, nullable = false)
    private BigDecimal pesoAnchura       = new BigDecimal("25.00");
    @Column(precision = 5, scale = 2, nullable = false)
    private BigDecimal pesoProporcion    = new BigDecimal("20.00");
    @Column(precision = 5, scale = 2, nullable = false)
    private BigDecimal pesoOjos          = new BigDecimal("15.00");
    /**
     * This is the smallest default weight; with the four above it completes the total of 100.
     */
    @Column(precision = 5, scale = 2, nullable = false)
    private BigDecimal pesoPreferencias  = new BigDecimal("10.00");
    /** Umbral mínimo de confianza por forma: 0.40 = 40%. */
    @Column(precision = 4, scale = 2, nullable = false)
    private BigDecimal umbralConfianzaForma = new BigDecimal("0.40");

    public Long getId()         { return id; }
    public void setId(Long id)  { this.id = id; }

    public BigDecimal getPesoForma()         { return pesoForma; }
    public void setPesoForma(BigDecimal v)   { this.pesoForma = v; }

    public BigDecimal getPesoAnchura()       { return pesoAnchura; }
    public void setPesoAnchura(BigDecimal v) { this.pesoAnchura = v; }

    public BigDecimal getPesoProporcion()       { return pesoProporcion; }
    public void setPesoProporcion(BigDecimal v) { this.pesoProporcion = v; }

    public BigDecimal getPesoOjos()       { return pesoOjos; }
    public void setPesoOjos(BigDecimal v) { this.pesoOjos = v; }

    public BigDecimal getPesoPreferencias()       { return pesoPreferencias; }
    public void setPesoPreferencias(BigDecimal v) { this.pesoPreferencias = v; }

    public BigDecimal getUmbralConfianzaForma()       { return umbralConfianzaForma; }
    public void setUmbralConfianzaForma(BigDecimal v) { this.umbralConfianzaForma = v; }
}
