/*
 * Sends patients either an invoice receipt or a credit-payment (abono) receipt over WhatsApp and
 * stores API send attempts and PDF failures through EnvioWhatsAppRepository. For an invoice, it
 * resolves the phone number, fills the configured template and gets a PDF. A synced invoice first
 * tries alegraFacturaPdfService, and otherwise FacturaPdfService generates the PDF. If the API is
 * not connected, it returns a prefilled link for manual sending. If it is connected, it uploads
 * the local file, falls back to sending the public URL, and falls back to the manual link if that
 * also fails. Abono receipts are text only. Each outcome comes back as a ResultadoRecibo, whose
 * manual flag tells the caller whether the user still has to open the link.
 */
package com.velrifen.velrifen.service.whatsapp;

import com.velrifen.velrifen.model.ConfiguracionWhatsApp;
import com.velrifen.velrifen.model.EnvioWhatsApp;
import com.velrifen.velrifen.model.Paciente;
import com.velrifen.velrifen.model.Usuario;
import com.velrifen.velrifen.model.contabilidad.AbonoCredito;
import com.velrifen.velrifen.model.contabilidad.Credito;
import com.velrifen.velrifen.model.contabilidad.Factura;
import com.velrifen.velrifen.model.contabilidad.MonedaContable;
import com.velrifen.velrifen.repository.EnvioWhatsAppRepository;
import com.velrifen.velrifen.repository.contabilidad.FacturaRepository;
import com.velrifen.velrifen.service.alegra.AlegraFacturaPdfService;
import com.velrifen.velrifen.service.contabilidad.ConfiguracionContabilidadService;
import com.velrifen.velrifen.util.ContabilidadFormatUtils;
import com.velrifen.velrifen.util.TelefonoUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ReciboWhatsAppService {

    private static final Logger log = LoggerFactory.getLogger(ReciboWhatsAppService.class);

    private final ConfiguracionWhatsAppService configWhatsAppService;
    private final ConfiguracionContabilidadService contabilidadService;
    private final WhatsAppService whatsAppService;
    private final FacturaPdfService facturaPdfService;
    private final AlegraFacturaPdfService alegraFacturaPdfService;
    private final FacturaRepository facturaRepository;
    private final EnvioWhatsAppRepository envioWhatsAppRepository;

    public ReciboWhatsAppService(ConfiguracionWhatsAppService configWhatsAppService,
                                 ConfiguracionContabilidadService contabilidadService,
                                 WhatsAppService whatsAppService,
                                 FacturaPdfService facturaPdfService,
                                 AlegraFacturaPdfService alegraFacturaPdfService,
                                 FacturaRepository facturaRepository,
                                 EnvioWhatsAppRepository envioWhatsAppRepository) {
        this.configWhatsAppService = configWhatsAppService;
        this.contabilidadService = contabilidadService;
        this.whatsAppService = whatsAppService;
        this.facturaPdfService = facturaPdfService;
        this.alegraFacturaPdfService = alegraFacturaPdfService;
        this.facturaRepository = facturaRepository;
        this.envioWhatsAppRepository = envioWhatsAppRepository;
    }

    /**
     * Reads the connection state from the current WhatsApp configuration on every call.
     */
    public boolean whatsAppConectado() {
        return configWhatsAppService.obtener().estaConectado();
    }

    @Transactional
    public ResultadoRecibo enviarReciboFactura(Long facturaId, String telefonoOverride, Usuario usuario) {
        // An unknown id throws IllegalArgumentException instead of returning an error result.
        Factura factura = facturaRepository.findByIdConDetalle(facturaId)
                .orElseThrow(() -> new IllegalArgumentException("Factura no encontrada."));
        return enviarReciboFactura(factura, telefonoOverride, usuario);
    }

    @Transactional
    public ResultadoRecibo enviarReciboFactura(Factura factura, String telefonoOverride, Usuario usuario) {
        // Configuration and currency are read on every call, so changes take effect on the next
        // send.
        ConfiguracionWhatsApp config = configWhatsAppService.obtener();
        MonedaContable moneda = contabilidadService.obtenerConfiguracion().getMoneda();
        // A non-blank override number wins over the patient's phone; with neither, nothing is sent
        // or recorded.
        String telefono = resolverTelefono(factura.getPaciente(), telefonoOverride, config.getPrefijoPais());
        if (telefono == null) {
            return ResultadoRecibo.error("El paciente no tiene teléfono registrado.");
        }

        // fe selects the number shown, the PDF source and the wording of every message below.
        boolean fe = factura.isSincronizadaAlegra();
        // Uses the electronic-invoice label when the invoice is synced and has one, and the
        // internal number otherwise.
        String numMostrar = fe && factura.getAlegraEtiqueta() != null
                ? factura.getAlegraEtiqueta()
                : factura.getNumero();
        String nombreCliente = nombrePaciente(factura.getPaciente());
        String total = ContabilidadFormatUtils.format(factura.getTotal(), moneda);
        // Here only {nombre}, {optica}, {factura} and {total} get values; {importe} and {credito}
        // become empty.
        String mensaje = aplicarPlantilla(config.getPlantillaRecibo(), config.getNombreOptica(),
                nombreCliente, numMostrar, total, null, null);
        if (fe) {
            // Added after templating, so the number appears even when the template has no
            // {factura}.
            mensaje = "Factura electrónica " + numMostrar + "\n\n" + mensaje;
        }

        PdfPreparado pdf;
        // A PDF failure is logged and stored as an ERROR send before any message goes out, and the
        // method returns an error.
        try {
            pdf = prepararPdf(factura, moneda, config.getNombreOptica(), fe);
        } catch (Exception e) {
            log.warn("Error preparando PDF WhatsApp factura {}: {}", factura.getId(), e.getMessage());
            registrarEnvioError(factura.getId(), EnvioWhatsApp.TipoEnvio.RECIBO_FACTURA, telefono, e.getMessage(), usuario);
            return ResultadoRecibo.error("No se pudo obtener el PDF: " + e.getMessage());
        }

        // Only the manual link uses this text; API sends pass the plain mensaje as the document
        // caption.
        String mensajeConPdf = mensaje + "\n\n📄 PDF: " + pdf.urlPublica();
        // Without a connected API nothing is recorded; the user gets a link whose text includes
        // the PDF URL, and the URL is returned on its own as well.
        if (!config.estaConectado()) {
            return ResultadoRecibo.enlaceManual(TelefonoUtils.enlaceWaMe(telefono, mensajeConPdf),
                    "Pulse el botón verde para abrir WhatsApp. El mensaje incluye el enlace al PDF"
                            + (fe ? " de la factura electrónica (con QR)." : "."),
                    pdf.urlPublica());
        }

        try {
            WhatsAppService.ResultadoEnvio res;
            // Uploading the local file comes first; if that fails, the same document is retried by
            // public URL. res then holds only the last attempt's result.
            if (Files.exists(pdf.rutaLocal())) {
                res = whatsAppService.enviarDocumentoArchivo(config, telefono, pdf.rutaLocal(),
                        pdf.nombreArchivo(), mensaje);
                if (!res.ok()) {
                    log.warn("Envío por media id falló, reintento por link: {}", res.mensaje());
                    res = whatsAppService.enviarDocumento(config, telefono, pdf.urlPublica(),
                            pdf.nombreArchivo(), mensaje);
                }
            } else {
                // With no local file, the document is sent straight by public URL.
                res = whatsAppService.enviarDocumento(config, telefono, pdf.urlPublica(),
                        pdf.nombreArchivo(), mensaje);
            }

            // One record per invoice send, reflecting the final outcome rather than each retry.
            registrarEnvio(factura.getId(), EnvioWhatsApp.TipoEnvio.RECIBO_FACTURA, telefono, res, usuario);
            if (res.ok()) {
                return ResultadoRecibo.ok(fe
                        ? "Factura electrónica enviada por WhatsApp a " + telefono + "."
                        : "Recibo enviado por WhatsApp a " + telefono + ".");
            }
            // A failed API send still returns ok=true with manual=true, steering the user to the
            // link with the PDF URL.
            return ResultadoRecibo.enlaceManual(
                    TelefonoUtils.enlaceWaMe(telefono, mensajeConPdf),
                    "La API no pudo adjuntar el PDF (" + res.mensaje()
                            + "). Use el botón verde; el mensaje lleva el enlace al PDF.",
                    pdf.urlPublica());
        } catch (Exception e) {
            // An exception from either send path is stored as an ERROR send with the exception
            // message.
            registrarEnvioError(factura.getId(), EnvioWhatsApp.TipoEnvio.RECIBO_FACTURA, telefono, e.getMessage(), usuario);
            return ResultadoRecibo.error("No se pudo enviar el PDF: " + e.getMessage());
        }
    }

    private PdfPreparado prepararPdf(Factura factura, MonedaContable moneda, String optica, boolean fe) throws Exception {
        // For synced invoices, any exception from the electronic-invoice PDF is logged and
        // swallowed, so the locally generated receipt is used in its place.
        if (fe) {
            try {
                AlegraFacturaPdfService.PdfLocal p = alegraFacturaPdfService.descargarYGuardar(factura);
                return new PdfPreparado(p.urlPublica(), p.nombreArchivo(),
                        alegraFacturaPdfService.rutaLocal(p.nombreArchivo()), true);
            } catch (Exception e) {
                log.warn("PDF Alegra no disponible, uso recibo SoftOptica: {}", e.getMessage());
            }
        }
        // The name and URL come from the same invoice as the file just written, so all three
        // match.
        String rutaRel = facturaPdfService.generarYGuardar(factura, moneda, optica);
        String nombre = facturaPdfService.nombreArchivo(factura);
        String url = facturaPdfService.urlPublica(rutaRel);
        // Path checked by the upload branch; when no file exists there, the caller sends by URL
        // instead.
        Path local = alegraFacturaPdfService.rutaLocal(nombre);
        return new PdfPreparado(url, nombre, local, false);
    }

    /**
     * Public URL, file name, local path, and whether the PDF came from the electronic-invoice
     * service.
     */
    private record PdfPreparado(String urlPublica, String nombreArchivo, Path rutaLocal, boolean alegra) {}

    /**
     * Sends a text-only receipt for one payment on a credit, showing the amount paid and the
     * remaining balance.
     */
    @Transactional
    public ResultadoRecibo enviarComprobanteAbono(Credito credito, AbonoCredito abono, Usuario usuario) {
        ConfiguracionWhatsApp config = configWhatsAppService.obtener();
        MonedaContable moneda = contabilidadService.obtenerConfiguracion().getMoneda();
        Paciente paciente = credito.getPaciente();
        // No override here: always the patient's own phone.
        String telefono = resolverTelefono(paciente, null, config.getPrefijoPais());
        if (telefono == null) {
            return ResultadoRecibo.error("El paciente no tiene teléfono registrado.");
        }
        String importe = ContabilidadFormatUtils.format(abono.getImporte(), moneda);
        String saldo = ContabilidadFormatUtils.format(credito.getSaldoPendiente(), moneda);
        // Default reference: credit 42 gives "CR-42". It is replaced by the invoice number when
        // the credit's sale has an invoice.
        String refCredito = "CR-" + credito.getId();
        if (credito.getVenta() != null && credito.getVenta().getFactura() != null) {
            refCredito = credito.getVenta().getFactura().getNumero();
        }
        String mensaje = aplicarPlantilla(config.getPlantillaAbono(), config.getNombreOptica(),
                nombrePaciente(paciente), null, null, importe, refCredito);
        // {saldo} is filled only here, since aplicarPlantilla does not handle it; {factura} and
        // {total} were already blanked.
        mensaje = mensaje.replace("{saldo}", saldo).replace("{credito}", refCredito).replace("{importe}", importe);

        // There is no PDF for abonos, so the manual result carries no PDF URL; nothing is
        // recorded.
        if (!config.estaConectado()) {
            return ResultadoRecibo.enlaceManual(TelefonoUtils.enlaceWaMe(telefono, mensaje),
                    "Abra WhatsApp Business para enviar el comprobante (sin API).", null);
        }
        // The record is keyed by the abono id rather than an invoice id, and told apart by
        // TipoEnvio.
        WhatsAppService.ResultadoEnvio res = whatsAppService.enviarTexto(config, telefono, mensaje);
        registrarEnvio(abono.getId(), EnvioWhatsApp.TipoEnvio.COMPROBANTE_ABONO, telefono, res, usuario);
        if (res.ok()) {
            return ResultadoRecibo.ok("Comprobante de abono enviado por WhatsApp.");
        }
        // Unlike the invoice flow, an API failure here returns an error and offers no manual link.
        return ResultadoRecibo.error(res.mensaje());
    }

    /**
     * ok means the user can proceed, either because the message was sent or because a link is
     * ready; manual=true means it still has to be sent through enlaceWaMe, and pdfUrl is set only
     * on the invoice's manual paths.
     */
    public record ResultadoRecibo(boolean ok, String mensaje, String enlaceWaMe, boolean manual, String pdfUrl) {
        static ResultadoRecibo ok(String msg) { return new ResultadoRecibo(true, msg, null, false, null); }
        static ResultadoRecibo error(String msg) { return new ResultadoRecibo(false, msg, null, false, null); }
        static ResultadoRecibo enlaceManual(String link, String msg) { return new ResultadoRecibo(true, msg, link, true, null); }
        static ResultadoRecibo enlaceManual(String link, String msg, String pdfUrl) {
            return new ResultadoRecibo(true, msg, link, true, pdfUrl);
        }
    }

    /**
     * A blank override counts as absent; the country prefix from the configuration is passed to
     * normalisation.
     */
    private String resolverTelefono(Paciente paciente, String override, String prefijo) {
        if (override != null && !override.isBlank()) {
            return TelefonoUtils.normalizarWhatsApp(override, prefijo);
        }
        if (paciente != null && paciente.getTelefono() != null && !paciente.getTelefono().isBlank()) {
            return TelefonoUtils.normalizarWhatsApp(paciente.getTelefono(), prefijo);
        }
        return null;
    }

    /**
     * Null patient gives "Cliente"; trim drops the space when the first or last name is empty.
     */
    private String nombrePaciente(Paciente p) {
        if (p == null) return "Cliente";
        return (p.getNombre() + " " + p.getApellidos()).trim();
    }

    /**
     * A null template yields an empty message. Null values fall back to "Cliente" for the name,
     * "Óptica" for the shop and an empty string otherwise. Each replace is literal and covers
     * every occurrence.
     */
    private String aplicarPlantilla(String plantilla, String optica, String nombre,
                                    String factura, String total, String importe, String credito) {
        String p = plantilla != null ? plantilla : "";
        return p.replace("{nombre}", nombre != null ? nombre : "Cliente")
                .replace("{optica}", optica != null ? optica : "Óptica")
                .replace("{factura}", factura != null ? factura : "")
                .replace("{total}", total != null ? total : "")
                .replace("{importe}", importe != null ? importe : "")
                .replace("{credito}", credito != null ? credito : "");
    }

    /**
     * The status follows res.ok(); the error text is stored only on failure, and the timestamp is
     * the server's local time.
     */
    private void registrarEnvio(Long refId, EnvioWhatsApp.TipoEnvio tipo, String tel,
                                WhatsAppService.ResultadoEnvio res, Usuario usuario) {
        EnvioWhatsApp envio = new EnvioWhatsApp();
        envio.setReferenciaId(refId);
        envio.setTipo(tipo);
        envio.setTelefonoDestino(tel);
        envio.setEstado(res.ok() ? EnvioWhatsApp.EstadoEnvio.ENVIADO : EnvioWhatsApp.EstadoEnvio.ERROR);
        envio.setMensajeError(res.ok() ? null : res.mensaje());
        envio.setFechaHora(LocalDateTime.now());
        envio.setUsuario(usuario);
        envioWhatsAppRepository.save(envio);
    }

    /**
     * For failures that have no ResultadoEnvio, such as exceptions; the status is always ERROR.
     */
    private void registrarEnvioError(Long refId, EnvioWhatsApp.TipoEnvio tipo, String tel,
                                     String error, Usuario usuario) {
        EnvioWhatsApp envio = new EnvioWhatsApp();
        envio.setReferenciaId(refId);
        envio.setTipo(tipo);
        envio.setTelefonoDestino(tel);
        envio.setEstado(EnvioWhatsApp.EstadoEnvio.ERROR);
        envio.setMensajeError(error);
        envio.setFechaHora(LocalDateTime.now());
        envio.setUsuario(usuario);
        envioWhatsAppRepository.save(envio);
    }
}
