/*
 * Holds a customer's outstanding balance from a sale, including advance payments on lab orders. It
 * stores the total, the down payment, the remaining balance, a due date and a status. It exposes
 * its payments as the inverse side of AbonoCredito.credito. None of the amounts is recalculated
 * here, so saldoPendiente holds whatever was last assigned.
 */
package com.velrifen.velrifen.model.contabilidad;

import com.velrifen.velrifen.model.Paciente;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * Crédito o saldo pendiente de una venta (incluye anticipos de encargos de laboratorio).
 */
@Entity
@Table(name = "credito")
public class Credito {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Eager and optional; JPA names the column paciente_id by default.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    private Paciente paciente;

    /**
     * Lazy and optional, so a credit can exist without a linked sale.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    private Venta venta;

    /**
     * All three amounts start at zero in Java and have two decimals; saldoPendiente is not derived
     * from importeTotal, cuotaInicial or abonos in this class.
     */
    @Column(precision = 14, scale = 2)
    private BigDecimal importeTotal = BigDecimal.ZERO;

    @Column(precision = 14, scale = 2)
    private BigDecimal cuotaInicial = BigDecimal.ZERO;

    @Column(precision = 14, scale = 2)
    private BigDecimal saldoPendiente = BigDecimal.ZERO;

    /**
     * Optional; nothing here changes estado when this date passes.
     */
    private LocalDate fechaLimite;

    /**
     * New credits start as ACTIVO, stored by enum name in up to 20 characters.
     */
    @Enumerated(EnumType.STRING)
    @Column(length = 20)
    private EstadoCredito estado = EstadoCredito.ACTIVO;

    /**
     * Cascade ALL means persisting, merging or removing a Credito does the same to the abonos in
     * this list. Because the list is the mapped side, adding an abono here without setting its
     * credito field leaves its foreign key unset.
     */
    @OneToMany(mappedBy = "credito", cascade = CascadeType.ALL)
    private List<AbonoCredito> abonos = new ArrayList<>();

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Paciente getPaciente() { return paciente; }
    public void setPaciente(Paciente paciente) { this.paciente = paciente; }
    public Venta getVenta() { return venta; }
    public void setVenta(Venta venta) { this.venta = venta; }
    public BigDecimal getImporteTotal() { return importeTotal; }
    public void setImporteTotal(BigDecimal importeTotal) { this.importeTotal = importeTotal; }
    public BigDecimal getCuotaInicial() { return cuotaInicial; }
    public void setCuotaInicial(BigDecimal cuotaInicial) { this.cuotaInicial = cuotaInicial; }
    public BigDecimal getSaldoPendiente() { return saldoPendiente; }
    public void setSaldoPendiente(BigDecimal saldoPendiente) { this.saldoPendiente = saldoPendiente; }
    public LocalDate getFechaLimite() { return fechaLimite; }
    public void setFechaLimite(LocalDate fechaLimite) { this.fechaLimite = fechaLimite; }
    public EstadoCredito getEstado() { return estado; }
    public void setEstado(EstadoCredito estado) { this.estado = estado; }
    public List<AbonoCredito> getAbonos() { return abonos; }
    public void setAbonos(List<AbonoCredito> abonos) { this.abonos = abonos; }
}
