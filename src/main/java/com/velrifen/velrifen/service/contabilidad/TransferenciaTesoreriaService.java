/*
 * Moves money between four treasury accounts by writing two linked journal entries: an outgoing
 * one on the source and an incoming one on the destination. transferir parses both account codes
 * and rejects a transfer to the same account or one of zero or less. It checks the amount against
 * the source's available balance, read from the financial dashboard. It requires an open cash
 * session if the drawer cash account is involved. Both entries are recorded in one transaction,
 * and the incoming entry stores the outgoing entry's id.
 */
package com.velrifen.velrifen.service.contabilidad;

import com.velrifen.velrifen.dto.DashboardFinancieroDto;
import com.velrifen.velrifen.model.Usuario;
import com.velrifen.velrifen.model.contabilidad.MetodoPagoContable;
import com.velrifen.velrifen.model.contabilidad.MovimientoContable;
import com.velrifen.velrifen.model.contabilidad.SesionCaja;
import com.velrifen.velrifen.model.contabilidad.TipoMovimientoContable;
import com.velrifen.velrifen.util.ContabilidadFormatUtils;

import java.math.BigDecimal;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TransferenciaTesoreriaService {

    private final LibroDiarioService libroDiarioService;
    private final CajaService cajaService;
    private final ContabilidadDashboardService dashboardService;

    /**
     * Treasury accounts a transfer can use, each with a short code, a display label and the
     * payment method its journal entries are recorded under.
     */
    public enum CuentaTesoreria {
        EFECTIVO("efectivo", "Efectivo (cajón)"),
        CAJA_MAYOR("caja_mayor", "Caja mayor"),
        NEQUI("nequi", "Nequi"),
        BANCOS("bancos", "Bancos");

        private final String codigo;
        private final String etiqueta;

        CuentaTesoreria(String codigo, String etiqueta) {
            this.codigo = codigo;
            this.etiqueta = etiqueta;
        }

        public String getCodigo() {
            return codigo;
        }

        public String getEtiqueta() {
            return etiqueta;
        }

        /**
         * Input is trimmed and lower-cased before matching, and several aliases map to each
         * account. For example, " Banco " becomes BANCOS. A blank or unknown value throws
         * IllegalArgumentException.
         */
        public static CuentaTesoreria from(String raw) {
            if (raw == null || raw.isBlank()) {
                throw new IllegalArgumentException("Indique la cuenta.");
            }
            return switch (raw.trim().toLowerCase()) {
                case "efectivo", "caja", "cajon" -> EFECTIVO;
                case "caja_mayor", "cajamayor", "mayor" -> CAJA_MAYOR;
                case "nequi" -> NEQUI;
                case "bancos", "banco" -> BANCOS;
                default -> throw new IllegalArgumentException("Cuenta no válida: " + raw);
            };
        }

        /**
         * BANCOS is recorded under the TRANSFERENCIA payment method; each other account uses the
         * method with the same name.
         */
        public MetodoPagoContable metodo() {
            return switch (this) {
                case EFECTIVO -> MetodoPagoContable.EFECTIVO;
                case CAJA_MAYOR -> MetodoPagoContable.CAJA_MAYOR;
                case NEQUI -> MetodoPagoContable.NEQUI;
                case BANCOS -> MetodoPagoContable.TRANSFERENCIA;
            };
        }
    }

    public TransferenciaTesoreriaService(LibroDiarioService libroDiarioService,
                                         CajaService cajaService,
                                         ContabilidadDashboardService dashboardService) {
        this.libroDiarioService = libroDiarioService;
        this.cajaService = cajaService;
        this.dashboardService = dashboardService;
    }

    @Transactional
    public void transferir(Usuario usuario, String origenRaw, String destinoRaw,
                           BigDecimal importe, String notas) {
        CuentaTesoreria origen = CuentaTesoreria.from(origenRaw);
        CuentaTesoreria destino = CuentaTesoreria.from(destinoRaw);
        // Checked after both codes parse, so a bad code reports its own error first.
        if (origen == destino) {
            throw new IllegalArgumentException("Origen y destino deben ser cuentas distintas.");
        }
        // A null amount becomes zero and is then rejected as not greater than zero.
        BigDecimal monto = ContabilidadFormatUtils.nz(importe);
        if (monto.compareTo(BigDecimal.ZERO) <= 0) {
            throw new IllegalArgumentException("Indique un importe mayor que cero.");
        }

        // Rejects amounts above the source's balance. With 100000 available, a request of 150000
        // fails, and the message shows the available amount formatted by cop.
        BigDecimal disponible = saldoDisponible(origen);
        if (monto.compareTo(disponible) > 0) {
            throw new IllegalArgumentException("Saldo insuficiente en "
                    + origen.getEtiqueta() + ". Disponible: "
                    + ContabilidadFormatUtils.cop(disponible));
        }

        SesionCaja sesion = null;
        // The open session is needed only when cash enters or leaves the drawer; transfers between
        // the other accounts skip this lookup.
        if (origen == CuentaTesoreria.EFECTIVO || destino == CuentaTesoreria.EFECTIVO) {
            sesion = cajaService.obtenerSesionAbierta()
                    .orElseThrow(() -> new IllegalStateException(
                            "Debe abrir la caja para mover efectivo del cajón."));
        }

        // Notes, trimmed, are added to both concepts after a dash; blank notes add nothing.
        String detalle = notas != null && !notas.isBlank() ? " — " + notas.trim() : "";
        String conceptoSalida = "Traspaso a " + destino.getEtiqueta() + detalle;
        String conceptoEntrada = "Traspaso desde " + origen.getEtiqueta() + detalle;

        // Only the drawer-cash side of the transfer carries the session. The outgoing entry has no
        // referenced movement, and its generated id links the incoming entry to it.
        MovimientoContable salida = libroDiarioService.registrar(
                usuario,
                TipoMovimientoContable.TRASPASO_SALIDA,
                monto,
                conceptoSalida,
                origen.metodo(),
                origen == CuentaTesoreria.EFECTIVO ? sesion : null,
                null,
                "TRASPASO");

        // La entrada referencia el movimiento de salida
        libroDiarioService.registrar(
                usuario,
                TipoMovimientoContable.TRASPASO_ENTRADA,
                monto,
                conceptoEntrada,
                destino.metodo(),
                destino == CuentaTesoreria.EFECTIVO ? sesion : null,
                salida.getId(),
                "TRASPASO");
    }

    /**
     * Builds the whole financial dashboard on each call, reads the one balance for the given
     * account, and treats a null balance as zero.
     */
    public BigDecimal saldoDisponible(CuentaTesoreria cuenta) {
        DashboardFinancieroDto dash = dashboardService.construirDashboard();
        return switch (cuenta) {
            case EFECTIVO -> ContabilidadFormatUtils.nz(dash.getDisponibleEfectivo());
            case CAJA_MAYOR -> ContabilidadFormatUtils.nz(dash.getDisponibleCajaMayor());
            case NEQUI -> ContabilidadFormatUtils.nz(dash.getDisponibleNequi());
            case BANCOS -> ContabilidadFormatUtils.nz(dash.getDisponibleBancos());
        };
    }
}
