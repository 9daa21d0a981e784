/*
 * Represents a branch as a JPA entity with name, code, address and phone, plus two required
 * integer flags for active and main status. isActiva and isPrincipal convert those integers into
 * booleans.
 */
package com.velrifen.velrifen.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * Sede de la óptica; una de ellas es la principal.
 */
@Entity
@Table(name = "sucursal")
public class Sucursal {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false, length = 120)
    private String nombre;

    /**
     * Optional short code of up to 20 characters. No uniqueness constraint is declared for it.
     */
    @Column(length = 20)
    private String codigo;

    private String direccion;

    @Column(length = 40)
    private String telefono;

    /** 1 = activa, 0 = inactiva. */
    @Column(nullable = false)
    private Integer activa;

    /** 1 = sucursal principal. */
    @Column(nullable = false)
    private Integer principal;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getNombre() { return nombre; }
    public void setNombre(String nombre) { this.nombre = nombre; }
    public String getCodigo() { return codigo; }
    public void setCodigo(String codigo) { this.codigo = codigo; }
    public String getDireccion() { return direccion; }
    public void setDireccion(String direccion) { this.direccion = direccion; }
    public String getTelefono() { return telefono; }
    public void setTelefono(String telefono) { this.telefono = telefono; }
    public Integer getActiva() { return activa; }
    public void setActiva(Integer activa) { this.activa = activa; }
    public Integer getPrincipal() { return principal; }
    public void setPrincipal(Integer principal) { this.principal = principal; }

    /**
     * Only the value 1 counts as active. Null, 0 or any other number, such as 2, returns false.
     */
    public boolean isActiva() {
        return activa != null && activa == 1;
    }

    /**
     * Follows the same rule as isActiva, true only for 1. Nothing here prevents several branches
     * from having principal set to 1.
     */
    public boolean isPrincipal() {
        return principal != null && principal == 1;
    }
}
