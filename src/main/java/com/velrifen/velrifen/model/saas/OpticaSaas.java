/*
 * Stores a client optical shop of the SaaS: its identity and contact data, lifecycle state,
 * provisioning data (database name and access URL), trial details, logo path, and a private access
 * token with its on/off flag, date and module list. The slug is normalized twice: setSlug trims
 * and lowercases it, and prePersist does the same again just before the first insert. prePersist
 * fills fechaAlta, estado, nombreBd and urlAcceso only when they are null, so values set
 * explicitly are kept. Because the hook runs on insert only, changing the slug later does not
 * recompute nombreBd or urlAcceso.
 */
package com.velrifen.velrifen.model.saas;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import java.time.LocalDate;
import java.time.LocalDateTime;

/** Óptica cliente del SaaS. */
@Entity
@Table(name = "saas_optica")
public class OpticaSaas {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Uniqueness applies to the normalized slug, so "Mi-Optica " and "mi-optica" collide.
     */
    @Column(nullable = false, unique = true, length = 60)
    private String slug;

    @Column(nullable = false, length = 160)
    private String nombreComercial;

    @Column(length = 200)
    private String razonSocial;

    @Column(length = 120)
    private String emailContacto;

    @Column(length = 40)
    private String telefono;

    /**
     * The country code defaults to CO; PlanSaas compares a country string against CO, ignoring
     * case, to choose the currency.
     */
    @Column(length = 4)
    private String pais = "CO";

    @Column(length = 40)
    private String nifCif;

    /**
     * Stored by name; 30 characters fit the longest constant, PENDIENTE_PROVISION, which has 19.
     */
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 30)
    private EstadoOpticaSaas estado = EstadoOpticaSaas.BORRADOR;

    @Column(length = 255)
    private String urlAcceso;

    @Column(length = 80)
    private String nombreBd;

    @Column(length = 2000)
    private String notas;

    /**
     * Left null until prePersist fills it at the first insert.
     */
    private LocalDateTime fechaAlta;

    private LocalDateTime fechaActivacion;

    /**
     * The trial end is a date with no time part.
     */
    private LocalDate trialHasta;

    @Column(nullable = false)
    private boolean esPruebaGratuita = false;

    /** Ruta relativa del logo para la web pública. */
    @Column(length = 255)
    private String logoPath;

    /**
     * The token value is stored apart from tokenAccesoPrivadoActivo, so a token can exist while
     * that flag is false.
     */
    @Column(length = 64)
    private String tokenAccesoPrivado;

    @Column(nullable = false)
    private boolean tokenAccesoPrivadoActivo = false;

    private LocalDateTime tokenAccesoPrivadoFecha;

    /**
     * The module list is a single string that defaults to "probador"; this class does not define
     * how several modules are joined.
     */
    @Column(length = 255)
    private String tokenAccesoPrivadoModulos = "probador";

    /**
     * JPA calls this once, before the row is first inserted.
     */
    @PrePersist
    void prePersist() {
        if (fechaAlta == null) {
            fechaAlta = LocalDateTime.now();
        }
        if (estado == null) {
            estado = EstadoOpticaSaas.BORRADOR;
        }
        if (slug != null) {
            // This repeats the setter's normalization for a slug that reached the field without
            // going through setSlug.
            slug = slug.trim().toLowerCase();
        }
        if (nombreBd == null && slug != null) {
            // The database name is a fixed prefix followed by the slug with hyphens turned into
            // underscores, so "optica-centro" ends in "optica_centro".
            nombreBd = "softoptica_" + slug.replace('-', '_');
        }
        // The access URL is a fixed base address followed by the normalized slug.
        if (urlAcceso == null && slug != null) {
            urlAcceso = "https://saas-portal.example/" + slug;
        }
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }

    public String getSlug() { return slug; }
    /**
     * Null stays null; "  Optica-Sur " becomes "optica-sur".
     */
    public void setSlug(String slug) { this.slug = slug != null ? slug.trim().toLowerCase() : null; }

    public String getNombreComercial() { return nombreComercial; }
    public void setNombreComercial(String nombreComercial) { this.nombreComercial = nombreComercial; }

    public String getRazonSocial() { return razonSocial; }
    public void setRazonSocial(String razonSocial) { this.razonSocial = razonSocial; }

    public String getEmailContacto() { return emailContacto; }
    public void setEmailContacto(String emailContacto) { this.emailContacto = emailContacto; }

    public String getTelefono() { return telefono; }
    public void setTelefono(String telefono) { this.telefono = telefono; }

    public String getPais() { return pais; }
    public void setPais(String pais) { this.pais = pais; }

    public String getNifCif() { return nifCif; }
    public void setNifCif(String nifCif) { this.nifCif = nifCif; }

    public EstadoOpticaSaas getEstado() { return estado; }
    public void setEstado(EstadoOpticaSaas estado) { this.estado = estado; }

    public String getUrlAcceso() { return urlAcceso; }
    public void setUrlAcceso(String urlAcceso) { this.urlAcceso = urlAcceso; }

    public String getNombreBd() { return nombreBd; }
    public void setNombreBd(String nombreBd) { this.nombreBd = nombreBd; }

    public String getNotas() { return notas; }
    public void setNotas(String notas) { this.notas = notas; }

    public LocalDateTime getFechaAlta() { return fechaAlta; }
    public void setFechaAlta(LocalDateTime fechaAlta) { this.fechaAlta = fechaAlta; }

    public LocalDateTime getFechaActivacion() { return fechaActivacion; }
    public void setFechaActivacion(LocalDateTime fechaActivacion) { this.fechaActivacion = fechaActivacion; }

    public LocalDate getTrialHasta() { return trialHasta; }
    public void setTrialHasta(LocalDate trialHasta) { this.trialHasta = trialHasta; }

    public boolean isEsPruebaGratuita() { return esPruebaGratuita; }
    public void setEsPruebaGratuita(boolean esPruebaGratuita) { this.esPruebaGratuita = esPruebaGratuita; }

    public String getLogoPath() { return logoPath; }
    public void setLogoPath(String logoPath) { this.logoPath = logoPath; }

    public String getTokenAccesoPrivado() { return tokenAccesoPrivado; }
    public void setTokenAccesoPrivado(String tokenAccesoPrivado) { this.tokenAccesoPrivado = tokenAccesoPrivado; }

    public boolean isTokenAccesoPrivadoActivo() { return tokenAccesoPrivadoActivo; }
    public void setTokenAccesoPrivadoActivo(boolean tokenAccesoPrivadoActivo) { this.tokenAccesoPrivadoActivo = tokenAccesoPrivadoActivo; }

    public LocalDateTime getTokenAccesoPrivadoFecha() { return tokenAccesoPrivadoFecha; }
    public void setTokenAccesoPrivadoFecha(LocalDateTime fecha) { this.tokenAccesoPrivadoFecha = fecha; }

    public String getTokenAccesoPrivadoModulos() { return tokenAccesoPrivadoModulos; }
    public void setTokenAccesoPrivadoModulos(String modulos) { this.tokenAccesoPrivadoModulos = modulos; }
}
