package com.velrifen.velrifen.model;

import com.velrifen.velrifen.model.contabilidad.MonedaContable;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

import java.math.BigDecimal;

/**
 * Parámetros del módulo de contabilidad: la moneda en que se manejan los valores del
 * módulo, el salario mínimo y el multiplicador, los valores mensuales y los saldos
 * iniciales por medio de pago.
 */
@Entity
public class ConfiguracionContabilidad {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** Moneda en la que se expresan importes, metas y proyecciones del módulo. */
    @Enumerated(EnumType.STRING)
    private MonedaContable moneda = MonedaContable.COP;

    /** Salario mínimo mensual vigente (COP). */
    private Double salarioMinimoCop;

    /** Multiplicador del salario mínimo. */
    private Double multiplicadorSalario;

    /** Gastos fijos mensuales (alquiler, nómina, servicios) en la moneda del módulo. */
    private Double gastosFijosMensuales;

    /** Costes variables estimados por mes en la moneda del módulo (opcional). */
    private Double costesVariablesMensuales;

    /** Saldo inicial de los cuadres por medio de pago, en la moneda del módulo. */
    @Column(precision = 14, scale = 2)
    private BigDecimal saldoInicialNequi = BigDecimal.ZERO;

    /**
     * Each saldo defaults to zero, but its setter accepts null. Precision 14, scale 2 allows up to
     * 999,999,999,999.99.
     */
    @Column(precision = 14, scale = 2)
    private BigDecimal saldoInicialBancos = BigDecimal.ZERO;

    @Column(precision = 14, scale = 2)
    private BigDecimal saldoInicialCajaMayor = BigDecimal.ZERO;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public MonedaContable getMoneda() { return moneda; }
    public void setMoneda(MonedaContable moneda) { this.moneda = moneda; }
    /**
     * These Double settings have no defaults and stay null until configured, so callers must
     * handle null. The salario field is always in COP, whatever moneda says.
     */
    public Double getSalarioMinimoCop() { return salarioMinimoCop; }
    public void setSalarioMinimoCop(Double salarioMinimoCop) { this.salarioMinimoCop = salarioMinimoCop; }
    public Double getMultiplicadorSalario() { return multiplicadorSalario; }
    public void setMultiplicadorSalario(Double multiplicadorSalario) { this.multiplicadorSalario = multiplicadorSalario; }
    public Double getGastosFijosMensuales() { return gastosFijosMensuales; }
    public void setGastosFijosMensuales(Double gastosFijosMensuales) { this.gastosFijosMensuales = gastosFijosMensuales; }
    public Double getCostesVariablesMensuales() { return costesVariablesMensuales; }
    public void setCostesVariablesMensuales(Double costesVariablesMensuales) { this.costesVariablesMensuales = costesVariablesMensuales; }

    /**
     * Saldos use BigDecimal while the monthly figures above use Double. Mixing them in arithmetic
     * needs an explicit conversion.
     */
    public BigDecimal getSaldoInicialNequi() { return saldoInicialNequi; }
    public void setSaldoInicialNequi(BigDecimal saldoInicialNequi) { this.saldoInicialNequi = saldoInicialNequi; }
    public BigDecimal getSaldoInicialBancos() { return saldoInicialBancos; }
    public void setSaldoInicialBancos(BigDecimal saldoInicialBancos) { this.saldoInicialBancos = saldoInicialBancos; }
    public BigDecimal getSaldoInicialCajaMayor() { return saldoInicialCajaMayor; }
    public void setSaldoInicialCajaMayor(BigDecimal saldoInicialCajaMayor) { this.saldoInicialCajaMayor = saldoInicialCajaMayor; }
}
