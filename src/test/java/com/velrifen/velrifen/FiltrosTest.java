/*
 * Tests the tenant filters and interceptors end to end through MockMvc on the full Spring Boot
 * context. optica() builds one shared tenant the first time any test asks for it, keeping its slug
 * in a static field so later test instances reuse it. It adds an active OPTOMETRA user and an
 * inactive RECEPCION user. The tests then check login redirects under the slug, a module refused
 * by the plan, a role without a permission, and the refused login of the inactive user. The last
 * test uses the existing "cristal" tenant to check the probador and portal access redirects.
 */
package com.velrifen.velrifen;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.flash;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;

/** Filtros de tenant, interceptores (plan, permisos, acceso privado, portal) y usuarios inactivos (plataforma). */
@SpringBootTest
@AutoConfigureMockMvc
class FiltrosTest {

    /** Óptica BASICO con un optómetra activo y un usuario inactivo (se crea una vez). */
    static String slug;

    @Autowired
    MockMvc mvc;
    @Autowired
    JdbcTemplate jdbc;

    /**
     * JUnit makes a new instance for each test method, so the static slug is what lets every test
     * share one tenant. The tenant, its admin login and two users are created only while slug is
     * still null.
     */
    String optica() throws Exception {
        if (slug == null) {
            String s = ControlSaasTest.nuevaOptica(mvc, ControlSaasTest.control(mvc), jdbc, false, false).slug();
            MockHttpSession admin = PlataformaTest.login(mvc, s, "admin", "SoftOptica7d");
            // Each row holds the name (also used as username), the role and the "activo" flag:
            // "opto" is created active and "baja" inactive.
            for (String[] u : new String[][] {{"opto", "OPTOMETRA", "1"}, {"baja", "RECEPCION", "0"}}) {
                mvc.perform(post("/" + s + "/usuarios/guardar").session(admin).param("nombre", u[0])
                                .param("username", u[0]).param("password", "clave").param("rol", u[1]).param("activo", u[2]))
                        .andExpect(flash().attributeExists("mensaje"));
            }
            // slug is set only after both users were saved with a flash "mensaje". If a save
            // fails, the next test starts again with a brand new tenant.
            slug = s;
        }
        return slug;
    }

    @Test
    void rutasBajoElSlugConservanSuPrefijo() throws Exception {
        String s = optica();
        // An anonymous request is sent to the login page of the same tenant, as an absolute
        // localhost URL.
        mvc.perform(get("/" + s + "/dashboard")).andExpect(redirectedUrl("http://localhost/" + s + "/login"));
        MockHttpSession admin = PlataformaTest.login(mvc, s, "admin", "SoftOptica7d");
        // The slug is sent in upper case and the page still loads. The links it renders carry the
        // slug as it was registered, not the upper-case form from the request.
        mvc.perform(get("/" + s.toUpperCase() + "/dashboard").session(admin))
                .andExpect(content().string(Matchers.containsString("href=\"/" + s + "/pacientes\"")));
    }

    @Test
    void planModuloNiegaAlAnonimoElModuloQueElPlanNoTiene() throws Exception {
        // The request has no session, yet it gets a 403 whose reason names the plan. The plan
        // check therefore applies before any login is needed.
        mvc.perform(post("/" + optica() + "/portal/acceder")).andExpect(status().isForbidden())
                .andExpect(status().reason("Tu plan no incluye el módulo Portal paciente."));
    }

    @Test
    void permisoInterceptorDevuelveAlDashboardSinElPermisoDelRol() throws Exception {
        String s = optica();
        MockHttpSession opto = PlataformaTest.login(mvc, s, "opto", "clave");
        // The OPTOMETRA role has no permission for the backup page, so it is sent back to the
        // dashboard with a flash error rather than a 403.
        mvc.perform(get("/" + s + "/admin/backup").session(opto))
                .andExpect(redirectedUrl("/" + s + "/dashboard"))
                .andExpect(flash().attribute("error", Matchers.startsWith("No tienes permiso")));
        // The same session still gets 200 from the patient search API, so the role keeps its other
        // routes.
        mvc.perform(get("/" + s + "/api/pacientes/buscar-cc").param("cc", "1").session(opto)).andExpect(status().isOk());
    }

    @Test
    void usuarioInactivoNoEntra() throws Exception {
        // optica() runs before slug is read in the expected URL, so slug is set by then. The right
        // password still ends on login?error=true because the user is inactive.
        mvc.perform(post("/" + optica() + "/login").param("username", "baja").param("password", "clave"))
                .andExpect(redirectedUrl("/" + slug + "/login?error=true"));
    }

    @Test
    void probadorSinTokenYPortalSinSesionVanASusAccesos() throws Exception {
        // This relies on a tenant "cristal" with admin/1234 already being in the database;
        // optica() does not create it.
        MockHttpSession admin = PlataformaTest.login(mvc, "cristal", "admin", "1234");
        // An admin session without a probador token is sent to the probador access page.
        mvc.perform(get("/cristal/probador").session(admin)).andExpect(redirectedUrl("/cristal/probador/acceso"));
        // Without any session, a portal page redirects to the portal login instead of the staff
        // login.
        mvc.perform(get("/cristal/portal/inicio")).andExpect(redirectedUrl("/cristal/portal/login"));
    }
}
