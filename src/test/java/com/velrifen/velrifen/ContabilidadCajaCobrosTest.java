/*
 * Drives the accounting module of the cristal tenant through its web endpoints with an admin
 * session, then checks invoices, credits, deferred collections, cash sessions and ledger movements
 * in the repositories or by SQL. Most tests start from a point-of-sale sale made by venta(), which
 * opens the cash register first and returns the sale id that invoices, credits and deferred
 * collections are looked up by. Cash tests close and reopen the single register so expected
 * amounts start from a known opening balance. Bold tests write past card sales straight into the
 * ledger and then reconcile them through the web form.
 */
package com.velrifen.velrifen;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.flash;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

import com.velrifen.velrifen.model.LaboratorioExterno;
import com.velrifen.velrifen.model.Paciente;
import com.velrifen.velrifen.model.contabilidad.EstadoCobroDiferido;
import com.velrifen.velrifen.model.contabilidad.EstadoCredito;
import com.velrifen.velrifen.model.contabilidad.EstadoFactura;
import com.velrifen.velrifen.model.contabilidad.EstadoSesionCaja;
import com.velrifen.velrifen.model.contabilidad.MetodoPagoContable;
import com.velrifen.velrifen.model.contabilidad.MovimientoContable;
import com.velrifen.velrifen.model.contabilidad.SesionCaja;
import com.velrifen.velrifen.model.contabilidad.TipoMovimientoContable;
import com.velrifen.velrifen.repository.LaboratorioExternoRepository;
import com.velrifen.velrifen.repository.PacienteRepository;
import com.velrifen.velrifen.repository.contabilidad.CobroDiferidoExternoRepository;
import com.velrifen.velrifen.repository.contabilidad.CreditoRepository;
import com.velrifen.velrifen.repository.contabilidad.FacturaRepository;
import com.velrifen.velrifen.repository.contabilidad.MovimientoContableRepository;
import com.velrifen.velrifen.repository.contabilidad.SesionCajaRepository;
import com.velrifen.velrifen.service.contabilidad.CobroDiferidoLiquidacionJob;
import com.velrifen.velrifen.service.contabilidad.DeudaExternaService;
import com.velrifen.velrifen.service.contabilidad.GastoService;
import com.velrifen.velrifen.tenant.TenantContext;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

/** Contabilidad: panel, Bold, deuda externa, caja, salidas, libro diario, facturas, créditos y cobros diferidos. */
@SpringBootTest
@AutoConfigureMockMvc
class ContabilidadCajaCobrosTest {

    /**
     * Beans belong to the running application, so rows created here stay in the shared database.
     */
    @Autowired MockMvc mvc;
    @Autowired PacienteRepository pacientes;
    @Autowired LaboratorioExternoRepository laboratorios;
    @Autowired FacturaRepository facturas;
    @Autowired CreditoRepository creditos;
    @Autowired CobroDiferidoExternoRepository cobros;
    @Autowired MovimientoContableRepository movimientos;
    @Autowired SesionCajaRepository sesiones;
    @Autowired DeudaExternaService deudaExterna;
    @Autowired GastoService gastos;
    @Autowired CobroDiferidoLiquidacionJob job;
    @Autowired JdbcTemplate jdbc;

    /**
     * Admin session renewed before each test by login().
     */
    MockHttpSession s;
    /**
     * An eight-character prefix of a random UUID, different for each test instance, used to find
     * this test's rows in pages and exports.
     */
    String unico = UUID.randomUUID().toString().substring(0, 8);

    @BeforeEach
    void login() throws Exception {
        s = PlataformaTest.login(mvc, "cristal", "admin", "1234");
    }

    /**
     * Posts to a path under the accounting prefix with the session; the varargs are name, value
     * pairs, so an odd count throws ArrayIndexOutOfBoundsException.
     */
    ResultActions post_(String ruta, String... kv) throws Exception {
        var b = post("/cristal/contabilidad" + ruta).session(s);
        for (int i = 0; i < kv.length; i += 2) b.param(kv[i], kv[i + 1]);
        return mvc.perform(b);
    }

    ResultActions get_(String ruta) throws Exception {
        return mvc.perform(get("/cristal/contabilidad" + ruta).session(s));
    }

    /** Cierra la caja si estaba abierta (contado 0) y la abre con el monto dado. */
    void abrirCajaDeNuevo(String monto) throws Exception {
        // Closes any open register with nothing counted and no float; its result is not checked,
        // so it also runs when the register is already closed.
        post_("/caja/cierre", "montoContado", "0", "fondoParaManana", "0");
        // Opening with a nonzero amount needs a justification, as
        // saldoDeCajaSoloCuentaEfectivoYElCierreValidaElFondo shows.
        post_("/caja/apertura", "montoInicial", monto, "justificacionApertura", "prueba")
                .andExpect(flash().attribute("mensaje", "Caja abierta correctamente."));
    }

    /**
     * Saves a patient named with the test's unique prefix and a ten-digit document that starts
     * with 9.
     */
    Long paciente() {
        Paciente p = new Paciente();
        p.setNombre("Cliente " + unico);
        p.setApellidos("Contable");
        p.setCc("9" + ThreadLocalRandom.current().nextLong(100_000_000L, 999_999_999L));
        p.setTelefono("3001234567");
        return pacientes.save(p).getId();
    }

    /** Venta POS de 100.000 con la caja abierta; pagos en pares método, importe. Con fecha de recogida es
     *  un encargo de laboratorio y lo no cobrado queda como crédito. Devuelve el id de la venta. */
    Long venta(Long pacienteId, LocalDate recogida, String... pagos) throws Exception {
        // Opens the register with zero before selling; its outcome is ignored because the register
        // may already be open.
        post_("/caja/apertura", "montoInicial", "0", "justificacionApertura", "prueba");
        var b = post("/cristal/ventas/pos/venta").session(s).param("pacienteId", pacienteId.toString())
                .param("lineaDescripcion", "Montura").param("lineaCantidad", "1").param("lineaPrecio", "100000")
                .param("enviarWhatsApp", "false");
        // Each pair is sent as repeated pagoMetodo and pagoImporte parameters, in the order given.
        for (int i = 0; i < pagos.length; i += 2) b.param("pagoMetodo", pagos[i]).param("pagoImporte", pagos[i + 1]);
        // A pickup date turns the sale into a laboratory work order, with a new laboratory named
        // after the unique prefix.
        if (recogida != null) {
            LaboratorioExterno lab = new LaboratorioExterno();
            lab.setNombre("Lab " + unico);
            b.param("crearParteTrabajo", "true").param("fechaRecogidaParte", recogida.toString())
                    .param("laboratorioExternoId", laboratorios.save(lab).getId().toString())
                    .param("numeroOrdenLaboratorio", "1").param("numeroFacturaLaboratorio", unico);
        }
        mvc.perform(b).andExpect(flash().attribute("mensaje", Matchers.startsWith("Venta registrada")));
        // The newest emitted invoice of the patient, by highest id, gives back the sale that was
        // just made.
        return facturas.findByPacienteIdAndEstadoOrderByFechaHoraDesc(pacienteId, EstadoFactura.EMITIDA).stream()
                .max(java.util.Comparator.comparing(f -> f.getId())).orElseThrow().getVenta().getId();
    }

    /** Venta con tarjeta Bold en un día pasado al azar (la conciliación se hace días después). */
    LocalDate ventaBoldPasada(String importe) {
        // A random day 400 to 19999 days back, so each call almost surely hits a day no earlier
        // run has reconciled.
        LocalDate dia = LocalDate.now().minusDays(ThreadLocalRandom.current().nextInt(400, 20000));
        MovimientoContable m = new MovimientoContable();
        m.setFecha(dia);
        m.setFechaHora(dia.atTime(10, 0));
        m.setTipo(TipoMovimientoContable.VENTA);
        m.setMetodoPago(MetodoPagoContable.TARJETA_BOLD);
        m.setImporte(new BigDecimal(importe));
        m.setConcepto("Venta Bold " + unico);
        // The sale is written straight to the ledger as a Bold card VENTA, without going through
        // the point of sale.
        movimientos.save(m);
        return dia;
    }

    SesionCaja ultimaCerrada() {
        // El cierre se guarda al segundo: dos cierres seguidos empatan en fecha, el último es el de mayor id
        return sesiones.findAll().stream().filter(x -> x.getEstado() == EstadoSesionCaja.CERRADA)
                .max(java.util.Comparator.comparing(SesionCaja::getId)).orElseThrow();
    }

    @Test
    void panelObjetivoConciliacionBoldYPrestamoDelDueno() throws Exception {
        // The accounting panel itself shows the external debt section.
        get_("").andExpect(content().string(Matchers.containsString("Deuda externa")));
        get_("/api/objetivo-mes").andExpect(jsonPath("$.ok").value(true));
        LocalDate dia = ventaBoldPasada("30000");
        // A gross Bold sale of 30000 with 28950 net gives a commission of 1050, shown as $ 1.050.
        post_("/bold/conciliar", "fechaVenta", dia.toString(), "importeNeto", "28950")
                .andExpect(redirectedUrl("/cristal/contabilidad"))
                .andExpect(flash().attribute("mensaje", Matchers.startsWith("Bold corregido. Comisión: $ 1.050")));
        // The monthly commission page for the sale's year-month lists the same 1050.00.
        mvc.perform(get("/cristal/contabilidad/comisiones-bold").session(s).param("mes", dia.toString().substring(0, 7)))
                .andExpect(content().string(Matchers.containsString("1050.00")));
        // The owner's loan is checked as a change in pending balance, since earlier runs leave
        // their own loans behind.
        BigDecimal antes = deudaExterna.saldoPendiente();
        post_("/deuda-externa/prestamo", "importe", "100000", "notas", unico)
                .andExpect(flash().attributeExists("mensaje"));
        assertThat(deudaExterna.saldoPendiente()).isEqualByComparingTo(antes.add(new BigDecimal("100000")));
    }

    @Test
    void cajaSeAbreRecibeMovimientosYSeCierraConDiferencia() throws Exception {
        // Starts from a fresh session with 50000 opening balance.
        abrirCajaDeNuevo("50000");
        get_("/caja").andExpect(content().string(Matchers.containsString("Cerrar caja")));
        post_("/caja/movimiento", "tipo", "INGRESO_MANUAL", "importe", "10000", "concepto", "Cambio", "metodoPago", "EFECTIVO")
                .andExpect(flash().attribute("mensaje", "Movimiento registrado."));
        post_("/caja/movimiento", "tipo", "RETIRO", "importe", "5000", "concepto", "Retiro")
                .andExpect(flash().attribute("mensaje", "Movimiento registrado."));
        // Expected cash is 50000 plus 10000 minus 5000, 55000; counting 54000 gives a difference
        // of -1000, and the float for tomorrow, 20000, becomes the closing amount.
        post_("/caja/cierre", "montoContado", "54000", "fondoParaManana", "20000", "observaciones", unico)
                .andExpect(flash().attribute("mensaje", Matchers.startsWith("Caja cerrada")));
        SesionCaja cerrada = ultimaCerrada();
        assertThat(cerrada.getMontoEsperado()).isEqualByComparingTo("55000");
        assertThat(cerrada.getDiferencia()).isEqualByComparingTo("-1000");
        assertThat(cerrada.getMontoCierre()).isEqualByComparingTo("20000");
    }

    @Test
    void salidasConCategoriaNuevaYRutasAntiguasDeGastos() throws Exception {
        // The old expenses page redirects to the outflows page.
        get_("/gastos").andExpect(redirectedUrl("/cristal/contabilidad/salidas"));
        post_("/gastos/categoria", "nombre", "Cat " + unico)
                .andExpect(flash().attribute("mensaje", "Categoría «Cat " + unico + "» añadida."));
        get_("/salidas").andExpect(content().string(Matchers.containsString("Cat " + unico)));
        // The category id is looked up by the unique name just added.
        post_("/salidas", "importe", "12000", "concepto", "Resmas " + unico, "metodoPago", "NEQUI",
                "categoriaId", gastos.listarCategorias().stream()
                        .filter(c -> c.getNombre().equals("Cat " + unico)).findFirst().orElseThrow().getId().toString())
                .andExpect(flash().attribute("mensaje", "Gasto registrado."));
        // The old expenses POST still records an outflow, with its own message.
        post_("/gastos", "importe", "3000", "concepto", "Legacy " + unico, "metodoPago", "TRANSFERENCIA")
                .andExpect(flash().attribute("mensaje", "Pago / salida registrado."));
        // A zero amount is refused.
        post_("/salidas", "importe", "0", "concepto", "Nada")
                .andExpect(flash().attribute("error", "Indique un importe mayor que cero."));
        // Outflows with a category are listed as category, a dash, then the concept.
        get_("/salidas").andExpect(content().string(Matchers.containsString("Cat " + unico + " — Resmas " + unico)))
                .andExpect(content().string(Matchers.containsString("Legacy " + unico)));
    }

    @Test
    void libroDiarioMuestraLosMovimientosDelPeriodo() throws Exception {
        // An outflow made today must appear in the journal for a range of today only.
        post_("/salidas", "importe", "1500", "concepto", "Diario " + unico, "metodoPago", "TRANSFERENCIA");
        String hoy = LocalDate.now().toString();
        mvc.perform(get("/cristal/contabilidad/libro-diario").session(s).param("desde", hoy).param("hasta", hoy))
                .andExpect(content().string(Matchers.containsString("Diario " + unico)));
    }

    @Test
    void exportacionDelCierreLlevaElNumeroDeFacturaDeLaVenta() throws Exception {
        Long pacienteId = paciente();
        venta(pacienteId, null, "EFECTIVO", "100000");
        String numero = facturas.findByPacienteIdAndEstadoOrderByFechaHoraDesc(pacienteId, EstadoFactura.EMITIDA).get(0).getNumero();
        // Each exported line of the month ends with the invoice number, then the user, separated
        // by semicolons.
        get_("/cierre/exportar.csv?periodo=" + java.time.YearMonth.now())
                .andExpect(content().string(Matchers.containsString(";" + numero + ";admin\n")));
    }

    @Test
    void facturasListaVerPdfAlegraWhatsAppYAnular() throws Exception {
        Long pid = paciente();
        Long ventaId = venta(pid, null, "EFECTIVO", "100000");
        var f = facturas.findByVentaId(ventaId).orElseThrow();
        String ruta = "/facturas/" + f.getId();
        get_("/facturas").andExpect(content().string(Matchers.containsString(f.getNumero())));
        get_(ruta).andExpect(content().string(Matchers.containsString("Enviar por WhatsApp")));
        // The PDF view answers with application/pdf.
        get_(ruta + "/pdf").andExpect(content().contentType("application/pdf"));
        // Sending to Alegra and by WhatsApp both return to the invoice page.
        post_(ruta + "/enviar-alegra").andExpect(redirectedUrl("/cristal/contabilidad" + ruta));
        post_(ruta + "/enviar-whatsapp", "telefono", "3001234567")
                .andExpect(redirectedUrl("/cristal/contabilidad" + ruta));
        // Voiding removes the invoice row, as the empty lookup after it shows.
        post_(ruta + "/anular").andExpect(flash().attributeExists("mensaje"));
        assertThat(facturas.findById(f.getId())).isEmpty();
        // A second card sale gives an invoice for the delete action.
        var otra = facturas.findByVentaId(venta(pid, null, "TARJETA", "100000")).orElseThrow();
        post_("/facturas/" + otra.getId() + "/eliminar").andExpect(flash().attributeExists("mensaje"));
        assertThat(facturas.findById(otra.getId())).isEmpty();
    }

    @Test
    void creditoSeListaYRecibeAbono() throws Exception {
        Long pid = paciente();
        // A work order of 100000 with 40000 paid in cash leaves a credit of 60000.
        Long ventaId = venta(pid, LocalDate.now().plusDays(7), "EFECTIVO", "40000");
        Long id = creditos.findByVentaId(ventaId).orElseThrow().getId();
        get_("/creditos").andExpect(content().string(Matchers.containsString("Cliente " + unico)));
        // A payment of 25000 takes the balance from 60000 to 35000.
        post_("/creditos/" + id + "/abono", "importe", "25000", "metodoPago", "EFECTIVO")
                .andExpect(flash().attribute("mensaje", "Abono registrado."));
        assertThat(creditos.findById(id).orElseThrow().getSaldoPendiente()).isEqualByComparingTo("35000");
    }

    @Test
    void cobroDiferidoSeListaYSeCobra() throws Exception {
        // A sale paid through SISTECREDITO creates a deferred collection scheduled more than 95
        // days ahead.
        Long ventaId = venta(paciente(), null, "SISTECREDITO", "100000");
        var cobro = cobros.findByVentaIdOrderByIdAsc(ventaId).get(0);
        assertThat(cobro.getFechaCobroProgramada()).isAfter(LocalDate.now().plusDays(95));
        get_("/cobros-diferidos").andExpect(content().string(Matchers.containsString("Cliente " + unico)));
        post_("/cobros-diferidos/" + cobro.getId() + "/cobrar")
                .andExpect(flash().attribute("mensaje", Matchers.startsWith("Cobro diferido liquidado")));
        // Collecting again is refused once the collection is no longer pending.
        post_("/cobros-diferidos/" + cobro.getId() + "/cobrar")
                .andExpect(flash().attribute("error", "Este cobro ya no está pendiente."));
        assertThat(cobros.findById(cobro.getId()).orElseThrow().getEstado()).isEqualTo(EstadoCobroDiferido.COBRADO);
    }

    @Test
    void laTareaDiariaLiquidaLosCobrosDiferidosVencidos() throws Exception {
        Long ventaId = venta(paciente(), null, "ADDI", "100000");
        Long id = cobros.findByVentaIdOrderByIdAsc(ventaId).get(0).getId();
        // The scheduled date is moved to yesterday directly in the table, since no endpoint sets
        // it.
        jdbc.update("UPDATE cobro_diferido_externo SET fecha_cobro_programada = ? WHERE id = ?",
                LocalDate.now().minusDays(1), id);
        // The daily job is called by hand; it settles due collections and links each one to a
        // COBRO ledger movement.
        job.liquidarCobrosDiferidosVencidos();
        var cobro = cobros.findById(id).orElseThrow();
        assertThat(cobro.getEstado()).isEqualTo(EstadoCobroDiferido.COBRADO);
        assertThat(movimientos.findById(cobro.getMovimientoContableId()).orElseThrow().getTipo())
                .isEqualTo(TipoMovimientoContable.COBRO);
    }

    @Test
    void saldoDeCajaSoloCuentaEfectivoYElCierreValidaElFondo() throws Exception {
        // Opens and closes with zero so the next opening starts on a closed register.
        abrirCajaDeNuevo("0");
        post_("/caja/cierre", "montoContado", "0", "fondoParaManana", "0");
        // Counts the logged opening attempts before the refused opening below.
        Long intentos = jdbc.queryForObject("SELECT COUNT(*) FROM intento_apertura_caja", Long.class);
        // Opening with 1 and no justification is refused and still logs one attempt.
        post_("/caja/apertura", "montoInicial", "1")
                .andExpect(flash().attribute("error", Matchers.containsString("Debe indicar el motivo")));
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM intento_apertura_caja", Long.class)).isEqualTo(intentos + 1);
        // Opening with zero needs no justification.
        post_("/caja/apertura", "montoInicial", "0").andExpect(flash().attribute("mensaje", "Caja abierta correctamente."));
        post_("/caja/movimiento", "tipo", "INGRESO_MANUAL", "importe", "10000", "concepto", "Efectivo", "metodoPago", "EFECTIVO");
        // Nequi income does not count toward the expected cash: 10000 cash minus a 2000 cash
        // withdrawal gives 8000.
        post_("/caja/movimiento", "tipo", "INGRESO_MANUAL", "importe", "7000", "concepto", "Nequi", "metodoPago", "NEQUI");
        post_("/caja/movimiento", "tipo", "RETIRO", "importe", "2000", "concepto", "Retiro", "metodoPago", "EFECTIVO");
        // GASTO is not accepted as a manual register movement.
        post_("/caja/movimiento", "tipo", "GASTO", "importe", "1", "concepto", "x")
                .andExpect(flash().attribute("error", "Tipo de movimiento no válido para caja manual."));
        // A float of 9000 cannot exceed the 8000 counted.
        post_("/caja/cierre", "montoContado", "8000", "fondoParaManana", "9000")
                .andExpect(flash().attribute("error", Matchers.startsWith("El fondo para mañana ($ 9.000) no puede ser mayor")));
        post_("/caja/cierre", "montoContado", "8000", "fondoParaManana", "8000");
        assertThat(ultimaCerrada().getMontoEsperado()).isEqualByComparingTo("8000");
        assertThat(ultimaCerrada().getDiferencia()).isEqualByComparingTo("0");
        // With the register closed, movements are refused.
        post_("/caja/movimiento", "tipo", "RETIRO", "importe", "1", "concepto", "x")
                .andExpect(flash().attribute("error", "Debe abrir la caja antes de registrar movimientos."));
    }

    @Test
    void saldoYEstadoDelCredito() throws Exception {
        Long pid = paciente();
        // No payments and a pickup date of yesterday leave a credit for the full 100000 that is
        // already VENCIDO.
        Long ventaId = venta(pid, LocalDate.now().minusDays(1));
        Long id = creditos.findByVentaId(ventaId).orElseThrow().getId();
        // The pattern requires a VENCIDO cell in the same table row as the client's name, since
        // the text between them may not contain </tr>.
        get_("/creditos").andExpect(content().string(
                Matchers.matchesPattern("(?s).*Cliente " + unico + " Contable</td>((?!</tr>).)*<td>VENCIDO</td>.*")));
        assertThat(creditos.findById(id).orElseThrow().getEstado()).isEqualTo(EstadoCredito.VENCIDO);
        post_("/creditos/" + id + "/abono", "importe", "0").andExpect(flash().attribute("error", "El abono debe ser mayor que cero."));
        // A Nequi payment of 30000 leaves 70000.
        post_("/creditos/" + id + "/abono", "importe", "30000", "metodoPago", "NEQUI");
        assertThat(creditos.findById(id).orElseThrow().getSaldoPendiente()).isEqualByComparingTo("70000");
        // Paying 80000 against 70000 settles the credit at zero, and the ledger sum of 100000,
        // 30000 plus 70000, shows only the balance was booked.
        post_("/creditos/" + id + "/abono", "importe", "80000");
        var credito = creditos.findById(id).orElseThrow();
        assertThat(credito.getSaldoPendiente()).isEqualByComparingTo("0");
        assertThat(credito.getEstado()).isEqualTo(EstadoCredito.LIQUIDADO);
        assertThat(jdbc.queryForObject("SELECT SUM(importe) FROM movimiento_contable WHERE referencia_tipo = 'CREDITO' "
                + "AND referencia_id = ?", BigDecimal.class, id)).isEqualByComparingTo("100000");
        // A settled credit takes no further payments.
        post_("/creditos/" + id + "/abono", "importe", "1").andExpect(flash().attribute("error", "El crédito no admite más abonos."));
    }

    @Test
    void comisionBoldEsBrutoMenosNetoYNoSeConciliaDosVeces() throws Exception {
        LocalDate dia = ventaBoldPasada("50000");
        // A net of 60000 is refused because it exceeds the 50000 gross.
        post_("/bold/conciliar", "fechaVenta", dia.toString(), "importeNeto", "60000")
                .andExpect(flash().attribute("error", Matchers.containsString("no puede ser mayor que el bruto Bold")));
        // Today's sales cannot be reconciled yet.
        post_("/bold/conciliar", "fechaVenta", LocalDate.now().toString(), "importeNeto", "1")
                .andExpect(flash().attribute("error", "La corrección Bold se hace a partir del día siguiente a la venta."));
        // A net equal to the gross gives zero commission and closes that day.
        post_("/bold/conciliar", "fechaVenta", dia.toString(), "importeNeto", "50000")
                .andExpect(flash().attribute("mensaje", Matchers.startsWith("Bold corregido. Comisión: $ 0")));
        // A day already reconciled is refused.
        post_("/bold/conciliar", "fechaVenta", dia.toString(), "importeNeto", "40000")
                .andExpect(flash().attribute("error", "Ese día Bold ya está conciliado."));
    }

    @Test
    void deudaExternaSoloEnCristal() throws Exception {
        // For another tenant both the owner's loan and an outflow paid with external debt throw an
        // error saying it is only available there.
        assertThatThrownBy(() -> TenantContext.withSlug("otra-optica",
                () -> deudaExterna.registrarPrestamo(null, BigDecimal.TEN, null)))
                .hasMessageContaining("solo está disponible");
        assertThatThrownBy(() -> TenantContext.withSlug("otra-optica",
                () -> gastos.registrarSalida(null, null, BigDecimal.TEN, "x", null, MetodoPagoContable.DEUDA_EXTERNA)))
                .hasMessageContaining("solo está disponible");
        BigDecimal saldo = deudaExterna.saldoPendiente();
        // Returning one more than the pending balance is refused.
        post_("/deuda-externa/devolucion", "importe", saldo.add(BigDecimal.ONE).toPlainString(), "metodoPago", "NEQUI")
                .andExpect(flash().attribute("error", Matchers.startsWith("No puede devolver más de lo adeudado")));
    }
}
