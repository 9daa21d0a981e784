/*
 * Exercises the clinic's appointment agenda, public booking, patient portal and referral links end
 * to end through MockMvc against the full Spring context, checking redirects, flash messages and
 * the repositories afterwards. The helpers feed every test: rnd() makes unique names, document
 * numbers and phones, dia() picks a random future weekday, and horas() asks the public endpoint
 * for the free slots of that day. Each test books or blocks slots that horas() reported free, so
 * its assertions about taken and freed slots rest on that endpoint. Random days and values keep
 * repeated runs against the same database from colliding.
 */
package com.velrifen.velrifen;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.flash;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.velrifen.velrifen.model.Cita;
import com.velrifen.velrifen.model.EstadoCita;
import com.velrifen.velrifen.model.Paciente;
import com.velrifen.velrifen.model.referidos.ReferidoInvitacion;
import com.velrifen.velrifen.repository.CitaRepository;
import com.velrifen.velrifen.repository.PacienteRepository;
import com.velrifen.velrifen.repository.referidos.ReferidoInvitacionRepository;
import com.velrifen.velrifen.service.referidos.ReferidoService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;

/** Agenda, reserva pública, portal del paciente y enlaces de referido. */
@SpringBootTest
@AutoConfigureMockMvc
class AgendaPortalTest {

    /**
     * Beans are shared with the running application, so data saved here persists across tests and
     * must be kept unique with rnd() and dia().
     */
    @Autowired MockMvc mvc;
    @Autowired CitaRepository citas;
    @Autowired PacienteRepository pacientes;
    @Autowired ReferidoInvitacionRepository invitaciones;
    @Autowired ReferidoService referidoService;

    /**
     * Returns a ten-digit number as text, from 1000000000 up to 9999999998, used as a unique
     * suffix, document number or phone body.
     */
    static String rnd() {
        return String.valueOf(ThreadLocalRandom.current().nextLong(1_000_000_000L, 9_999_999_999L));
    }

    /** Un día futuro al azar (no domingo) entre desde y hasta días, para no chocar con otras corridas. */
    static LocalDate dia(int desde, int hasta) {
        // The offset is drawn from desde inclusive to hasta exclusive and counted from today in
        // the Bogotá zone.
        LocalDate d = LocalDate.now(ZoneId.of("America/Bogota")).plusDays(ThreadLocalRandom.current().nextInt(desde, hasta));
        // getValue() is 7 only on Sunday; that day becomes the following Monday, so the result can
        // be hasta days out, and brigadaSemanalHorarioYEnlaceDeReserva relies on never getting a
        // Sunday.
        return d.getDayOfWeek().getValue() == 7 ? d.plusDays(1) : d;
    }

    /**
     * Calls the public free-slot endpoint with no session and returns its JSON string array as
     * hour texts, in the endpoint's order.
     */
    List<String> horas(LocalDate d) throws Exception {
        String json = mvc.perform(get("/cristal/reservar/horas").param("fecha", d.toString()))
                .andReturn().getResponse().getContentAsString();
        return List.of(new ObjectMapper().readValue(json, String[].class));
    }

    /**
     * Saves a patient whose document and phone are random; the phone is what portal() sends as the
     * verification value.
     */
    Paciente paciente() {
        Paciente p = new Paciente();
        p.setNombre("Age");
        p.setApellidos("P" + rnd());
        p.setCc(rnd());
        // Replacing the first digit gives a ten-digit phone that always starts with 3, such as 3
        // followed by the last nine digits of a rnd() result.
        p.setTelefono("3" + rnd().substring(1));
        return pacientes.save(p);
    }

    /**
     * Logs in to the patient portal with document plus phone and fails the test unless it is sent
     * to the portal home; the returned session carries that login.
     */
    MockHttpSession portal(Paciente p) throws Exception {
        MockHttpSession s = new MockHttpSession();
        mvc.perform(post("/cristal/portal/acceder").session(s).param("cc", p.getCc()).param("verificacion", p.getTelefono()))
                .andExpect(redirectedUrl("/cristal/portal/inicio"));
        return s;
    }

    static String nombre(Paciente p) {
        return p.getNombre() + " " + p.getApellidos();
    }

    /**
     * Finds the first appointment of the day whose patient name matches exactly, or null when none
     * does, which reserva tests use to prove nothing was saved.
     */
    Cita cita(LocalDate d, String nombre) {
        return citas.findByFechaOrderByHoraAsc(d).stream().filter(c -> nombre.equals(c.getNombrePaciente())).findFirst().orElse(null);
    }

    @Test
    void agendaGuardaCambiaEstadoProrrogaYBorra() throws Exception {
        // Staff actions on the agenda need the admin session of the cristal tenant.
        MockHttpSession s = PlataformaTest.login(mvc, "cristal", "admin", "1234");
        LocalDate d = dia(7, 50);
        // The first free hour of a day seven to forty-nine days ahead, with a unique name so the
        // calendar search below finds only this appointment.
        String h = horas(d).get(0), nombre = "Agenda " + rnd();
        mvc.perform(post("/cristal/citas/guardar").session(s).param("nombrePaciente", nombre)
                        .param("fecha", d.toString()).param("hora", h))
                .andExpect(redirectedUrl("/cristal/citas?fecha=" + d + "&mes=" + d.toString().substring(0, 7)));
        // Booking the same day and hour again must be refused while the first appointment holds
        // it.
        mvc.perform(post("/cristal/citas/guardar").session(s).param("nombrePaciente", "Otro")
                        .param("fecha", d.toString()).param("hora", h))
                .andExpect(flash().attribute("mensajeError", Matchers.containsString("ya está ocupada")));
        mvc.perform(get("/cristal/citas").session(s).param("fecha", d.toString()).param("calendario", "true"))
                .andExpect(status().isOk()).andExpect(content().string(Matchers.containsString(nombre)));
        // The id is taken from the repository because the save endpoint only redirects.
        Long id = cita(d, nombre).getId();
        mvc.perform(post("/cristal/citas/" + id + "/estado").session(s).param("estado", "CONFIRMADA"))
                .andExpect(redirectedUrl("/cristal/citas?fecha=" + d + "&mes=" + d.toString().substring(0, 7)))
                .andExpect(flash().attribute("mensajeOk", Matchers.containsString("Confirmada")));
        // Extending by ten minutes moves the stored hour, which the next assertion checks against
        // the original h.
        mvc.perform(post("/cristal/citas/" + id + "/prorrogar").session(s).param("minutos", "10"))
                .andExpect(flash().attribute("mensajeOk", Matchers.containsString("+10 min")));
        assertThat(citas.findById(id).get().getHora().toString()).isNotEqualTo(h);
        assertThat(citas.findById(id).get().getEstado()).isEqualTo(EstadoCita.CONFIRMADA);
        // Deleting removes the row entirely rather than changing its state.
        mvc.perform(post("/cristal/citas/" + id + "/eliminar").session(s)).andExpect(status().is3xxRedirection());
        assertThat(citas.findById(id)).isEmpty();
    }

    @Test
    void brigadaBloqueaHorasYLiberarDiaLasDevuelve() throws Exception {
        MockHttpSession s = PlataformaTest.login(mvc, "cristal", "admin", "1234");
        // Days sixty to one hundred forty-nine are used here so these blocks do not land on the
        // days other tests book.
        LocalDate d = dia(60, 150);
        List<String> libres = horas(d);
        // A brigade from the first to the second free hour blocks exactly those two slots, as the
        // Listo: 2 hora(s) message confirms.
        mvc.perform(post("/cristal/citas/brigada").session(s).param("fecha", d.toString())
                        .param("horaDesde", libres.get(0)).param("horaHasta", libres.get(1)))
                .andExpect(flash().attribute("mensajeOk", Matchers.startsWith("Listo: 2 hora(s)")));
        assertThat(horas(d)).doesNotContain(libres.get(0), libres.get(1));
        // Brigade blocks are stored as appointments in state OCUPADA.
        Long bloqueo = citas.findByFechaOrderByHoraAsc(d).stream()
                .filter(c -> c.getEstado() == EstadoCita.OCUPADA).findFirst().get().getId();
        // A block cannot be moved to a care state such as ATENDIDA.
        mvc.perform(post("/cristal/citas/" + bloqueo + "/estado").session(s).param("estado", "ATENDIDA"))
                .andExpect(flash().attribute("mensajeError", Matchers.containsString("bloqueo")));
        // 09:05 is refused as an hour that is not on the agenda grid.
        mvc.perform(post("/cristal/citas/brigada").session(s).param("fecha", d.toString())
                        .param("horaDesde", "09:05").param("horaHasta", "10:00"))
                .andExpect(flash().attribute("mensajeError", "Hora no válida en la agenda: 09:05"));
        // Freeing the day brings both blocked slots back into the free list.
        mvc.perform(post("/cristal/citas/brigada/liberar-dia").session(s).param("fecha", d.toString()))
                .andExpect(flash().attribute("mensajeOk", Matchers.startsWith("Se liberaron")));
        assertThat(horas(d)).contains(libres.get(0), libres.get(1));
    }

    @Test
    void brigadaSemanalHorarioYEnlaceDeReserva() throws Exception {
        MockHttpSession s = PlataformaTest.login(mvc, "cristal", "admin", "1234");
        LocalDate d = dia(7, 50);
        List<String> libres = horas(d);
        String ultima = libres.get(libres.size() - 1);
        // Maps Monday to Saturday onto the form's day parameters; getValue() runs 1 to 6 here
        // because dia() never returns Sunday.
        String dia = List.of("lunes", "martes", "miercoles", "jueves", "viernes", "sabado").get(d.getDayOfWeek().getValue() - 1);
        // Saving the same weekly brigade twice must succeed both times.
        for (int vez = 0; vez < 2; vez++) {
            mvc.perform(post("/cristal/citas/brigada/recurrente").session(s).param(dia, "true").param("activo", "true")
                            .param("horaDesde", ultima).param("horaHasta", ultima))
                    .andExpect(flash().attribute("mensajeOk", Matchers.startsWith("Brigada recurrente guardada")));
        }
        assertThat(horas(d)).doesNotContain(ultima);
        // Without any day or activo parameter the weekly brigade is switched off.
        mvc.perform(post("/cristal/citas/brigada/recurrente").session(s).param("horaDesde", ultima).param("horaHasta", ultima))
                .andExpect(flash().attribute("mensajeOk", Matchers.startsWith("Brigada recurrente desactivada")));
        // An opening of 18:00 with a closing of 08:00 is refused.
        mvc.perform(post("/cristal/citas/horario").session(s).param("horaApertura", "18:00").param("horaCierre", "08:00"))
                .andExpect(flash().attribute("mensajeError", Matchers.containsString("cierre debe ser posterior")));
        // A valid schedule with a break from 12:20 to 13:40 is accepted.
        mvc.perform(post("/cristal/citas/horario").session(s).param("horaApertura", "08:00").param("horaCierre", "18:00")
                        .param("descansoActivo", "true").param("descansoInicio", "12:20").param("descansoFin", "13:40"))
                .andExpect(flash().attribute("mensajeOk", Matchers.startsWith("Horario guardado")));
        // The share link is a wa.me link with country code 57 in front of the phone, and its text
        // holds the booking path URL-encoded, with %2F for each slash.
        mvc.perform(post("/cristal/citas/compartir-reserva").session(s).param("telefono", "3001234567"))
                .andExpect(flash().attribute("waEnlace", Matchers.allOf(
                        Matchers.startsWith("https://wa.me/573001234567"), Matchers.containsString("%2Fcristal%2Freservar"))));
    }

    @Test
    void reservaPublicaYSegundaReservaDelMismoHuecoRechazada() throws Exception {
        LocalDate d = dia(7, 50);
        // The public booking runs without any session.
        String h = horas(d).get(0), nombre = "Web " + rnd();
        mvc.perform(get("/cristal/reservar")).andExpect(status().isOk())
                .andExpect(content().string(Matchers.containsString("name=\"nombrePaciente\"")));
        // A successful public booking redirects to the confirmation page and hands its data over
        // as flash attributes.
        var r = mvc.perform(post("/cristal/reservar").param("nombrePaciente", nombre).param("telefono", "3005556677")
                        .param("fecha", d.toString()).param("hora", h))
                .andExpect(redirectedUrl("/cristal/reservar/ok")).andReturn();
        // The flash map of the previous result is replayed so the confirmation page can show the
        // booked name.
        mvc.perform(get("/cristal/reservar/ok").flashAttrs(r.getFlashMap()))
                .andExpect(content().string(Matchers.containsString(nombre)));
        // A second public booking of the same slot goes back to the form for that date with a
        // fixed error.
        mvc.perform(post("/cristal/reservar").param("nombrePaciente", "Otra").param("telefono", "3005556678")
                        .param("fecha", d.toString()).param("hora", h))
                .andExpect(redirectedUrl("/cristal/reservar?fecha=" + d))
                .andExpect(flash().attribute("mensajeError", "Esa hora ya no está disponible. Elija otra."));
        assertThat(horas(d)).doesNotContain(h);
        // A date two days in the past is refused before any slot check.
        mvc.perform(post("/cristal/reservar").param("nombrePaciente", "Ayer").param("telefono", "300")
                        .param("fecha", LocalDate.now().minusDays(2).toString()).param("hora", h))
                .andExpect(flash().attribute("mensajeError", Matchers.startsWith("Elija una fecha válida")));
        // A non-empty website parameter makes the request redirect to the form without saving, as
        // the null check below shows.
        mvc.perform(post("/cristal/reservar").param("nombrePaciente", "Robot").param("telefono", "300")
                        .param("fecha", d.toString()).param("hora", horas(d).get(0)).param("website", "x"))
                .andExpect(redirectedUrl("/cristal/reservar"));
        assertThat(cita(d, "Robot")).isNull();
    }

    @Test
    void portalIngresaReservaCambiaYCancela() throws Exception {
        Paciente p = paciente();
        // Without a portal session the home page sends the visitor to the login.
        mvc.perform(get("/cristal/portal/inicio")).andExpect(redirectedUrl("/cristal/portal/login"));
        // A phone that does not match the patient is refused with a No encontramos message.
        mvc.perform(post("/cristal/portal/acceder").param("cc", p.getCc()).param("verificacion", "3000000000"))
                .andExpect(redirectedUrl("/cristal/portal/login"))
                .andExpect(flash().attribute("error", Matchers.startsWith("No encontramos")));
        MockHttpSession s = portal(p);
        mvc.perform(get("/cristal/portal/inicio").session(s)).andExpect(status().isOk())
                .andExpect(content().string(Matchers.containsString(nombre(p))));
        LocalDate d = dia(7, 50);
        String h = horas(d).get(0);
        mvc.perform(get("/cristal/portal/reservar").session(s)).andExpect(status().isOk());
        mvc.perform(post("/cristal/portal/reservar").session(s).param("fecha", d.toString()).param("hora", h))
                .andExpect(redirectedUrl("/cristal/portal/reservar/ok"));
        mvc.perform(get("/cristal/portal/reservar/ok").session(s)).andExpect(content().string(Matchers.containsString("Cita reservada")));
        // Portal bookings store the patient's full name, so cita() finds it by nombre(p), and link
        // the appointment to the patient id.
        Cita c = cita(d, nombre(p));
        assertThat(c.getPaciente().getId()).isEqualTo(p.getId());
        LocalDate d2 = d.plusDays(1);
        String h2 = horas(d2).get(0);
        mvc.perform(get("/cristal/portal/reservar").session(s).param("citaId", c.getId().toString()))
                .andExpect(content().string(Matchers.containsString("Cambiar cita")));
        // Posting with citaId moves the existing appointment to the next day instead of creating a
        // new one, and flags citaModificada for the confirmation page.
        mvc.perform(post("/cristal/portal/reservar").session(s).param("citaId", c.getId().toString())
                        .param("fecha", d2.toString()).param("hora", h2))
                .andExpect(flash().attribute("citaModificada", true));
        mvc.perform(get("/cristal/portal/reservar/ok").session(s))
                .andExpect(content().string(Matchers.containsString("Cita modificada")));
        // After the move the original slot is free again.
        assertThat(horas(d)).contains(h);
        mvc.perform(post("/cristal/portal/citas/" + c.getId() + "/cancelar").session(s))
                .andExpect(flash().attribute("mensajePortal", "Cita cancelada correctamente."));
        // Cancelling keeps the row in state CANCELADA and frees its slot.
        assertThat(citas.findById(c.getId()).get().getEstado()).isEqualTo(EstadoCita.CANCELADA);
        assertThat(horas(d2)).contains(h2);
        mvc.perform(post("/cristal/portal/salir").session(s)).andExpect(redirectedUrl("/cristal/portal/login"));
    }

    @Test
    void portalNoGestionaCitasAjenas() throws Exception {
        Paciente pa = paciente();
        // Two separate portal sessions for two different patients.
        MockHttpSession a = portal(pa), b = portal(paciente());
        LocalDate d = dia(7, 50);
        mvc.perform(post("/cristal/portal/reservar").session(a).param("fecha", d.toString()).param("hora", horas(d).get(0)));
        Long id = cita(d, nombre(pa)).getId();
        // Patient b may neither cancel nor open the change form for patient a's appointment.
        mvc.perform(post("/cristal/portal/citas/" + id + "/cancelar").session(b))
                .andExpect(flash().attribute("errorPortal", "No puede gestionar esa cita."));
        mvc.perform(get("/cristal/portal/reservar").session(b).param("citaId", id.toString()))
                .andExpect(redirectedUrl("/cristal/portal/inicio"))
                .andExpect(flash().attribute("errorPortal", "No puede gestionar esa cita."));
        // New portal bookings start as PROGRAMADA, and the refused cancel left that state
        // untouched.
        assertThat(citas.findById(id).get().getEstado()).isEqualTo(EstadoCita.PROGRAMADA);
    }

    @Test
    void portalInvitaVinculaYSolicitaGiftCardYMembresia() throws Exception {
        Paciente referidor = paciente();
        MockHttpSession s = portal(referidor);
        String url = mvc.perform(post("/cristal/portal/referidos/invitar").session(s).param("nombre", "Amigo")
                        .param("cc", rnd()).param("telefono", "3157778899"))
                .andReturn().getResponse().getRedirectedUrl();
        assertThat(url).startsWith("/cristal/portal/referidos/enviar-whatsapp?id=");
        mvc.perform(get(url).session(s)).andExpect(content().string(Matchers.containsString("https://wa.me/573157778899")));
        MockHttpSession otro = portal(paciente());
        mvc.perform(post("/cristal/portal/referidos/vincular").session(otro).param("codigo", "NOEXISTE"))
                .andExpect(flash().attribute("errorPortal", "Código de referido no válido."));
        // The referrer is reloaded so its referral code is read after the invitation; sending it
        // in lower case still links, so code matching ignores case.
        mvc.perform(post("/cristal/portal/referidos/vincular").session(otro)
                        .param("codigo", pacientes.findById(referidor.getId()).get().getCodigoReferido().toLowerCase()))
                .andExpect(flash().attribute("mensajePortal", Matchers.startsWith("Código vinculado")));
        mvc.perform(post("/cristal/portal/giftcard/solicitar").session(s).param("monto", "100000")
                        .param("nombrePropietario", "Pedro").param("telefonoPropietario", "3201112233").param("metodoPago", "EFECTIVO"))
                .andExpect(flash().attribute("mensajePortal", Matchers.startsWith("Gift card solicitada")));
        // An admin session saves the Nequi details before the portal membership request is sent.
        mvc.perform(post("/cristal/membresias/nequi").session(PlataformaTest.login(mvc, "cristal", "admin", "1234"))
                .param("nequiTelefono", "3009998877").param("nequiTitular", "Cristal"));
        mvc.perform(post("/cristal/portal/membresia/solicitar").session(s).param("plan", "basica"))
                .andExpect(flash().attribute("mensajePortal", Matchers.startsWith("Solicitud registrada")));
    }

    ReferidoInvitacion invitar(Paciente referidor, String cc) {
        // The referrer's code is ensured first, then an invitation for the given document and a
        // fixed phone is created through the service.
        referidoService.asegurarCodigo(referidor.getId());
        return referidoService.crearInvitacion(referidor.getId(), "Invitado", "3157778899", cc);
    }

    @Test
    void enlaceDeReferidoRegistraYReservaUnaSolaVez() throws Exception {
        ReferidoInvitacion inv = invitar(paciente(), rnd());
        String t = "/cristal/referido/" + inv.getTokenEnlace();
        String codigo = inv.getReferidor().getCodigoReferido();
        mvc.perform(get(t)).andExpect(status().isOk()).andExpect(content().string(Matchers.containsString(codigo)));
        // A document that differs from the invited one is refused and sends the visitor back to
        // the link page.
        mvc.perform(post(t).param("nombre", "Invitado").param("cc", "1").param("telefono", "3157778899").param("codigo", codigo))
                .andExpect(redirectedUrl(t)).andExpect(flash().attribute("error", Matchers.startsWith("La cédula no coincide")));
        // With the invited document, registration continues to the link's booking page.
        mvc.perform(post(t).param("nombre", "Invitado").param("cc", inv.getCcInvitado()).param("telefono", "3157778899").param("codigo", codigo))
                .andExpect(redirectedUrl(t + "/cita"));
        LocalDate d = dia(7, 50);
        String h = horas(d).get(0), nombre = "Referido " + rnd();
        mvc.perform(get(t + "/cita").param("fecha", d.toString())).andExpect(content().string(Matchers.containsString(h)));
        mvc.perform(post(t + "/cita").param("nombrePaciente", nombre).param("telefono", "3157778899")
                        .param("fecha", d.toString()).param("hora", h))
                .andExpect(redirectedUrl(t + "/ok"));
        // The appointment booked through the link stores the invited document.
        assertThat(cita(d, nombre).getDocumento()).isEqualTo(inv.getCcInvitado());
        // After one booking the same link only reports that it was already used.
        mvc.perform(get(t)).andExpect(content().string(Matchers.containsString("ya fue usado")));
    }

    @Test
    void enlaceCaducadoYDescuentoDelReferido() throws Exception {
        ReferidoInvitacion vieja = invitar(paciente(), rnd());
        // Moving the expiry to yesterday and saving it directly makes the link page report that it
        // expired.
        vieja.setFechaExpiracion(LocalDateTime.now().minusDays(1));
        invitaciones.save(vieja);
        mvc.perform(get("/cristal/referido/" + vieja.getTokenEnlace())).andExpect(content().string(Matchers.containsString("caducó")));

        Paciente referidor = paciente(), invitado = paciente();
        ReferidoInvitacion inv = invitar(referidor, invitado.getCc());
        // Registration through the service links the invited patient to the referrer, as the
        // reloaded patient shows.
        referidoService.registrarEnEnlace(inv.getTokenEnlace(), "Invitado", invitado.getCc(), "3157778899", inv.getReferidor().getCodigoReferido());
        invitado = pacientes.findById(invitado.getId()).get();
        assertThat(invitado.getReferidoPorPacienteId()).isEqualTo(referidor.getId());
        assertThat(referidoService.esElegibleDescuentoPrimeraCompra(invitado)).isTrue();
        // The discount on 200000 is 30000, fifteen percent.
        assertThat(referidoService.calcularDescuento(new BigDecimal("200000"))).isEqualByComparingTo("30000");
        // The invitation is reloaded by token because registration changed it after it was
        // created.
        inv = invitaciones.findByTokenEnlace(inv.getTokenEnlace()).get();
        inv.setFechaLimiteCanje(LocalDateTime.now().minusDays(1));
        invitaciones.save(inv);
        // Once the redemption deadline has passed, the invited patient is no longer eligible for
        // the first purchase discount.
        assertThat(referidoService.esElegibleDescuentoPrimeraCompra(invitado)).isFalse();
    }
}
