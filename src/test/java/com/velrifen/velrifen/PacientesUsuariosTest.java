/*
 * Integration tests that drive the whole Spring Boot application through MockMvc and check
 * rendered HTML, redirects, flash attributes, JSON bodies and the repositories afterwards. Most
 * tests log in to the "cristal" tenant with admin(), post forms through form(), and create a
 * patient plus first clinical history with nuevo(), which reads both ids back out of the redirect
 * URL. Tests about users, the permission matrix and the last-admin rule instead use a second
 * tenant that optica() creates and provisions once, keeping its slug in a static field. Random
 * identity numbers, usernames and slugs keep rows written by one test from matching another test's
 * lookups. The branch-office test rewrites the current plan through guardarPlan() and puts its
 * original limits back in a finally block.
 */
package com.velrifen.velrifen;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.flash;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.velrifen.velrifen.model.EstadoCita;
import com.velrifen.velrifen.model.HistoriaClinica;
import com.velrifen.velrifen.model.Paciente;
import com.velrifen.velrifen.model.Rol;
import com.velrifen.velrifen.model.Sucursal;
import com.velrifen.velrifen.model.Usuario;
import com.velrifen.velrifen.model.saas.PlanSaas;
import com.velrifen.velrifen.repository.CitaRepository;
import com.velrifen.velrifen.repository.HistoriaClinicaRepository;
import com.velrifen.velrifen.repository.PacienteRepository;
import com.velrifen.velrifen.repository.SucursalRepository;
import com.velrifen.velrifen.repository.saas.PlanSaasRepository;
import com.velrifen.velrifen.service.SucursalContextoService;
import com.velrifen.velrifen.service.saas.PlanAccesoService;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** Pacientes, historias clínicas y sus PDF, búsquedas JSON, CIE-10, duplicados, usuarios y sucursales. */
@SpringBootTest
@AutoConfigureMockMvc
class PacientesUsuariosTest {

    /** Óptica BASICO propia (slug pac…), creada y provisionada una vez desde /control. */
    static String optica;

    @Autowired
    MockMvc mvc;
    @Autowired
    PacienteRepository pacientes;
    @Autowired
    HistoriaClinicaRepository historias;
    @Autowired
    CitaRepository citas;
    @Autowired
    SucursalRepository sucursales;
    @Autowired
    PlanSaasRepository planes;
    /**
     * Its actuales() supplies the code of the plan that the branch-office test edits and then
     * restores.
     */
    @Autowired
    PlanAccesoService planAcceso;

    /**
     * Logs in again on every call, so each test gets its own session and attributes set in one
     * test, such as the active branch, don't carry over to another.
     */
    MockHttpSession admin() throws Exception {
        return PlataformaTest.login(mvc, "cristal", "admin", "1234");
    }

    /**
     * Builds a nine-digit identity number starting with 9. nextInt's upper bound is exclusive, so
     * the suffix runs from 10000000 to 99999998, giving values from "910000000" to "999999998".
     */
    static String cc() {
        return "9" + ThreadLocalRandom.current().nextInt(10000000, 99999999);
    }

    /**
     * Reads campos as name/value pairs. form(u, s, "cc", "1", "nombre", "Eva") posts cc=1 and
     * nombre=Eva. An odd count makes campos[i + 1] throw ArrayIndexOutOfBoundsException. csrf()
     * adds a valid token so Spring Security accepts the POST.
     */
    static MockHttpServletRequestBuilder form(String url, MockHttpSession s, String... campos) {
        MockHttpServletRequestBuilder r = post(url).session(s).with(csrf());
        for (int i = 0; i < campos.length; i += 2) {
            r.param(campos[i], campos[i + 1]);
        }
        return r;
    }

    /** Paciente y primera historia por /pacientes/guardar; devuelve {pacienteId, historiaId}. */
    long[] nuevo(MockHttpSession s, String... campos) throws Exception {
        // Relies on the save answering with a redirect. Without one, getRedirectedUrl() returns
        // null and the split below throws NullPointerException.
        String url = mvc.perform(form("/cristal/pacientes/guardar", s, campos)).andReturn().getResponse().getRedirectedUrl();
        // The redirect has the shape /cristal/pacientes/{id}/historia/{historiaId}. For
        // "/cristal/pacientes/15/historia/42" the split gives ["", "cristal", "pacientes", "15",
        // "historia", "42"], so index 3 is the patient id and index 5 is the history id.
        String[] p = url.split("/");
        return new long[] {Long.parseLong(p[3]), Long.parseLong(p[5])};
    }

    String optica() throws Exception {
        // JUnit builds a new instance for each test, so the tenant slug lives in a static field,
        // and only the first caller in the JVM pays for creating and provisioning it.
        if (optica == null) {
            MockHttpSession c = ControlSaasTest.control(mvc);
            // "pac" plus the first eight characters of a random UUID, so each run gets its own
            // tenant even when the database already holds earlier ones.
            String slug = "pac" + UUID.randomUUID().toString().substring(0, 8);
            // The planId is looked up by code, and orElseThrow fails the test when no BASICO plan
            // is stored.
            String url = mvc.perform(form("/control/opticas/guardar", c, "slug", slug, "nombreComercial", "Óptica " + slug,
                    "pais", "CO", "planId", String.valueOf(planes.findByCodigo("BASICO").orElseThrow().getId())))
                    .andReturn().getResponse().getRedirectedUrl();
            // Provisioning posts to the URL the create step redirected to. The slug is stored only
            // after the "ok" flash is seen, so a failed attempt leaves optica null and the next
            // test tries again.
            mvc.perform(post(url + "/provisionar").session(c).with(csrf())).andExpect(flash().attributeExists("ok"));
            optica = slug;
        }
        return optica;
    }

    /** El PROGRAMADOR guarda en /control/planes el plan dado con estos límites y módulo de sucursales. */
    void guardarPlan(PlanSaas p, int usuariosMax, boolean sucursales, int sucursalesMax) throws Exception {
        // Re-sends every field read from the entity, so only usuariosMax, sucursalesMax and
        // moduloSucursales take the new values and the rest are saved unchanged. Each call opens a
        // fresh control session and requires the "ok" flash.
        mvc.perform(form("/control/planes/guardar", ControlSaasTest.control(mvc), "id", p.getId().toString(),
                "codigo", p.getCodigo(), "nombre", p.getNombre(), "descripcion", p.getDescripcion(),
                "precioMensual", p.getPrecioMensual().toString(), "precioMensualCop", p.getPrecioMensualCop().toString(),
                "orden", String.valueOf(p.getOrden()), "activoFlag", p.getActivo().toString(),
                "usuariosMax", String.valueOf(usuariosMax), "sucursalesMax", String.valueOf(sucursalesMax),
                "moduloSucursales", String.valueOf(sucursales), "moduloPacientes", String.valueOf(p.isModuloPacientes()),
                "moduloCitas", String.valueOf(p.isModuloCitas()), "moduloContabilidad", String.valueOf(p.isModuloContabilidad()),
                "moduloCatalogo", String.valueOf(p.isModuloCatalogo()), "moduloLaboratorio", String.valueOf(p.isModuloLaboratorio()),
                "moduloPortal", String.valueOf(p.isModuloPortal()), "moduloWhatsapp", String.valueOf(p.isModuloWhatsapp()),
                "moduloFidelidad", String.valueOf(p.isModuloFidelidad())))
                .andExpect(flash().attributeExists("ok"));
    }

    /**
     * Covers the full patient lifecycle: the new-patient form and the historic-load page, a
     * historic save, then create, list, edit, update and delete.
     */
    @Test
    void pacienteNuevoSeListaEditaYElimina() throws Exception {
        MockHttpSession s = admin();
        mvc.perform(get("/cristal/pacientes/nuevo").session(s))
                .andExpect(content().string(Matchers.containsString("name=\"codigoReferidoAmigo\"")));
        mvc.perform(get("/cristal/pacientes/carga-historica").session(s))
                .andExpect(content().string(Matchers.containsString("Carga histórica")));
        // With modoHistorico=true the save redirects back to the historic-load page rather than to
        // a history, so nuevo() can't parse ids here and form() is used directly.
        mvc.perform(form("/cristal/pacientes/guardar", s, "cc", cc(), "nombre", "Previo", "fecha", "2019-05-02",
                "modoHistorico", "true")).andExpect(redirectedUrl("/cristal/pacientes/carga-historica"));
        String cc = cc();
        long id = nuevo(s, "cc", cc, "nombre", "Eva", "apellidos", "Ruiz", "fecha", "2026-01-10")[0];
        mvc.perform(get("/cristal/pacientes").session(s)).andExpect(content().string(Matchers.containsString(cc)));
        mvc.perform(get("/cristal/pacientes/" + id + "/editar").session(s)).andExpect(status().isOk());
        mvc.perform(form("/cristal/pacientes/" + id + "/actualizar", s, "cc", cc, "nombre", "Eva", "telefono", "3001234567"))
                .andExpect(flash().attributeExists("mensajeExito"));
        // Read back from the repository to prove the update reached the database and did not just
        // produce the flash message.
        assertThat(pacientes.findById(id).orElseThrow().getTelefono()).isEqualTo("3001234567");
        mvc.perform(post("/cristal/pacientes/" + id + "/eliminar").session(s))
                .andExpect(flash().attributeExists("mensajeExito"));
        // After the POST to eliminar, the row is gone, not merely marked.
        assertThat(pacientes.findById(id)).isEmpty();
    }

    /**
     * Creates a history with OD sphere -1.00 and checks the history list, detail view and edit
     * form, then saves changes and reads them back.
     */
    @Test
    void historiaSeVeEditaYGuarda() throws Exception {
        MockHttpSession s = admin();
        String cc = cc();
        long[] ph = nuevo(s, "cc", cc, "nombre", "Hugo", "fecha", "2026-02-03", "rxFinalOdEsfera", "-1.00");
        String base = "/cristal/pacientes/" + ph[0] + "/historia";
        mvc.perform(get(base).session(s)).andExpect(content().string(Matchers.containsString("2026-02-03")));
        mvc.perform(get(base + "/" + ph[1]).session(s)).andExpect(content().string(Matchers.containsString("-1.00")));
        mvc.perform(get(base + "/" + ph[1] + "/editar").session(s))
                .andExpect(content().string(Matchers.containsString("name=\"motivoRemision\"")));
        // qxGlicemia is posted as the string "true" and has to bind to a boolean. The save also
        // stamps a finish time, which the next assertions check.
        mvc.perform(form(base + "/" + ph[1] + "/guardar", s, "fecha", "2026-02-03", "rxFinalOdEsfera", "-1.25",
                "qxGlicemia", "true", "diagnostico", "Miopía")).andExpect(flash().attributeExists("mensajeExito"));
        HistoriaClinica h = historias.findById(ph[1]).orElseThrow();
        assertThat(h.getRxFinalOdEsfera()).isEqualTo("-1.25");
        assertThat(h.isQxGlicemia()).isTrue();
        assertThat(h.getHoraFinalizacion()).isNotNull();
        // The cross-patient history listing has to show the patient's identity number.
        mvc.perform(get("/cristal/historias-clinicas").session(s)).andExpect(content().string(Matchers.containsString(cc)));
    }

    /**
     * Each of the four document endpoints has to answer with content type application/pdf.
     */
    @Test
    void pdfsDeUnaHistoriaGuardada() throws Exception {
        MockHttpSession s = admin();
        long[] ph = nuevo(s, "cc", cc(), "nombre", "Iris", "fecha", "2026-03-04", "motivoRemision", "Control de fondo");
        for (String pdf : new String[] {"prescripcion-optometrica-pdf", "historia-clinica-pdf",
                "remision-oftalmologia-pdf", "historia-pdf"}) {
            byte[] b = mvc.perform(get("/cristal/pacientes/" + ph[0] + "/historia/" + ph[1] + "/" + pdf).session(s))
                    .andExpect(content().contentType("application/pdf")).andReturn().getResponse().getContentAsByteArray();
            // "%PDF-" is the standard header of every PDF file. new String(b, 0, 5) throws if the
            // body is shorter than five bytes, which also fails the test.
            assertThat(new String(b, 0, 5)).isEqualTo("%PDF-");
        }
    }

    /**
     * Exercises the JSON endpoints against a patient created in the test rather than fixed data.
     */
    @Test
    void busquedasJsonConDatosReales() throws Exception {
        MockHttpSession s = admin();
        String cc = cc();
        long id = nuevo(s, "cc", cc, "nombre", "Julia", "apellidos", "Mora", "fecha", "2026-04-05", "rxFinalOiEje", "90")[0];
        // nombreCompleto joins nombre and apellidos with one space: "Julia" and "Mora" give "Julia
        // Mora".
        mvc.perform(get("/cristal/api/pacientes/buscar-cc").param("cc", cc).session(s))
                .andExpect(jsonPath("$.existe").value(true)).andExpect(jsonPath("$.nombreCompleto").value("Julia Mora"));
        // A patient saved without any referral data reports tiene=false.
        mvc.perform(get("/cristal/api/pacientes/aviso-referido").param("cc", cc).session(s))
                .andExpect(jsonPath("$.tiene").value(false));
        mvc.perform(get("/cristal/api/pacientes/buscar").param("q", cc).session(s))
                .andExpect(jsonPath("$.resultados[0].id").value(id));
        mvc.perform(get("/cristal/api/cie10/buscar").param("q", "Miopía").session(s))
                .andExpect(jsonPath("$[*].codigo", Matchers.hasItem("H52.1")));
        // The code is requested in lowercase and still resolves to "H52.1" data, so the lookup
        // ignores case.
        mvc.perform(get("/cristal/api/cie10/codigo/h52.1").session(s)).andExpect(jsonPath("$.patologia").value("Miopía"));
        mvc.perform(get("/cristal/api/cie10-antecedentes/buscar").param("q", "Diabetes").session(s))
                .andExpect(jsonPath("$[*].codigo", Matchers.hasItem("E14")));
        mvc.perform(get("/cristal/api/cie11/estado").session(s)).andExpect(jsonPath("$.modo").value("CATALOGO_LOCAL"));
        // With the catalogue in local mode, the first match for "miop" is 9D00 and is marked as
        // coming from the local source.
        mvc.perform(get("/cristal/api/cie11/buscar").param("q", "miop").session(s))
                .andExpect(jsonPath("$[0].codigo").value("9D00")).andExpect(jsonPath("$[0].fuente").value("LOCAL"));
        // ultima-rx returns the prescription from the history saved at creation: rxFinalOiEje "90"
        // comes back as oi.eje.
        mvc.perform(get("/cristal/ventas/api/ultima-rx").param("pacienteId", String.valueOf(id)).session(s))
                .andExpect(jsonPath("$.encontrada").value(true)).andExpect(jsonPath("$.oi.eje").value("90"));
    }

    @Test
    void codigoCie10PropioSeGuardaYSeBusca() throws Exception {
        MockHttpSession s = admin();
        mvc.perform(get("/cristal/configuracion/cie10").session(s)).andExpect(status().isOk());
        // "P" plus six random digits keeps the custom code apart from catalogue codes and from
        // earlier runs.
        String codigo = "P" + ThreadLocalRandom.current().nextInt(100000, 999999);
        mvc.perform(form("/cristal/configuracion/cie10/guardar", s, "codigo", codigo, "descripcion", "Diag " + codigo,
                "categoria", "Otros", "tipo", "DIAGNOSTICO")).andExpect(redirectedUrl("/cristal/configuracion/cie10"));
        // The same code is saved a second time with tipo ANTECEDENTE and its response is not
        // checked. The two lookups below show each tipo answering from its own search with its own
        // description.
        mvc.perform(form("/cristal/configuracion/cie10/guardar", s, "codigo", codigo, "descripcion", "Antec " + codigo,
                "categoria", "Otros", "tipo", "ANTECEDENTE"));
        mvc.perform(get("/cristal/api/cie10/codigo/" + codigo).session(s)).andExpect(jsonPath("$.patologia").value("Diag " + codigo));
        mvc.perform(get("/cristal/api/cie10-antecedentes/buscar").param("q", "Antec " + codigo).session(s))
                .andExpect(jsonPath("$[0].codigo").value(codigo));
    }

    /**
     * Two patients sharing one identity number are written straight to the repository, because the
     * controller refuses a repeated number (see laCcDeOtroPacienteNoSeRepite).
     */
    @Test
    void duplicadosPorCcSeFusionan() throws Exception {
        MockHttpSession s = admin();
        String cc = cc();
        Paciente uno = new Paciente();
        uno.setNombre("Dup");
        uno.setCc(cc);
        uno = pacientes.save(uno);
        Paciente dos = new Paciente();
        dos.setNombre("Dup bis");
        dos.setCc(cc);
        dos.setTelefono("3110000000");
        dos = pacientes.save(dos);
        HistoriaClinica h = new HistoriaClinica();
        h.setPaciente(dos);
        h = historias.save(h);
        // The birthday-omission endpoint is called for the secondary patient before the merge, and
        // its response is not asserted.
        mvc.perform(post("/cristal/cumpleanos/omitir").session(s).param("pacienteId", dos.getId().toString()));
        mvc.perform(get("/cristal/pacientes/duplicados").session(s)).andExpect(content().string(Matchers.containsString(cc)));
        // uno is kept as the main record, and the flash reports how many histories were moved:
        // here the single history that belonged to dos.
        mvc.perform(form("/cristal/pacientes/duplicados/fusionar", s, "cc", cc, "pacientePrincipalId", uno.getId().toString()))
                .andExpect(flash().attribute("mensajeExito", Matchers.containsString("1 historia(s)")));
        // A single patient remains, and it carries the telephone that only dos had, so the merge
        // brings the secondary's phone onto the main record.
        assertThat(pacientes.findAllByCcOrderByIdAsc(cc)).extracting(Paciente::getTelefono).containsExactly("3110000000");
        assertThat(historias.findById(h.getId()).orElseThrow().getPaciente().getId()).isEqualTo(uno.getId());
        // A third copy of the same number checks that merge-all finds the group again and leaves
        // exactly one patient.
        Paciente tres = new Paciente();
        tres.setCc(cc);
        pacientes.save(tres);
        mvc.perform(post("/cristal/pacientes/duplicados/fusionar-todos").session(s))
                .andExpect(flash().attribute("mensajeExito", Matchers.startsWith("Fusión automática completada")));
        assertThat(pacientes.findAllByCcOrderByIdAsc(cc)).hasSize(1);
    }

    /**
     * The username gets a random six-digit suffix so that the list filter and the final "not
     * contained" check match only this user.
     */
    @Test
    void usuariosSeCreanEditanYEliminan() throws Exception {
        MockHttpSession s = admin();
        String u = "pac" + ThreadLocalRandom.current().nextInt(100000, 999999);
        mvc.perform(form("/cristal/usuarios/guardar", s, "nombre", "Nuevo", "username", u, "password", "clave", "rol", "VENDEDOR"))
                .andExpect(flash().attribute("mensaje", Matchers.containsString(u)));
        // The new user's id is taken from the "usuarios" model attribute, because the create step
        // returns only a flash message.
        @SuppressWarnings("unchecked")
        List<Usuario> lista = (List<Usuario>) mvc.perform(get("/cristal/usuarios").session(s))
                .andReturn().getModelAndView().getModel().get("usuarios");
        long id = lista.stream().filter(x -> x.getUsername().equals(u)).findFirst().orElseThrow().getId();
        mvc.perform(get("/cristal/usuarios/editar/" + id).session(s)).andExpect(content().string(Matchers.containsString(u)));
        // No password is sent on update, and the flash still reports success.
        mvc.perform(form("/cristal/usuarios/actualizar/" + id, s, "nombre", "Renombrado", "username", u, "rol", "RECEPCION"))
                .andExpect(flash().attribute("mensaje", "Usuario actualizado."));
        mvc.perform(get("/cristal/usuarios").session(s)).andExpect(content().string(Matchers.containsString("Renombrado")));
        // Permission checkboxes are named p_<ROLE>_<MODULE>, here the optometrist's access to
        // patients.
        mvc.perform(get("/cristal/usuarios/permisos").session(s))
                .andExpect(content().string(Matchers.containsString("name=\"p_OPTOMETRA_PACIENTES\"")));
        // Deletion is refused over GET with 405 and accepted only over POST, which redirects back
        // to the list.
        mvc.perform(get("/cristal/usuarios/eliminar/" + id).session(s)).andExpect(status().isMethodNotAllowed());
        mvc.perform(post("/cristal/usuarios/eliminar/" + id).session(s)).andExpect(redirectedUrl("/cristal/usuarios"));
        mvc.perform(get("/cristal/usuarios").session(s)).andExpect(content().string(Matchers.not(Matchers.containsString(u))));
    }

    /**
     * Edits the plan the "cristal" tenant is on. The original plan was read before any change, and
     * the finally block writes back its module flag and branch limit even when an assertion fails.
     */
    @Test
    void sucursalesConElModuloQueElProgramadorActiva() throws Exception {
        MockHttpSession s = admin();
        PlanSaas plan = planes.findByCodigo(planAcceso.actuales().getCodigo()).orElseThrow();
        try {
            // With the module off, the branch page redirects to the dashboard with a "no incluye"
            // error.
            guardarPlan(plan, plan.getUsuariosMax(), false, 1);
            mvc.perform(get("/cristal/sucursales").session(s)).andExpect(redirectedUrl("/cristal/dashboard"))
                    .andExpect(flash().attribute("error", Matchers.containsString("no incluye")));
            // The limit is set to the current number of active branches plus one, leaving room for
            // exactly one more. With 2 active the limit is 3: the first save passes and "Sobra" is
            // refused with a "sucursales activas" error.
            guardarPlan(plan, plan.getUsuariosMax(), true, (int) sucursales.countByActiva(1) + 1);
            String nombre = "Sede " + cc();
            mvc.perform(form("/cristal/sucursales/guardar", s, "nombre", nombre, "activa", "1"))
                    .andExpect(flash().attribute("ok", "Sucursal guardada."));
            mvc.perform(form("/cristal/sucursales/guardar", s, "nombre", "Sobra", "activa", "1"))
                    .andExpect(flash().attribute("error", Matchers.containsString("sucursales activas")));
            long id = sucursales.findAll().stream().filter(x -> x.getNombre().equals(nombre)).findFirst().orElseThrow().getId();
            mvc.perform(get("/cristal/sucursales").session(s)).andExpect(content().string(Matchers.containsString(nombre)));
            // Choosing the active branch redirects to the path of the Referer header without its
            // scheme and host, and stores the branch id in the session under SESSION_KEY.
            mvc.perform(form("/cristal/sucursales/activa", s, "sucursalId", String.valueOf(id))
                    .header("Referer", "http://localhost/cristal/pacientes")).andExpect(redirectedUrl("/cristal/pacientes"));
            assertThat(s.getAttribute(SucursalContextoService.SESSION_KEY)).isEqualTo(id);
            mvc.perform(get("/cristal/sucursales/resumen").session(s)).andExpect(content().string(Matchers.containsString(nombre)));
            mvc.perform(post("/cristal/sucursales/" + id + "/desactivar").session(s))
                    .andExpect(flash().attribute("ok", "Sucursal desactivada."));
            // Casilla «Activa» sin marcar: el formulario envía el 0 oculto y la sede queda inactiva
            mvc.perform(get("/cristal/sucursales").session(s))
                    .andExpect(content().string(Matchers.containsString("value=\"1\" checked><input type=\"hidden\" name=\"activa\" value=\"0\">")));
            // Saving with activa=0 stores the branch as inactive. The assertion below checks the
            // stored value is 0 and not the default.
            mvc.perform(form("/cristal/sucursales/guardar", s, "nombre", "Inactiva " + nombre, "activa", "0"))
                    .andExpect(flash().attribute("ok", "Sucursal guardada."));
            assertThat(sucursales.findAll()).filteredOn(x -> x.getNombre().equals("Inactiva " + nombre))
                    .extracting(Sucursal::getActiva).containsExactly(0);
        } finally {
            // Runs even when an assertion above fails, so later tests see the plan as it was.
            guardarPlan(plan, plan.getUsuariosMax(), plan.isModuloSucursales(), plan.getSucursalesMax());
        }
    }

    /**
     * Checks that the identity number stays unique across patients: one patient can't take
     * another's number, and a repeated number on create reuses the existing patient.
     */
    @Test
    void laCcDeOtroPacienteNoSeRepite() throws Exception {
        MockHttpSession s = admin();
        String cc = cc();
        long[] primero = nuevo(s, "cc", cc, "nombre", "Ana", "fecha", "2026-05-01");
        long otro = nuevo(s, "cc", cc(), "nombre", "Otro", "fecha", "2026-05-01")[0];
        // The update is refused with a mensajeError naming the number, and the repository check
        // confirms the stored value did not change.
        mvc.perform(form("/cristal/pacientes/" + otro + "/actualizar", s, "cc", cc, "nombre", "Otro"))
                .andExpect(flash().attribute("mensajeError", Matchers.startsWith("Ya existe otro paciente con la C.C. " + cc)));
        assertThat(pacientes.findById(otro).orElseThrow().getCc()).isNotEqualTo(cc);
        // The number is sent with spaces around it, yet it resolves to the first patient: the save
        // trims it, adds a new history (second id differs) and does not create a second patient.
        long[] segunda = nuevo(s, "cc", " " + cc + " ", "nombre", "Ana", "fecha", "2026-06-01");
        assertThat(segunda[0]).isEqualTo(primero[0]);
        assertThat(segunda[1]).isNotEqualTo(primero[1]);
    }

    /**
     * A patient born ten years before today is a minor on any run date, so tutor data sent with
     * the history save is kept on the patient.
     */
    @Test
    void elTutorSoloSeGuardaParaMenores() throws Exception {
        MockHttpSession s = admin();
        String nacioMenor = LocalDate.now().minusYears(10).toString();
        long[] menor = nuevo(s, "cc", cc(), "nombre", "Niño", "fechaNacimiento", nacioMenor, "tutorNombre", "Madre",
                "fecha", "2026-07-01");
        mvc.perform(form("/cristal/pacientes/" + menor[0] + "/historia/" + menor[1] + "/guardar", s, "fecha", "2026-07-01",
                "tutorNombre", "Madre", "tutorCc", "123"));
        assertThat(pacientes.findById(menor[0]).orElseThrow().getTutorCc()).isEqualTo("123");
        String cc = cc();
        long adulto = nuevo(s, "cc", cc, "nombre", "Adulto", "fecha", "2026-07-01")[0];
        // An adult birth date together with tutorNombre leaves tutorNombre null: tutor fields are
        // dropped for adults.
        mvc.perform(form("/cristal/pacientes/" + adulto + "/actualizar", s, "cc", cc, "nombre", "Adulto",
                "fechaNacimiento", "1980-01-01", "tutorNombre", "Nadie"));
        assertThat(pacientes.findById(adulto).orElseThrow().getTutorNombre()).isNull();
    }

    /** Edad calculada desde el nacimiento y minoría por edad registrada (Paciente.esMenorDeEdad). */
    @Test
    void edadYMinoriaDelPacienteEnLaFichaYLaHistoria() throws Exception {
        // Both a birth date 30 years back and edad=5 are sent; the stored age is 30, so the age
        // worked out from the birth date wins over the typed one.
        MockHttpSession s = admin();
        long[] nacido = nuevo(s, "cc", cc(), "nombre", "Edad", "fechaNacimiento", LocalDate.now().minusYears(30).toString(),
                "edad", "5", "fecha", "2026-08-01");
        assertThat(pacientes.findById(nacido[0]).orElseThrow().getEdad()).isEqualTo(30);
        // Three cases for the tutor field on the edit form: age 12 with no birth date shows it,
        // while the 30-year-old and the patient with no age data don't.
        long[] porEdad = nuevo(s, "cc", cc(), "nombre", "Doce", "edad", "12", "fecha", "2026-08-01");
        long[] sinEdad = nuevo(s, "cc", cc(), "nombre", "Sin", "fecha", "2026-08-01");
        mvc.perform(get("/cristal/pacientes/" + porEdad[0] + "/historia/" + porEdad[1] + "/editar").session(s))
                .andExpect(content().string(Matchers.containsString("name=\"tutorNombre\"")));
        for (long[] ph : new long[][] {nacido, sinEdad}) {
            mvc.perform(get("/cristal/pacientes/" + ph[0] + "/historia/" + ph[1] + "/editar").session(s))
                    .andExpect(status().isOk()).andExpect(content().string(Matchers.not(Matchers.containsString("name=\"tutorNombre\""))));
        }
    }

    @Test
    void laRevisionProgramadaCreaSuCitaYSeQuitaAlEditar() throws Exception {
        MockHttpSession s = admin();
        // With requiereRevision set and six months, the next check-up is the history date plus six
        // months: 2026-09-15 gives 2027-03-15. Exactly one appointment with status
        // PENDIENTE_REVISION is created on that date.
        long[] ph = nuevo(s, "cc", cc(), "nombre", "Rev", "fecha", "2026-09-15", "requiereRevision", "true", "mesesRevision", "6");
        HistoriaClinica h = historias.findById(ph[1]).orElseThrow();
        assertThat(h.getFechaProximaRevision()).isEqualTo(h.getFecha().plusMonths(6));
        assertThat(citas.findByPaciente(h.getPaciente())).singleElement()
                .satisfies(c -> assertThat(c.getEstado()).isEqualTo(EstadoCita.PENDIENTE_REVISION))
                .satisfies(c -> assertThat(c.getFecha()).isEqualTo(h.getFechaProximaRevision()));
        // Saving the history again without requiereRevision clears the next-check-up date.
        mvc.perform(form("/cristal/pacientes/" + ph[0] + "/historia/" + ph[1] + "/guardar", s, "fecha", "2026-09-15"));
        assertThat(historias.findById(ph[1]).orElseThrow().getFechaProximaRevision()).isNull();
        // mesesRevision without requiereRevision schedules no appointment for the patient.
        long sin = nuevo(s, "cc", cc(), "nombre", "SinRev", "fecha", "2026-09-15", "mesesRevision", "6")[0];
        assertThat(citas.findByPaciente(pacientes.findById(sin).orElseThrow())).isEmpty();
    }

    @Test
    void elUltimoAdminActivoNoSeElimina() throws Exception {
        // Uses the separately provisioned tenant, so the admin found below is the tenant's only
        // one.
        String o = optica();
        MockHttpSession s = PlataformaTest.login(mvc, o, "admin", "SoftOptica7d");
        @SuppressWarnings("unchecked")
        List<Usuario> lista = (List<Usuario>) mvc.perform(get("/" + o + "/usuarios").session(s))
                .andReturn().getModelAndView().getModel().get("usuarios");
        Usuario admin = lista.stream().filter(u -> u.getRol() == Rol.ADMIN).findFirst().orElseThrow();
        // Deleting the only active admin is refused with an error flash, and the follow-up listing
        // still shows that admin.
        mvc.perform(post("/" + o + "/usuarios/eliminar/" + admin.getId()).session(s))
                .andExpect(flash().attribute("error", Matchers.startsWith("No puede eliminar el único administrador activo")));
        mvc.perform(get("/" + o + "/usuarios").session(s)).andExpect(content().string(Matchers.containsString(admin.getUsername())));
    }

    @Test
    void elPlanLimitaLosUsuariosActivos() throws Exception {
        String o = optica();
        MockHttpSession s = PlataformaTest.login(mvc, o, "admin", "SoftOptica7d");
        Map<String, Object> m = mvc.perform(get("/" + o + "/usuarios").session(s)).andReturn().getModelAndView().getModel();
        // Free slots are the plan maximum minus active users, read from the model as Integer and
        // Long. With a maximum of 3 and 1 active, 2 users are created, and a value of 0 or less
        // skips the loop.
        long libres = (Integer) m.get("usuariosMaxPlan") - (Long) m.get("usuariosActivosPlan");
        String u = "u" + UUID.randomUUID().toString().substring(0, 8);
        for (int i = 0; i < libres; i++) {
            mvc.perform(form("/" + o + "/usuarios/guardar", s, "username", u + i, "password", "x", "rol", "VENDEDOR", "activo", "1"))
                    .andExpect(flash().attributeExists("mensaje"));
        }
        // Once the limit is reached, another active user is refused with "permite máximo".
        mvc.perform(form("/" + o + "/usuarios/guardar", s, "username", u + "x", "password", "x", "rol", "VENDEDOR", "activo", "1"))
                .andExpect(flash().attribute("error", Matchers.containsString("permite máximo")));
        // The same username without activo=1 is accepted while the plan is full, so the limit
        // checks only users saved as active.
        mvc.perform(form("/" + o + "/usuarios/guardar", s, "username", u + "x", "password", "x", "rol", "VENDEDOR"))
                .andExpect(flash().attributeExists("mensaje"));
    }

    @Test
    void laMatrizDePermisosSeGuardaYElAdminConservaSusBloqueos() throws Exception {
        String o = optica();
        MockHttpSession s = PlataformaTest.login(mvc, o, "admin", "SoftOptica7d");
        // Only RECEPCION on VENTAS is sent. Every checkbox not sent counts as unchecked, which is
        // why VENDEDOR/VENTAS and OPTOMETRA/PACIENTES come back false.
        mvc.perform(form("/" + o + "/usuarios/permisos", s, "p_RECEPCION_VENTAS", "on"))
                .andExpect(flash().attribute("mensaje", "Permisos por rol actualizados."));
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> filas = (List<Map<String, Object>>) mvc.perform(get("/" + o + "/usuarios/permisos").session(s))
                .andReturn().getModelAndView().getModel().get("filasPermiso");
        // Regroups the "filasPermiso" rows into a map from module code to a map of role name to
        // checked flag.
        Map<String, Map<String, Boolean>> checks = new HashMap<>();
        filas.forEach(f -> checks.put((String) f.get("codigo"), (Map<String, Boolean>) f.get("checks")));
        assertThat(checks.get("VENTAS")).containsEntry("RECEPCION", true).containsEntry("VENDEDOR", false);
        assertThat(checks.get("PACIENTES")).containsEntry("OPTOMETRA", false).containsEntry("ADMIN", false);
        // ADMIN keeps access to USUARIOS even though it was not posted, while its unposted
        // PACIENTES access was cleared.
        assertThat(checks.get("USUARIOS")).containsEntry("ADMIN", true);
    }
}
