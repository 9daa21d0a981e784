/*
 * Drives the sync endpoints under /{slug}/api/sync through MockMvc against the full Spring
 * context, checking results in the HTTP responses and directly in the optica's softoptica_<slug>
 * schema through JdbcTemplate. Opticas are created fresh with the ControlSaasTest helpers so each
 * test's data stays apart. Requests carry the sync token header built by json(), plus a tenant or
 * machine header where scoping is tested. The license test depends on call order: claim before
 * authorization, authorize, claim again, verify, suspend, verify again.
 */
package com.velrifen.velrifen;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.UUID;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** API de sincronización nube ↔ SoftOptica Local /api/sync/*. */
@SpringBootTest
@AutoConfigureMockMvc
class SyncApiTest {

    /**
     * Sync token value the tests expect the server to accept; the license test also expects
     * reclamar to hand this same value back as syncToken once the PC is authorized.
     */
    static final String TOKEN = "token-sync-pruebas";

    @Autowired
    MockMvc mvc;
    @Autowired
    JdbcTemplate jdbc;

    /**
     * Adds the sync token header, JSON content type and body, and returns the same builder so
     * callers can chain more headers such as the tenant.
     */
    static MockHttpServletRequestBuilder json(MockHttpServletRequestBuilder b, String token, String cuerpo) {
        return b.header("X-SoftOptica-Sync-Token", token).contentType("application/json").content(cuerpo);
    }

    @Test
    void pushCreaPacienteYVentaEnLaOpticaDelTokenYElSnapshotLosDevuelve() throws Exception {
        // Only the slug is kept; it names both the URL prefix and the softoptica_<slug> schema
        // queried below.
        String slug = ControlSaasTest.nuevaOptica(mvc, ControlSaasTest.control(mvc), jdbc, false, false).slug();
        // The nanoTime suffix keeps the patient's cc unique between runs, so the count and the
        // containsString checks only match this test's data.
        String cc = "CC" + System.nanoTime();
        // The sale JSON travels as a string inside payloadJson, so its quotes are escaped twice:
        // \\\" in the source becomes \" in the outer JSON, which decodes to a plain quote inside
        // payloadJson. One line of 50000 paid with one cash payment of 50000 keeps the totals
        // consistent.
        String venta = "{\\\"edgeVentaId\\\":7,\\\"total\\\":50000,\\\"pacienteCc\\\":\\\"" + cc
                + "\\\",\\\"pacienteNombre\\\":\\\"Ana\\\",\\\"lineas\\\":[{\\\"descripcion\\\":\\\"Montura\\\","
                + "\\\"cantidad\\\":1,\\\"precioUnitario\\\":50000,\\\"subtotal\\\":50000}],"
                + "\\\"pagos\\\":[{\\\"metodo\\\":\\\"EFECTIVO\\\",\\\"importe\\\":50000}]}";
        mvc.perform(json(post("/" + slug + "/api/sync/push"), TOKEN, "{\"eventos\":[{\"eventoId\":\"" + UUID.randomUUID()
                        + "\",\"entidad\":\"VENTA\",\"operacion\":\"UPSERT\",\"payloadJson\":\"" + venta + "\"}]}")
                        .header("X-SoftOptica-Tenant", slug))
                .andExpect(jsonPath("$.ok").value(1));
        // The join proves the sale was stored against a patient found or created by cc, inside
        // this optica's own schema.
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM softoptica_" + slug + ".venta v JOIN softoptica_" + slug
                + ".paciente p ON p.id = v.paciente_id WHERE p.cc = ? AND v.total = 50000", Integer.class, cc)).isEqualTo(1);
        mvc.perform(get("/" + slug + "/api/sync/snapshot").header("X-SoftOptica-Sync-Token", TOKEN)
                        .header("X-SoftOptica-Tenant", slug))
                .andExpect(content().string(Matchers.containsString(cc)));
        // The cristal snapshot must not contain the new cc, so snapshot data is scoped by optica.
        mvc.perform(get("/cristal/api/sync/snapshot").header("X-SoftOptica-Sync-Token", TOKEN))
                .andExpect(content().string(Matchers.not(Matchers.containsString(cc))));
        // A PACIENTE event with an empty payload carries no cc and is expected to be rejected.
        String sinCc = "{\"eventos\":[{\"eventoId\":\"" + UUID.randomUUID()
                + "\",\"entidad\":\"PACIENTE\",\"operacion\":\"UPSERT\",\"payloadJson\":\"{}\"}]}";
        // The same eventoId is sent twice and both responses must count it as an error, so a
        // rejected event is not skipped as already applied when retried.
        for (int vez = 0; vez < 2; vez++) {
            mvc.perform(json(post("/" + slug + "/api/sync/push"), TOKEN, sinCc).header("X-SoftOptica-Tenant", slug))
                    .andExpect(jsonPath("$.err").value(1));
        }
        // Without a sync token these calls describe the server itself: it reports CLOUD mode, is
        // not an edge node, and a pull is not performed.
        mvc.perform(get("/" + slug + "/api/sync/estado")).andExpect(jsonPath("$.modo").value("CLOUD"));
        mvc.perform(post("/" + slug + "/api/sync/ahora")).andExpect(jsonPath("$.edge").value(false));
        mvc.perform(post("/" + slug + "/api/sync/pull")).andExpect(jsonPath("$.ok").value(false));
    }

    @Test
    void tokenDeSyncInvalidoRechazado() throws Exception {
        // Both a wrong token and an empty one get 401 on push.
        mvc.perform(json(post("/cristal/api/sync/push"), "malo", "{\"eventos\":[]}")).andExpect(status().isUnauthorized());
        mvc.perform(json(post("/cristal/api/sync/push"), "", "{\"eventos\":[]}")).andExpect(status().isUnauthorized());
        mvc.perform(get("/cristal/api/sync/snapshot").header("X-SoftOptica-Sync-Token", "malo"))
                .andExpect(status().isUnauthorized());
        // For license authorization the test checks the JSON motivo field rather than the HTTP
        // status.
        mvc.perform(json(post("/cristal/api/sync/licencia/autorizar"), "malo", "{\"machineId\":\"SO-X\"}"))
                .andExpect(jsonPath("$.motivo").value("TOKEN_INVALIDO"));
    }

    @Test
    void pcAutorizadoReclamaSuActivacionYSeVerificaHastaSuspenderlo() throws Exception {
        // Random slug so the license registration never collides with an earlier run.
        String slug = "ctl" + UUID.randomUUID().toString().substring(0, 8);
        mvc.perform(post("/control/licencias-locales/registrar-optica").session(ControlSaasTest.control(mvc)).with(csrf())
                .param("slug", slug));
        String pc = "{\"machineId\":\"SO-" + slug + "\",\"tenant\":\"" + slug + "\"}";
        String base = "/" + slug + "/api/sync/licencia/";
        // Claiming with an empty token before authorization is answered as pending.
        mvc.perform(json(post(base + "reclamar"), "", pc)).andExpect(jsonPath("$.motivo").value("PENDIENTE"));
        mvc.perform(json(post(base + "autorizar"), TOKEN, pc)).andExpect(jsonPath("$.ok").value(true));
        // After authorization, claiming returns the sync token and the tenant slug for that
        // machine.
        mvc.perform(json(post(base + "reclamar"), "", pc)).andExpect(jsonPath("$.syncToken").value(TOKEN))
                .andExpect(jsonPath("$.tenant").value(slug));
        mvc.perform(json(post(base + "verificar"), TOKEN, pc)).andExpect(jsonPath("$.ok").value(true));
        mvc.perform(json(post(base + "suspender"), TOKEN, pc)).andExpect(status().isOk());
        // Once suspended, verification fails with NODO_SUSPENDIDO even with the same valid token.
        mvc.perform(json(post(base + "verificar"), TOKEN, pc)).andExpect(jsonPath("$.motivo").value("NODO_SUSPENDIDO"));
        String otra = ControlSaasTest.nuevaOptica(mvc, ControlSaasTest.control(mvc), jdbc, false, false).slug();
        // The suspended machine id is refused with 401 on another optica's push, although the
        // token is valid.
        mvc.perform(json(post("/" + otra + "/api/sync/push"), TOKEN, "{\"eventos\":[]}")
                .header("X-SoftOptica-Machine-Id", "SO-" + slug)).andExpect(status().isUnauthorized());
    }
}
