/*
 * Integration tests for external laboratories and work orders: how labs are created and numbered,
 * the state flow of an order from a point-of-sale sale to delivery, and which transitions are
 * refused. Each test gets a new admin session from @BeforeEach. Helpers create a patient through
 * the repository, a lab through the web form and an order through the service, while accion posts
 * a state action and checks the redirect back to the order. An in-process SMTP server on a dynamic
 * port receives the customer emails so their subjects and order can be checked.
 */
package com.velrifen.velrifen;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.flash;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.velrifen.velrifen.model.EstadoParteTrabajo;
import com.velrifen.velrifen.model.Paciente;
import com.velrifen.velrifen.model.ParteTrabajo;
import com.velrifen.velrifen.repository.LaboratorioExternoRepository;
import com.velrifen.velrifen.repository.PacienteRepository;
import com.velrifen.velrifen.repository.ParteTrabajoRepository;
import com.velrifen.velrifen.service.ParteTrabajoService;

import jakarta.mail.internet.MimeMessage;

import java.time.LocalDate;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

/** Laboratorios externos y partes de trabajo con sus avisos al cliente. */
@SpringBootTest
@AutoConfigureMockMvc
class PartesTrabajoTest {

    /**
     * Base path with a trailing slash; order ids and action names are appended to it.
     */
    static final String P = "/cristal/partes-trabajo/";

    /**
     * Static so one SMTP server serves the whole class; authentication is disabled so the mail
     * login the test configures needs no matching account.
     */
    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort())
            .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());

    @Autowired MockMvc mvc;
    @Autowired PacienteRepository pacientes;
    @Autowired LaboratorioExternoRepository laboratorios;
    @Autowired ParteTrabajoRepository partes;
    @Autowired ParteTrabajoService parteTrabajoService;

    MockHttpSession s;

    @BeforeEach
    void ingresar() throws Exception {
        s = PlataformaTest.login(mvc, "cristal", "admin", "1234");
    }

    private Paciente paciente() {
        Paciente p = new Paciente();
        p.setNombre("Ana");
        p.setApellidos("Parte");
        // The nanoTime suffix keeps the cc unique, so searching by cc finds only this patient.
        p.setCc("PT" + System.nanoTime());
        // Phone and email give the notices somewhere to go; the WhatsApp link and the mail checks
        // rely on them.
        p.setTelefono("3001112233");
        p.setEmail("ana@example.com");
        return pacientes.save(p);
    }

    private Long laboratorio() throws Exception {
        String nombre = "Lab " + System.nanoTime();
        mvc.perform(post(P + "laboratorios/guardar").session(s).param("nombre", nombre))
                .andExpect(flash().attribute("mensajeExito", "Laboratorio creado."));
        // The redirect does not carry the lab id, so it is found by its unique name.
        return laboratorios.findAll().stream().filter(l -> l.getNombre().equals(nombre)).findFirst()
                .orElseThrow().getId();
    }

    private Long parte() throws Exception {
        // Pickup date is five days ahead and both lab numbers are "0001"; the transition test
        // shows such an order starts in the in-optica state.
        return parteTrabajoService.crear(paciente().getId(), null, "Gafas", LocalDate.now().plusDays(5), null,
                laboratorio(), "0001", "0001").getId();
    }

    /**
     * Parameters are name/value pairs as in a form. Every action must redirect to the order's page
     * even when refused, so a refusal is seen only in the flash message.
     */
    private ResultActions accion(Long id, String ruta, String... params) throws Exception {
        var r = post(P + id + "/" + ruta).session(s);
        for (int i = 0; i < params.length; i += 2) {
            r.param(params[i], params[i + 1]);
        }
        return mvc.perform(r).andExpect(redirectedUrl(P + id));
    }

    @Test
    void laboratoriosSeCreanActualizanYNumeran() throws Exception {
        Long lab = laboratorio();
        // A new lab's first order number is "0001".
        mvc.perform(get(P + "laboratorios/api/" + lab + "/siguiente-orden").session(s))
                .andExpect(jsonPath("$.numero").value("0001"));
        // The invoice number is not tied to a lab and has at least four digits.
        mvc.perform(get(P + "laboratorios/api/siguiente-factura").session(s))
                .andExpect(jsonPath("$.numero").value(Matchers.matchesPattern("\\d{4,}")));
        // An inactive lab stays in the management page but must drop out of the active-labs API.
        mvc.perform(post(P + "laboratorios/" + lab + "/actualizar").session(s).param("nombre", "Lab inactivo " + lab)
                        .param("activo", "false"))
                .andExpect(flash().attribute("mensajeExito", "Laboratorio actualizado."));
        mvc.perform(get(P + "laboratorios").session(s))
                .andExpect(content().string(Matchers.containsString("value=\"Lab inactivo " + lab + "\"")));
        mvc.perform(get(P + "laboratorios/api/activos").session(s))
                .andExpect(content().string(Matchers.not(Matchers.containsString("Lab inactivo " + lab))));
    }

    @Test
    void parteDeUnaVentaDelPosRecorreTodosLosEstadosHastaLaEntrega() throws Exception {
        int smtp = greenMail.getSmtp().getPort();
        // Points the tenant's mail settings at the test SMTP port with lab notices on, so each
        // state change below can send an email.
        mvc.perform(post("/cristal/contabilidad/correo").session(s).param("activo", "true")
                .param("avisarLaboratorio", "true").param("host", "127.0.0.1").param("puerto", "" + smtp)
                .param("usuario", "optica").param("password", "clave").param("remitente", "optica@cristal.test")
                .param("nombreRemitente", "Óptica Cristal"));
        Paciente p = paciente();
        Long lab = laboratorio();
        // Opens the cash register before the sale.
        mvc.perform(post("/cristal/ventas/caja/apertura").session(s).param("montoInicial", "0")
                .param("justificacionApertura", "prueba"));
        // A 200000 sale is paid 50000 in cash and 150000 on credit, leaving a balance, and
        // crearParteTrabajo makes it create a work order. The unpaid 150000 is why the first
        // delivery attempt is refused.
        mvc.perform(post("/cristal/ventas/pos/venta").session(s).param("pacienteId", "" + p.getId())
                        .param("lineaDescripcion", "Gafas monofocales").param("lineaTipo", "MONOFOCALES")
                        .param("lineaCantidad", "1").param("lineaPrecio", "200000")
                        .param("pagoMetodo", "EFECTIVO", "CREDITO").param("pagoImporte", "50000", "150000")
                        .param("fechaLimiteCredito", LocalDate.now().plusMonths(1).toString())
                        .param("crearParteTrabajo", "true").param("fechaRecogidaParte", LocalDate.now().plusDays(7).toString())
                        .param("laboratorioExternoId", "" + lab).param("numeroOrdenLaboratorio", "0001")
                        .param("numeroFacturaLaboratorio", "0001").param("enviarWhatsApp", "false"))
                .andExpect(flash().attribute("mensaje", Matchers.containsString("Encargo de laboratorio creado")));
        // The order is found by the patient, who is new and so has only this one.
        Long id = partes.findAll().stream().filter(x -> p.getId().equals(x.getPaciente().getId())).findFirst()
                .orElseThrow().getId();
        mvc.perform(get("/cristal/partes-trabajo").session(s).param("q", p.getCc()))
                .andExpect(content().string(Matchers.containsString("En Óptica")));

        // Sending to the lab also returns a prefilled WhatsApp link built from the patient's
        // phone.
        accion(id, "enviar-laboratorio").andExpect(flash().attribute("waEnlace",
                Matchers.startsWith("https://wa.me/573001112233?text=Hola%20Ana%2C%20sus%20gafas")));
        accion(id, "listo").andExpect(flash().attribute("mensajeExito",
                "Listo para recoger en óptica. Correo: Correo enviado a ana@example.com"));
        String nueva = LocalDate.now().plusDays(10).toString();
        // A failed quality check with a new pickup date sends the order back to the lab and
        // appends the reason to the notes.
        accion(id, "calidad-fallida", "nuevaFechaRecogida", nueva, "motivo", "Rayado");
        accion(id, "listo");
        // Delivery without a payment method is refused while a balance remains.
        accion(id, "entregar", "mesesGarantia", "6").andExpect(flash().attribute("mensajeError",
                Matchers.startsWith("Hay saldo pendiente. Elija una forma de pago")));
        // Paying the rest in cash lets the delivery go through, and the flash carries a
        // delivery-confirmation link.
        accion(id, "entregar", "mesesGarantia", "6", "metodoPago", "EFECTIVO", "especificacionGarantia", "Montura")
                .andExpect(flash().attribute("mensajeExito", Matchers.startsWith("Entregado al cliente con garantía.")))
                .andExpect(flash().attribute("waEnlace", Matchers.containsString("confirmamos%20la%20entrega")));
        // Editing after delivery replaces the 6 months with 24, counted from today.
        accion(id, "garantia", "mesesGarantia", "24", "especificacionGarantia", "Montura y lentes")
                .andExpect(flash().attribute("mensajeExito", "Garantía actualizada."));

        ParteTrabajo parte = parteTrabajoService.obtener(id);
        assertThat(parte.getEstado()).isEqualTo(EstadoParteTrabajo.ENTREGADO);
        assertThat(parte.getFechaRecogidaPrevista()).isEqualTo(nueva);
        assertThat(parte.getNotas()).endsWith("Rayado");
        assertThat(parte.getFechaFinGarantia()).isEqualTo(LocalDate.now().plusMonths(24));
        assertThat(parteTrabajoService.saldoPendiente(parte)).isZero();
        mvc.perform(get(P + id).session(s)).andExpect(content().string(Matchers.containsString("Garantía vigente")));
        // Five emails in this exact order: each state change sent one, including the second lab
        // send after the quality failure.
        assertThat(greenMail.getReceivedMessages()).extracting(MimeMessage::getSubject).containsExactly(
                "Óptica Cristal — Sus gafas fueron a laboratorio", "Óptica Cristal — ¡Sus gafas están listas!",
                "Óptica Cristal — Sus gafas fueron a laboratorio", "Óptica Cristal — ¡Sus gafas están listas!",
                "Óptica Cristal — Entrega confirmada");
        mvc.perform(post("/cristal/contabilidad/correo").session(s).param("host", "127.0.0.1"));
    }

    @Test
    void transicionesPermitidasYRechazadasFechaCosteYBorrado() throws Exception {
        // A new order is in the optica, so ready, deliver, quality failure and warranty are all
        // refused.
        Long id = parte();
        accion(id, "listo").andExpect(flash().attribute("mensajeError",
                "Solo se puede marcar listo un parte que está en laboratorio."));
        accion(id, "entregar").andExpect(flash().attribute("mensajeError",
                "Solo se puede entregar un parte listo para recoger."));
        accion(id, "calidad-fallida").andExpect(flash().attribute("mensajeError",
                "Solo se puede reprogramar por calidad un encargo en laboratorio o listo para recoger."));
        accion(id, "garantia", "especificacionGarantia", "x").andExpect(flash().attribute("mensajeError",
                "Solo se puede editar la garantía de partes entregados."));
        // The first send works; a second one is refused because the order is no longer in the
        // optica.
        accion(id, "enviar-laboratorio");
        accion(id, "enviar-laboratorio").andExpect(flash().attribute("mensajeError",
                "Solo se puede enviar al laboratorio un parte en óptica."));
        // A missing pickup date is rejected.
        accion(id, "fecha-recogida").andExpect(flash().attribute("mensajeError",
                "La fecha de recogida es obligatoria."));
        accion(id, "fecha-recogida", "fechaRecogida", "2030-01-02")
                .andExpect(flash().attribute("mensajeExito", "Fecha de recogida actualizada."));
        accion(id, "coste-laboratorio", "coste", "30000").andExpect(flash().attribute("mensajeError",
                "El coste de laboratorio solo está disponible en OMA."));
        accion(id, "listo").andExpect(flash().attribute("mensajeExito", Matchers.startsWith("Listo para recoger")));
        // Delivery succeeds here without any payment parameters.
        accion(id, "entregar").andExpect(flash().attribute("mensajeExito", Matchers.startsWith("Entregado")));
        accion(id, "listo").andExpect(flash().attribute("mensajeError",
                "Solo se puede marcar listo un parte que está en laboratorio."));
        // No mesesGarantia was sent on delivery, so the warranty defaults to 12 months.
        assertThat(parteTrabajoService.obtener(id).getMesesGarantia()).isEqualTo(12);
        Long otro = parte();
        // Deletion redirects to the list, and the row must be gone afterwards.
        mvc.perform(post(P + otro + "/eliminar").session(s)).andExpect(redirectedUrl("/cristal/partes-trabajo"))
                .andExpect(flash().attribute("mensajeExito", "Parte de trabajo eliminado."));
        assertThat(partes.findById(otro)).isEmpty();
    }
}
