/*
 * Spring Boot integration tests that drive the whole web stack through MockMvc. They cover public
 * pages and their redirects, staff login through a tenant's own login form, the authenticated
 * dashboard and logout, and how bare root paths are routed to a tenant. The static login helper is
 * also called from other test classes. Each call gets its own MockHttpSession, which carries the
 * authenticated state into every later request that passes it, so requests without it behave as
 * anonymous.
 */
package com.velrifen.velrifen;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;

/** Arranque, páginas públicas, ingreso del personal y enrutado por tenant. */
@SpringBootTest
@AutoConfigureMockMvc
class PlataformaTest {

    @Autowired
    MockMvc mvc;

    /** Ingresa con el formulario de /{slug}/login y devuelve la sesión. */
    static MockHttpSession login(MockMvc mvc, String slug, String usuario, String clave) throws Exception {
        // A fresh session per call keeps logins isolated. The expected redirect to the tenant's
        // dashboard makes the helper fail at once on bad credentials instead of handing back an
        // unauthenticated session.
        MockHttpSession session = new MockHttpSession();
        mvc.perform(post("/" + slug + "/login").session(session)
                        .param("username", usuario).param("password", clave))
                .andExpect(redirectedUrl("/" + slug + "/dashboard"));
        return session;
    }

    @Test
    void paginasPublicas() throws Exception {
        mvc.perform(get("/")).andExpect(status().isOk())
                .andExpect(content().string(Matchers.containsString("id=\"acceso\"")));
        // The old product path folds back into the home page.
        mvc.perform(get("/producto")).andExpect(redirectedUrl("/"));
        mvc.perform(get("/robots.txt")).andExpect(content().string(Matchers.containsString("Disallow: /control/")));
        mvc.perform(get("/sitemap.xml")).andExpect(content().string(Matchers.containsString("<urlset")));
        mvc.perform(get("/descargas/local")).andExpect(status().isOk());
        // Only the downloads page is served; asking for the setup archive path directly answers
        // 404.
        mvc.perform(get("/descargas/SoftOptica-Local-Setup.zip")).andExpect(status().isNotFound());
        mvc.perform(get("/contabilidad/pos")).andExpect(status().is3xxRedirection());
    }

    @Test
    void ingresoDelPersonalYDashboard() throws Exception {
        mvc.perform(get("/cristal/login")).andExpect(status().isOk());
        MockHttpSession session = login(mvc, "cristal", "admin", "1234");
        mvc.perform(get("/cristal/dashboard").session(session))
                .andExpect(status().isOk())
                .andExpect(content().string(Matchers.containsString("Citas de hoy")));
        mvc.perform(get("/cristal/inicio-erp").session(session)).andExpect(status().isOk());
        mvc.perform(get("/cristal/catalogo/nuevo").session(session)).andExpect(redirectedUrl("/cristal/ventas/catalogo/nuevo"));
        // Logout is a POST here, and any redirect is accepted, not a specific target.
        mvc.perform(post("/cristal/logout").session(session)).andExpect(status().is3xxRedirection());
    }

    @Test
    void claveErroneaVuelveAlIngresoConError() throws Exception {
        // No session is passed, so the failed login redirects to the same tenant's login page with
        // the error flag in the query string.
        mvc.perform(post("/cristal/login").param("username", "admin").param("password", "mala"))
                .andExpect(redirectedUrl("/cristal/login?error=true"));
    }

    @Test
    void rutasReservadasEnRaizVanACristal() throws Exception {
        // A reserved path at the root is rerouted under the cristal tenant. The follow-up request
        // without a session then reaches the login entry point, which answers with an absolute URL
        // rather than a relative one.
        mvc.perform(get("/dashboard")).andExpect(redirectedUrl("/cristal/dashboard"));
        mvc.perform(get("/cristal/dashboard"))
                .andExpect(redirectedUrl("http://localhost/cristal/login"));
    }
}
