/*
 * Drives the marketing, membership, gift card, WhatsApp and mail settings of the "cristal" tenant
 * through MockMvc, as an admin logged in again before each test. Helpers save patients straight to
 * the repository. Gift cards are issued over HTTP and read back through the repository. Sales are
 * paid with a gift card after opening the cash register, and memberships are requested through the
 * patient portal. Tests check flash messages and JSON from the endpoints, then the state persisted
 * in the database. A GreenMail SMTP server on a dynamic port receives the test mail.
 */
package com.velrifen.velrifen;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.flash;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.velrifen.velrifen.model.Paciente;
import com.velrifen.velrifen.model.giftcard.EstadoGiftCard;
import com.velrifen.velrifen.model.giftcard.GiftCard;
import com.velrifen.velrifen.model.membresia.EstadoMembresia;
import com.velrifen.velrifen.model.membresia.MembresiaPaciente;
import com.velrifen.velrifen.repository.PacienteRepository;
import com.velrifen.velrifen.repository.giftcard.GiftCardRepository;
import com.velrifen.velrifen.repository.membresia.MembresiaPacienteRepository;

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

/** Marketing, membresías, gift cards y ajustes de WhatsApp y correo. */
@SpringBootTest
@AutoConfigureMockMvc
class MarketingMensajeriaTest {

    /**
     * GreenMail listens on a free port with authentication turned off, so the user and password
     * saved in the mail settings are not checked. Tests read that port with getSmtp().getPort().
     */
    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort())
            .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());

    @Autowired MockMvc mvc;
    @Autowired PacienteRepository pacientes;
    @Autowired GiftCardRepository giftCards;
    @Autowired MembresiaPacienteRepository membresias;

    /**
     * The admin session of the current test, replaced by ingresar() before each one.
     */
    MockHttpSession s;

    @BeforeEach
    void ingresar() throws Exception {
        s = PlataformaTest.login(mvc, "cristal", "admin", "1234");
    }

    /**
     * The cc starts with "M" plus System.nanoTime(), so each patient has a distinct document
     * number in the shared database. Every patient gets the phone 3001234567, which the wa.me URLs
     * below show as 573001234567. nacimiento may be null.
     */
    private Paciente paciente(LocalDate nacimiento) {
        Paciente p = new Paciente();
        p.setNombre("Mkt");
        p.setApellidos("Prueba");
        p.setCc("M" + System.nanoTime());
        p.setTelefono("3001234567");
        p.setFechaNacimiento(nacimiento);
        return pacientes.save(p);
    }

    /** Emite una gift card en la óptica y la devuelve. */
    private GiftCard emitir(String monto) throws Exception {
        // The id is taken from the redirect URL by deleting every non-digit. A URL like
        // "/cristal/giftcards/42/enviar" gives 42, so the only digits in that URL must be the gift
        // card id.
        String url = mvc.perform(post("/cristal/giftcards/emitir-manual").session(s).param("monto", monto)
                        .param("nombrePropietario", "Ana").param("telefonoPropietario", "3001234567")
                        .param("metodoPago", "EFECTIVO"))
                .andReturn().getResponse().getRedirectedUrl();
        // The card is loaded from the repository, so the test sees the state the endpoint saved.
        return giftCards.findById(Long.valueOf(url.replaceAll("\\D", ""))).orElseThrow();
    }

    /**
     * Entities held by the test go stale once an endpoint changes the row, so assertions on state
     * reload the card by id first.
     */
    private GiftCard recargar(GiftCard g) {
        return giftCards.findById(g.getId()).orElseThrow();
    }

    /** Venta en POS pagada con la gift card, con la caja abierta. */
    private void venderConGift(String codigo, String precio) throws Exception {
        // The cash register is opened before the sale and the response is not asserted; the POS
        // sale below is the step that is checked.
        mvc.perform(post("/cristal/ventas/caja/apertura").session(s)
                .param("montoInicial", "0").param("justificacionApertura", "prueba"));
        // A single CONSULTAS line at the given price is paid with the gift card, and the WhatsApp
        // send is turned off. Success is read from the "Gift card canjeada" flash message.
        mvc.perform(post("/cristal/ventas/pos/venta").session(s).param("lineaDescripcion", "Consulta")
                        .param("lineaTipo", "CONSULTAS").param("lineaCantidad", "1").param("lineaPrecio", precio)
                        .param("giftCardCodigo", codigo).param("enviarWhatsApp", "false"))
                .andExpect(flash().attribute("mensaje", Matchers.containsString("Gift card canjeada")));
    }

    /** Pide una membresía desde el portal del paciente (con Nequi configurado). */
    private MembresiaPaciente solicitarMembresia(Paciente p) throws Exception {
        // A Nequi phone is saved first, on the admin side.
        mvc.perform(post("/cristal/membresias/nequi").session(s).param("nequiTelefono", "3009998888"))
                .andExpect(flash().attributeExists("mensaje"));
        // A fresh session stands for the patient. They enter the portal with their cc, with their
        // phone as the verification, and must land on /cristal/portal/inicio.
        MockHttpSession portal = new MockHttpSession();
        mvc.perform(post("/cristal/portal/acceder").session(portal).param("cc", p.getCc())
                .param("verificacion", p.getTelefono())).andExpect(redirectedUrl("/cristal/portal/inicio"));
        mvc.perform(post("/cristal/portal/membresia/solicitar").session(portal).param("plan", "PREMIUM"))
                .andExpect(flash().attributeExists("mensajePortal"));
        // Requests come newest first and the filter keeps only PENDIENTE_PAGO. On a second call
        // for the same patient this returns the new request, not an earlier one that was already
        // activated or cancelled.
        return membresias.findByPacienteIdOrderByFechaSolicitudDesc(p.getId()).stream()
                .filter(x -> x.getEstado() == EstadoMembresia.PENDIENTE_PAGO).findFirst().orElseThrow();
    }

    @Test
    void marketingReferidosYCumpleanos() throws Exception {
        // Both birth dates fall exactly 30 and 40 years before today, so both birthdays are today.
        Paciente p = paciente(LocalDate.now().minusYears(30));
        Paciente otro = paciente(LocalDate.now().minusYears(40));
        mvc.perform(get("/cristal/marketing/referidos").session(s)).andExpect(status().isOk());
        mvc.perform(get("/cristal/marketing/cumpleanos").session(s).param("q", p.getCc()))
                .andExpect(content().string(Matchers.containsString("Pendiente hoy")));
        // The gift card is worth 50000 and lasts 30 days. The JSON gives a wa.me link built from
        // prefix 57 and the patient phone, and an expiry of today plus 30 days.
        mvc.perform(post("/cristal/cumpleanos/enviar-gift").session(s).param("pacienteId", p.getId().toString())
                        .param("monto", "50000").param("diasVigencia", "30"))
                .andExpect(jsonPath("$.ok").value(true))
                .andExpect(jsonPath("$.waUrl").value(Matchers.startsWith("https://wa.me/573001234567?text=")))
                .andExpect(jsonPath("$.fechaExpiracion").value(LocalDate.now().plusDays(30).toString()));
        // After the gift card was sent, greeting the same patient is refused with 400. One action
        // per birthday per year is enough to count it as handled.
        mvc.perform(post("/cristal/cumpleanos/felicitar").session(s).param("pacienteId", p.getId().toString()))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.error").value("Este cumpleaños ya fue atendido este año."));
        // The second patient is skipped, and the birthday list then shows them as "Omitido".
        mvc.perform(post("/cristal/cumpleanos/omitir").session(s).param("pacienteId", otro.getId().toString()))
                .andExpect(jsonPath("$.ok").value(true));
        mvc.perform(get("/cristal/marketing/cumpleanos").session(s).param("q", otro.getCc()))
                .andExpect(content().string(Matchers.containsString("Omitido")));
    }

    @Test
    void membresiaSolicitadaEnPortalYActivada() throws Exception {
        Paciente p = paciente(null);
        MembresiaPaciente m = solicitarMembresia(p);
        mvc.perform(get("/cristal/membresias").session(s)).andExpect(content().string(Matchers.containsString(p.getCc())));
        // Activating a pending request confirms the Nequi payment and sets ACTIVA with an expiry
        // of today plus 12 months.
        mvc.perform(post("/cristal/membresias/" + m.getId() + "/activar").session(s))
                .andExpect(flash().attribute("mensaje", Matchers.startsWith("Ingreso Nequi confirmado")));
        m = membresias.findById(m.getId()).orElseThrow();
        assertThat(m.getEstado()).isEqualTo(EstadoMembresia.ACTIVA);
        assertThat(m.getFechaExpiracion()).isEqualTo(LocalDate.now().plusMonths(12));
        // Activating again fails, because the membership is no longer pending.
        mvc.perform(post("/cristal/membresias/" + m.getId() + "/activar").session(s))
                .andExpect(flash().attribute("error", Matchers.startsWith("Solo se puede activar")));
        // A second request from the same patient can be cancelled while still pending, which
        // leaves it CANCELADA.
        MembresiaPaciente otra = solicitarMembresia(p);
        mvc.perform(post("/cristal/membresias/" + otra.getId() + "/cancelar").session(s))
                .andExpect(flash().attribute("mensaje", "Solicitud cancelada."));
        assertThat(membresias.findById(otra.getId()).orElseThrow().getEstado()).isEqualTo(EstadoMembresia.CANCELADA);
    }

    @Test
    void renovarSumaDoceMesesAlVencimientoVigenteYLaVencidaDejaDeValer() throws Exception {
        Paciente p = paciente(null);
        // The first membership is activated and expires today + 12 months. The second request is
        // then activated while the first is still valid.
        MembresiaPaciente primera = solicitarMembresia(p);
        mvc.perform(post("/cristal/membresias/" + primera.getId() + "/activar").session(s));
        MembresiaPaciente segunda = solicitarMembresia(p);
        mvc.perform(post("/cristal/membresias/" + segunda.getId() + "/activar").session(s));
        // The 12 months are added to the first membership's expiry, not to today: today + 12 + 12
        // = today + 24 months. The first one is then marked CANCELADA.
        assertThat(membresias.findById(segunda.getId()).orElseThrow().getFechaExpiracion())
                .isEqualTo(LocalDate.now().plusMonths(24));
        assertThat(membresias.findById(primera.getId()).orElseThrow().getEstado()).isEqualTo(EstadoMembresia.CANCELADA);

        segunda = membresias.findById(segunda.getId()).orElseThrow();
        // The expiry is moved to yesterday straight in the repository, so no endpoint has updated
        // the state yet.
        segunda.setFechaExpiracion(LocalDate.now().minusDays(1));
        membresias.save(segunda);
        // A plain GET to the POS membership API reports it as not valid with the label "Vencida".
        // The check below shows that this call also saved the state as VENCIDA.
        mvc.perform(get("/cristal/ventas/api/membresia").session(s).param("pacienteId", p.getId().toString()))
                .andExpect(jsonPath("$.vigente").value(false)).andExpect(jsonPath("$.etiquetaEstado").value("Vencida"));
        assertThat(membresias.findById(segunda.getId()).orElseThrow().getEstado()).isEqualTo(EstadoMembresia.VENCIDA);
    }

    @Test
    void giftCardEmitidaConfirmadaYCanjeadaEnPos() throws Exception {
        GiftCard g = emitir("100000");
        // The page must not contain ">null<", so no cell of the list renders a missing value as
        // the text null.
        mvc.perform(get("/cristal/giftcards").session(s)).andExpect(status().isOk())
                .andExpect(content().string(Matchers.not(Matchers.containsString(">null<"))));
        // g comes from the repository right after the manual issue, so such a card is DISPONIBLE
        // at once.
        assertThat(g.getEstado()).isEqualTo(EstadoGiftCard.DISPONIBLE);
        mvc.perform(get("/cristal/giftcards/" + g.getId() + "/enviar").session(s))
                .andExpect(content().string(Matchers.containsString("https://wa.me/573001234567?text=")));
        // imagenUrl is relative to the tenant, hence the "/cristal" prefix. It is fetched without
        // a session and must come back as image/png.
        mvc.perform(get("/cristal" + g.getImagenUrl())).andExpect(content().contentType("image/png"));
        mvc.perform(post("/cristal/giftcards/" + g.getId() + "/enviar-whatsapp").session(s))
                .andExpect(flash().attribute("waUrlGift", Matchers.startsWith("https://wa.me/")));

        // The sale costs exactly the card's 100000. The card becomes CANJEADA and records the id
        // of the sale.
        venderConGift(g.getCodigo(), "100000");
        g = recargar(g);
        assertThat(g.getEstado()).isEqualTo(EstadoGiftCard.CANJEADA);
        assertThat(g.getVentaCanjeId()).isNotNull();
        // The code is sent in lower case and the error is about the state "Canjeada", not about a
        // missing card. The lookup therefore finds the card whatever the case of the code.
        mvc.perform(post("/cristal/giftcards/canjear").session(s).param("codigo", g.getCodigo().toLowerCase()))
                .andExpect(flash().attribute("error", Matchers.containsString("estado: Canjeada")));
        // Undoing the redemption makes the card redeemable again, as the next successful manual
        // redemption shows.
        mvc.perform(post("/cristal/giftcards/" + g.getId() + "/anular-canje").session(s))
                .andExpect(flash().attribute("mensaje", Matchers.startsWith("Canje anulado")));
        mvc.perform(post("/cristal/giftcards/canjear").session(s).param("codigo", g.getCodigo()))
                .andExpect(flash().attribute("mensaje", Matchers.startsWith("Gift card canjeada")));
        // Deleting removes the row entirely, so findById comes back empty.
        mvc.perform(post("/cristal/giftcards/" + g.getId() + "/eliminar").session(s))
                .andExpect(flash().attribute("mensaje", "Gift card eliminada."));
        assertThat(giftCards.findById(g.getId())).isEmpty();

        // A portal buyer requests a 200000 card paid by Nequi for another holder. It starts as
        // PENDIENTE_PAGO and is found as the buyer's newest request.
        Paciente comprador = paciente(null);
        MockHttpSession portal = new MockHttpSession();
        mvc.perform(post("/cristal/portal/acceder").session(portal).param("cc", comprador.getCc())
                .param("verificacion", comprador.getTelefono()));
        mvc.perform(post("/cristal/portal/giftcard/solicitar").session(portal).param("monto", "200000")
                .param("nombrePropietario", "Luis").param("telefonoPropietario", "3104445566").param("metodoPago", "NEQUI"));
        GiftCard pedida = giftCards.findByCompradorIdOrderByFechaSolicitudDesc(comprador.getId()).get(0);
        assertThat(pedida.getEstado()).isEqualTo(EstadoGiftCard.PENDIENTE_PAGO);
        // Confirming the payment sends the admin to the card's send page, makes it DISPONIBLE and
        // links an accounting movement.
        mvc.perform(post("/cristal/giftcards/" + pedida.getId() + "/confirmar").session(s))
                .andExpect(redirectedUrl("/cristal/giftcards/" + pedida.getId() + "/enviar"));
        pedida = recargar(pedida);
        assertThat(pedida.getEstado()).isEqualTo(EstadoGiftCard.DISPONIBLE);
        assertThat(pedida.getMovimientoContableId()).isNotNull();
        // A confirmed card that was never redeemed can still be cancelled.
        mvc.perform(post("/cristal/giftcards/" + pedida.getId() + "/cancelar").session(s))
                .andExpect(flash().attribute("mensaje", "Gift card cancelada."));
        // Bank transfer details are saved with their own flash message.
        mvc.perform(post("/cristal/giftcards/transferencia").session(s).param("banco", "Banco Prueba")
                .param("cuenta", "123").param("titular", "Óptica").param("tipoCuenta", "Ahorros"))
                .andExpect(flash().attribute("mensaje", "Datos de transferencia bancaria guardados."));
    }

    @Test
    void giftCardMayorQueLaVentaSeGastaEnteraYLaVencidaNoSeAcepta() throws Exception {
        GiftCard g = emitir("100000");
        // A 100000 card pays for a 60000 sale. Its notes record "Aplicado $60.000 de $100.000", in
        // dot-separated thousands.
        venderConGift(g.getCodigo(), "60000");
        assertThat(recargar(g).getNotas()).contains("Aplicado $60.000 de $100.000");

        GiftCard vencida = emitir("100000");
        // The expiry is moved to yesterday in the repository. The POS lookup then answers 400 and
        // the manual redemption is refused as expired.
        vencida.setFechaExpiracion(LocalDate.now().minusDays(1));
        giftCards.save(vencida);
        mvc.perform(get("/cristal/ventas/api/giftcard").session(s).param("codigo", vencida.getCodigo()))
                .andExpect(status().isBadRequest());
        mvc.perform(post("/cristal/giftcards/canjear").session(s).param("codigo", vencida.getCodigo()))
                .andExpect(flash().attribute("error", Matchers.startsWith("Esta gift card venció")));
    }

    @Test
    void estadosQueNoPermitenLaAccionYMontoFueraDeLista() throws Exception {
        GiftCard g = emitir("100000");
        // A manually issued card is already DISPONIBLE, so confirming a payment is refused.
        // Undoing a redemption is refused too, since it was never redeemed.
        mvc.perform(post("/cristal/giftcards/" + g.getId() + "/confirmar").session(s))
                .andExpect(flash().attribute("error", "Solo se puede confirmar una gift card pendiente de pago."));
        mvc.perform(post("/cristal/giftcards/" + g.getId() + "/anular-canje").session(s))
                .andExpect(flash().attribute("error", "Solo se puede anular el canje de una gift card ya canjeada."));
        // This redemption is not asserted; it only sets up the CANJEADA state in which cancelling
        // must be refused.
        mvc.perform(post("/cristal/giftcards/canjear").session(s).param("codigo", g.getCodigo()));
        mvc.perform(post("/cristal/giftcards/" + g.getId() + "/cancelar").session(s))
                .andExpect(flash().attribute("error", Matchers.startsWith("Esta gift card ya está canjeada")));
        // 150000 is rejected as not among the offered amounts, while 100000 and 200000 are
        // accepted elsewhere in this class.
        mvc.perform(post("/cristal/giftcards/emitir-manual").session(s).param("monto", "150000")
                        .param("nombrePropietario", "Ana").param("telefonoPropietario", "3001234567")
                        .param("metodoPago", "EFECTIVO"))
                .andExpect(flash().attribute("error", "El monto no está en las opciones disponibles."));
    }

    @Test
    void whatsAppSinCredencialesUsaEnlaceWaMe() throws Exception {
        // WhatsApp is switched on with an empty Phone Number ID and no token. The settings page
        // then says "sin credenciales" and the API test fails for lack of credentials.
        mvc.perform(post("/cristal/contabilidad/whatsapp").session(s).param("activo", "true").param("phoneNumberId", "")
                        .param("nombreOptica", "Visión Norte").param("prefijoPais", "57").param("enviarAutoPos", "true"))
                .andExpect(flash().attribute("mensaje", "Configuración de WhatsApp guardada."));
        mvc.perform(get("/cristal/contabilidad/whatsapp").session(s))
                .andExpect(content().string(Matchers.containsString("sin credenciales")));
        mvc.perform(post("/cristal/contabilidad/whatsapp/probar").session(s))
                .andExpect(flash().attribute("error", "Falta el Phone Number ID o el token de acceso."));
        // The spaces in "300 123 4567" are dropped and prefix 57 is added, giving a wa.me link to
        // 573001234567 rather than a sent message.
        mvc.perform(post("/cristal/contabilidad/whatsapp/enviar-prueba").session(s).param("telefono", "300 123 4567"))
                .andExpect(flash().attribute("waEnlace", Matchers.startsWith("https://wa.me/573001234567?text=")));
        // A phone that is only blank is rejected.
        mvc.perform(post("/cristal/contabilidad/whatsapp/enviar-prueba").session(s).param("telefono", " "))
                .andExpect(flash().attribute("error", "Indique un teléfono válido."));
    }

    @Test
    void correoDePruebaLlegaAlServidorSmtp() throws Exception {
        // The first save has no "activo", and the test send that follows is refused with
        // "Configure SMTP".
        mvc.perform(post("/cristal/contabilidad/correo").session(s).param("host", "127.0.0.1")
                .param("puerto", String.valueOf(greenMail.getSmtp().getPort())).param("usuario", "optica")
                .param("password", "clave123").param("remitente", "optica@cristal.test"));
        mvc.perform(post("/cristal/contabilidad/correo/probar").session(s).param("emailPrueba", "cliente@example.com"))
                .andExpect(flash().attribute("error", Matchers.startsWith("Configure SMTP")));
        // Saving again with activo=true and a sender name makes the page report it ready. The test
        // mail then reaches GreenMail, with the sender name at the end of the subject.
        mvc.perform(post("/cristal/contabilidad/correo").session(s).param("activo", "true").param("host", "127.0.0.1")
                        .param("puerto", String.valueOf(greenMail.getSmtp().getPort())).param("usuario", "optica")
                        .param("password", "clave123").param("remitente", "optica@cristal.test")
                        .param("nombreRemitente", "Óptica Cristal"))
                .andExpect(flash().attribute("mensaje", "Configuración de correo guardada."));
        mvc.perform(get("/cristal/contabilidad/correo").session(s))
                .andExpect(content().string(Matchers.containsString("listo para enviar")));
        mvc.perform(post("/cristal/contabilidad/correo/probar").session(s).param("emailPrueba", "cliente@example.com"))
                .andExpect(flash().attribute("mensaje", "Correo enviado a cliente@example.com"));
        // Exactly one message must have arrived, so nothing else in this test may send mail.
        assertThat(greenMail.getReceivedMessages()).hasSize(1);
        assertThat(greenMail.getReceivedMessages()[0].getSubject()).isEqualTo("Prueba SoftOptica — Óptica Cristal");
        // The settings are saved once more with only the host and no "activo", the same kind of
        // form that left sending refused at the start of the test.
        mvc.perform(post("/cristal/contabilidad/correo").session(s).param("host", "127.0.0.1"));
    }
}
