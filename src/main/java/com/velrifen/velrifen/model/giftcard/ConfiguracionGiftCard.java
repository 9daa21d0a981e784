/*
 * JPA entity holding the bank-transfer details for gift cards: bank, account number, account
 * holder and account type. It has plain accessors and no logic.
 */
package com.velrifen.velrifen.model.giftcard;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

@Entity
@Table(name = "configuracion_gift_card")
public class ConfiguracionGiftCard {

    /**
     * The id has a public setter, unlike the membership configuration, so a caller can point an
     * instance at an existing row before saving.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * All four transfer fields are nullable, so a detail that was never configured reads back as
     * null; the lengths only bound the columns.
     */
    @Column(length = 80)
    private String transferenciaBanco;

    @Column(length = 60)
    private String transferenciaCuenta;

    @Column(length = 120)
    private String transferenciaTitular;

    @Column(length = 40)
    private String transferenciaTipoCuenta;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }

    public String getTransferenciaBanco() { return transferenciaBanco; }
    public void setTransferenciaBanco(String transferenciaBanco) { this.transferenciaBanco = transferenciaBanco; }

    public String getTransferenciaCuenta() { return transferenciaCuenta; }
    public void setTransferenciaCuenta(String transferenciaCuenta) { this.transferenciaCuenta = transferenciaCuenta; }

    public String getTransferenciaTitular() { return transferenciaTitular; }
    public void setTransferenciaTitular(String transferenciaTitular) { this.transferenciaTitular = transferenciaTitular; }

    public String getTransferenciaTipoCuenta() { return transferenciaTipoCuenta; }
    public void setTransferenciaTipoCuenta(String transferenciaTipoCuenta) { this.transferenciaTipoCuenta = transferenciaTipoCuenta; }
}
