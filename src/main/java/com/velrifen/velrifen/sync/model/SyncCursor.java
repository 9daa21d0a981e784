/*
 * JPA entity holding synchronization status as a single row keyed "default" by default. It stores
 * the last successful sync, the last attempt, a connection state that starts as "DESCONOCIDO", a
 * message up to 500 characters, and a count of pending items. Every member is a plain getter or
 * setter with no logic.
 */
package com.velrifen.velrifen.sync.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;

@Entity
@Table(name = "sync_cursor")
public class SyncCursor {

    /**
     * Assigned, not generated, so new instances share the key "default" unless it is set to
     * something else.
     */
    @Id
    @Column(length = 64)
    private String id = "default";

    /**
     * Null until the first successful sync is recorded.
     */
    private Instant ultimaSyncExitosa;

    private Instant ultimoIntento;

    /**
     * Starts as "DESCONOCIDO" and must fit in 32 characters.
     */
    @Column(length = 32)
    private String estadoConexion = "DESCONOCIDO";

    @Column(length = 500)
    private String mensaje;

    /**
     * Primitive, so it is never null and starts at 0.
     */
    private long pendientes;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Instant getUltimaSyncExitosa() {
        return ultimaSyncExitosa;
    }

    public void setUltimaSyncExitosa(Instant ultimaSyncExitosa) {
        this.ultimaSyncExitosa = ultimaSyncExitosa;
    }

    public Instant getUltimoIntento() {
        return ultimoIntento;
    }

    public void setUltimoIntento(Instant ultimoIntento) {
        this.ultimoIntento = ultimoIntento;
    }

    public String getEstadoConexion() {
        return estadoConexion;
    }

    public void setEstadoConexion(String estadoConexion) {
        this.estadoConexion = estadoConexion;
    }

    public String getMensaje() {
        return mensaje;
    }

    public void setMensaje(String mensaje) {
        this.mensaje = mensaje;
    }

    public long getPendientes() {
        return pendientes;
    }

    public void setPendientes(long pendientes) {
        this.pendientes = pendientes;
    }
}
