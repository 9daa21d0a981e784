/*
 * Manages gift cards for an optical shop: setting up payment details and allowed amounts, issuing
 * cards from the client portal, by staff or as birthday gifts, confirming payment, redeeming cards
 * at the counter or inside a sale, and delivering them over WhatsApp. A portal request starts in
 * PENDIENTE_PAGO. confirmarPagoYEmitir moves it to DISPONIBLE, generates its image and books a
 * COBRO ledger entry; manual issue does all of this in one call. Redemption by canjear or
 * aplicarEnVenta moves DISPONIBLE to CANJEADA through a conditional repository update whose count
 * must be 1. Cards can be cancelled, have a redemption reversed, or be deleted. Bank details come
 * from a single stored configuration row, and the properties fill in for blank fields.
 */
package com.velrifen.velrifen.service.giftcard;

import com.velrifen.velrifen.config.GiftCardProperties;
import com.velrifen.velrifen.model.ConfiguracionWhatsApp;
import com.velrifen.velrifen.model.EnvioWhatsApp;
import com.velrifen.velrifen.model.Paciente;
import com.velrifen.velrifen.model.Usuario;
import com.velrifen.velrifen.model.contabilidad.MetodoPagoContable;
import com.velrifen.velrifen.model.contabilidad.MovimientoContable;
import com.velrifen.velrifen.model.contabilidad.TipoMovimientoContable;
import com.velrifen.velrifen.model.giftcard.ConfiguracionGiftCard;
import com.velrifen.velrifen.model.giftcard.EstadoGiftCard;
import com.velrifen.velrifen.model.giftcard.GiftCard;
import com.velrifen.velrifen.repository.EnvioWhatsAppRepository;
import com.velrifen.velrifen.repository.PacienteRepository;
import com.velrifen.velrifen.repository.giftcard.ConfiguracionGiftCardRepository;
import com.velrifen.velrifen.repository.giftcard.GiftCardRepository;
import com.velrifen.velrifen.service.contabilidad.LibroDiarioService;
import com.velrifen.velrifen.service.membresia.MembresiaService;
import com.velrifen.velrifen.service.saas.TenantUrlBuilder;
import com.velrifen.velrifen.service.whatsapp.ConfiguracionWhatsAppService;
import com.velrifen.velrifen.service.whatsapp.WhatsAppService;
import com.velrifen.velrifen.tenant.TenantBranding;
import com.velrifen.velrifen.util.TelefonoUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class GiftCardService {

    /**
     * Characters allowed in generated codes. It has 32 symbols, with no I, O, 0 or 1, and
     * generarCodigoUnico draws each character from it by index.
     */
    private static final String ALFABETO = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    /**
     * One shared SecureRandom, used only to pick code characters.
     */
    private final SecureRandom random = new SecureRandom();
    private final GiftCardRepository repository;
    private final ConfiguracionGiftCardRepository configRepository;
    private final PacienteRepository pacienteRepository;
    private final GiftCardProperties properties;
    private final GiftCardImagenService imagenService;
    private final LibroDiarioService libroDiarioService;
    private final MembresiaService membresiaService;
    private final ConfiguracionWhatsAppService configWhatsAppService;
    private final WhatsAppService whatsAppService;
    private final EnvioWhatsAppRepository envioWhatsAppRepository;
    private final TenantUrlBuilder tenantUrlBuilder;

    public GiftCardService(
            GiftCardRepository repository,
            ConfiguracionGiftCardRepository configRepository,
            PacienteRepository pacienteRepository,
            GiftCardProperties properties,
            GiftCardImagenService imagenService,
            LibroDiarioService libroDiarioService,
            MembresiaService membresiaService,
            ConfiguracionWhatsAppService configWhatsAppService,
            WhatsAppService whatsAppService,
            EnvioWhatsAppRepository envioWhatsAppRepository,
            TenantUrlBuilder tenantUrlBuilder) {
        this.repository = repository;
        this.configRepository = configRepository;
        this.pacienteRepository = pacienteRepository;
        this.properties = properties;
        this.imagenService = imagenService;
        this.libroDiarioService = libroDiarioService;
        this.membresiaService = membresiaService;
        this.configWhatsAppService = configWhatsAppService;
        this.whatsAppService = whatsAppService;
        this.envioWhatsAppRepository = envioWhatsAppRepository;
        this.tenantUrlBuilder = tenantUrlBuilder;
    }

    public GiftCardProperties getProperties() {
        return properties;
    }

    /**
     * Returns the first configuration row found. When the table is empty it builds one from the
     * properties and saves it, so any caller, including the read-only transferencia getters, can
     * insert that row on first use.
     */
    public ConfiguracionGiftCard obtenerConfiguracion() {
        List<ConfiguracionGiftCard> todas = configRepository.findAll();
        if (!todas.isEmpty()) {
            return todas.get(0);
        }
        ConfiguracionGiftCard c = new ConfiguracionGiftCard();
        c.setTransferenciaBanco(blankToNull(properties.getTransferenciaBanco()));
        c.setTransferenciaCuenta(blankToNull(properties.getTransferenciaCuenta()));
        c.setTransferenciaTitular(blankToNull(properties.getTransferenciaTitular()));
        // Account type falls back to "Ahorros" when the property is null or blank; otherwise the
        // trimmed property value is kept.
        c.setTransferenciaTipoCuenta(blankToNull(properties.getTransferenciaTipoCuenta()) != null
                ? properties.getTransferenciaTipoCuenta().trim()
                : "Ahorros");
        return configRepository.save(c);
    }

    /**
     * Overwrites all four transfer fields at once. A blank argument clears its field to null
     * rather than leaving the old value, except the account type, which becomes "Ahorros".
     */
    @Transactional
    public ConfiguracionGiftCard guardarTransferencia(String banco, String cuenta, String titular, String tipoCuenta) {
        ConfiguracionGiftCard c = obtenerConfiguracion();
        c.setTransferenciaBanco(blankToNull(banco));
        c.setTransferenciaCuenta(blankToNull(cuenta));
        c.setTransferenciaTitular(blankToNull(titular));
        // blankToNull is used only as a test here, so a non-blank type is stored trimmed and a
        // blank one becomes "Ahorros".
        c.setTransferenciaTipoCuenta(blankToNull(tipoCuenta) != null ? tipoCuenta.trim() : "Ahorros");
        return configRepository.save(c);
    }

    /**
     * Prefers the stored bank name, trimmed. If it is null or blank, the trimmed property is used,
     * and the result is null when both are blank. The next three getters follow the same rule.
     */
    public String transferenciaBanco() {
        ConfiguracionGiftCard c = obtenerConfiguracion();
        return c.getTransferenciaBanco() != null && !c.getTransferenciaBanco().isBlank()
                ? c.getTransferenciaBanco().trim()
                : blankToNull(properties.getTransferenciaBanco());
    }

    public String transferenciaCuenta() {
        ConfiguracionGiftCard c = obtenerConfiguracion();
        return c.getTransferenciaCuenta() != null && !c.getTransferenciaCuenta().isBlank()
                ? c.getTransferenciaCuenta().trim()
                : blankToNull(properties.getTransferenciaCuenta());
    }

    public String transferenciaTitular() {
        ConfiguracionGiftCard c = obtenerConfiguracion();
        return c.getTransferenciaTitular() != null && !c.getTransferenciaTitular().isBlank()
                ? c.getTransferenciaTitular().trim()
                : blankToNull(properties.getTransferenciaTitular());
    }

    /**
     * Same fallback as the other transfer getters, with one more step: when both the stored and
     * property values are blank it returns "Ahorros", so the result is never null.
     */
    public String transferenciaTipoCuenta() {
        ConfiguracionGiftCard c = obtenerConfiguracion();
        if (c.getTransferenciaTipoCuenta() != null && !c.getTransferenciaTipoCuenta().isBlank()) {
            return c.getTransferenciaTipoCuenta().trim();
        }
        return blankToNull(properties.getTransferenciaTipoCuenta()) != null
                ? properties.getTransferenciaTipoCuenta().trim()
                : "Ahorros";
    }

    /**
     * Lists every allowed amount from the minimum to the maximum, stepping by the configured
     * increment, each rounded to whole units. Example: min 50000, max 200000, step 50000 gives
     * 50000, 100000, 150000, 200000. A missing bound, a missing step, or a step of zero or less
     * gives an empty list. So does a minimum above the maximum, and an empty list makes
     * validarMonto reject every amount.
     */
    public List<BigDecimal> montosDisponibles() {
        List<BigDecimal> montos = new ArrayList<>();
        BigDecimal min = properties.getMontoMinimo();
        BigDecimal max = properties.getMontoMaximo();
        BigDecimal paso = properties.getMontoPaso();
        if (min == null || max == null || paso == null || paso.signum() <= 0) {
            return montos;
        }
        // The loop compares the unrounded running value against max, so a fractional step
        // accumulates exactly and only each listed entry is rounded.
        for (BigDecimal m = min; m.compareTo(max) <= 0; m = m.add(paso)) {
            montos.add(m.setScale(0, RoundingMode.HALF_UP));
        }
        return montos;
    }

    /**
     * Bundles the amounts, the Nequi phone and holder from the membership service, and the
     * transfer details for the portal's payment screen. LinkedHashMap keeps the keys in insertion
     * order.
     */
    public Map<String, Object> infoPagoPortal() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("montos", montosDisponibles());
        m.put("nequiTelefono", membresiaService.nequiTelefono());
        m.put("nequiTitular", membresiaService.nequiTitular());
        m.put("transferenciaBanco", transferenciaBanco());
        m.put("transferenciaCuenta", transferenciaCuenta());
        m.put("transferenciaTitular", transferenciaTitular());
        m.put("transferenciaTipoCuenta", transferenciaTipoCuenta());
        return m;
    }

    /**
     * Cards bought by one patient, newest request first. The next four queries return cards in one
     * state, or all cards, in the same order.
     */
    public List<GiftCard> listarDeComprador(Long compradorId) {
        return repository.findByCompradorIdOrderByFechaSolicitudDesc(compradorId);
    }

    public List<GiftCard> pendientesPago() {
        return repository.findByEstadoOrderByFechaSolicitudDesc(EstadoGiftCard.PENDIENTE_PAGO);
    }

    public List<GiftCard> disponibles() {
        return repository.findByEstadoOrderByFechaSolicitudDesc(EstadoGiftCard.DISPONIBLE);
    }

    public List<GiftCard> canjeadas() {
        return repository.findByEstadoOrderByFechaSolicitudDesc(EstadoGiftCard.CANJEADA);
    }

    public List<GiftCard> listarTodas() {
        return repository.findAllByOrderByFechaSolicitudDesc();
    }

    /**
     * Every id-based operation below goes through here, so an unknown id always surfaces as
     * IllegalArgumentException.
     */
    public GiftCard obtener(Long id) {
        return repository.findById(id).orElseThrow(() -> new IllegalArgumentException("Gift card no encontrada."));
    }

    /** Portal paciente: queda pendiente hasta que la óptica confirme el pago. */
    @Transactional
    public GiftCard solicitarDesdePortal(
            Long compradorId,
            BigDecimal monto,
            String nombrePropietario,
            String telefonoPropietario,
            String metodoPagoRaw) {
        // The buyer is loaded and the amount validated before the recipient name is checked. A bad
        // amount is therefore reported even when the name is missing too.
        Paciente comprador = pacienteRepository.findById(compradorId)
                .orElseThrow(() -> new IllegalArgumentException("Paciente no encontrado."));
        BigDecimal montoOk = validarMonto(monto);

        // A blank recipient name skips this whole block and reaches the throw at the end of the
        // method.
        if (nombrePropietario != null && !nombrePropietario.isBlank()) {
            // The recipient phone is normalised with "57" as the default country prefix. A null
            // result means no usable WhatsApp number and stops the request.
            String tel = com.velrifen.velrifen.util.TelefonoUtils.normalizarWhatsApp(telefonoPropietario, "57");
            if (tel == null) {
                throw new IllegalArgumentException("Indique el WhatsApp del destinatario para enviarle la tarjeta cuando se confirme el pago.");
            }

            MetodoPagoContable metodo = parseMetodo(metodoPagoRaw);
            // The giver's name is built from the buyer's first name and surname, trimmed. Example:
            // name "Ana" and blank surname gives "Ana"; if both are blank the name is "Cliente".
            String regalante = (comprador.getNombre() != null ? comprador.getNombre() : "").trim();
            if (comprador.getApellidos() != null && !comprador.getApellidos().isBlank()) {
                regalante = (regalante + " " + comprador.getApellidos()).trim();
            }
            if (regalante.isBlank()) {
                regalante = "Cliente";
            }

            GiftCard g = new GiftCard();
            g.setComprador(comprador);
            g.setNombrePropietario(nombrePropietario.trim());
            g.setTelefonoPropietario(tel);
            g.setNombreRegalante(regalante);
            g.setMonto(montoOk);
            g.setMetodoPago(metodo);
            g.setEstado(EstadoGiftCard.PENDIENTE_PAGO);
            // A fresh code is assigned at request time, so pending cards already have the code
            // that confirmation and redemption later look up.
            g.setCodigo(generarCodigoUnico());
            g.setFechaSolicitud(LocalDateTime.now());
            g.setNotas("Solicitud portal · " + metodo.getEtiqueta());
            return repository.save(g);
        }

        throw new IllegalArgumentException("Indique el nombre de quien recibe la gift card.");
    }

    /**
     * Emisión manual desde la óptica (mismo monto y reglas que el portal).
     * Queda disponible de inmediato, registra contabilidad y genera imagen.
     */
    @Transactional
    public GiftCard emitirManual(
            Usuario usuario,
            BigDecimal monto,
            String nombrePropietario,
            String telefonoPropietario,
            String nombreRegalante,
            String metodoPagoRaw,
            Long compradorId) {
        // Staff issue uses the same amount list and payment-method rules as the portal, so only
        // amounts from montosDisponibles are accepted.
        BigDecimal montoOk = validarMonto(monto);
        if (nombrePropietario == null || nombrePropietario.isBlank()) {
            throw new IllegalArgumentException("Indique el nombre de quien recibe la gift card (Para).");
        }
        String tel = com.velrifen.velrifen.util.TelefonoUtils.normalizarWhatsApp(telefonoPropietario, "57");
        if (tel == null) {
            throw new IllegalArgumentException("Indique el WhatsApp del destinatario.");
        }
        MetodoPagoContable metodo = parseMetodo(metodoPagoRaw);

        // The giver's name has three levels of priority: the name typed by staff, then the linked
        // buyer's full name, then the shop name from TenantBranding. The buyer is optional; a null
        // compradorId leaves the card with no buyer.
        String regalante = nombreRegalante != null ? nombreRegalante.trim() : "";
        Paciente comprador = null;
        if (compradorId != null) {
            comprador = pacienteRepository.findById(compradorId)
                    .orElseThrow(() -> new IllegalArgumentException("Paciente comprador no encontrado."));
            if (regalante.isBlank()) {
                regalante = (comprador.getNombre() != null ? comprador.getNombre() : "").trim();
                if (comprador.getApellidos() != null && !comprador.getApellidos().isBlank()) {
                    regalante = (regalante + " " + comprador.getApellidos()).trim();
                }
            }
        }
        if (regalante.isBlank()) {
            regalante = TenantBranding.nombreOptica();
        }

        LocalDateTime ahora = LocalDateTime.now();

        GiftCard g = new GiftCard();
        g.setComprador(comprador);
        g.setNombrePropietario(nombrePropietario.trim());
        g.setTelefonoPropietario(tel);
        g.setNombreRegalante(regalante);
        g.setMonto(montoOk);
        g.setMetodoPago(metodo);
        g.setEstado(EstadoGiftCard.PENDIENTE_PAGO);
        g.setCodigo(generarCodigoUnico());
        g.setFechaSolicitud(ahora);
        g.setNotas("Emisión manual en óptica · " + metodo.getEtiqueta());
        // The first save persists the card in PENDIENTE_PAGO and gives it its id. That id is
        // passed to the ledger entry below as its reference, under the type "GIFT_CARD".
        g = repository.save(g);

        // The card is switched to DISPONIBLE in memory right after the first save, so no
        // confirmation step is needed for staff-issued cards.
        g.setFechaConfirmacionPago(ahora);
        g.setEstado(EstadoGiftCard.DISPONIBLE);

        String imagenUrl = imagenService.generarYGuardar(g);
        g.setImagenUrl(imagenUrl);

        // A null user is recorded as "staff" in both the ledger description and the notes.
        String quien = usuario != null ? usuario.getUsername() : "staff";
        MovimientoContable mov = libroDiarioService.registrar(
                usuario,
                TipoMovimientoContable.COBRO,
                g.getMonto(),
                "Gift card manual " + formatMiles(g.getMonto()) + " · " + metodo.getEtiqueta()
                        + " · Para " + g.getNombrePropietario() + " · De " + g.getNombreRegalante()
                        + " · por " + quien,
                metodo,
                null,
                g.getId(),
                "GIFT_CARD");
        g.setMovimientoContableId(mov.getId());
        // The notes written at the first save are replaced here with a final line naming the
        // method and the user.
        g.setNotas("Emitida manualmente en óptica · " + metodo.getEtiqueta() + " · " + quien);

        // The second save stores the state change, the image URL and the ledger movement id.
        return repository.save(g);
    }

    /**
     * Regalo de cumpleaños: óptica emite gift card sin cobro (vigencia limitada).
     */
    @Transactional
    public GiftCard emitirRegaloCumpleanos(Usuario usuario, Paciente paciente, BigDecimal monto, int diasVigencia) {
        // Birthday cards skip validarMonto and check their own fixed range. Any whole amount from
        // 1000 to 5000000 is accepted, not just the step values, and the check is made after
        // rounding. Example: 999.5 rounds to 1000 and passes; 999.4 rounds to 999 and is rejected.
        if (paciente == null) {
            throw new IllegalArgumentException("Paciente no encontrado.");
        }
        if (monto == null || monto.compareTo(BigDecimal.ZERO) <= 0) {
            throw new IllegalArgumentException("Indique el valor de la gift card de regalo.");
        }
        if (diasVigencia < 1 || diasVigencia > 365) {
            throw new IllegalArgumentException("La vigencia debe ser entre 1 y 365 días.");
        }
        BigDecimal montoOk = monto.setScale(0, RoundingMode.HALF_UP);
        if (montoOk.compareTo(new BigDecimal("1000")) < 0) {
            throw new IllegalArgumentException("El monto mínimo de la gift card es $1.000.");
        }
        if (montoOk.compareTo(new BigDecimal("5000000")) > 0) {
            throw new IllegalArgumentException("El monto máximo de la gift card es $5.000.000.");
        }

        // The recipient is the patient, so the patient's own phone must normalise to a WhatsApp
        // number.
        String tel = com.velrifen.velrifen.util.TelefonoUtils.normalizarWhatsApp(paciente.getTelefono(), "57");
        if (tel == null) {
            throw new IllegalArgumentException("El paciente no tiene teléfono WhatsApp válido.");
        }

        String nombre = ((paciente.getNombre() != null ? paciente.getNombre() : "") + " "
                + (paciente.getApellidos() != null ? paciente.getApellidos() : "")).trim();
        if (nombre.isBlank()) {
            nombre = "Cliente";
        }

        LocalDateTime ahora = LocalDateTime.now();
        // Expiry is today plus the given days. Example: 30 days issued on the 1st of a 31-day
        // month expires on the 31st. Since canjear rejects only dates strictly before today, the
        // card still works on its expiry day.
        LocalDate vence = LocalDate.now().plusDays(diasVigencia);
        String quien = usuario != null ? usuario.getUsername() : "staff";

        GiftCard g = new GiftCard();
        g.setComprador(paciente);
        g.setNombrePropietario(nombre);
        g.setTelefonoPropietario(tel);
        g.setNombreRegalante(TenantBranding.nombreOptica());
        g.setMonto(montoOk);
        // EFECTIVO is stored as the method, but no libroDiarioService entry is made, so the card
        // is created DISPONIBLE with no ledger movement.
        g.setMetodoPago(MetodoPagoContable.EFECTIVO);
        g.setEstado(EstadoGiftCard.DISPONIBLE);
        g.setCodigo(generarCodigoUnico());
        g.setFechaSolicitud(ahora);
        g.setFechaConfirmacionPago(ahora);
        g.setFechaExpiracion(vence);
        g.setNotas("Regalo de cumpleaños " + LocalDate.now().getYear() + " · vigencia " + diasVigencia
                + " días (hasta " + vence.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")) + ") · sin cobro · " + quien);
        // Saved before the image is generated and saved again afterwards to keep the image URL.
        // The same two-save order is used in emitirManual.
        g = repository.save(g);

        String imagenUrl = imagenService.generarYGuardar(g);
        g.setImagenUrl(imagenUrl);
        return repository.save(g);
    }

    /**
     * Builds the birthday text. The portal link sentence is added only when a non-blank URL is
     * given, the validity date only when the card has an expiry, and the image link only when
     * urlPublicaImagen returns one.
     */
    public String mensajeWhatsAppCumpleanos(GiftCard g, String urlPortal) {
        String monto = formatMiles(g.getMonto());
        String urlImg = urlPublicaImagen(g);
        StringBuilder sb = new StringBuilder();
        sb.append("¡Feliz cumpleaños ").append(g.getNombrePropietario()).append("! ");
        sb.append("En ").append(TenantBranding.nombreOptica()).append(" queremos celebrarlo contigo. ");
        if (urlPortal != null && !urlPortal.isBlank()) {
            sb.append("Tu portal de cliente: ").append(urlPortal).append(" (entra con tu C.C. y teléfono). ");
        }
        sb.append("Te regalamos una Gift Card por ").append(monto);
        if (g.getFechaExpiracion() != null) {
            sb.append(" válida hasta ")
                  .append(g.getFechaExpiracion().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
        }
        sb.append(". Código: ").append(g.getCodigo()).append(". ");
        sb.append("Guarda la imagen (QR y código de barras) para canjearla en la óptica (un solo uso).");
        if (urlImg != null) {
            sb.append(" Imagen: ").append(urlImg);
        }
        return sb.toString();
    }

    /**
     * Normalises the stored phone again with prefix "57" and passes it with the birthday text to
     * TelefonoUtils.enlaceWaMe to build the chat link.
     */
    public String urlWhatsAppCumpleanos(GiftCard g, String urlPortal) {
        String tel = com.velrifen.velrifen.util.TelefonoUtils.normalizarWhatsApp(g.getTelefonoPropietario(), "57");
        return com.velrifen.velrifen.util.TelefonoUtils.enlaceWaMe(tel, mensajeWhatsAppCumpleanos(g, urlPortal));
    }

    @Transactional
    public GiftCard confirmarPagoYEmitir(Long id, Usuario usuario) {
        GiftCard g = obtener(id);
        // Two guards: the card must still be pending, and must not already have a confirmation
        // time.
        if (g.getEstado() != EstadoGiftCard.PENDIENTE_PAGO) {
            throw new IllegalArgumentException("Solo se puede confirmar una gift card pendiente de pago.");
        }
        if (g.getFechaConfirmacionPago() != null) {
            throw new IllegalArgumentException("Esta gift card ya fue confirmada.");
        }
        String notas = "Emitida tras confirmar pago · " + g.getMetodoPago().getEtiqueta();
        // The state change is made through a conditional repository update, called with DISPONIBLE
        // followed by PENDIENTE_PAGO. This is the same argument order canjear uses for CANJEADA
        // followed by DISPONIBLE. Date and sale are null because nothing is redeemed. A count
        // other than 1 is reported as already confirmed, which covers a concurrent confirmation
        // that got there first.
        int updated = repository.marcarCanjeadaSiDisponible(
                g.getCodigo(),
                null,
                null,
                notas,
                EstadoGiftCard.DISPONIBLE,
                EstadoGiftCard.PENDIENTE_PAGO);
        if (updated != 1) {
            throw new IllegalArgumentException("Esta gift card ya fue confirmada.");
        }

        // The in-memory card is brought in line with the update before the image is generated, so
        // the image service receives a DISPONIBLE card.
        LocalDateTime ahora = LocalDateTime.now();
        g.setFechaConfirmacionPago(ahora);
        g.setEstado(EstadoGiftCard.DISPONIBLE);

        String imagenUrl = imagenService.generarYGuardar(g);
        g.setImagenUrl(imagenUrl);

        // Books the sale as a COBRO for the card's full amount with the method chosen at request
        // time. The card id is the reference and "GIFT_CARD" the reference type; the returned
        // movement id is stored on the card.
        MovimientoContable mov = libroDiarioService.registrar(
                usuario,
                TipoMovimientoContable.COBRO,
                g.getMonto(),
                "Gift card " + formatMiles(g.getMonto()) + " · " + g.getMetodoPago().getEtiqueta()
                        + " · Para " + g.getNombrePropietario() + " · De " + g.getNombreRegalante(),
                g.getMetodoPago(),
                null,
                g.getId(),
                "GIFT_CARD");
        g.setMovimientoContableId(mov.getId());
        g.setNotas(notas);

        return repository.save(g);
    }

    /** Cancela la gift card sin reembolso; no aplica a las ya canjeadas. */
    @Transactional
    public GiftCard cancelar(Long id, String motivo) {
        GiftCard g = obtener(id);
        // Every state except CANJEADA can be cancelled, including an already cancelled or still
        // pending card. This method makes no ledger call, so any COBRO already booked stays as it
        // is.
        if (g.getEstado() == EstadoGiftCard.CANJEADA) {
            throw new IllegalArgumentException("Esta gift card ya está canjeada. Use «Anular canje» para volver a habilitarla, o «Eliminar».");
        }
        g.setEstado(EstadoGiftCard.CANCELADA);
        // The reason replaces the existing notes; a null reason writes "Cancelada".
        g.setNotas(motivo != null ? motivo : "Cancelada");
        return repository.save(g);
    }

    /** Revierte un canje (devuelve el código a estado disponible). */
    @Transactional
    public GiftCard anularCanje(Long id, Usuario usuario) {
        GiftCard g = obtener(id);
        // Only CANJEADA cards qualify. The card returns to DISPONIBLE and loses its redemption
        // date and sale link, so the same code can be redeemed again.
        if (g.getEstado() != EstadoGiftCard.CANJEADA) {
            throw new IllegalArgumentException("Solo se puede anular el canje de una gift card ya canjeada.");
        }
        String quien = usuario != null ? usuario.getUsername() : "staff";
        Long ventaId = g.getVentaCanjeId();
        g.setEstado(EstadoGiftCard.DISPONIBLE);
        g.setFechaCanje(null);
        g.setVentaCanjeId(null);
        // The notes keep the former sale number when there was one. This method does not change
        // that sale.
        g.setNotas("Canje anulado por " + quien
                + (ventaId != null ? " · venta #" + ventaId + " no se revierte automáticamente" : "")
                + " · vuelve a estar disponible");
        return repository.save(g);
    }

    @Transactional
    public void eliminar(Long id) {
        GiftCard g = obtener(id);
        repository.delete(g);
    }

    @Transactional
    public GiftCard canjear(String codigo, Usuario usuario) {
        // The code is trimmed and uppercased, so a lowercase code typed at the counter finds the
        // stored uppercase code.
        String codigoNorm = normalizarCodigo(codigo);
        // Lookup goes through findByCodigoForUpdate rather than findByCodigo, the same as
        // aplicarEnVenta.
        GiftCard g = repository.findByCodigoForUpdate(codigoNorm)
                .orElseThrow(() -> new IllegalArgumentException("Código de gift card no válido."));

        if (g.getEstado() != EstadoGiftCard.DISPONIBLE) {
            throw new IllegalArgumentException("Esta gift card ya fue usada o no está disponible (estado: "
                    + g.etiquetaEstado() + ").");
        }
        // A card expires only once today is after its expiry date; the expiry day itself is still
        // valid. A card with no expiry never expires.
        if (g.getFechaExpiracion() != null && g.getFechaExpiracion().isBefore(java.time.LocalDate.now())) {
            throw new IllegalArgumentException("Esta gift card venció el " + g.getFechaExpiracion().format(
                    DateTimeFormatter.ofPattern("dd/MM/yyyy")) + ".");
        }

        String quien = usuario != null ? usuario.getUsername() : "staff";
        LocalDateTime ahora = LocalDateTime.now();
        String notas = "Canjeada en óptica por " + quien + " · un solo uso";
        // The redemption is written by a conditional update that expects DISPONIBLE, with a null
        // sale id because this is a counter redemption. A count other than 1 means the card left
        // DISPONIBLE before the update ran, and the request is refused.
        int updated = repository.marcarCanjeadaSiDisponible(
                codigoNorm,
                ahora,
                null,
                notas,
                EstadoGiftCard.CANJEADA,
                EstadoGiftCard.DISPONIBLE);
        if (updated != 1) {
            throw new IllegalArgumentException("Esta gift card ya fue canjeada. No se puede usar otra vez.");
        }

        // The returned card's fields are set in memory to match what the update wrote, and no
        // separate save is made.
        g.setEstado(EstadoGiftCard.CANJEADA);
        g.setFechaCanje(ahora);
        g.setVentaCanjeId(null);
        g.setNotas(notas);
        return g;
    }

    /**
     * Read-only check for the point of sale. Expiry is checked before isCanjeable, so an expired
     * card reports its date even when its state would also block it.
     */
    public Map<String, Object> consultarParaPos(String codigo) {
        GiftCard g = obtenerPorCodigo(codigo);
        if (g.getFechaExpiracion() != null && g.getFechaExpiracion().isBefore(java.time.LocalDate.now())) {
            throw new IllegalArgumentException("Esta gift card venció el "
                    + g.getFechaExpiracion().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")) + ".");
        }
        if (!g.isCanjeable()) {
            throw new IllegalArgumentException("Esta gift card no se puede canjear (estado: "
                    + g.etiquetaEstado() + "). Cada código es de un solo uso.");
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("codigo", g.getCodigo());
        m.put("monto", g.getMonto());
        m.put("nombrePropietario", g.getNombrePropietario());
        m.put("nombreRegalante", g.getNombreRegalante());
        m.put("estado", g.getEstado().name());
        m.put("etiquetaEstado", g.etiquetaEstado());
        m.put("fechaExpiracion", g.getFechaExpiracion() != null ? g.getFechaExpiracion().toString() : null);
        // Always true, since every non-redeemable case has already thrown.
        m.put("canjeable", true);
        return m;
    }

    @Transactional
    public BigDecimal aplicarEnVenta(String codigo, Long ventaId, BigDecimal importeMaximo, Usuario usuario) {
        String codigoNorm = normalizarCodigo(codigo);
        GiftCard g = repository.findByCodigoForUpdate(codigoNorm)
                .orElseThrow(() -> new IllegalArgumentException("Código de gift card no válido."));
        if (g.getEstado() != EstadoGiftCard.DISPONIBLE) {
            throw new IllegalArgumentException("Gift card ya usada o no canjeable (estado: "
                    + g.etiquetaEstado() + "). Un solo uso por código.");
        }
        if (g.getFechaExpiracion() != null && g.getFechaExpiracion().isBefore(java.time.LocalDate.now())) {
            throw new IllegalArgumentException("Esta gift card venció el "
                    + g.getFechaExpiracion().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")) + ".");
        }

        // The applied amount is the smaller of the card value and the sale's pending amount, with
        // a negative or null maximum treated as zero. Example: card 100000 on a sale with 70000
        // pending applies 70000, and the notes read "Aplicado $70.000 de $100.000". The card still
        // becomes CANJEADA, so the other 30000 cannot be used later.
        BigDecimal max = importeMaximo != null ? importeMaximo.max(BigDecimal.ZERO) : BigDecimal.ZERO;
        BigDecimal valor = g.getMonto() != null ? g.getMonto() : BigDecimal.ZERO;
        BigDecimal aplicado = valor.min(max);
        // Zero pending, or a null maximum, leaves nothing to apply, and the card stays unredeemed.
        if (aplicado.compareTo(BigDecimal.ZERO) <= 0) {
            throw new IllegalArgumentException("No queda importe pendiente para aplicar la gift card.");
        }

        String quien = usuario != null ? usuario.getUsername() : "staff";
        LocalDateTime ahora = LocalDateTime.now();
        String notas = "Canjeada en POS · venta #" + ventaId + " · " + quien
                + " · Aplicado " + formatMiles(aplicado)
                + (aplicado.compareTo(valor) < 0 ? " de " + formatMiles(valor) : "")
                + " · un solo uso";
        // Same conditional update as canjear, but it also records the sale id, so anularCanje can
        // later name the sale.
        int updated = repository.marcarCanjeadaSiDisponible(
                codigoNorm,
                ahora,
                ventaId,
                notas,
                EstadoGiftCard.CANJEADA,
                EstadoGiftCard.DISPONIBLE);
        if (updated != 1) {
            throw new IllegalArgumentException("Esta gift card ya fue canjeada. No se puede usar otra vez.");
        }

        g.setEstado(EstadoGiftCard.CANJEADA);
        g.setFechaCanje(ahora);
        g.setVentaCanjeId(ventaId);
        g.setNotas(notas);
        // Returns only the applied amount; the caller deducts it from the sale.
        return aplicado;
    }

    public GiftCard obtenerPorCodigo(String codigo) {
        return repository.findByCodigo(normalizarCodigo(codigo))
                .orElseThrow(() -> new IllegalArgumentException("Código de gift card no válido."));
    }

    /**
     * Null or blank codes are rejected here, which gives obtenerPorCodigo, canjear and
     * aplicarEnVenta the same error.
     */
    private String normalizarCodigo(String codigo) {
        if (codigo == null || codigo.isBlank()) {
            throw new IllegalArgumentException("Indique el código de la gift card.");
        }
        return codigo.trim().toUpperCase();
    }

    /**
     * Delivery text for a bought card. The sender is the stored giver name, the validity date is
     * added only for cards with an expiry, and the image link only when one exists.
     */
    public String mensajeWhatsAppEntrega(GiftCard g) {
        String monto = formatMiles(g.getMonto());
        String urlImg = urlPublicaImagen(g);
        StringBuilder sb = new StringBuilder();
        sb.append("Hola ").append(g.getNombrePropietario()).append("! ");
        sb.append(g.getNombreRegalante()).append(" te regaló una Gift Card de ")
          .append(TenantBranding.nombreOptica()).append(" por ").append(monto).append(". ");
        sb.append("Guarda la imagen (QR y código de barras) para canjearla en la óptica (un solo uso). ");
        sb.append("Código: ").append(g.getCodigo());
        if (g.getFechaExpiracion() != null) {
            sb.append(". Válida hasta ")
              .append(g.getFechaExpiracion().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
        }
        if (urlImg != null) {
            sb.append(" Imagen: ").append(urlImg);
        }
        return sb.toString();
    }

    /** URL pública absoluta de la imagen de la gift card (null si aún no tiene imagen). */
    public String urlPublicaImagen(GiftCard g) {
        if (g == null || g.getImagenUrl() == null || g.getImagenUrl().isBlank()) {
            return null;
        }
        // Adds a leading slash when the stored path lacks one, so joining it to the tenant base
        // URL always puts a slash between the two.
        String path = g.getImagenUrl().startsWith("/") ? g.getImagenUrl() : "/" + g.getImagenUrl();
        return tenantUrlBuilder.baseUrl() + path;
    }

    /**
     * The delivery text from mensajeWhatsAppEntrega is combined with the phone normalised again
     * with prefix "57" to form the chat link.
     */
    public String urlWhatsAppEntrega(GiftCard g) {
        String tel = com.velrifen.velrifen.util.TelefonoUtils.normalizarWhatsApp(g.getTelefonoPropietario(), "57");
        return com.velrifen.velrifen.util.TelefonoUtils.enlaceWaMe(tel, mensajeWhatsAppEntrega(g));
    }

    /**
     * Loads the WhatsApp configuration on every call and reports whether the API is connected.
     */
    public boolean whatsAppApiConectada() {
        return configWhatsAppService.obtener().estaConectado();
    }

    /**
     * Envía la imagen de la gift card por WhatsApp Business API (si está conectada).
     * Si no está conectada o falla la API, devuelve URL de chat con caption para envío manual.
     */
    @Transactional
    public ResultadoEnvioGiftCard enviarImagenPorWhatsApp(Long id, Usuario usuario) {
        GiftCard g = obtener(id);
        // A card needs a generated image before it can be sent. Pending cards have none yet, since
        // the image is created only at confirmation or issue.
        if (g.getImagenUrl() == null || g.getImagenUrl().isBlank()) {
            throw new IllegalStateException("Esta gift card aún no tiene imagen generada.");
        }
        String tel = com.velrifen.velrifen.util.TelefonoUtils.normalizarWhatsApp(
                g.getTelefonoPropietario(), "57");
        if (tel == null) {
            throw new IllegalArgumentException("La gift card no tiene WhatsApp del destinatario.");
        }

        ConfiguracionWhatsApp config = configWhatsAppService.obtener();
        String caption = mensajeWhatsAppEntrega(g);
        String urlImg = urlPublicaImagen(g);

        // When the API is not connected, the result is a manual chat link built with the caption,
        // with no EnvioWhatsApp record saved.
        if (!config.estaConectado()) {
            return ResultadoEnvioGiftCard.manual(
                    com.velrifen.velrifen.util.TelefonoUtils.enlaceWaMe(tel, caption),
                    urlImg,
                    "WhatsApp API no conectada. Se abrirá el chat; la imagen va en el enlace del mensaje o puede compartirla desde esta pantalla.");
        }

        // Once the API is connected every attempt is logged as an EnvioWhatsApp of type GIFT_CARD,
        // referencing the card id. It is saved as ENVIADO or as ERROR with the API message.
        WhatsAppService.ResultadoEnvio res = whatsAppService.enviarImagen(config, tel, urlImg, caption);
        EnvioWhatsApp envio = new EnvioWhatsApp();
        envio.setReferenciaId(g.getId());
        envio.setTipo(EnvioWhatsApp.TipoEnvio.GIFT_CARD);
        envio.setTelefonoDestino(tel);
        envio.setUsuario(usuario);

        if (res.ok()) {
            envio.setEstado(EnvioWhatsApp.EstadoEnvio.ENVIADO);
            envioWhatsAppRepository.save(envio);
            return ResultadoEnvioGiftCard.ok("Gift card enviada por WhatsApp (con imagen) a " + tel + ".");
        }

        envio.setEstado(EnvioWhatsApp.EstadoEnvio.ERROR);
        envio.setMensajeError(res.mensaje());
        envioWhatsAppRepository.save(envio);
        // An API failure falls back to the same manual link, with the API's error message included
        // in the text shown to the user.
        return ResultadoEnvioGiftCard.manual(
                com.velrifen.velrifen.util.TelefonoUtils.enlaceWaMe(tel, caption),
                urlImg,
                "No se pudo enviar por API (" + res.mensaje() + "). Use el enlace manual.");
    }

    /**
     * Result of a send. The two factories always set exactly one of ok and manual. Only manual
     * results carry the chat link and the public image URL; ok results leave both null.
     */
    public record ResultadoEnvioGiftCard(boolean ok, boolean manual, String mensaje, String waUrl, String imagenPublicaUrl) {

        public static ResultadoEnvioGiftCard ok(String mensaje) {
            return new ResultadoEnvioGiftCard(true, false, mensaje, null, null);
        }

        public static ResultadoEnvioGiftCard manual(String waUrl, String imagenPublicaUrl, String mensaje) {
            return new ResultadoEnvioGiftCard(false, true, mensaje, waUrl, imagenPublicaUrl);
        }
    }

    private BigDecimal validarMonto(BigDecimal monto) {
        if (monto == null) {
            throw new IllegalArgumentException("Seleccione el valor de la gift card.");
        }
        // Rounded to whole units before the lookup, so it compares equal to the scale-0 list
        // values. Example: 100000.4 becomes 100000 and is accepted if listed, while 100000.5
        // becomes 100001 and is rejected unless that value is listed.
        BigDecimal m = monto.setScale(0, RoundingMode.HALF_UP);
        List<BigDecimal> permitidos = montosDisponibles();
        if (!permitidos.contains(m)) {
            throw new IllegalArgumentException("El monto no está en las opciones disponibles.");
        }
        return m;
    }

    /**
     * Accepts only NEQUI, TRANSFERENCIA or EFECTIVO, case-insensitively and ignoring surrounding
     * spaces. Example: " nequi " gives NEQUI.
     */
    private MetodoPagoContable parseMetodo(String raw) {
        if (raw == null || raw.isBlank()) {
            throw new IllegalArgumentException("Seleccione el método de pago.");
        }
        try {
            MetodoPagoContable m = MetodoPagoContable.valueOf(raw.trim().toUpperCase());
            if (m != MetodoPagoContable.NEQUI && m != MetodoPagoContable.TRANSFERENCIA
                    && m != MetodoPagoContable.EFECTIVO) {
                throw new IllegalArgumentException("Método de pago no válido para gift card.");
            }
            return m;
        } catch (IllegalArgumentException e) {
            if (e.getMessage() != null && e.getMessage().contains("gift card")) {
                throw e;
            }
            throw new IllegalArgumentException("Método de pago no válido.");
        }
    }

    /**
     * Each code is "GC" followed by 10 random characters from ALFABETO, 12 characters in all,
     * giving 32 to the power of 10 combinations. The method tries up to 40 codes, checking each
     * with existsByCodigo, and throws IllegalStateException if all 40 are already taken.
     */
    private String generarCodigoUnico() {
        for (int i = 0; i < 40; i++) {
            StringBuilder sb = new StringBuilder("GC");
            for (int j = 0; j < 10; j++) {
                sb.append(ALFABETO.charAt(random.nextInt(ALFABETO.length())));
            }
            String codigo = sb.toString();
            if (!repository.existsByCodigo(codigo)) {
                return codigo;
            }
        }
        throw new IllegalStateException("No se pudo generar un código único de gift card.");
    }

    /**
     * Formats a whole-unit amount with thousands separators shown as dots. Example: 150000 formats
     * as "150,000" under a default locale that groups with commas, then becomes "$150.000". Null
     * prints "$0".
     */
    private String formatMiles(BigDecimal monto) {
        if (monto == null) {
            return "$0";
        }
        return "$" + String.format("%,.0f", monto).replace(',', '.');
    }

    /**
     * Turns null or whitespace-only text into null and trims anything else.
     */
    private String blankToNull(String s) {
        return s == null || s.isBlank() ? null : s.trim();
    }
}
