/*
 * Groups product variants under one model. The data shared by the model, such as code, name, type,
 * prices and photo, sits on the group, while each Producto variant is held in variantes. The class
 * does no grouping itself; callers fill it.
 */
package com.velrifen.velrifen.dto;

import com.velrifen.velrifen.model.catalogo.Producto;
import com.velrifen.velrifen.model.contabilidad.TipoProductoVenta;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Modelo de producto con sus variantes (mismo código, distinta forma o color).
 */
public class ProductoModeloGrupo {

    private String codigo;
    private String nombre;
    private TipoProductoVenta tipo;
    private BigDecimal precio;
    private BigDecimal precioCosto;
    private String fotoUrl;
    /**
     * Starts as an empty list, so getVariantes returns null only if setVariantes was given null.
     * Callers can add straight to the returned list.
     */
    private List<Producto> variantes = new ArrayList<>();

    public String getCodigo() { return codigo; }
    public void setCodigo(String codigo) { this.codigo = codigo; }
    public String getNombre() { return nombre; }
    public void setNombre(String nombre) { this.nombre = nombre; }
    public TipoProductoVenta getTipo() { return tipo; }
    public void setTipo(TipoProductoVenta tipo) { this.tipo = tipo; }
    public BigDecimal getPrecio() { return precio; }
    public void setPrecio(BigDecimal precio) { this.precio = precio; }
    public BigDecimal getPrecioCosto() { return precioCosto; }
    public void setPrecioCosto(BigDecimal precioCosto) { this.precioCosto = precioCosto; }
    public String getFotoUrl() { return fotoUrl; }
    public void setFotoUrl(String fotoUrl) { this.fotoUrl = fotoUrl; }
    public List<Producto> getVariantes() { return variantes; }
    /**
     * Stores the given list reference without copying it.
     */
    public void setVariantes(List<Producto> variantes) { this.variantes = variantes; }
}
