/*
 * Models an application user as a JPA entity with a unique login name, a required password column,
 * a role, an integer active flag, chat presence data and an eagerly loaded branch. isActivo
 * converts the integer flag so that only 1 means active.
 */
package com.velrifen.velrifen.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

/**
 * Usuario del sistema con su rol, estado y sucursal asignada.
 */
@Entity
@Table(name = "usuario")
public class Usuario {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String nombre;

    /**
     * Required and unique at the database level, so a second user with an existing username fails
     * when it is written.
     */
    @Column(nullable = false, unique = true)
    private String username;

    /** Contraseña cifrada con BCrypt. */
    @Column(nullable = false)
    private String password;

    private String email;

    /**
     * Stored as the enum name, limited here to 20 characters. The column is nullable, so a user
     * may have no role.
     */
    @Enumerated(EnumType.STRING)
    @Column(length = 20)
    private Rol rol;

    /** 1 = activo, 0 = inactivo. */
    private Integer activo;

    /**
     * Free text that defaults to DISPONIBLE on a new instance. No code here ties it to
     * ultimaActividadChat.
     */
    @Column(length = 20)
    private String estadoChat = "DISPONIBLE";

    private LocalDateTime ultimaActividadChat;

    /**
     * Fetched eagerly, so loading a user also loads its branch. The join column is nullable, so a
     * user may have no branch.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "sucursal_id")
    private Sucursal sucursal;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getNombre() { return nombre; }
    public void setNombre(String nombre) { this.nombre = nombre; }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public Rol getRol() { return rol; }
    public void setRol(Rol rol) { this.rol = rol; }
    public Integer getActivo() { return activo; }
    public void setActivo(Integer activo) { this.activo = activo; }
    public String getEstadoChat() { return estadoChat; }
    public void setEstadoChat(String estadoChat) { this.estadoChat = estadoChat; }
    public LocalDateTime getUltimaActividadChat() { return ultimaActividadChat; }
    public void setUltimaActividadChat(LocalDateTime ultimaActividadChat) { this.ultimaActividadChat = ultimaActividadChat; }
    public Sucursal getSucursal() { return sucursal; }
    public void setSucursal(Sucursal sucursal) { this.sucursal = sucursal; }

    public boolean isActivo() {
        // Null, or any value other than 1 such as 0, gives false.
        return activo != null && activo == 1;
    }
}
