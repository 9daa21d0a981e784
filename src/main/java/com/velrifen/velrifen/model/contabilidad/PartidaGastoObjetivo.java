/*
 * Persists a monthly expense item, fixed or variable, with a name, amount, ordering number and
 * active flag. The items feed the sales-target calculation.
 */
package com.velrifen.velrifen.model.contabilidad;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.math.BigDecimal;

/**
 * Partida de gasto mensual (fija o variable) que sirve para calcular el objetivo de ventas.
 */
@Entity
@Table(name = "partida_gasto_objetivo")
public class PartidaGastoObjetivo {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Required, stored by name as FIJO or VARIABLE.
     */
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 20)
    private TipoPartidaGastoObjetivo tipo;

    @Column(nullable = false, length = 150)
    private String nombre;

    /**
     * Nullable with no default, unlike the zero-initialised amounts in the line entities.
     */
    @Column(precision = 14, scale = 2)
    private BigDecimal importe;

    /**
     * Defaults to 0, so items that were never given an order all tie.
     */
    private int orden;

    /**
     * New items start active.
     */
    private boolean activo = true;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public TipoPartidaGastoObjetivo getTipo() { return tipo; }
    public void setTipo(TipoPartidaGastoObjetivo tipo) { this.tipo = tipo; }
    public String getNombre() { return nombre; }
    public void setNombre(String nombre) { this.nombre = nombre; }
    public BigDecimal getImporte() { return importe; }
    public void setImporte(BigDecimal importe) { this.importe = importe; }
    public int getOrden() { return orden; }
    public void setOrden(int orden) { this.orden = orden; }
    public boolean isActivo() { return activo; }
    public void setActivo(boolean activo) { this.activo = activo; }
}
