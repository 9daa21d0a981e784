/*
 * JPA entity storing one named counter per row: the string key is the primary key, and
 * ultimoNumero holds the last number issued, starting at zero. The class has no increment logic,
 * so the next number is whatever the calling code computes and sets.
 */
package com.velrifen.velrifen.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * Contador secuencial persistido en la BD, identificado por una clave.
 */
@Entity
@Table(name = "secuencia_numerica")
public class SecuenciaNumerica {

    public static final String CLAVE_FACTURA_LABORATORIO = "FACTURA_LABORATORIO";

    @Id
    @Column(length = 50)
    private String clave;

    /**
     * A primitive int that starts at zero, so a new counter never holds null.
     */
    @Column(nullable = false)
    private int ultimoNumero = 0;

    public String getClave() { return clave; }
    public void setClave(String clave) { this.clave = clave; }
    public int getUltimoNumero() { return ultimoNumero; }
    public void setUltimoNumero(int ultimoNumero) { this.ultimoNumero = ultimoNumero; }
}
