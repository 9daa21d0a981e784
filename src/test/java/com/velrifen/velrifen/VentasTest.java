/*
 * Integration tests for the point of sale of the cristal tenant. They cover the sale form, opening
 * and closing the register from it, and validation of lines, discounts and payment totals. They
 * also cover deferred external credit, laboratory orders, referral discounts, loyalty points and
 * gift cards, invoice numbering, the daily summary, the POS JSON endpoints and line warranties.
 * Each test logs in and opens the register through cajaAbierta, then posts the form through vender
 * with repeated parameter names, just as the HTML rows submit them. The outcome is read from the
 * flash map and then checked on the newest stored sale, which ultimaVenta loads inside a
 * transaction.
 */
package com.velrifen.velrifen;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.flash;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jayway.jsonpath.JsonPath;
import com.velrifen.velrifen.model.Paciente;
import com.velrifen.velrifen.model.contabilidad.CobroDiferidoExterno;
import com.velrifen.velrifen.model.contabilidad.GarantiaVenta;
import com.velrifen.velrifen.model.contabilidad.MetodoPagoContable;
import com.velrifen.velrifen.model.contabilidad.PagoVenta;
import com.velrifen.velrifen.model.contabilidad.Venta;
import com.velrifen.velrifen.model.referidos.ReferidoInvitacion;
import com.velrifen.velrifen.repository.PacienteRepository;
import com.velrifen.velrifen.repository.ParteTrabajoRepository;
import com.velrifen.velrifen.repository.catalogo.ProveedorRepository;
import com.velrifen.velrifen.repository.contabilidad.CobroDiferidoExternoRepository;
import com.velrifen.velrifen.repository.contabilidad.CreditoRepository;
import com.velrifen.velrifen.repository.contabilidad.FacturaRepository;
import com.velrifen.velrifen.repository.contabilidad.GarantiaVentaRepository;
import com.velrifen.velrifen.service.referidos.ReferidoService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.hamcrest.Matchers;
import org.hibernate.Hibernate;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.transaction.support.TransactionTemplate;

/** POS, caja desde el POS, resumen del día, rutas JSON del POS y garantías. */
@SpringBootTest
@AutoConfigureMockMvc
class VentasTest {

    @Autowired MockMvc mvc;
    /**
     * Runs repository reads in a transaction so a sale's lazy collections can be loaded before the
     * persistence session closes.
     */
    @Autowired TransactionTemplate tx;
    @Autowired PacienteRepository pacientes;
    @Autowired FacturaRepository facturas;
    @Autowired CreditoRepository creditos;
    @Autowired CobroDiferidoExternoRepository cobrosDiferidos;
    @Autowired ParteTrabajoRepository partes;
    @Autowired GarantiaVentaRepository garantias;
    @Autowired ProveedorRepository proveedores;
    @Autowired ReferidoService referidoService;

    private Paciente paciente() {
        // The document number gets a nanoTime suffix, so tests never collide with patients from
        // other tests or earlier runs.
        Paciente p = new Paciente();
        p.setNombre("Ven");
        p.setApellidos("Prueba");
        p.setCc("V" + System.nanoTime());
        p.setTelefono("3001234567");
        return pacientes.save(p);
    }

    /** Ingresa y deja la caja abierta (si ya lo estaba, el aviso de error no importa). */
    private MockHttpSession cajaAbierta() throws Exception {
        MockHttpSession s = PlataformaTest.login(mvc, "cristal", "admin", "1234");
        // Sends a zero initial amount plus a justification; the response is not inspected.
        mvc.perform(post("/cristal/ventas/caja/apertura").session(s)
                .param("montoInicial", "0").param("justificacionApertura", "prueba"));
        return s;
    }

    /**
     * Takes name/value pairs in order, so the array length must be even. An odd length throws
     * ArrayIndexOutOfBoundsException on the last name.
     */
    private MvcResult vender(MockHttpSession s, String... pares) throws Exception {
        MockHttpServletRequestBuilder r = post("/cristal/ventas/pos/venta").session(s);
        for (int i = 0; i < pares.length; i += 2) {
            // Repeating a name adds another value to the same parameter, which is how several line
            // and payment rows of the form arrive as parallel arrays.
            r.param(pares[i], pares[i + 1]);
        }
        // Accepted and rejected sales alike redirect to the POS, so this expectation holds either
        // way and the outcome has to be read from the flash map.
        return mvc.perform(r).andExpect(redirectedUrl("/cristal/ventas/pos")).andReturn();
    }

    private static String flashDe(MvcResult r, String nombre) {
        // Returns null when the attribute is absent, for example the error key on a successful
        // sale.
        return (String) r.getFlashMap().get(nombre);
    }

    /** Última venta registrada, con líneas y pagos cargados. */
    private Venta ultimaVenta() {
        return tx.execute(t -> {
            // The newest sale is reached through the invoice with the highest id, so it is the
            // sale behind the most recently created invoice; orElseThrow fails if there are no
            // invoices.
            Venta v = facturas.findTopByOrderByIdDesc().orElseThrow().getVenta();
            // Lines, payments and invoice are loaded while the transaction is open; touching an
            // uninitialized lazy collection afterwards would throw LazyInitializationException.
            Hibernate.initialize(v.getLineas());
            Hibernate.initialize(v.getPagos());
            Hibernate.initialize(v.getFactura());
            return v;
        });
    }

    private static Map<MetodoPagoContable, BigDecimal> pagos(Venta v) {
        // Maps each payment method to its amount; Collectors.toMap throws IllegalStateException if
        // a sale holds two payments with the same method.
        return v.getPagos().stream().collect(Collectors.toMap(PagoVenta::getMetodo, PagoVenta::getImporte));
    }

    private String json(MockHttpSession s, String url) throws Exception {
        // Raw body of a GET made with the session, used for JSONPath reads.
        return mvc.perform(get(url).session(s)).andReturn().getResponse().getContentAsString();
    }

    @Test
    void posOfreceLosCamposQueLeeElRegistroYLosMetodosDeVenta() throws Exception {
        MockHttpSession s = cajaAbierta();
        // The model must offer exactly these eight payment methods in this order, since
        // arrayContaining checks both order and length.
        String html = mvc.perform(get("/cristal/ventas/pos").session(s))
                .andExpect(status().isOk())
                .andExpect(model().attribute("metodosPago", Matchers.arrayContaining(
                        MetodoPagoContable.EFECTIVO, MetodoPagoContable.TARJETA, MetodoPagoContable.TARJETA_BOLD,
                        MetodoPagoContable.TRANSFERENCIA, MetodoPagoContable.NEQUI, MetodoPagoContable.CREDITO,
                        MetodoPagoContable.SISTECREDITO, MetodoPagoContable.ADDI)))
                .andReturn().getResponse().getContentAsString();
        // Every parameter name the sale form submits must appear as a field name in the rendered
        // POS page.
        for (String campo : List.of("pacienteId", "lineaDescripcion", "lineaTipo", "lineaCantidad", "lineaPrecio",
                "lineaProductoId", "lineaGarantia", "lineaGarantiaMeses", "pagoMetodo", "pagoImporte",
                "fechaLimiteCredito", "notas", "numeroFactura", "descuentoPorcentaje", "puntosCanjeados",
                "giftCardCodigo", "crearParteTrabajo", "fechaRecogidaParte", "notasParte", "laboratorioExternoId",
                "numeroOrdenLaboratorio", "numeroFacturaLaboratorio", "enviarWhatsApp", "montoContado")) {
            assertThat(html).contains("name=\"" + campo + "\"");
        }
        // The form posts to the sale route, and points are not a selectable payment method; they
        // are spent through the puntosCanjeados field instead.
        assertThat(html).contains("action=\"/cristal/ventas/pos/venta\"").doesNotContain("value=\"PUNTOS\"");
    }

    @Test
    void cajaSeAbreYSeCierraDesdeElPosYSinCajaNoSeVende() throws Exception {
        MockHttpSession s = cajaAbierta();
        // Keeping 20 for tomorrow when only 10 were counted is refused, because the kept fund
        // cannot exceed the counted cash.
        mvc.perform(post("/cristal/ventas/caja/cierre").session(s)
                        .param("montoContado", "10").param("fondoParaManana", "20"))
                .andExpect(redirectedUrl("/cristal/ventas/pos"))
                .andExpect(flash().attribute("error", Matchers.containsString("no puede ser mayor")));
        // The next parameter is a path inside the tenant, and the redirect prefixes it with
        // /cristal.
        mvc.perform(post("/cristal/ventas/caja/cierre").session(s)
                        .param("montoContado", "0").param("fondoParaManana", "0").param("next", "/ventas"))
                .andExpect(redirectedUrl("/cristal/ventas"))
                .andExpect(flash().attribute("mensaje", Matchers.startsWith("Caja cerrada")));
        // With the register closed, the POS page offers to open it.
        mvc.perform(get("/cristal/ventas/pos").session(s))
                .andExpect(content().string(Matchers.containsString("Abrir caja")));

        // Selling while the register is closed is refused.
        MvcResult r = vender(s, "lineaDescripcion", "Consulta", "lineaPrecio", "20000",
                "pagoMetodo", "EFECTIVO", "pagoImporte", "20000");
        assertThat(flashDe(r, "error")).startsWith("Debe abrir la caja antes de vender");

        // A non-zero opening amount needs a reason, while zero opens without one.
        mvc.perform(post("/cristal/ventas/caja/apertura").session(s)
                        .param("montoInicial", "5000").param("next", "/ventas/pos"))
                .andExpect(flash().attribute("error", Matchers.containsString("Debe indicar el motivo")));
        mvc.perform(post("/cristal/ventas/caja/apertura").session(s)
                        .param("montoInicial", "0").param("next", "/ventas/pos"))
                .andExpect(redirectedUrl("/cristal/ventas/pos"))
                .andExpect(flash().attribute("mensaje", Matchers.startsWith("Caja abierta")));
    }

    @Test
    void ventaConDosLineasEnDosMetodosDescuentaElStock() throws Exception {
        MockHttpSession s = cajaAbierta();
        String nombre = "Montura Ven " + System.nanoTime();
        // Creates a product with stock 5 whose unique name lets the catalog search return it as
        // the first hit.
        mvc.perform(post("/cristal/ventas/catalogo/guardar").session(s).param("nombre", nombre)
                .param("tipo", "MONTURAS").param("precio", "150000").param("stock", "5"));
        String url = "/cristal/ventas/catalogo/api/productos?q=" + nombre;
        // The product id from the catalog search API links the sale line to stock.
        Integer productoId = JsonPath.read(json(s, url), "$[0].id");
        Paciente p = paciente();

        // Como el formulario: 4 filas de línea y 3 de pago, las vacías se ignoran
        MvcResult r = vender(s, "pacienteId", p.getId().toString(),
                "lineaDescripcion", nombre, "lineaTipo", "MONTURAS", "lineaCantidad", "2", "lineaPrecio", "150000",
                "lineaProductoId", productoId.toString(), "lineaGarantia", "", "lineaGarantiaMeses", "12",
                "lineaDescripcion", "Consulta", "lineaTipo", "CONSULTAS", "lineaCantidad", "1", "lineaPrecio", "20000",
                "lineaProductoId", "", "lineaGarantia", "", "lineaGarantiaMeses", "12",
                "lineaDescripcion", "", "lineaTipo", "SERVICIO", "lineaCantidad", "1", "lineaPrecio", "",
                "lineaProductoId", "", "lineaGarantia", "", "lineaGarantiaMeses", "12",
                "pagoMetodo", "EFECTIVO", "pagoImporte", "200000", "pagoMetodo", "TARJETA", "pagoImporte", "120000",
                "pagoMetodo", "", "pagoImporte", "", "enviarWhatsApp", "false");
        // The success flash carries the generated invoice number.
        assertThat(flashDe(r, "mensaje")).startsWith("Venta registrada. Factura FAC-");

        Venta v = ultimaVenta();
        assertThat(v.getLineas()).hasSize(2);
        // The total is 2 × 150000 + 20000 = 320000, matched by 200000 in cash plus 120000 by card.
        assertThat(v.getTotal()).isEqualByComparingTo("320000");
        assertThat(pagos(v)).containsOnlyKeys(MetodoPagoContable.EFECTIVO, MetodoPagoContable.TARJETA);
        // Selling two units moves the stock from 5 to 3.
        assertThat((Integer) JsonPath.read(json(s, url), "$[0].stock")).isEqualTo(3);
    }

    @Test
    void reglasDeLineasDescuentoYCobroDelTotal() throws Exception {
        MockHttpSession s = cajaAbierta();
        // A description of a single space counts as empty, so no valid line remains even though a
        // price was given.
        assertThat(flashDe(vender(s, "lineaDescripcion", " ", "lineaPrecio", "5000",
                "pagoMetodo", "EFECTIVO", "pagoImporte", "5000"), "error"))
                .isEqualTo("Debe añadir al menos una línea válida.");
        // Paying 90000 for a 100000 sale falls short and is refused.
        assertThat(flashDe(vender(s, "lineaDescripcion", "Estuche", "lineaPrecio", "100000",
                "pagoMetodo", "EFECTIVO", "pagoImporte", "90000"), "error"))
                .startsWith("Debe cobrar el total de la venta.");
        // The discount limit message wins here even though nothing was paid, so the discount is
        // checked before the payment total.
        assertThat(flashDe(vender(s, "lineaDescripcion", "Estuche", "lineaPrecio", "100000",
                "descuentoPorcentaje", "120", "pagoMetodo", "EFECTIVO", "pagoImporte", "0"), "error"))
                .isEqualTo("El descuento no puede superar el 100%.");

        // The subtotal is 2 × 50000 = 100000, and a 10% discount leaves 90000, which the cash
        // covers exactly.
        MvcResult r = vender(s, "lineaDescripcion", "Estuche", "lineaCantidad", "2", "lineaPrecio", "50000",
                "descuentoPorcentaje", "10", "pagoMetodo", "EFECTIVO", "pagoImporte", "90000");
        assertThat(flashDe(r, "mensaje")).contains("· Descuento 10%");
        Venta v = ultimaVenta();
        assertThat(v.getSubtotal()).isEqualByComparingTo("100000");
        assertThat(v.getTotal()).isEqualByComparingTo("90000");
        // The discount is stored as a payment row of method DESCUENTO holding the 10000 taken off.
        assertThat(pagos(v).get(MetodoPagoContable.DESCUENTO)).isEqualByComparingTo("10000");
    }

    @Test
    void creditoSinEncargoDeLaboratorioSeRechaza() throws Exception {
        MockHttpSession s = cajaAbierta();
        Paciente p = paciente();
        // 80000 split as 30000 cash and 50000 store credit is still treated as unpaid, because
        // without a laboratory order the credit part does not count toward the total.
        assertThat(flashDe(vender(s, "pacienteId", p.getId().toString(), "lineaDescripcion", "Gafas",
                "lineaPrecio", "80000", "pagoMetodo", "EFECTIVO", "pagoImporte", "30000",
                "pagoMetodo", "CREDITO", "pagoImporte", "50000", "fechaLimiteCredito", "2030-01-31"), "error"))
                .startsWith("Debe cobrar el total de la venta");
    }

    @Test
    void sistecreditoYAddiQuedanComoCobroDiferido() throws Exception {
        MockHttpSession s = cajaAbierta();
        Paciente p = paciente();
        // 300000 and 90000 on the two external credit methods, plus 10000 in cash, cover the
        // 400000 line.
        MvcResult r = vender(s, "pacienteId", p.getId().toString(), "lineaDescripcion", "Progresivos",
                "lineaTipo", "BIFOCALES", "lineaPrecio", "400000",
                "pagoMetodo", "SISTECREDITO", "pagoImporte", "300000", "pagoMetodo", "ADDI", "pagoImporte", "90000",
                "pagoMetodo", "EFECTIVO", "pagoImporte", "10000");
        assertThat(flashDe(r, "mensaje")).contains("Sistecredito aceptado: no se cobra a la óptica hasta");

        // Each external credit payment becomes a deferred collection tied to the sale, listed in
        // id order.
        List<CobroDiferidoExterno> cobros = cobrosDiferidos.findByVentaIdOrderByIdAsc(ultimaVenta().getId());
        assertThat(cobros).extracting(CobroDiferidoExterno::getMetodo)
                .containsExactly(MetodoPagoContable.SISTECREDITO, MetodoPagoContable.ADDI);
        assertThat(cobros.get(0).getImporte()).isEqualByComparingTo("300000");
        // The scheduled collection date lies more than three months after today.
        assertThat(cobros.get(0).getFechaCobroProgramada()).isAfter(LocalDate.now().plusMonths(3));
    }

    @Test
    void ventaConEncargoDeLaboratorioCreaElParteYElSaldo() throws Exception {
        MockHttpSession s = cajaAbierta();
        String lab = "Lab Ven " + System.nanoTime();
        // A laboratory with a unique name is created, and its id is found by filtering the
        // active-laboratories JSON. The filter returns a list, and its first element is used.
        mvc.perform(post("/cristal/partes-trabajo/laboratorios/guardar").session(s).param("nombre", lab));
        List<Integer> ids = JsonPath.read(json(s, "/cristal/partes-trabajo/laboratorios/api/activos"),
                "$[?(@.nombre == '" + lab + "')].id");
        Paciente p = paciente();
        // The next laboratory invoice number is taken from the POS model, so the sale uses the
        // number the form would propose.
        Object facturaLab = mvc.perform(get("/cristal/ventas/pos").session(s)).andReturn()
                .getModelAndView().getModel().get("proximaFacturaLaboratorio");
        // The invoice count stays the same across this sale, which lacked a laboratory, so the
        // rejected sale created no invoice.
        long facturasAntes = facturas.count();
        assertThat(flashDe(vender(s, "pacienteId", p.getId().toString(), "lineaDescripcion", "Lentes",
                "lineaTipo", "MONOFOCALES", "lineaPrecio", "250000", "pagoMetodo", "EFECTIVO", "pagoImporte", "100000",
                "crearParteTrabajo", "true", "numeroOrdenLaboratorio", "77", "numeroFacturaLaboratorio", "1",
                "fechaRecogidaParte", LocalDate.now().plusDays(7).toString()), "error"))
                .isEqualTo("Seleccione el laboratorio de destino.");
        assertThat(facturas.count()).isEqualTo(facturasAntes);
        MvcResult r = vender(s, "pacienteId", p.getId().toString(), "lineaDescripcion", "Lentes",
                "lineaTipo", "MONOFOCALES", "lineaPrecio", "250000", "pagoMetodo", "EFECTIVO", "pagoImporte", "100000",
                "crearParteTrabajo", "true", "laboratorioExternoId", ids.get(0).toString(),
                "numeroOrdenLaboratorio", "77", "numeroFacturaLaboratorio", facturaLab.toString(),
                "fechaRecogidaParte", LocalDate.now().plusDays(7).toString(), "notasParte", "Antirreflejo");
        // 250000 minus the 100000 paid leaves 150000 to collect on pickup.
        assertThat(flashDe(r, "mensaje")).contains("Encargo de laboratorio creado", "Saldo al recoger: 150000");

        Long ventaId = ultimaVenta().getId();
        // The order produces one work order and a credit whose pending balance is that 150000.
        assertThat(partes.findByVentaId(ventaId)).hasSize(1);
        assertThat(creditos.findByVentaId(ventaId).orElseThrow().getSaldoPendiente()).isEqualByComparingTo("150000");
    }

    @Test
    void descuentoDeReferidoSoloEnLaPrimeraCompra() throws Exception {
        MockHttpSession s = cajaAbierta();
        Paciente referidor = paciente(), invitado = paciente();
        // The referrer gets a code and invites the second patient by document number. The invitee
        // then registers through the invitation link, which makes the invitee eligible.
        referidoService.asegurarCodigo(referidor.getId());
        ReferidoInvitacion inv = referidoService.crearInvitacion(referidor.getId(), "Invitado", "3157778899", invitado.getCc());
        referidoService.registrarEnEnlace(inv.getTokenEnlace(), "Invitado", invitado.getCc(), "3157778899",
                inv.getReferidor().getCodigoReferido());
        String referido = "/cristal/ventas/api/referido?pacienteId=" + invitado.getId();
        assertThat((Boolean) JsonPath.read(json(s, referido), "$.elegibleDescuento")).isTrue();

        // No discount field is sent: the server applies a 15000 referral discount to the 100000
        // line, leaving 85000 to pay in cash.
        vender(s, "pacienteId", invitado.getId().toString(), "lineaDescripcion", "Gafas", "lineaPrecio", "100000",
                "pagoMetodo", "EFECTIVO", "pagoImporte", "85000");
        Venta v = ultimaVenta();
        assertThat(pagos(v).get(MetodoPagoContable.DESCUENTO_REFERIDO)).isEqualByComparingTo("15000");
        assertThat(v.getTotal()).isEqualByComparingTo("85000");
        // After the first purchase the invitee is no longer eligible, so the next 100000 sale is
        // paid in cash alone.
        assertThat((Boolean) JsonPath.read(json(s, referido), "$.elegibleDescuento")).isFalse();

        vender(s, "pacienteId", invitado.getId().toString(), "lineaDescripcion", "Estuche", "lineaPrecio", "100000",
                "pagoMetodo", "EFECTIVO", "pagoImporte", "100000");
        assertThat(pagos(ultimaVenta())).containsOnlyKeys(MetodoPagoContable.EFECTIVO);
    }

    @Test
    void puntosYGiftCardSeAplicanComoPagos() throws Exception {
        MockHttpSession s = cajaAbierta();
        Paciente p = paciente();
        String fidelidad = "/cristal/ventas/api/fidelidad?pacienteId=" + p.getId();
        vender(s, "pacienteId", p.getId().toString(), "lineaDescripcion", "Gafas", "lineaPrecio", "50000",
                "pagoMetodo", "EFECTIVO", "pagoImporte", "50000");
        // A 50000 cash sale earns 50 points.
        assertThat((Integer) JsonPath.read(json(s, fidelidad), "$.saldoPuntos")).isEqualTo(50);

        MvcResult gift = mvc.perform(post("/cristal/giftcards/emitir-manual").session(s).param("monto", "100000")
                .param("nombrePropietario", "Ven").param("telefonoPropietario", "3001234567")
                .param("metodoPago", "EFECTIVO")).andReturn();
        // The gift card code is read from the success message as GC followed by ten uppercase
        // letters or digits, and find fails the test if none appears.
        Matcher m = Pattern.compile("GC[A-Z0-9]{10}").matcher(flashDe(gift, "mensaje"));
        assertThat(m.find()).isTrue();
        String codigo = m.group();
        mvc.perform(get("/cristal/ventas/api/giftcard").session(s).param("codigo", codigo))
                .andExpect(jsonPath("$.canjeable").value(true));

        // The 120000 price is covered by 10 points worth 1000, the 100000 gift card and 19000 in
        // cash.
        MvcResult r = vender(s, "pacienteId", p.getId().toString(), "lineaDescripcion", "Montura",
                "lineaPrecio", "120000", "puntosCanjeados", "10", "giftCardCodigo", codigo,
                "pagoMetodo", "EFECTIVO", "pagoImporte", "19000");
        assertThat(flashDe(r, "mensaje")).contains("Canje: 10 pts", "Gift card canjeada");
        Map<MetodoPagoContable, BigDecimal> pagos = pagos(ultimaVenta());
        assertThat(pagos.get(MetodoPagoContable.PUNTOS)).isEqualByComparingTo("1000");
        assertThat(pagos.get(MetodoPagoContable.GIFT_CARD)).isEqualByComparingTo("100000");
        // The balance becomes 50 − 10 + 19 = 59, the 19 matching the 19000 paid in cash at the
        // rate of the first sale.
        assertThat((Integer) JsonPath.read(json(s, fidelidad), "$.saldoPuntos")).isEqualTo(59);
        // A spent card is no longer redeemable, and the lookup answers 400.
        mvc.perform(get("/cristal/ventas/api/giftcard").session(s).param("codigo", codigo))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.canjeable").value(false));
    }

    @Test
    void numeracionDeFacturas() throws Exception {
        MockHttpSession s = cajaAbierta();
        String proximo = (String) mvc.perform(get("/cristal/ventas/pos").session(s)).andReturn()
                .getModelAndView().getModel().get("proximoNumeroFactura");
        assertThat(proximo).matches("FAC-" + LocalDate.now().getYear() + "-\\d{4}");
        vender(s, "lineaDescripcion", "Consulta", "lineaPrecio", "20000", "pagoMetodo", "EFECTIVO", "pagoImporte", "20000");
        assertThat(ultimaVenta().getFactura().getNumero()).isEqualTo(proximo);

        // A manual invoice number is used as given, and reusing it for another sale is refused as
        // already registered.
        String manual = "VEN-" + System.nanoTime();
        vender(s, "lineaDescripcion", "Consulta", "lineaPrecio", "20000", "numeroFactura", manual);
        assertThat(ultimaVenta().getFactura().getNumero()).isEqualTo(manual);
        assertThat(flashDe(vender(s, "lineaDescripcion", "Consulta", "lineaPrecio", "20000",
                "numeroFactura", manual), "error")).contains("ya está registrado");
    }

    @Test
    void resumenDelDiaListaLasVentas() throws Exception {
        MockHttpSession s = cajaAbierta();
        vender(s, "lineaDescripcion", "Limpieza", "lineaPrecio", "15000", "pagoMetodo", "NEQUI", "pagoImporte", "15000");
        String numero = ultimaVenta().getFactura().getNumero();
        // Today's summary lists the sale's invoice number and the payment method's display label,
        // while a past date with no sales reports zero.
        mvc.perform(get("/cristal/ventas").session(s).param("fecha", LocalDate.now().toString()))
                .andExpect(status().isOk())
                .andExpect(content().string(Matchers.containsString(numero)))
                .andExpect(content().string(Matchers.containsString("Nequi")));
        mvc.perform(get("/cristal/ventas").session(s).param("fecha", "2001-01-01"))
                .andExpect(model().attribute("numVentas", 0));
    }

    @Test
    void rutasJsonDelPosRespondenConDatosReales() throws Exception {
        MockHttpSession s = cajaAbierta();
        Paciente p = paciente();
        // Patient search matches on the document number and returns the full name built from first
        // name and surname.
        mvc.perform(get("/cristal/ventas/api/pacientes/buscar").session(s).param("q", p.getCc()))
                .andExpect(jsonPath("$.resultados[0].id").value(p.getId()))
                .andExpect(jsonPath("$.resultados[0].nombre").value("Ven Prueba"));
        mvc.perform(get("/cristal/ventas/api/pacientes/buscar-cc").session(s).param("cc", p.getCc()))
                .andExpect(jsonPath("$.existe").value(true));
        mvc.perform(get("/cristal/ventas/api/pacientes/buscar-cc").session(s).param("cc", "no-" + p.getCc()))
                .andExpect(jsonPath("$.existe").value(false));
        // A new patient has no points, no discount eligibility, no referrer and no membership, and
        // an unknown gift card code answers 400.
        mvc.perform(get("/cristal/ventas/api/fidelidad").session(s).param("pacienteId", p.getId().toString()))
                .andExpect(jsonPath("$.saldoPuntos").value(0)).andExpect(jsonPath("$.elegibleDescuento").value(false));
        mvc.perform(get("/cristal/ventas/api/referido").session(s).param("pacienteId", p.getId().toString()))
                .andExpect(jsonPath("$.referidoPor").doesNotExist());
        mvc.perform(get("/cristal/ventas/api/membresia").session(s).param("pacienteId", p.getId().toString()))
                .andExpect(jsonPath("$.tiene").value(false));
        mvc.perform(get("/cristal/ventas/api/giftcard").session(s).param("codigo", "NOEXISTE"))
                .andExpect(status().isBadRequest());

        // The supplier and the zero-stock product take their names from the patient's document
        // number, which keeps them unique.
        mvc.perform(post("/cristal/ventas/compras/proveedores/guardar").session(s).param("nombre", "Prov " + p.getCc()));
        mvc.perform(post("/cristal/ventas/catalogo/guardar").session(s).param("nombre", "Prod " + p.getCc())
                .param("tipo", "ACCESORIOS").param("precio", "1000").param("stock", "0"));
        Integer productoId = JsonPath.read(json(s, "/cristal/ventas/catalogo/api/productos?q=Prod " + p.getCc()), "$[0].id");
        // Buying 2 units at 40000 on credit creates a supplier debt of 80000, and the purchase id
        // is the last segment of the redirect URL.
        String compra = mvc.perform(post("/cristal/ventas/compras/guardar").session(s).param("formaPago", "CREDITO")
                        .param("proveedorId", proveedores.findByNombreIgnoreCase("Prov " + p.getCc()).orElseThrow().getId().toString())
                        .param("productoId", productoId.toString()).param("cantidad", "2").param("costoUnitario", "40000"))
                .andReturn().getResponse().getRedirectedUrl();
        String id = compra.substring(compra.lastIndexOf('/') + 1);
        // The pending-payments JSON must list exactly one supplier entry with that id.
        assertThat(JsonPath.<List<Object>>read(json(s, "/cristal/ventas/api/pagos-pendientes"),
                "$.proveedores[?(@.id == " + id + ")].saldo")).hasSize(1);
        // Paying 30000 of the 80000 leaves a balance of 50000.
        mvc.perform(post("/cristal/ventas/api/pagos-pendientes/proveedor/" + id).session(s)
                        .param("metodoPago", "EFECTIVO").param("importe", "30000"))
                .andExpect(jsonPath("$.ok").value(true)).andExpect(jsonPath("$.saldo").value(50000.0));
        // Paying a laboratory through this route is refused with 400 for this tenant.
        mvc.perform(post("/cristal/ventas/api/pagos-pendientes/laboratorio/1").session(s)
                        .param("metodoPago", "EFECTIVO").param("importe", "1000"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.error").value("El pago a laboratorio solo está disponible en OMA."));
    }

    @Test
    void garantiaDeUnaLineaSeConsultaYSeUsaMientrasEsteVigente() throws Exception {
        MockHttpSession s = cajaAbierta();
        // A warranty line without a patient is refused.
        assertThat(flashDe(vender(s, "lineaDescripcion", "Montura", "lineaPrecio", "1000", "lineaGarantia", "1"),
                "error")).contains("debe seleccionar un paciente");

        Paciente p = paciente();
        // Only the first line is flagged for a 6-month warranty; the second has an empty flag, so
        // exactly one warranty is registered.
        MvcResult r = vender(s, "pacienteId", p.getId().toString(),
                "lineaDescripcion", "Montura titanio " + p.getCc(), "lineaPrecio", "200000",
                "lineaGarantia", "1", "lineaGarantiaMeses", "6",
                "lineaDescripcion", "Estuche", "lineaPrecio", "10000", "lineaGarantia", "", "lineaGarantiaMeses", "12",
                "pagoMetodo", "EFECTIVO", "pagoImporte", "210000");
        assertThat(flashDe(r, "mensaje")).contains("1 garantía(s) registrada(s)");
        // The patient's warranties are ordered by end date, latest first, and the only one holds
        // the 6 months.
        GarantiaVenta g = garantias.findByPacienteIdOrderByFechaFinDesc(p.getId()).get(0);
        assertThat(g.getMeses()).isEqualTo(6);
        mvc.perform(get("/cristal/ventas/garantias").session(s))
                .andExpect(content().string(Matchers.containsString("Montura titanio " + p.getCc())));

        String detalle = "/cristal/ventas/garantias/" + g.getId();
        // A blank reason is refused, while a real one records a use and redirects to the
        // warranty's detail page.
        mvc.perform(post(detalle + "/uso").session(s).param("motivo", " ").param("revision", "x"))
                .andExpect(flash().attribute("error", Matchers.startsWith("Indique el motivo")));
        mvc.perform(post(detalle + "/uso").session(s).param("motivo", "Bisagra floja").param("revision", "Tornillo"))
                .andExpect(redirectedUrl(detalle))
                .andExpect(flash().attribute("mensaje", Matchers.startsWith("Garantía registrada")));
        // The detail page shows the reason and that the warranty is still valid but already used.
        mvc.perform(get(detalle).session(s)).andExpect(content().string(Matchers.containsString("Bisagra floja")))
                .andExpect(content().string(Matchers.containsString("Vigente · Ya usada")));

        // Moving the end date to yesterday and saving expires the warranty, so a further use is
        // refused and it appears under the expired filter.
        g.setFechaFin(LocalDate.now().minusDays(1));
        garantias.save(g);
        mvc.perform(post(detalle + "/uso").session(s).param("motivo", "Otra").param("revision", "x"))
                .andExpect(flash().attribute("error", Matchers.startsWith("Esta garantía ya venció")));
        mvc.perform(get("/cristal/ventas/garantias").session(s).param("filtro", "vencidas"))
                .andExpect(content().string(Matchers.containsString("Montura titanio " + p.getCc())));
        // This change is in memory only: with the end date set to today the warranty still counts
        // as valid, so the last day is included.
        g.setFechaFin(LocalDate.now());
        assertThat(g.isVigente()).isTrue();
    }
}
