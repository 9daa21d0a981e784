/*
 * Integration tests for the virtual try-on module of the cristal tenant, which stays locked until
 * a staff session unlocks it with a private token. That token is issued from the control panel for
 * named modules. The token helper issues it through a control-panel session, and the
 * PlataformaTest login helper supplies the staff session. Unlocking is kept in that staff session,
 * so every following request must reuse it. Once the module is open, the tests walk the page, the
 * frame and configuration JSON APIs, the frame admin panel and the weight settings, and they check
 * that foreign-module, revoked or unknown tokens keep everything closed.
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

import com.jayway.jsonpath.JsonPath;
import com.velrifen.velrifen.repository.saas.OpticaSaasRepository;

import java.util.List;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;

/** Probador virtual: acceso con el token privado del panel, página, panel y APIs JSON. */
@SpringBootTest
@AutoConfigureMockMvc
class ProbadorTest {

    /**
     * Base path of the module under the cristal tenant; every route in both tests is built on it.
     */
    static final String PR = "/cristal/probador";

    @Autowired MockMvc mvc;
    @Autowired OpticaSaasRepository opticas;

    /** El PROGRAMADOR genera en /control el token de cristal para los módulos dados. */
    private String token(MockHttpSession control, String modulos) throws Exception {
        // The generated token comes back only as the flash attribute tokenGenerado of the control
        // panel's redirect, so it is read from the flash map. If that attribute is absent, the
        // helper returns null.
        return (String) mvc.perform(post(url() + "/token-privado").session(control).with(csrf()).param("modulos", modulos))
                .andReturn().getFlashMap().get("tokenGenerado");
    }

    private String url() {
        // Looks up the cristal tenant's database id for the control-panel path; orElseThrow fails
        // the test at once if that tenant does not exist.
        return "/control/opticas/" + opticas.findBySlug("cristal").orElseThrow().getId();
    }

    @Test
    void tokenDelPanelAbreElProbadorSusApisYElPanel() throws Exception {
        String token = token(CatalogoInventarioTest.control(mvc), "probador");
        MockHttpSession s = PlataformaTest.login(mvc, "cristal", "admin", "1234");
        // Before unlocking, even an authenticated staff member is sent to the access page.
        mvc.perform(get(PR).session(s)).andExpect(redirectedUrl("/cristal/probador/acceso"));
        // The token is sent in lower case, so the test requires the unlock check to accept it
        // regardless of case.
        mvc.perform(post(PR + "/desbloquear").session(s).param("token", token.toLowerCase()))
                .andExpect(redirectedUrl(PR)).andExpect(flash().attributeExists("mensaje"));
        mvc.perform(get(PR).session(s)).andExpect(content().string(Matchers.containsString("id=\"monturas\"")));

        String frames = mvc.perform(get(PR + "/api/frames").session(s)).andReturn().getResponse().getContentAsString();
        // A JSONPath wildcard collects every frame's image path. The list must include a known
        // frame and hold at least 12 entries.
        List<String> imagenes = JsonPath.read(frames, "$[*].image");
        assertThat(imagenes).contains("/img/probador/frames/square-black.png").hasSizeGreaterThanOrEqualTo(12);
        // Images are fetched without a session, so each path has to be reachable publicly and
        // served as PNG.
        for (String img : imagenes) {
            mvc.perform(get(img)).andExpect(status().isOk()).andExpect(content().contentType(MediaType.IMAGE_PNG));
        }
        mvc.perform(get(PR + "/api/config").session(s)).andExpect(jsonPath("$.pesoForma").isNumber());
        mvc.perform(post(PR + "/api/sesion").session(s).contentType(MediaType.APPLICATION_JSON).content("{\"frame\":1}"))
                .andExpect(jsonPath("$.ok").value(true));

        // nanoTime makes the frame code unique, so it can be found later in the panel HTML and
        // checked for absence in the API output.
        String codigo = "CAT-" + System.nanoTime();
        mvc.perform(post(PR + "/panel/monturas").session(s).param("codigo", codigo).param("nombre", "Gata")
                        .param("forma", "cat-eye")
                        .param("imagenUrl", "/img/probador/frames/cat-eye-rose.png").param("frameWidthMm", "136").param("activo", "true"))
                .andExpect(flash().attribute("mensaje", "Montura guardada."));
        String panel = mvc.perform(get(PR + "/panel").session(s)).andReturn().getResponse().getContentAsString();
        // The panel lists frames only as HTML, so the new id is scraped. The text from the first
        // occurrence of the code onward is reduced to the digits of the first monturas/<id>/toggle
        // link after it, and (?s) lets the match span lines. If the code were missing, indexOf
        // would return -1 and substring would throw.
        String id = panel.substring(panel.indexOf(codigo)).replaceAll("(?s).*?monturas/(\\d+)/toggle.*", "$1");
        // Toggling the new active frame deactivates it, and inactive frames drop out of the frames
        // API.
        mvc.perform(post(PR + "/panel/monturas/" + id + "/toggle").session(s))
                .andExpect(flash().attribute("mensaje", "Montura desactivada."));
        mvc.perform(get(PR + "/api/frames").session(s)).andExpect(content().string(Matchers.not(Matchers.containsString(codigo))));
        mvc.perform(post(PR + "/panel/monturas/" + id + "/eliminar").session(s))
                .andExpect(flash().attribute("mensaje", "Montura eliminada."));

        // All five weights at zero are refused because their sum must be positive. The next post,
        // with 30+25+20+15+10 = 100 plus a shape-confidence threshold of 0.45, is accepted.
        mvc.perform(post(PR + "/panel/config").session(s).param("pesoForma", "0").param("pesoAnchura", "0")
                        .param("pesoProporcion", "0").param("pesoOjos", "0").param("pesoPreferencias", "0"))
                .andExpect(flash().attribute("error", "La suma de pesos debe ser mayor que cero"));
        mvc.perform(post(PR + "/panel/config").session(s).param("pesoForma", "30").param("pesoAnchura", "25")
                        .param("pesoProporcion", "20").param("pesoOjos", "15").param("pesoPreferencias", "10")
                        .param("umbralConfianzaForma", "0.45"))
                .andExpect(flash().attribute("mensaje", "Pesos del algoritmo actualizados."));
        // Reading the threshold back shows that the panel value reaches the config endpoint.
        mvc.perform(get(PR + "/api/config").session(s)).andExpect(jsonPath("$.umbralConfianzaForma").value(0.45));
    }

    @Test
    void sinTokenValidoElProbadorQuedaCerrado() throws Exception {
        // One control session is created and reused for issuing and revoking tokens.
        MockHttpSession c = CatalogoInventarioTest.control(mvc);
        MockHttpSession s = PlataformaTest.login(mvc, "cristal", "admin", "1234");
        // Until the module is unlocked, the panel and both APIs redirect to the access page, just
        // as the main page does.
        for (String ruta : List.of("/panel", "/api/frames", "/api/config")) {
            mvc.perform(get(PR + ruta).session(s)).andExpect(redirectedUrl("/cristal/probador/acceso"));
        }
        // A valid token issued for a different module is refused with an error flash.
        String otro = token(c, "agenda");
        mvc.perform(post(PR + "/desbloquear").session(s).param("token", otro))
                .andExpect(flash().attribute("error", Matchers.startsWith("Token inválido o inactivo")));
        String token = token(c, "probador");
        // Revoking on the control side invalidates the token generated just before it, so the
        // unlock attempt that follows falls back to the access page.
        mvc.perform(post(url() + "/token-privado/revocar").session(c).with(csrf()));
        mvc.perform(post(PR + "/desbloquear").session(s).param("token", token))
                .andExpect(redirectedUrl(PR + "/acceso"));
        // A well-formed token that was never issued is also sent back to the access page, and that
        // page itself stays reachable.
        mvc.perform(post(PR + "/desbloquear").session(s).param("token", "SOFT-AAAA-BBBB-CCCC"))
                .andExpect(redirectedUrl(PR + "/acceso"));
        mvc.perform(get(PR + "/acceso").session(s)).andExpect(status().isOk());
    }
}
