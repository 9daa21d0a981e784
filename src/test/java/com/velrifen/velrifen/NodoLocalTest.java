/*
 * Runs this application as the cloud on a free port chosen in advance, then starts a second copy
 * of the same application in EDGE mode. The second copy has an in-memory H2 database and points
 * its cloud URL and license checks at the first. The node is driven over real HTTP with a
 * cookie-keeping HttpClient, and the cloud's control panel through MockMvc. Each scheduler tick is
 * run by hand so the test decides when the node checks its license and syncs. It checks that a new
 * node stays locked until authorized, then pulls patients, pushes a POS sale, and locks again once
 * suspended.
 */
package com.velrifen.velrifen;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import com.velrifen.velrifen.model.Paciente;
import com.velrifen.velrifen.repository.PacienteRepository;
import com.velrifen.velrifen.sync.LicenciaLocalService;
import com.velrifen.velrifen.sync.SyncScheduler;
import com.velrifen.velrifen.sync.SyncService;

import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

/** SoftOptica Local (modo EDGE, H2) licenciado y sincronizado por esta nube en otro puerto. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
@AutoConfigureMockMvc
class NodoLocalTest {

    /**
     * The port is picked once, when the class loads, so the cloud's server.port and the license
     * URL it gives itself use the same number.
     */
    static final int PUERTO = puertoLibre();

    /**
     * These properties are read before the cloud context starts. DEFINED_PORT makes it listen on
     * PUERTO, and licencias-url sends license calls to itself.
     */
    @DynamicPropertySource
    static void nube(DynamicPropertyRegistry r) {
        r.add("server.port", () -> PUERTO);
        r.add("app.softoptica.licencias-url", () -> "http://localhost:" + PUERTO);
    }

    @Autowired
    MockMvc mvc;
    @Autowired
    PacienteRepository pacientes;
    @Autowired
    JdbcTemplate jdbc;

    static int puertoLibre() {
        // Binding to port 0 lets the system choose a free port; the socket is closed on return and
        // only the number is kept.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lo que un PC nuevo aún no tiene: su ID, su activación y sus ajustes escritos por el programa. */
    static void pcNuevo() throws Exception {
        // These relative paths are deleted in the working directory so the node starts with no
        // machine id, activation or written settings. deleteIfExists makes absent files harmless.
        for (String f : new String[] {"data/machine-id.txt", "data/softoptica-activacion.properties", "application-edge.properties"}) {
            Files.deleteIfExists(Path.of(f));
        }
    }

    static int enviar(HttpClient http, String url, String form) throws Exception {
        // Posts a form and returns only the status code, since the response body is discarded.
        return http.send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.discarding()).statusCode();
    }

    static String destino(HttpClient http, String url) throws Exception {
        // The client is built without a redirect policy, so HttpClient does not follow redirects.
        // The Location header shows where the node sends a request, and "" means there was no
        // redirect.
        return http.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.discarding())
                .headers().firstValue("Location").orElse("");
    }

    @Test
    void nodoBloqueadoHastaQueLaNubeLoAutorizaSincronizaVentasYSeBloqueaAlSuspenderlo() throws Exception {
        // The cc is unique for each run. The patient is saved in the cloud's database before the
        // node starts, so the node can only get it through a pull.
        String cc = "ND" + System.nanoTime();
        Paciente p = new Paciente();
        p.setCc(cc);
        p.setNombre("Nube");
        pacientes.save(p);
        // The files are cleared right before the node starts, so it sees itself as a new PC.
        pcNuevo();
        // The node takes a random port (0), EDGE mode, an empty sync token, sync turned on, and a
        // cloud URL aimed at the cloud's "cristal" tenant. It uses a MySQL-mode H2 database in
        // memory. try-with-resources shuts the node down at the end.
        try (ConfigurableApplicationContext nodo = new SpringApplicationBuilder(VelrifenApplication.class).run(
                "--server.port=0", "--app.softoptica.modo=EDGE", "--app.softoptica.sync-token=",
                "--app.softoptica.sync-enabled=true", "--app.softoptica.cloud-url=http://localhost:" + PUERTO + "/cristal",
                "--spring.datasource.url=jdbc:h2:mem:nodo;MODE=MySQL;DB_CLOSE_DELAY=-1", "--spring.datasource.username=sa",
                "--spring.jpa.database-platform=org.hibernate.dialect.H2Dialect")) {
            LicenciaLocalService licencia = nodo.getBean(LicenciaLocalService.class);
            SyncScheduler scheduler = nodo.getBean(SyncScheduler.class);
            // With port 0 the real port is only known after startup, from local.server.port.
            String base = "http://localhost:" + nodo.getEnvironment().getProperty("local.server.port");
            // The CookieManager keeps the session cookie from the login below, so every later
            // request to the node is authenticated.
            HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
            enviar(http, base + "/cristal/login", "username=admin&password=1234");

            // PC nuevo: bloqueado, muestra su ID y su solicitud llega a la nube; sin activar no baja datos
            String machineId = (String) licencia.resumenUi().get("machineId");
            // Before authorization the license is ESPERANDO and locked.
            assertThat(licencia.resumenUi()).containsEntry("estado", "ESPERANDO").containsEntry("bloqueada", true);
            // Both the dashboard and the POS redirect to /local/licencia.
            assertThat(destino(http, base + "/cristal/dashboard")).endsWith("/local/licencia");
            assertThat(destino(http, base + "/cristal/ventas/pos")).endsWith("/local/licencia");
            // The sync status API still answers while locked and includes a "licencia" entry.
            assertThat(http.send(HttpRequest.newBuilder(URI.create(base + "/cristal/api/sync/estado")).build(),
                    HttpResponse.BodyHandlers.ofString()).body()).contains("\"licencia\"");
            // The license page shows the node's machine id.
            assertThat(http.send(HttpRequest.newBuilder(URI.create(base + "/local/licencia")).build(),
                    HttpResponse.BodyHandlers.ofString()).body()).contains(machineId);
            // A pull refused before activation means the patient cannot be on the node yet.
            assertThat(nodo.getBean(SyncService.class).intentarPullDesdeNube()).containsEntry("ok", false);
            // The machine id shows up in the cloud's local licenses list, so the node's request
            // reached the cloud.
            MockHttpSession control = ControlSaasTest.control(mvc);
            mvc.perform(get("/control/licencias-locales").session(control))
                    .andExpect(content().string(Matchers.containsString(machineId)));

            // El PROGRAMADOR lo autoriza; en su siguiente ciclo el nodo se verifica, abre y baja los pacientes
            mvc.perform(post("/control/licencias-locales/autorizar").session(control).with(csrf())
                    .param("machineId", machineId).param("tenantSlug", "cristal"));
            // One tick runs the scheduler cycle inside the test. After it the license is OK, the
            // dashboard no longer redirects, the cloud's patient exists on the node and no initial
            // snapshot is still needed.
            scheduler.tick();
            assertThat(licencia.resumenUi()).containsEntry("estado", "OK").containsEntry("bloqueada", false);
            assertThat(destino(http, base + "/cristal/dashboard")).isEmpty();
            Paciente local = nodo.getBean(PacienteRepository.class).findByCc(cc).orElseThrow();
            assertThat(licencia.necesitaSnapshotInicial()).isFalse();

            // Venta en el POS del nodo → cola → nube, con su paciente
            enviar(http, base + "/cristal/ventas/caja/apertura", "montoInicial=0");
            enviar(http, base + "/cristal/ventas/pos/venta", "pacienteId=" + local.getId() + "&lineaDescripcion=Estuche"
                    + "&lineaTipo=ACCESORIOS&lineaCantidad=1&lineaPrecio=90000&pagoMetodo=EFECTIVO&pagoImporte=90000");
            // The next tick pushes the queued sale. The cloud must then hold exactly one 90000
            // sale for this run's cc, with notes starting "EDGE-VENTA:".
            scheduler.tick();
            assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM venta v JOIN paciente p ON p.id = v.paciente_id "
                    + "WHERE p.cc = ? AND v.total = 90000 AND v.notas LIKE 'EDGE-VENTA:%'", Integer.class, cc)).isEqualTo(1);

            // Suspendido en la nube: bloqueado en su siguiente verificación
            mvc.perform(post("/control/licencias-locales/suspender").session(control).with(csrf()).param("machineId", machineId));
            scheduler.tick();
            assertThat(licencia.resumenUi()).containsEntry("estado", "BLOQUEADA").containsEntry("bloqueada", true);
            assertThat(destino(http, base + "/cristal/dashboard")).endsWith("/local/licencia");
        } finally {
            // The files are removed again even if an assertion fails, so the next run also starts
            // as a new PC.
            pcNuevo();
        }
    }
}
