/*
 * Emits POS invoices as electronic invoices through the Alegra API and records the outcome on each
 * Factura. sincronizarFactura reads the stored configuration and makes sure a generic Alegra item
 * id exists. It then resolves or creates the customer contact from the patient's document number
 * and builds one Alegra line per invoice line, each priced against that single item. It chooses
 * the payment form from the sale's payments and sends the invoice. Success stores the Alegra id,
 * number and timestamp on the invoice, and failure stores the error text there instead;
 * probarConexion checks the credentials and tries to prepare the item before the first invoice.
 */
package com.velrifen.velrifen.service.alegra;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.velrifen.velrifen.model.ConfiguracionAlegra;
import com.velrifen.velrifen.model.Paciente;
import com.velrifen.velrifen.model.contabilidad.Factura;
import com.velrifen.velrifen.model.contabilidad.LineaFactura;
import com.velrifen.velrifen.model.contabilidad.MetodoPagoContable;
import com.velrifen.velrifen.model.contabilidad.PagoVenta;
import com.velrifen.velrifen.model.contabilidad.Venta;
import com.velrifen.velrifen.repository.contabilidad.FacturaRepository;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Optional;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Sincroniza facturas POS con la API de Alegra (factura electrónica).
 */
@Service
public class AlegraSyncService {

    /**
     * Name matched case-insensitively against existing Alegra items, and used as the name when the
     * item has to be created.
     */
    private static final String ITEM_NOMBRE = "Factura electrónica SoftOptica";

    private final ConfiguracionAlegraService configService;
    private final AlegraApiClient api;
    private final FacturaRepository facturaRepository;

    public AlegraSyncService(ConfiguracionAlegraService configService,
                             AlegraApiClient api,
                             FacturaRepository facturaRepository) {
        this.configService = configService;
        this.api = api;
        this.facturaRepository = facturaRepository;
    }

    /**
     * Expected failures are returned as this result instead of being thrown; alegraId is null on
     * every error and when only the connection was tested.
     */
    public record Resultado(boolean ok, String mensaje, String alegraId) {
        public static Resultado ok(String msg, String id) { return new Resultado(true, msg, id); }
        public static Resultado error(String msg) { return new Resultado(false, msg, null); }
    }

    /**
     * Requires email and token before calling the API test, and swallows item preparation failures
     * so a valid token still reports success. The account name comes from the response's name
     * field when present, otherwise a generic label is shown.
     */
    public Resultado probarConexion() {
        ConfiguracionAlegra cfg = configService.obtener();
        if (!cfg.estaConectado()) {
            return Resultado.error("Indique el correo y el token de Alegra.");
        }
        AlegraApiClient.AlegraResponse res = api.probarConexion(cfg);
        if (!res.ok()) {
            return Resultado.error(res.error());
        }
        try {
            asegurarItemGenerico(cfg);
        } catch (Exception ignored) {
            // La prueba de token ya fue OK; el ítem se creará al emitir la primera factura
        }
        String nombre = "cuenta Alegra";
        if (res.body() != null && res.body().has("name")) {
            nombre = res.body().get("name").asText(nombre);
        }
        return Resultado.ok("Conexión correcta con " + nombre + ". Listo para factura electrónica.", null);
    }

    @Transactional
    public Resultado sincronizarFactura(Long facturaId) {
        // A missing invoice is reported by exception rather than by an error Resultado, unlike the
        // other failure paths.
        Factura factura = facturaRepository.findByIdConDetalle(facturaId)
                .orElseThrow(() -> new IllegalArgumentException("Factura no encontrada."));
        return sincronizarFactura(factura);
    }

    @Transactional
    public Resultado sincronizarFactura(Factura factura) {
        ConfiguracionAlegra cfg = configService.obtener();
        if (!cfg.listoParaSincronizar()) {
            return Resultado.error("Active la factura electrónica e indique correo y token de Alegra.");
        }
        // An invoice already emitted is not sent again; the call only tries to fill a missing
        // Alegra number and returns the stored id.
        if (factura.isSincronizadaAlegra()) {
            completarNumeroAlegraSiFalta(factura);
            return Resultado.ok("Esta factura ya se emitió electrónicamente (Alegra "
                    + factura.getAlegraEtiqueta() + ").", factura.getAlegraId());
        }
        if (factura.getLineas() == null || factura.getLineas().isEmpty()) {
            return Resultado.error("La factura no tiene líneas para enviar.");
        }

        // All Alegra calls sit inside this try, so any exception, including those thrown by item
        // and customer resolution, ends up stored as the invoice's last error.
        try {
            String itemId = asegurarItemGenerico(cfg);
            String clientId = resolverCliente(cfg, factura.getPaciente());

            ArrayNode items = api.newArray();
            // Si el total es menor que el subtotal, se escalan los precios de las líneas
            // para que su suma cuadre con el total de la factura.
            BigDecimal subtotal = factura.getSubtotal();
            BigDecimal totalNeto = factura.getTotal();
            BigDecimal factor = BigDecimal.ONE;
            if (subtotal != null && totalNeto != null
                    && subtotal.compareTo(BigDecimal.ZERO) > 0
                    && subtotal.compareTo(totalNeto) > 0) {
                // Example: a subtotal of 100000 and a total of 90000 give a factor of 0.900000, so
                // a 50000 unit price is sent as 45000.00. The factor stays 1, and prices go
                // unscaled, when the total equals or exceeds the subtotal, when either value is
                // missing, or when the subtotal is zero.
                factor = totalNeto.divide(subtotal, 6, RoundingMode.HALF_UP);
            }
            for (LineaFactura l : factura.getLineas()) {
                BigDecimal precio = l.getPrecioUnitario() != null ? l.getPrecioUnitario() : BigDecimal.ZERO;
                if (factor.compareTo(BigDecimal.ONE) != 0) {
                    precio = precio.multiply(factor).setScale(2, RoundingMode.HALF_UP);
                }
                // Quantities of zero or below are sent as 1, so those lines still carry their full
                // unit price.
                int cant = Math.max(l.getCantidad(), 1);
                items.add(api.itemLinea(itemId, precio, cant, l.getDescripcion()));
            }

            // The issue date is today in the America/Bogota zone, independent of the server's
            // default zone.
            LocalDate fecha = LocalDate.now(ZoneId.of("America/Bogota"));
            // Without an invoice number the observation falls back to the internal id, e.g.
            // "SoftOptica #42".
            String obs = "SoftOptica " + (factura.getNumero() != null ? factura.getNumero() : "#" + factura.getId());
            String[] pago = resolverFormaPago(factura.getVenta());
            // Credit sales get a due date 30 days after issue; every other payment form is due the
            // same day.
            String due = "CREDIT".equals(pago[0]) ? fecha.plusDays(30).toString() : fecha.toString();

            AlegraApiClient.AlegraResponse res = api.crearFactura(cfg, clientId, fecha.toString(),
                    due, obs, items, pago[0], pago[1]);

            // An API rejection is saved on the invoice and nothing else on it changes, so the
            // invoice stays unsynchronized and can be retried.
            if (!res.ok()) {
                factura.setAlegraUltimoError(res.error());
                facturaRepository.save(factura);
                return Resultado.error(res.error());
            }

            // A successful response without a body still stamps the sync time and clears the
            // error, but leaves the id and number null.
            String alegraId = null;
            String alegraNumero = null;
            if (res.body() != null) {
                if (res.body().has("id")) alegraId = res.body().get("id").asText();
                alegraNumero = extraerNumeroAlegra(res.body());
            }
            factura.setAlegraId(alegraId);
            factura.setAlegraNumero(alegraNumero);
            factura.setAlegraSincronizadoEn(LocalDateTime.now());
            factura.setAlegraUltimoError(null);
            facturaRepository.save(factura);

            // The Alegra number is shown when it could be extracted; otherwise the message shows
            // the id with a # prefix.
            String etiqueta = alegraNumero != null ? alegraNumero : "#" + alegraId;
            return Resultado.ok("Factura electrónica emitida en Alegra: " + etiqueta + ".", alegraId);
        } catch (Exception e) {
            // The stored error is cut to 500 characters, while the caller receives the full
            // message.
            String msg = e.getMessage() != null ? e.getMessage() : "Error al emitir factura electrónica.";
            factura.setAlegraUltimoError(msg.length() > 500 ? msg.substring(0, 500) : msg);
            facturaRepository.save(factura);
            return Resultado.error(msg);
        }
    }

    /**
     * Completa alegraNumero desde Alegra si solo se guardó el id.
     */
    @Transactional
    public void completarNumeroAlegraSiFalta(Factura factura) {
        // Nothing happens without an Alegra id, when a number is already stored, without
        // credentials, or when the lookup fails; only a non-blank extracted number is saved.
        if (factura == null || factura.getAlegraId() == null || factura.getAlegraId().isBlank()) {
            return;
        }
        if (factura.getAlegraNumero() != null && !factura.getAlegraNumero().isBlank()) {
            return;
        }
        ConfiguracionAlegra cfg = configService.obtener();
        if (!cfg.estaConectado()) {
            return;
        }
        AlegraApiClient.AlegraResponse res = api.obtenerFactura(cfg, factura.getAlegraId());
        if (!res.ok() || res.body() == null) {
            return;
        }
        String num = extraerNumeroAlegra(res.body());
        if (num != null && !num.isBlank()) {
            factura.setAlegraNumero(num);
            facturaRepository.save(factura);
        }
    }

    /**
     * Resolves the item that every invoice line is priced against, trying in turn a valid stored
     * id, an existing item named ITEM_NOMBRE, the first item whose type is missing or service, the
     * first listed item, and finally a newly created zero-priced item. Each id found is persisted
     * through guardarItemId, so later calls stop at the first check. If creation also fails it
     * throws with Alegra's error.
     */
    public String asegurarItemGenerico(ConfiguracionAlegra cfg) {
        if (ConfiguracionAlegraService.esIdItemValido(cfg.getItemIdGenerico())) {
            return cfg.getItemIdGenerico().trim();
        }
        AlegraApiClient.AlegraResponse listado = api.listarItems(cfg);
        if (listado.ok() && listado.body() != null && listado.body().isArray()) {
            for (JsonNode n : listado.body()) {
                if (n.has("name") && ITEM_NOMBRE.equalsIgnoreCase(n.get("name").asText()) && n.has("id")) {
                    String id = n.get("id").asText();
                    configService.guardarItemId(id);
                    return id;
                }
            }
            // Usar el primer servicio/ítem ya existente.
            for (JsonNode n : listado.body()) {
                if (n.has("id") && (!n.has("type") || "service".equalsIgnoreCase(n.path("type").asText("")))) {
                    String id = n.get("id").asText();
                    configService.guardarItemId(id);
                    return id;
                }
            }
            if (!listado.body().isEmpty() && listado.body().get(0).has("id")) {
                String id = listado.body().get(0).get("id").asText();
                configService.guardarItemId(id);
                return id;
            }
        }
        // Último recurso: intentar crear el ítem
        AlegraApiClient.AlegraResponse creado = api.crearItem(cfg, ITEM_NOMBRE, BigDecimal.ZERO);
        if (creado.ok() && creado.body() != null && creado.body().has("id")) {
            String id = creado.body().get("id").asText();
            configService.guardarItemId(id);
            return id;
        }
        throw new IllegalStateException(creado.error() != null ? creado.error()
                : "No se pudo preparar el ítem de factura electrónica en Alegra.");
    }

    /**
     * The patient's document number is required. Blank or missing names fall back to fixed
     * placeholders, so a patient without surnames is sent with the placeholder surname.
     */
    private String resolverCliente(ConfiguracionAlegra cfg, Paciente paciente) {
        if (paciente == null || paciente.getCc() == null || paciente.getCc().isBlank()) {
            throw new IllegalStateException("Para factura electrónica en Alegra asocie un paciente con C.C. (la venta interna del POS sí puede hacerse sin paciente).");
        }
        String firstName = paciente.getNombre() != null ? paciente.getNombre().trim() : "Cliente";
        String lastName = paciente.getApellidos() != null ? paciente.getApellidos().trim() : "SoftOptica";
        if (firstName.isBlank()) firstName = "Cliente";
        if (lastName.isBlank()) lastName = "SoftOptica";
        String cc = paciente.getCc().trim();
        String tel = paciente.getTelefono();
        String email = paciente.getEmail();
        Integer edad = paciente.getEdad();

        // Buscar contacto existente: al actualizar reenviamos nombres/documento (con edad si aplica).
        java.util.Optional<JsonNode> existente = api.buscarContactoPorIdentificacion(cfg, cc.replaceAll("[^0-9]", ""));
        if (existente.isPresent() && existente.get().has("id")) {
            String id = existente.get().get("id").asText();
            // The update result does not change the outcome: the existing contact's id is returned
            // even when the update fails.
            AlegraApiClient.AlegraResponse upd = api.actualizarContacto(cfg, id, firstName, lastName, cc, edad, tel, email);
            if (!upd.ok() && upd.error() != null) {
                // No bloquear la factura si la actualización falla
            }
            return id;
        }

        // Crear contacto nuevo con los mismos datos.
        AlegraApiClient.AlegraResponse creado = api.crearContacto(cfg, firstName, lastName, cc, edad, tel, email);
        if (creado.ok() && creado.body() != null && creado.body().has("id")) {
            return creado.body().get("id").asText();
        }

        // Si la creación falla, reintentar buscando el contacto y actualizándolo.
        java.util.Optional<JsonNode> reintento = api.buscarContactoPorIdentificacion(cfg, cc.replaceAll("[^0-9]", ""));
        if (reintento.isPresent() && reintento.get().has("id")) {
            String id = reintento.get().get("id").asText();
            api.actualizarContacto(cfg, id, firstName, lastName, cc, edad, tel, email);
            return id;
        }
        throw new IllegalStateException(creado.error() != null ? creado.error()
                : "No se pudo crear el cliente en Alegra.");
    }

    /**
     * Número de factura electrónica desde respuesta Alegra.
     * Orden: fullNumber, numberTemplate.fullNumber,
     * prefix+number del template (cuando fullNumber no viene), luego number.
     */
    static String extraerNumeroAlegra(JsonNode body) {
        // Fields that are present but blank are skipped in favour of the next source, and null is
        // returned when none of them has text.
        if (body == null) return null;
        if (body.has("fullNumber") && !body.get("fullNumber").asText("").isBlank()) {
            return body.get("fullNumber").asText();
        }
        JsonNode nt = body.get("numberTemplate");
        if (nt != null && !nt.isNull()) {
            if (nt.has("fullNumber") && !nt.get("fullNumber").asText("").isBlank()) {
                return nt.get("fullNumber").asText();
            }
            // Example: a numberTemplate with prefix "FV" and number "15" and no fullNumber yields
            // "FV15"; with a blank prefix it yields "15".
            String prefix = nt.has("prefix") ? nt.get("prefix").asText("") : "";
            String num = nt.has("number") ? nt.get("number").asText("") : "";
            if (!num.isBlank()) {
                return prefix.isBlank() ? num : prefix + num;
            }
        }
        if (body.has("number") && !body.get("number").asText("").isBlank()) {
            return body.get("number").asText();
        }
        return null;
    }

    /**
     * Returns the payment form and the payment method, in that order. Null methods, points,
     * discounts, referral discounts and gift cards are ignored. Any CREDITO, SISTECREDITO or ADDI
     * payment makes the whole invoice CREDIT, even when it comes after other methods; otherwise
     * the first remaining method decides.
     */
    private String[] resolverFormaPago(Venta venta) {
        MetodoPagoContable principal = null;
        if (venta != null && venta.getPagos() != null) {
            for (PagoVenta p : venta.getPagos()) {
                if (p.getMetodo() == null || p.getMetodo() == MetodoPagoContable.PUNTOS
                        || p.getMetodo() == MetodoPagoContable.DESCUENTO
                        || p.getMetodo() == MetodoPagoContable.DESCUENTO_REFERIDO
                        || p.getMetodo() == MetodoPagoContable.GIFT_CARD) {
                    continue;
                }
                if (p.getMetodo() == MetodoPagoContable.CREDITO
                        || p.getMetodo() == MetodoPagoContable.SISTECREDITO
                        || p.getMetodo() == MetodoPagoContable.ADDI) {
                    return new String[]{"CREDIT", "INSTRUMENT_NOT_DEFINED"};
                }
                if (principal == null) principal = p.getMetodo();
            }
        }
        // With a null sale, no payments, or only ignored methods, the invoice is sent as cash paid
        // in cash.
        if (principal == null) {
            return new String[]{"CASH", "CASH"};
        }
        // Example: payments [PUNTOS, NEQUI, TARJETA] skip PUNTOS, make NEQUI the principal method
        // and give CASH with CREDIT_TRANSFER; MIXTO and any method not listed map to CASH with
        // CASH.
        return switch (principal) {
            case TARJETA, TARJETA_BOLD -> new String[]{"CASH", "CREDIT_CARD"};
            case TRANSFERENCIA -> new String[]{"CASH", "CREDIT_TRANSFER"};
            case NEQUI -> new String[]{"CASH", "CREDIT_TRANSFER"};
            case MIXTO -> new String[]{"CASH", "CASH"};
            default -> new String[]{"CASH", "CASH"};
        };
    }
}
