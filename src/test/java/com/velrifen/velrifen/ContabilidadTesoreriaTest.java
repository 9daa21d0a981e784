/*
 * Integration tests that drive the accounting screens of the "cristal" tenant over MockMvc, using
 * an admin session opened before each test, and check the flash messages, the rendered pages and
 * the stored rows. Nothing here rolls back what the requests write. Each test therefore tags its
 * concepts and names with a random suffix, so its assertions find only its own rows. Tests that
 * change shared settings, such as closing the current month or the Alegra credentials, undo them
 * in finally blocks. Without that, later tests that post income or read the Alegra setup would
 * start from the wrong state.
 */
package com.velrifen.velrifen;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.flash;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.velrifen.velrifen.model.catalogo.CompraProveedor;
import com.velrifen.velrifen.model.catalogo.EstadoPagoCompra;
import com.velrifen.velrifen.model.catalogo.Proveedor;
import com.velrifen.velrifen.model.contabilidad.MetodoPagoContable;
import com.velrifen.velrifen.model.contabilidad.MovimientoContable;
import com.velrifen.velrifen.model.contabilidad.TipoPartidaGastoObjetivo;
import com.velrifen.velrifen.repository.catalogo.CompraProveedorRepository;
import com.velrifen.velrifen.repository.catalogo.ProveedorRepository;
import com.velrifen.velrifen.repository.contabilidad.MovimientoContableRepository;
import com.velrifen.velrifen.service.alegra.ConfiguracionAlegraService;
import com.velrifen.velrifen.service.contabilidad.ConfiguracionContabilidadService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.UUID;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** Contabilidad: ingresos, tesorería, compras, informes, cierre de mes, configuración y Alegra. */
@SpringBootTest
@AutoConfigureMockMvc
class ContabilidadTesoreriaTest {

    @Autowired MockMvc mvc;
    /**
     * Repositories and services are read directly to confirm what the HTTP calls stored, or to
     * learn ids the responses do not return.
     */
    @Autowired MovimientoContableRepository movimientos;
    @Autowired ProveedorRepository proveedores;
    @Autowired CompraProveedorRepository compras;
    @Autowired ConfiguracionContabilidadService configContable;
    @Autowired ConfiguracionAlegraService configAlegra;

    /**
     * Replaced before every test by login(); every post_ call and every GET below attaches it.
     */
    MockHttpSession s;
    /**
     * The first 8 characters of a random UUID, fresh for each test instance under JUnit's default
     * per-method lifecycle, appended to concepts and names so text searches are unambiguous.
     */
    String unico = UUID.randomUUID().toString().substring(0, 8);

    @BeforeEach
    void login() throws Exception {
        // Logs into the "cristal" tenant as admin; the session it returns carries the
        // authentication for all requests in the test.
        s = PlataformaTest.login(mvc, "cristal", "admin", "1234");
    }

    /**
     * Builds a POST under /cristal/contabilidad from alternating name/value pairs. The count must
     * be even or kv[i + 1] overruns the array. For example, post_("/x", "a", "1", "b", "2") sends
     * a=1 and b=2.
     */
    MockHttpServletRequestBuilder post_(String ruta, String... kv) {
        MockHttpServletRequestBuilder b = post("/cristal/contabilidad" + ruta).session(s);
        for (int i = 0; i < kv.length; i += 2) b.param(kv[i], kv[i + 1]);
        return b;
    }

    @Test
    void ingresoManualYAbonoAnterior() throws Exception {
        // Income concepts include the suffix so the listing check at the end can find exactly
        // these two entries.
        mvc.perform(post_("/ingresos/manual", "importe", "25000", "concepto", "Estuche " + unico, "metodoPago", "NEQUI"))
                .andExpect(flash().attribute("mensaje", "Entrada / ingreso manual registrado."));
        mvc.perform(post_("/ingresos/abono-anterior", "importe", "40000", "cliente", "Ana " + unico,
                        "metodoPago", "TRANSFERENCIA", "detalle", "gafas 2023"))
                .andExpect(flash().attribute("mensaje", Matchers.startsWith("Abono anterior registrado")));
        mvc.perform(get("/cristal/contabilidad/ingresos").session(s))
                .andExpect(content().string(Matchers.allOf(
                        Matchers.containsString("Estuche " + unico), Matchers.containsString("Ana " + unico))));
    }

    @Test
    void unIngresoDeImporteCeroSeRechaza() throws Exception {
        // Both income endpoints reject a zero amount with the same message.
        mvc.perform(post_("/ingresos/manual", "importe", "0", "concepto", "cero", "metodoPago", "NEQUI"))
                .andExpect(flash().attribute("error", "Indique un importe mayor que cero."));
        mvc.perform(post_("/ingresos/abono-anterior", "importe", "0", "cliente", "X", "metodoPago", "NEQUI"))
                .andExpect(flash().attribute("error", "Indique un importe mayor que cero."));
    }

    @Test
    void traspasoEntreCuentas() throws Exception {
        // Funds Nequi generously first so the 1000 transfer is not refused for insufficient
        // balance; this call's result is not checked.
        mvc.perform(post_("/ingresos/manual", "importe", "1000000", "concepto", "fondo " + unico, "metodoPago", "NEQUI"));
        // Accounts are named by lowercase keys ("nequi", "bancos"), while the generated concepts
        // use capitalised names.
        mvc.perform(post_("/cuentas/transferencia", "origen", "nequi", "destino", "bancos", "importe", "1000", "notas", unico))
                .andExpect(flash().attribute("mensaje", "Traspaso registrado entre cuentas."));
        // The destination account's view lists the incoming leg with a concept naming the source
        // account and the notes.
        mvc.perform(get("/cristal/contabilidad/cuentas").param("cuenta", "bancos").session(s))
                .andExpect(content().string(Matchers.containsString("Traspaso desde Nequi — " + unico)));
    }

    @Test
    void elTraspasoDejaSalidaYEntradaEnlazadasYRechazaLoInvalido() throws Exception {
        mvc.perform(post_("/ingresos/manual", "importe", "50000", "concepto", "fondo " + unico, "metodoPago", "NEQUI"));
        mvc.perform(post_("/cuentas/transferencia", "origen", "nequi", "destino", "bancos", "importe", "700", "notas", unico));
        // Finds the outgoing leg among today's movements by its exact concept; orElseThrow fails
        // the test if it was not written.
        MovimientoContable salida = movimientos.findByFechaBetweenOrderByFechaHoraDesc(LocalDate.now(), LocalDate.now())
                .stream().filter(m -> ("Traspaso a Bancos — " + unico).equals(m.getConcepto())).findFirst().orElseThrow();
        // The incoming leg points back to the outgoing one through reference type "TRASPASO" and
        // the outgoing movement's id.
        MovimientoContable entrada = movimientos.findByReferenciaTipoAndReferenciaId("TRASPASO", salida.getId()).get(0);
        // Each leg takes the payment method of its account: Nequi maps to NEQUI and the bank
        // account to TRANSFERENCIA.
        assertThat(salida.getMetodoPago()).isEqualTo(MetodoPagoContable.NEQUI);
        assertThat(entrada.getMetodoPago()).isEqualTo(MetodoPagoContable.TRANSFERENCIA);
        // isEqualByComparingTo ignores BigDecimal scale, so a stored 700.00 still matches "700".
        assertThat(entrada.getImporte()).isEqualByComparingTo(salida.getImporte()).isEqualByComparingTo("700");

        // Three invalid transfers follow: the same account on both sides, a zero amount, and an
        // amount far above Nequi's balance.
        mvc.perform(post_("/cuentas/transferencia", "origen", "nequi", "destino", "nequi", "importe", "1"))
                .andExpect(flash().attribute("error", "Origen y destino deben ser cuentas distintas."));
        mvc.perform(post_("/cuentas/transferencia", "origen", "nequi", "destino", "bancos", "importe", "0"))
                .andExpect(flash().attribute("error", "Indique un importe mayor que cero."));
        mvc.perform(post_("/cuentas/transferencia", "origen", "nequi", "destino", "bancos", "importe", "999999999999"))
                .andExpect(flash().attribute("error", Matchers.startsWith("Saldo insuficiente en Nequi")));
    }

    @Test
    void comprasYPagoDeCreditoAProveedor() throws Exception {
        // The supplier and the credit purchase of 90000 are saved through the repositories, not
        // over HTTP, so the test controls the starting state exactly.
        Proveedor p = new Proveedor();
        p.setNombre("Proveedor " + unico);
        p = proveedores.save(p);
        CompraProveedor c = new CompraProveedor();
        c.setProveedor(p);
        c.setFecha(LocalDate.now());
        c.setTotal(new BigDecimal("90000"));
        c.setEstadoPago(EstadoPagoCompra.CREDITO);
        c = compras.save(c);

        mvc.perform(get("/cristal/contabilidad/compras").session(s)).andExpect(content().string(Matchers.containsString(p.getNombre())));
        mvc.perform(get("/cristal/contabilidad/pagos-pendientes").session(s)).andExpect(content().string(Matchers.containsString(p.getNombre())));
        // Paying 30000 of 90000 leaves 60000 pending, so the purchase stays open.
        mvc.perform(post_("/pagos-pendientes/proveedor/" + c.getId(), "metodoPago", "TRANSFERENCIA", "importe", "30000"))
                .andExpect(flash().attribute("mensaje", "Abono a proveedor registrado. Queda saldo pendiente."));
        // 70000 exceeds the remaining 60000 and is refused.
        mvc.perform(post_("/pagos-pendientes/proveedor/" + c.getId(), "metodoPago", "TRANSFERENCIA", "importe", "70000"))
                .andExpect(flash().attribute("error", Matchers.startsWith("El abono supera el saldo pendiente")));
        // With no amount the endpoint pays off whatever remains, and the purchase then reads
        // PAGADA.
        mvc.perform(post_("/pagos-pendientes/proveedor/" + c.getId(), "metodoPago", "TRANSFERENCIA"))
                .andExpect(flash().attribute("mensaje", "Factura de proveedor liquidada."));
        assertThat(compras.findById(c.getId()).orElseThrow().getEstadoPago()).isEqualTo(EstadoPagoCompra.PAGADA);
        // Laboratory payments are refused for this tenant, and the message names the only product
        // where they work.
        mvc.perform(post_("/pagos-pendientes/laboratorio/1", "importe", "10", "metodoPago", "EFECTIVO"))
                .andExpect(flash().attribute("error", "El pago a laboratorio solo está disponible en OMA."));
    }

    @Test
    void clientesReportesYRentabilidad() throws Exception {
        // Smoke checks that each report page renders; the date range is echoed back as the form
        // inputs' value.
        mvc.perform(get("/cristal/contabilidad/clientes").session(s)).andExpect(content().string(Matchers.containsString("Facturas recientes")));
        mvc.perform(get("/cristal/contabilidad/reportes").param("desde", "2026-01-01").param("hasta", "2026-01-31").session(s))
                .andExpect(content().string(Matchers.containsString("value=\"2026-01-01\"")));
        mvc.perform(get("/cristal/contabilidad/reportes/rentabilidad").session(s))
                .andExpect(content().string(Matchers.containsString("Rentabilidad por producto")));
    }

    @Test
    void cerrarMesRechazaMovimientosHastaReabrirYExportaCsv() throws Exception {
        // YearMonth.toString gives "YYYY-MM", the format the closing endpoints and the export
        // filename use.
        String mes = YearMonth.now().toString();
        // Reopening sits in finally so a failed assertion cannot leave the current month closed,
        // which would make every later income post in this month fail.
        try {
            mvc.perform(post_("/cierre/cerrar", "periodo", mes, "forzar", "true"))
                    .andExpect(flash().attribute("mensaje", Matchers.containsString("cerrado")));
            // Once the month is closed, a new income is refused with a message naming that month.
            mvc.perform(post_("/ingresos/manual", "importe", "1000", "concepto", "tarde " + unico, "metodoPago", "NEQUI"))
                    .andExpect(flash().attribute("error", Matchers.startsWith("El mes " + mes + " está cerrado")));
            mvc.perform(get("/cristal/contabilidad/cierre").param("periodo", mes).session(s))
                    .andExpect(content().string(Matchers.containsString("Reabrir mes")));
        } finally {
            mvc.perform(post_("/cierre/reabrir", "periodo", mes))
                    .andExpect(flash().attribute("mensaje", Matchers.containsString("reabierto")));
        }
        // After reopening, the same income is accepted, and its concept must then appear in the
        // month's CSV journal.
        mvc.perform(post_("/ingresos/manual", "importe", "1000", "concepto", "tarde " + unico, "metodoPago", "NEQUI"))
                .andExpect(flash().attribute("mensaje", "Entrada / ingreso manual registrado."));
        // The CSV is sent as an attachment named libro-diario-YYYY-MM.csv.
        mvc.perform(get("/cristal/contabilidad/cierre/exportar.csv").param("periodo", mes).session(s))
                .andExpect(header().string("Content-Disposition", "attachment; filename=\"libro-diario-" + mes + ".csv\""))
                .andExpect(content().string(Matchers.containsString("tarde " + unico)));
    }

    @Test
    void noSeCierraUnMesFuturoNiSeReabreUnoAbierto() throws Exception {
        // Closing next month is refused, and so is reopening a month with no closing on record.
        mvc.perform(post_("/cierre/cerrar", "periodo", YearMonth.now().plusMonths(1).toString(), "forzar", "true"))
                .andExpect(flash().attribute("error", "No se puede cerrar un mes futuro."));
        mvc.perform(post_("/cierre/reabrir", "periodo", "1901-01"))
                .andExpect(flash().attribute("error", "No hay cierre registrado para 1901-01"));
    }

    @Test
    void configuracionYPartidas() throws Exception {
        // The existing configuration id is sent so the form updates that record rather than
        // creating one.
        Long id = configContable.obtenerConfiguracion().getId();
        // The salary varies per run so the assertion proves this write happened. Since hashCode()
        // % 1000 lies between -999 and 999, the result is 1,000,000 to 1,000,999; a remainder of
        // -437 gives 1,000,437.
        double salario = 1_000_000 + Math.abs(unico.hashCode() % 1000);
        mvc.perform(post_("/configuracion", "id", String.valueOf(id), "moneda", "COP", "salarioMinimoCop", String.valueOf(salario)))
                .andExpect(flash().attribute("mensaje", "Configuración guardada."));
        assertThat(configContable.obtenerConfiguracion().getSalarioMinimoCop()).isEqualTo(salario);
        mvc.perform(post_("/configuracion/partidas", "tipo", "FIJO", "nombre", "Arriendo " + unico, "importe", "1800000"))
                .andExpect(flash().attribute("mensaje", "Concepto guardado en el desglose."));
        mvc.perform(get("/cristal/contabilidad/configuracion").session(s))
                .andExpect(content().string(Matchers.containsString("Arriendo " + unico)));
        // The partida id is not in the response, so it is looked up by its unique name among the
        // FIJO entries.
        Long partida = configContable.listarPartidas(TipoPartidaGastoObjetivo.FIJO)
                .stream().filter(x -> x.getNombre().equals("Arriendo " + unico)).findFirst().orElseThrow().getId();
        mvc.perform(post_("/configuracion/partidas/" + partida + "/eliminar"))
                .andExpect(flash().attribute("mensaje", "Concepto eliminado del desglose."));
        // Zero is allowed but negative amounts are refused.
        mvc.perform(post_("/configuracion/partidas", "tipo", "VARIABLE", "nombre", "Publicidad", "importe", "-1"))
                .andExpect(flash().attribute("error", "El importe debe ser cero o mayor."));
    }

    @Test
    void alegraGuardaYProbarFallaLimpioSinServidor() throws Exception {
        // The finally block clears the email so the integration is not left configured for other
        // tests.
        try {
            mvc.perform(post_("/alegra", "emailApi", "optica@" + unico + ".co", "tokenApi", "tok-" + unico, "activo", "true"))
                    .andExpect(flash().attribute("mensaje", "Factura electrónica configurada."));
            // With email, token and the active flag saved, the configuration reports it is ready
            // to sync.
            assertThat(configAlegra.obtener().listoParaSincronizar()).isTrue();
            assertThat(configAlegra.obtener().getTokenApi()).isEqualTo("tok-" + unico);
            mvc.perform(get("/cristal/contabilidad/alegra").session(s)).andExpect(status().isOk())
                    .andExpect(content().string(Matchers.containsString("optica@" + unico + ".co")));
            // The test expects the connection test to fail with a connection error rather than
            // succeed.
            mvc.perform(post_("/alegra/probar"))
                    .andExpect(flash().attribute("error", Matchers.startsWith("Error de conexión con Alegra")));
        } finally {
            // Posts an empty email only; its response is not checked.
            mvc.perform(post_("/alegra", "emailApi", ""));
        }
        // After the cleanup, the connection test stops before connecting and asks for email and
        // token, which shows the credentials were cleared.
        mvc.perform(post_("/alegra/probar")).andExpect(flash().attribute("error", "Indique el correo y el token de Alegra."));
    }
}
