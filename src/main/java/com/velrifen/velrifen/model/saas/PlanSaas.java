/*
 * Stores a subscription plan: a unique code and name, limits on users and branches, two monthly
 * prices (EUR and COP), a set of module flags, and an integer active marker with a display order.
 * The price, the currency and the formatted text are all chosen by country, using the same test: a
 * country that equals "CO" after trimming, ignoring case, gets COP, and anything else, null
 * included, gets EUR. precioFormateadoParaPais combines precioMensualParaPais and monedaParaPais,
 * so the amount and the currency symbol always agree.
 */
package com.velrifen.velrifen.model.saas;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.util.Locale;

/** Plan de suscripción SaaS. */
@Entity
@Table(name = "saas_plan")
public class PlanSaas {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The code is unique across plans and is at most 40 characters.
     */
    @Column(nullable = false, unique = true, length = 40)
    private String codigo;

    @Column(nullable = false, length = 80)
    private String nombre;

    @Column(length = 500)
    private String descripcion;

    /**
     * Defaults to 3 users per plan.
     */
    @Column(nullable = false)
    private Integer usuariosMax = 3;

    /** Precio base en EUR. */
    @Column(nullable = false, precision = 12, scale = 2)
    private BigDecimal precioMensual = BigDecimal.ZERO;

    /** Precio en COP para ópticas de Colombia. */
    @Column(nullable = false, precision = 14, scale = 2)
    private BigDecimal precioMensualCop = BigDecimal.ZERO;

    /**
     * Only the patients and appointments modules are on by default; the others start off.
     */
    private boolean moduloPacientes = true;
    private boolean moduloCitas = true;
    private boolean moduloContabilidad = false;
    private boolean moduloCatalogo = false;
    private boolean moduloLaboratorio = false;
    private boolean moduloPortal = false;
    private boolean moduloWhatsapp = false;
    private boolean moduloFidelidad = false;

    /**
     * This flag is separate from sucursalesMax; the class does not tie the two together.
     */
    private boolean moduloSucursales = false;

    /** Máximo de sucursales del plan. */
    @Column(nullable = false)
    private Integer sucursalesMax = 1;

    /** 1 = plan activo; otro valor = inactivo. */
    @Column(nullable = false)
    private Integer activo = 1;

    /**
     * The display order defaults to 0 but, being an Integer, can be set to null.
     */
    private Integer orden = 0;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }

    public String getCodigo() { return codigo; }
    public void setCodigo(String codigo) { this.codigo = codigo; }

    public String getNombre() { return nombre; }
    public void setNombre(String nombre) { this.nombre = nombre; }

    public String getDescripcion() { return descripcion; }
    public void setDescripcion(String descripcion) { this.descripcion = descripcion; }

    public Integer getUsuariosMax() { return usuariosMax; }
    public void setUsuariosMax(Integer usuariosMax) { this.usuariosMax = usuariosMax; }

    public BigDecimal getPrecioMensual() { return precioMensual; }
    public void setPrecioMensual(BigDecimal precioMensual) { this.precioMensual = precioMensual; }

    public BigDecimal getPrecioMensualCop() { return precioMensualCop; }
    public void setPrecioMensualCop(BigDecimal precioMensualCop) { this.precioMensualCop = precioMensualCop; }

    /** Precio según país de la óptica (CO → COP, resto → EUR). */
    public BigDecimal precioMensualParaPais(String pais) {
        // " co " matches after trimming; a null COP price yields zero rather than null.
        if (pais != null && "CO".equalsIgnoreCase(pais.trim())) {
            return precioMensualCop != null ? precioMensualCop : BigDecimal.ZERO;
        }
        return precioMensual != null ? precioMensual : BigDecimal.ZERO;
    }

    /**
     * Uses the same country test as precioMensualParaPais, so the currency always matches the
     * chosen price.
     */
    public String monedaParaPais(String pais) {
        if (pais != null && "CO".equalsIgnoreCase(pais.trim())) {
            return "COP";
        }
        return "EUR";
    }

    public String precioFormateadoParaPais(String pais) {
        // The result is never null here, because the helper already replaces a null price with
        // zero.
        BigDecimal p = precioMensualParaPais(pais);
        if (p == null) p = BigDecimal.ZERO;
        if ("COP".equals(monedaParaPais(pais))) {
            // The German locale uses a dot for thousands, and %,.0f rounds to whole units, so
            // 1234567.50 becomes "1.234.568 COP".
            return String.format(Locale.GERMANY, "%,.0f COP", p);
        }
        // With the same rounding, 29.99 EUR is shown as "30 €".
        return String.format(Locale.GERMANY, "%,.0f €", p);
    }

    public boolean isModuloPacientes() { return moduloPacientes; }
    public void setModuloPacientes(boolean moduloPacientes) { this.moduloPacientes = moduloPacientes; }

    public boolean isModuloCitas() { return moduloCitas; }
    public void setModuloCitas(boolean moduloCitas) { this.moduloCitas = moduloCitas; }

    public boolean isModuloContabilidad() { return moduloContabilidad; }
    public void setModuloContabilidad(boolean moduloContabilidad) { this.moduloContabilidad = moduloContabilidad; }

    public boolean isModuloCatalogo() { return moduloCatalogo; }
    public void setModuloCatalogo(boolean moduloCatalogo) { this.moduloCatalogo = moduloCatalogo; }

    public boolean isModuloLaboratorio() { return moduloLaboratorio; }
    public void setModuloLaboratorio(boolean moduloLaboratorio) { this.moduloLaboratorio = moduloLaboratorio; }

    public boolean isModuloPortal() { return moduloPortal; }
    public void setModuloPortal(boolean moduloPortal) { this.moduloPortal = moduloPortal; }

    public boolean isModuloWhatsapp() { return moduloWhatsapp; }
    public void setModuloWhatsapp(boolean moduloWhatsapp) { this.moduloWhatsapp = moduloWhatsapp; }

    public boolean isModuloFidelidad() { return moduloFidelidad; }
    public void setModuloFidelidad(boolean moduloFidelidad) { this.moduloFidelidad = moduloFidelidad; }

    public boolean isModuloSucursales() { return moduloSucursales; }
    public void setModuloSucursales(boolean moduloSucursales) { this.moduloSucursales = moduloSucursales; }

    public Integer getSucursalesMax() { return sucursalesMax; }
    public void setSucursalesMax(Integer sucursalesMax) { this.sucursalesMax = sucursalesMax; }

    public Integer getActivo() { return activo; }
    public void setActivo(Integer activo) { this.activo = activo; }
    /**
     * Only exactly 1 counts as active; null, 0 or 2 all give false.
     */
    public boolean isActivo() { return activo != null && activo == 1; }

    public Integer getOrden() { return orden; }
    public void setOrden(Integer orden) { this.orden = orden; }
}
