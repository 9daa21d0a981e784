/*
 * Integration tests for the /control SaaS panel, driven over MockMvc with a programmer session and
 * CSRF tokens. The static helpers chain together: control opens the session, nuevoPlan creates a
 * uniquely coded plan and reads its id back over JDBC, and nuevaOptica creates a tenant on that
 * plan, takes its id from the redirect and provisions it unless it is a trial. Effects are checked
 * by logging in as the new tenant's admin and by querying saas_plan, saas_optica and each tenant's
 * own softoptica_<slug> database. Random "ctl" slugs and nanoTime plan codes keep tests from
 * colliding.
 */
package com.velrifen.velrifen;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.flash;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.velrifen.velrifen.service.saas.PruebaGratuitaPurgeJob;

import java.util.UUID;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;

/** Panel SaaS /control, provisión de ópticas, purga de pruebas, licencias de PC locales y backup. */
@SpringBootTest
@AutoConfigureMockMvc
class ControlSaasTest {

    @Autowired
    MockMvc mvc;
    /**
     * The trial purge job is called directly so the test controls when it runs.
     */
    @Autowired
    PruebaGratuitaPurgeJob purga;
    /**
     * JdbcTemplate reads ids the redirects do not carry and inspects tenant databases directly.
     */
    @Autowired
    JdbcTemplate jdbc;

    /** Óptica creada desde el panel. */
    record Optica(long id, String slug) { }

    /** Ingresa al panel /control como PROGRAMADOR. */
    static MockHttpSession control(MockMvc mvc) throws Exception {
        // A fresh session logs into the panel. The redirect to /control is asserted, so a failed
        // login stops the test here.
        MockHttpSession s = new MockHttpSession();
        mvc.perform(post("/control/login").session(s).with(csrf()).param("username", "softoptica").param("password", "CHANGE_ME"))
                .andExpect(redirectedUrl("/control"));
        return s;
    }

    /** Plan nuevo (inactivo, código único) con pacientes y citas; «completo» añade contabilidad y catálogo. */
    static long nuevoPlan(MockMvc mvc, MockHttpSession control, JdbcTemplate jdbc, boolean completo) throws Exception {
        // nanoTime keeps the code unique across calls; it doubles as the plan name.
        String codigo = "CTL" + System.nanoTime();
        // "" + completo sends "true" or "false", so one flag switches both the accounting and the
        // catalogue modules.
        mvc.perform(post("/control/planes/guardar").session(control).with(csrf()).param("codigo", codigo).param("nombre", codigo)
                        .param("usuariosMax", "3").param("moduloPacientes", "true").param("moduloCitas", "true")
                        .param("moduloContabilidad", "" + completo).param("moduloCatalogo", "" + completo))
                .andExpect(redirectedUrl("/control/planes"));
        // The save redirects to the plan list without the id, so the id is read back by the unique
        // code.
        return jdbc.queryForObject("SELECT id FROM saas_plan WHERE codigo = ?", Long.class, codigo);
    }

    /** Alta de una óptica (slug ctl…) con un plan nuevo; si no es prueba gratuita, la provisiona. */
    static Optica nuevaOptica(MockMvc mvc, MockHttpSession control, JdbcTemplate jdbc, boolean completo, boolean prueba)
            throws Exception {
        long planId = nuevoPlan(mvc, control, jdbc, completo);
        String slug = "ctl" + UUID.randomUUID().toString().substring(0, 8);
        // On success the save redirects to the new tenant's page; the id is the last path segment,
        // so "/control/opticas/42" gives 42.
        String url = mvc.perform(post("/control/opticas/guardar").session(control).with(csrf())
                        .param("slug", slug).param("nombreComercial", "Óptica " + slug).param("pais", "CO")
                        .param("planId", String.valueOf(planId)).param("pruebaGratuita", String.valueOf(prueba)))
                .andReturn().getResponse().getRedirectedUrl();
        long id = Long.parseLong(url.substring(url.lastIndexOf('/') + 1));
        // Trials are not provisioned here; the trial test logs into one straight away, which
        // relies on trial creation doing that itself.
        if (!prueba) {
            mvc.perform(post("/control/opticas/" + id + "/provisionar").session(control).with(csrf()))
                    .andExpect(flash().attribute("ok", Matchers.startsWith("Acceso provisionado")));
        }
        return new Optica(id, slug);
    }

    @Test
    void programadorDaDeAltaYProvisionaUnaOpticaQueSuAdminUsa() throws Exception {
        MockHttpSession c = control(mvc);
        // The panel home includes an MRR figure.
        mvc.perform(get("/control").session(c)).andExpect(content().string(Matchers.containsString("MRR")));
        Optica o = nuevaOptica(mvc, c, jdbc, false, false);
        // Every panel page must answer 200; "/control/planes/1/editar" assumes plan 1 exists.
        for (String p : new String[] {"/control/opticas", "/control/opticas/nueva", "/control/opticas/" + o.id(),
                "/control/opticas/" + o.id() + "/editar", "/control/planes", "/control/planes/nuevo",
                "/control/planes/1/editar", "/control/cuenta", "/control/licencias-locales"}) {
            mvc.perform(get(p).session(c)).andExpect(status().isOk());
        }
        // A one-byte PNG is enough for the logo upload to be accepted.
        mvc.perform(multipart("/control/opticas/" + o.id() + "/logo").file(new MockMultipartFile("logo", "l.png",
                "image/png", new byte[] {1})).session(c).with(csrf())).andExpect(flash().attributeExists("ok"));
        // A provisioned tenant gets an "admin" user with the default password used throughout
        // these tests.
        MockHttpSession admin = PlataformaTest.login(mvc, o.slug(), "admin", "SoftOptica7d");
        mvc.perform(get("/" + o.slug() + "/dashboard").session(admin))
                .andExpect(content().string(Matchers.containsString("Óptica " + o.slug())));
        // Provisioning leaves exactly one user in the tenant's own database.
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM softoptica_" + o.slug() + ".usuario", Integer.class))
                .isEqualTo(1);
    }

    @Test
    void elPlanDecideLosModulosYSoloElProgramadorLoCambia() throws Exception {
        MockHttpSession c = control(mvc);
        Optica o = nuevaOptica(mvc, c, jdbc, false, false);
        MockHttpSession admin = PlataformaTest.login(mvc, o.slug(), "admin", "SoftOptica7d");
        String ruta = "/" + o.slug() + "/contabilidad/api/objetivo-mes";
        // A plan without accounting sends the accounting API back to the dashboard with an error
        // naming the module.
        mvc.perform(get(ruta).session(admin)).andExpect(redirectedUrl("/" + o.slug() + "/dashboard"))
                .andExpect(flash().attribute("error", Matchers.containsString("Contabilidad")));
        // Switching the tenant to a new full plan unlocks the same route for the already logged-in
        // admin.
        mvc.perform(post("/control/opticas/" + o.id() + "/plan").session(c).with(csrf()).param("planId", "" + nuevoPlan(mvc, c, jdbc, true)))
                .andExpect(flash().attributeExists("ok"));
        mvc.perform(get(ruta).session(admin)).andExpect(status().isOk());
        MockHttpSession staff = new MockHttpSession();
        // The tenant staff credentials are posted to the panel login; the outcome is not asserted,
        // only that /control then answers 403.
        mvc.perform(post("/control/login").session(staff).with(csrf()).param("username", "admin").param("password", "1234"));
        mvc.perform(get("/control").session(staff)).andExpect(status().isForbidden());
    }

    @Test
    void slugReservadoRechazado() throws Exception {
        mvc.perform(post("/control/opticas/guardar").session(control(mvc)).with(csrf())
                        .param("slug", "pacientes").param("nombreComercial", "X").param("planId", "1"))
                .andExpect(redirectedUrl("/control/opticas/nueva"))
                .andExpect(flash().attribute("error", Matchers.containsString("reservado")));
    }

    @Test
    void tokenPrivadoAbreElProbadorHastaRevocarlo() throws Exception {
        MockHttpSession c = control(mvc);
        Optica o = nuevaOptica(mvc, c, jdbc, true, false);
        // The generated private token is returned in the flash attribute "tokenGenerado".
        String token = (String) mvc.perform(post("/control/opticas/" + o.id() + "/token-privado").session(c).with(csrf()))
                .andReturn().getFlashMap().get("tokenGenerado");
        String desbloquear = "/" + o.slug() + "/probador/desbloquear";
        // Each unlock attempt uses a new admin login, so the earlier unlock cannot carry over into
        // the second attempt.
        mvc.perform(post(desbloquear).param("token", token)
                        .session(PlataformaTest.login(mvc, o.slug(), "admin", "SoftOptica7d")))
                .andExpect(redirectedUrl("/" + o.slug() + "/probador"));
        mvc.perform(post("/control/opticas/" + o.id() + "/token-privado/revocar").session(c).with(csrf()));
        // After revocation the same token sends the admin to the access page instead.
        mvc.perform(post(desbloquear).param("token", token)
                        .session(PlataformaTest.login(mvc, o.slug(), "admin", "SoftOptica7d")))
                .andExpect(redirectedUrl("/" + o.slug() + "/probador/acceso"));
    }

    @Test
    void pruebaGratuitaSeProvisionaAlMomentoYSePurgaAlVencer() throws Exception {
        MockHttpSession c = control(mvc);
        // Two trials: one left to expire, and one converted to a paying client before its trial
        // date passes.
        Optica vence = nuevaOptica(mvc, c, jdbc, false, true);
        Optica convertida = nuevaOptica(mvc, c, jdbc, false, true);
        PlataformaTest.login(mvc, vence.slug(), "admin", "SoftOptica7d");
        mvc.perform(post("/control/opticas/" + convertida.id() + "/convertir-cliente").session(c).with(csrf()))
                .andExpect(flash().attributeExists("ok"));
        for (Optica o : new Optica[] {vence, convertida}) {
            // Both get a trial end date in the past so the purge considers them; these responses
            // are not checked.
            mvc.perform(post("/control/opticas/" + o.id() + "/actualizar").session(c).with(csrf()).param("slug", o.slug())
                    .param("nombreComercial", "Óptica " + o.slug()).param("trialHasta", "2020-01-01"));
        }
        // The purge removes only the unconverted trial: its page redirects to the list and its
        // database is gone, while the converted one still opens.
        purga.purgarPruebasVencidas();
        mvc.perform(get("/control/opticas/" + vence.id()).session(c)).andExpect(redirectedUrl("/control/opticas"));
        mvc.perform(get("/control/opticas/" + convertida.id()).session(c)).andExpect(status().isOk());
        assertThat(jdbc.queryForList("SHOW DATABASES LIKE 'softoptica_" + vence.slug() + "'")).isEmpty();
    }

    @Test
    void eliminarPruebaSoloSiEsPrueba() throws Exception {
        MockHttpSession c = control(mvc);
        Optica o = nuevaOptica(mvc, c, jdbc, false, true);
        mvc.perform(post("/control/opticas/" + o.id() + "/eliminar-prueba").session(c).with(csrf()))
                .andExpect(redirectedUrl("/control/opticas"));
        // "cristal" is a regular tenant, so deleting it through the trial-only endpoint is
        // refused.
        long cristal = jdbc.queryForObject("SELECT id FROM saas_optica WHERE slug = 'cristal'", Long.class);
        mvc.perform(post("/control/opticas/" + cristal + "/eliminar-prueba").session(c).with(csrf()))
                .andExpect(flash().attributeExists("error"));
    }

    @Test
    void pcLocalesSeAutorizanHastaElLimiteYSeSuspenden() throws Exception {
        MockHttpSession c = control(mvc);
        String slug = "ctl" + UUID.randomUUID().toString().substring(0, 8);
        // Registers a tenant slug for local PC licences without creating an online tenant.
        mvc.perform(post("/control/licencias-locales/registrar-optica").session(c).with(csrf()).param("slug", slug))
                .andExpect(redirectedUrl("/control/licencias-locales?tenant=" + slug));
        // PCs A and B are authorised and C is refused, so the limit for this tenant is two.
        for (String pc : new String[] {"A", "B", "C"}) {
            mvc.perform(post("/control/licencias-locales/autorizar").session(c).with(csrf())
                            .param("machineId", "SO-" + slug + pc).param("tenantSlug", slug))
                    .andExpect(flash().attributeExists(pc.equals("C") ? "error" : "ok"));
        }
        mvc.perform(post("/control/licencias-locales/suspender").session(c).with(csrf()).param("machineId", "SO-" + slug + "A"))
                .andExpect(flash().attribute("ok", "PC desactivado."));
        // The expected machine id is upper-cased to match how the page lists it.
        mvc.perform(get("/control/licencias-locales").param("tenant", slug).session(c))
                .andExpect(content().string(Matchers.containsString(("SO-" + slug + "B").toUpperCase())));
        // A suspended PC verifying over the sync API gets 403 with NODO_SUSPENDIDO, authenticated
        // by the sync header token, not by a session.
        mvc.perform(post("/" + slug + "/api/sync/licencia/verificar").header("X-SoftOptica-Sync-Token", "token-sync-pruebas")
                        .contentType("application/json")
                        .content("{\"tenant\":\"" + slug + "\",\"machineId\":\"SO-" + slug + "A\"}"))
                .andExpect(status().isForbidden())
                .andExpect(content().string(Matchers.containsString("NODO_SUSPENDIDO")));
    }

    @Test
    void backupDeLaBaseDeLaOpticaConSuContrasena() throws Exception {
        Optica o = nuevaOptica(mvc, control(mvc), jdbc, false, false);
        MockHttpSession s = PlataformaTest.login(mvc, o.slug(), "admin", "SoftOptica7d");
        String base = "/" + o.slug() + "/admin/backup";
        mvc.perform(post(base + "/desbloquear").session(s).param("password", "mala"))
                .andExpect(flash().attribute("error", "Contraseña incorrecta."));
        // Creating a backup before unlocking with the correct password is refused.
        mvc.perform(post(base + "/crear").session(s)).andExpect(flash().attributeExists("error"));
        // Unlocks with the backup password; the response is not checked, but the next create must
        // succeed.
        mvc.perform(post(base + "/desbloquear").session(s).param("password", "clave-backup-pruebas"));
        mvc.perform(post(base + "/crear").session(s)).andExpect(flash().attribute("mensaje",
                Matchers.startsWith("Copia creada: backup-" + o.slug())));
        String pagina = mvc.perform(get(base).session(s)).andReturn().getResponse().getContentAsString();
        // Pulls the backup file name out of the page. (?s) lets . cross newlines, and the leading
        // greedy .* means the last "nombre=backup-….sql" link on the page is captured.
        String nombre = pagina.replaceAll("(?s).*nombre=(backup-[^\"]+\\.sql).*", "$1");
        // The downloaded dump must name the tenant's softoptica_<slug> database.
        mvc.perform(get(base + "/descargar").param("nombre", nombre).session(s))
                .andExpect(content().string(Matchers.containsString("softoptica_" + o.slug())));
    }
}
