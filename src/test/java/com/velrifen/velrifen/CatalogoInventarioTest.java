/*
 * Integration tests for the catalog, inventory and purchasing screens of the "cristal" tenant.
 * Each test logs in as that tenant's admin before it runs, drives the endpoints through MockMvc
 * with that session, and then checks the stored result through the repositories or raw JDBC. The
 * static helpers log into the /control panel, create and provision a new tenant, and create a
 * frame model with one variant per color through the real form. Product codes come from
 * System.nanoTime and tenant slugs from a random UUID, so repeated runs against the same database
 * don't collide. The photo test is the one exception to MockMvc: it sends real HTTP requests to
 * the random port.
 */
package com.velrifen.velrifen;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.flash;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.velrifen.velrifen.model.catalogo.Producto;
import com.velrifen.velrifen.repository.catalogo.ProductoRepository;
import com.velrifen.velrifen.repository.catalogo.ProveedorRepository;
import com.velrifen.velrifen.repository.saas.PlanSaasRepository;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** Catálogo, inventario, compras y las reglas de stock de InventarioService. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class CatalogoInventarioTest {

    /**
     * Catalog base path of the "cristal" tenant; most routes in these tests are this prefix plus a
     * product id and an action.
     */
    static final String C = "/cristal/ventas/catalogo";

    @Autowired MockMvc mvc;
    @Autowired ProductoRepository productos;
    @Autowired ProveedorRepository proveedores;
    @Autowired PlanSaasRepository planes;
    @Autowired JdbcTemplate jdbc;
    /**
     * Injected because the context starts on a random port; only the photo test uses it, to build
     * its real HTTP URLs.
     */
    @LocalServerPort int puerto;

    /**
     * Replaced before every test, so no test reuses another test's authenticated session.
     */
    MockHttpSession s;

    @BeforeEach
    void ingresar() throws Exception {
        s = PlataformaTest.login(mvc, "cristal", "admin", "1234");
    }

    /** Ingresa al panel /control como PROGRAMADOR. */
    static MockHttpSession control(MockMvc mvc) throws Exception {
        MockHttpSession c = new MockHttpSession();
        // Every /control request in this class carries csrf(), unlike the tenant routes. The login
        // response is not checked, so a failed login only shows up in later calls made with this
        // session.
        mvc.perform(post("/control/login").session(c).with(csrf()).param("username", "softoptica").param("password", "CHANGE_ME"));
        return c;
    }

    /** Alta y provisión en /control de una óptica «cat…» con el plan dado; devuelve {url en /control, slug}. */
    static String[] optica(MockMvc mvc, MockHttpSession control, long planId) throws Exception {
        // "cat" plus the first 8 characters of a random UUID gives an 11-character slug that is
        // unique per call.
        String slug = "cat" + UUID.randomUUID().toString().substring(0, 8);
        // The redirect after saving is the tenant's page inside /control. It serves as the base
        // for /provisionar here and for /plan later.
        String url = mvc.perform(post("/control/opticas/guardar").session(control).with(csrf()).param("slug", slug)
                .param("nombreComercial", "Óptica " + slug).param("planId", "" + planId))
                .andReturn().getResponse().getRedirectedUrl();
        // Provisioning is a separate step after saving; the traspaso test logs into the new slug
        // only after this call.
        mvc.perform(post(url + "/provisionar").session(control).with(csrf()));
        // Index 0 is the /control URL and index 1 is the slug; callers depend on this order.
        return new String[] {url, slug};
    }

    /** Crea por el formulario el modelo {@code codigo} con una variante por par color/stock. */
    static void modelo(MockMvc mvc, MockHttpSession s, String slug, String codigo, String... colorStock)
            throws Exception {
        // Every model gets price 100000 and cost 40000; the CSV test relies on the export showing
        // "100000.00".
        MockHttpServletRequestBuilder r = post("/" + slug + "/ventas/catalogo/guardar").session(s)
                .param("codigo", codigo).param("nombre", "Montura " + codigo).param("tipo", "MONTURAS")
                .param("precio", "100000").param("precioCosto", "40000");
        // The varargs are read in pairs: even index is the color, odd index is the stock, so an
        // odd count throws ArrayIndexOutOfBoundsException. Each pair adds one value to the
        // repeated formaCodigo, colorCodigo and colorStock parameters, so the server receives
        // parallel lists aligned by position; ("NEGRO","5") yields one variant.
        for (int i = 0; i < colorStock.length; i += 2) {
            r.param("formaCodigo", "").param("colorCodigo", colorStock[i]).param("colorStock", colorStock[i + 1]);
        }
        // Asserting the redirect back to the catalog list makes a rejected form fail the test
        // right here.
        mvc.perform(r).andExpect(redirectedUrl("/" + slug + "/ventas/catalogo"));
    }

    /**
     * Only active variants that share the model code, sorted by color. The order assertions below
     * (AZUL, NEGRO, ROJO) depend on this sort.
     */
    private List<Producto> variantes(String codigo) {
        return productos.findByActivoTrueAndCodigoIgnoreCaseOrderByCodigoColorAscNombreAsc(codigo);
    }

    /**
     * Unique for each call within one JVM, so each test works on its own model.
     */
    private String codigo() {
        return "CAT" + System.nanoTime();
    }

    @Test
    void modeloConTresColoresSeEditaAmpliaEtiquetaYDesactiva() throws Exception {
        // The new-product form must render the same colorCodigo field that modelo posts.
        mvc.perform(get(C + "/nuevo").session(s)).andExpect(status().isOk())
                .andExpect(content().string(Matchers.containsString("name=\"colorCodigo\"")));
        String cod = codigo();
        // The trailing empty pair adds a blank color row; the test expects it to be ignored,
        // leaving three variants.
        modelo(mvc, s, "cristal", cod, "AZUL", "3", "NEGRO", "5", "ROJO", "1", "", "");
        List<Producto> vs = variantes(cod);
        assertThat(vs).extracting(Producto::getCodigoColor).containsExactly("AZUL", "NEGRO", "ROJO");
        // Stocks follow the color order: AZUL 3, NEGRO 5, ROJO 1.
        assertThat(vs).extracting(Producto::getStock).containsExactly(3, 5, 1);
        mvc.perform(get(C).session(s).param("q", cod))
                .andExpect(content().string(Matchers.containsString("NEGRO")));

        // Index 0 is AZUL because variantes sorts by color.
        Long azul = vs.get(0).getId();
        mvc.perform(get(C + "/" + azul + "/editar").session(s))
                .andExpect(content().string(Matchers.containsString("ROJO")));
        // The price is sent with a decimal comma. The assertion below expects it stored as
        // 110000.50.
        mvc.perform(multipart(C + "/" + azul + "/actualizar").session(s).param("codigo", cod)
                        .param("codigoColor", "AZUL").param("nombre", "Montura Azul").param("tipo", "MONTURAS")
                        .param("precio", "110000,50").param("stock", "4").param("activo", "true"))
                .andExpect(flash().attribute("mensajeExito", "Producto actualizado correctamente."));
        assertThat(productos.findById(azul).orElseThrow().getPrecio()).isEqualByComparingTo("110000.50");

        // The redirect target of anadir-color is kept. Later its "editar" segment is swapped for
        // "eliminar" to deactivate the product behind it.
        String url = mvc.perform(post(C + "/" + azul + "/anadir-color").session(s)
                        .param("codigoColor", "VERDE").param("stock", "2"))
                .andExpect(flash().attribute("mensajeExito", Matchers.startsWith("Variante «VERDE» creada")))
                .andReturn().getResponse().getRedirectedUrl();
        // Three original colors plus VERDE.
        assertThat(variantes(cod)).hasSize(4);
        mvc.perform(get(C + "/" + azul + "/etiqueta").session(s))
                .andExpect(content().string(Matchers.containsString(cod)));
        mvc.perform(post(C + "/" + azul + "/regenerar-codigo").session(s));
        // Regenerating gives AZUL a new code, so it no longer belongs to this model's code.
        assertThat(productos.findById(azul).orElseThrow().getCodigo()).isNotEqualTo(cod);
        mvc.perform(post(url.replace("editar", "eliminar")).session(s)).andExpect(flash().attribute("mensajeExito", "Producto desactivado del catálogo."));
        // AZUL left the list when its code was regenerated, and the product behind the saved
        // redirect was deactivated; only NEGRO and ROJO remain active under the original code.
        assertThat(variantes(cod)).extracting(Producto::getCodigoColor).containsExactly("NEGRO", "ROJO");
    }

    @Test
    void csvIdaYVueltaYApisDeEscaneoYBusqueda() throws Exception {
        String cod = codigo();
        modelo(mvc, s, "cristal", cod, "NEGRO", "5", "ROJO", "1");
        // A model code shared by two variants makes the scan report multiple matches and list
        // both.
        mvc.perform(get(C + "/api/escaneo").session(s).param("c", cod))
                .andExpect(jsonPath("$.multiples").value(true)).andExpect(jsonPath("$.variantes.length()").value(2));
        mvc.perform(get(C + "/api/escaneo").session(s).param("c", "NO-EXISTE"))
                .andExpect(jsonPath("$.encontrado").value(false));
        // The search is filtered by text and type; the first entry is expected to carry NEGRO's
        // stock of 5.
        mvc.perform(get(C + "/api/productos").session(s).param("q", cod).param("tipo", "MONTURAS"))
                .andExpect(jsonPath("$[0].codigo").value(cod)).andExpect(jsonPath("$[0].stock").value(5));

        String csv = mvc.perform(get(C + "/exportar-csv").session(s))
                .andExpect(header().string("Content-Disposition", "attachment; filename=catalogo-productos.csv"))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        // Keeps the header line (the one mentioning codigoForma) and this model's rows, raises the
        // price by replacing "100000.00" with "120000", and appends a new VERDE row with stock 2.
        // Re-importing that text should report 1 created (VERDE) and 2 updated (NEGRO, ROJO).
        String mio = csv.lines().filter(l -> l.startsWith(cod) || l.contains("codigoForma"))
                .map(l -> l.replace("100000.00", "120000")).collect(Collectors.joining("\n"))
                + "\n" + cod + ";;VERDE;Montura " + cod + ";MONTURAS;120000;;2;;\n";
        mvc.perform(multipart(C + "/importar-csv").file(new MockMultipartFile("archivo", "c.csv", "text/csv",
                        mio.getBytes(StandardCharsets.UTF_8))).session(s))
                .andExpect(flash().attribute("mensajeExito", "Importación: 1 creados, 2 actualizados, 0 errores."));
        // The import changed the price of all three variants.
        assertThat(variantes(cod)).extracting(p -> p.getPrecio().intValue()).containsOnly(120000);
        // Existing stocks are unchanged by the import, and VERDE sorts last with its stock of 2.
        assertThat(variantes(cod)).extracting(Producto::getStock).containsExactly(5, 1, 2);

        // The first row ends in a quoted field that contains a newline, and the second row stops
        // after the price. Two created and zero errors means the quoted newline did not start a
        // new record and the short row was accepted.
        String multilinea = cod + "-L;;Montura L;MONTURAS;4000;;;;\"uno\ndos\"\n" + cod + "-M;;Montura M;MONTURAS;5000\n";
        mvc.perform(multipart(C + "/importar-csv").file(new MockMultipartFile("archivo", "m.csv", "text/csv",
                        multilinea.getBytes(StandardCharsets.UTF_8))).session(s))
                .andExpect(flash().attribute("mensajeExito", "Importación: 2 creados, 0 actualizados, 0 errores."));
        // The quotes are removed and the embedded newline is kept in the description.
        assertThat(variantes(cod + "-L")).extracting(Producto::getDescripcion).containsExactly("uno\ndos");
    }

    @Test
    void csvConUnaFilaRechazadaGuardaLasDemas() throws Exception {
        String cod = codigo();
        // Three independent rows where the middle one has a negative price. The expected flash
        // shows that the valid rows are still saved, and that the error is reported by line number
        // under mensajeError.
        String csv = cod + "-A;;Montura A;MONTURAS;1000\n" + cod + "-B;;Montura B;MONTURAS;-5\n" + cod + "-C;;Montura C;MONTURAS;3000\n";
        mvc.perform(multipart(C + "/importar-csv").file(new MockMultipartFile("archivo", "c.csv", "text/csv",
                        csv.getBytes(StandardCharsets.UTF_8))).session(s))
                .andExpect(flash().attribute("mensajeError", "Importación: 2 creados, 0 actualizados, 1 errores. "
                        + "Línea 2: El precio debe ser mayor o igual a cero."));
        assertThat(variantes(cod + "-A")).hasSize(1);
        assertThat(variantes(cod + "-C")).hasSize(1);
    }

    /** Por Tomcat real: MultipartFile.transferTo(File) relativo va a su carpeta temporal, no a la del programa. */
    @Test
    void fotoDeProductoSeGuardaYSeSirve() throws Exception {
        // The multipart boundary includes the unique code, so it cannot appear inside the field
        // values.
        String base = "http://localhost:" + puerto, cod = codigo(), limite = "----foto" + cod;
        // The CookieManager keeps the session cookie from the form login, so the following upload
        // and download are authenticated.
        HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        http.send(HttpRequest.newBuilder(URI.create(base + "/cristal/login")).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("username=admin&password=1234")).build(), HttpResponse.BodyHandlers.discarding());
        ByteArrayOutputStream png = new ByteArrayOutputStream(), cuerpo = new ByteArrayOutputStream();
        // An in-memory 2x2 PNG; its exact bytes are compared with what the server later serves.
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        // Each text field is written as its own form-data part, with CRLF line endings as
        // multipart requires.
        for (String[] campo : new String[][] {{"codigo", cod}, {"nombre", "Montura " + cod}, {"tipo", "MONTURAS"}, {"precio", "1000"}}) {
            cuerpo.writeBytes(("--" + limite + "\r\nContent-Disposition: form-data; name=\"" + campo[0] + "\"\r\n\r\n"
                    + campo[1] + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        // The file part is named "foto" and declares image/png.
        cuerpo.writeBytes(("--" + limite + "\r\nContent-Disposition: form-data; name=\"foto\"; filename=\"f.png\"\r\n"
                + "Content-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        cuerpo.writeBytes(png.toByteArray());
        // The closing delimiter is the boundary followed by "--".
        cuerpo.writeBytes(("\r\n--" + limite + "--\r\n").getBytes(StandardCharsets.UTF_8));
        // The response is discarded; success is judged by the fotoUrl stored on the new variant.
        http.send(HttpRequest.newBuilder(URI.create(base + C + "/guardar")).header("Content-Type", "multipart/form-data; boundary=" + limite)
                .POST(HttpRequest.BodyPublishers.ofByteArray(cuerpo.toByteArray())).build(), HttpResponse.BodyHandlers.discarding());
        String foto = variantes(cod).get(0).getFotoUrl();
        assertThat(foto).startsWith("/uploads/productos/");
        // Downloading the stored URL must return the same bytes that were uploaded, which shows
        // that the write location and the serving path agree.
        assertThat(http.send(HttpRequest.newBuilder(URI.create(base + foto)).build(), HttpResponse.BodyHandlers.ofByteArray()).body())
                .isEqualTo(png.toByteArray());
    }

    @Test
    void inventarioMovimientoInformesYExportaciones() throws Exception {
        String cod = codigo();
        modelo(mvc, s, "cristal", cod, "NEGRO", "5");
        Long id = variantes(cod).get(0).getId();
        // AJUSTE treats cantidad as the counted stock, so the stock goes from 5 to 2, as asserted
        // below.
        mvc.perform(post(C + "/" + id + "/movimiento").session(s).param("motivo", "AJUSTE")
                        .param("cantidad", "2").param("notas", "conteo"))
                .andExpect(redirectedUrl(C + "/inventario"))
                .andExpect(flash().attribute("mensajeExito", "Movimiento de inventario registrado."));
        // A zero quantity is rejected and leaves the stock at 2.
        mvc.perform(post(C + "/" + id + "/movimiento").session(s).param("motivo", "MERMA").param("cantidad", "0"))
                .andExpect(flash().attribute("mensajeError", "La cantidad debe ser mayor a cero."));
        assertThat(productos.findById(id).orElseThrow().getStock()).isEqualTo(2);
        mvc.perform(get(C + "/inventario").session(s).param("productoId", "" + id).param("motivo", "AJUSTE"))
                .andExpect(content().string(Matchers.containsString("conteo")));
        mvc.perform(get(C + "/inventario/movimientos/pdf").session(s).param("productoId", "" + id))
                .andExpect(content().contentType("application/pdf"));
        // The expected Excel row has 3;5;2, which matches a change of 3 from the previous stock of
        // 5 to the counted 2.
        mvc.perform(get(C + "/inventario/movimientos/excel").session(s).param("productoId", "" + id))
                .andExpect(content().string(Matchers.containsString("Ajuste por conteo físico;3;5;2")));
        // The three report types are only checked to render with status 200.
        for (String tipo : List.of("bajo", "valoracion", "sin-movimiento")) {
            mvc.perform(get(C + "/inventario/reportes").session(s).param("tipo", tipo)).andExpect(status().isOk());
        }
    }

    @Test
    void traspasoEntreDosSucursalesCuandoElPanelActivaElModulo() throws Exception {
        MockHttpSession c = control(mvc);
        // The new tenant starts on the PREMIUM plan, which the first traspaso shows lacks the
        // Sucursales module.
        String[] o = optica(mvc, c, planes.findByCodigo("PREMIUM").orElseThrow().getId());
        String b = "/" + o[1];
        MockHttpSession a = PlataformaTest.login(mvc, o[1], "admin", "SoftOptica7d");
        // The traspaso paths use product id 1; this relies on T1 being the first product in the
        // freshly provisioned tenant.
        modelo(mvc, a, o[1], "T1", "NEGRO", "5");
        mvc.perform(post(b + "/ventas/catalogo/1/traspaso").session(a).param("sucursalDestinoId", "2")
                        .param("cantidad", "1"))
                .andExpect(flash().attribute("mensajeError", "El módulo Sucursales no está activo."));

        // The plan is created only if it is missing, so repeated runs reuse it. It enables
        // catalog, accounting and branches, with up to 3 branches.
        if (planes.findByCodigo("CAT-SUCURSALES").isEmpty()) {
            mvc.perform(post("/control/planes/guardar").session(c).with(csrf()).param("codigo", "CAT-SUCURSALES")
                    .param("nombre", "Sucursales (pruebas)").param("moduloCatalogo", "true")
                    .param("moduloContabilidad", "true").param("moduloSucursales", "true").param("sucursalesMax", "3"));
        }
        // Moves the tenant to that plan through its /control page.
        mvc.perform(post(o[0] + "/plan").session(c).with(csrf())
                .param("planId", "" + planes.findByCodigo("CAT-SUCURSALES").orElseThrow().getId()));
        mvc.perform(post(b + "/sucursales/guardar").session(a).param("nombre", "Norte").param("activa", "1"))
                .andExpect(flash().attribute("ok", "Sucursal guardada."));
        mvc.perform(get(b + "/ventas/catalogo/inventario").session(a))
                .andExpect(content().string(Matchers.containsString(">Norte</option>")));
        // Tenant data lives in the schema softoptica_<slug>; Norte's id is read there to use as
        // the destination.
        String norte = jdbc.queryForObject("SELECT id FROM softoptica_" + o[1] + ".sucursal WHERE nombre = 'Norte'",
                String.class);
        // Moves 3 of the 5 units to Norte.
        mvc.perform(post(b + "/ventas/catalogo/1/traspaso").session(a).param("sucursalDestinoId", norte)
                        .param("cantidad", "3"))
                .andExpect(flash().attribute("mensajeExito", "Traspaso registrado entre sucursales."));
        // Switches the session's active branch to Norte before reading stock.
        mvc.perform(post(b + "/sucursales/activa").session(a).param("sucursalId", norte));
        // The Norte view shows 3 in stock and a total of 5 across branches.
        mvc.perform(get(b + "/ventas/catalogo/api/productos").session(a))
                .andExpect(jsonPath("$[0].stock").value(3)).andExpect(jsonPath("$[0].stockTotal").value(5));
        mvc.perform(get(b + "/ventas/catalogo/inventario").session(a)).andExpect(status().isOk());
        // The product row still holds 5, so the traspaso moved stock between branches without
        // changing the total. The query returns a single value because the tenant has one product.
        assertThat(jdbc.queryForObject("SELECT stock FROM softoptica_" + o[1] + ".producto", Integer.class))
                .isEqualTo(5);
    }

    @Test
    void stockTrasCadaMotivoYMovimientosRechazados() throws Exception {
        String cod = codigo();
        modelo(mvc, s, "cristal", cod, "NEGRO", "5");
        String api = C + "/api/" + variantes(cod).get(0).getId() + "/movimiento";
        // Each case is motive, quantity and expected result: digits mean the new stock, text means
        // the start of an error message. The cases run in order on the same product: 5+3=8, +1=9,
        // −2=7, −1=6, AJUSTE sets 10 and then 0, a repeated AJUSTE 0 is refused, RECEPCION 0 is
        // refused, MERMA 1 fails with stock 0, a negative count is refused, and TRASPASO is
        // redirected to its own function.
        String[][] casos = {
                {"RECEPCION", "3", "8"}, {"DEVOLUCION_CLIENTE", "1", "9"}, {"MERMA", "2", "7"},
                {"DEVOLUCION_PROVEEDOR", "1", "6"}, {"AJUSTE", "10", "10"}, {"AJUSTE", "0", "0"},
                {"AJUSTE", "0", "El stock contado coincide con el actual; no hay cambio que registrar."},
                {"RECEPCION", "0", "La cantidad debe ser mayor a cero."},
                {"MERMA", "1", "Stock insuficiente"},
                {"AJUSTE", "-1", "El stock contado debe ser mayor o igual a cero."},
                {"TRASPASO", "1", "Use la función de traspaso para mover stock entre sedes."}};
        for (String[] c : casos) {
            String json = mvc.perform(post(api).session(s).param("motivo", c[0]).param("cantidad", c[1]))
                    .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
            // The trailing comma in "stock":N, keeps a stock of 1 from matching 10.
            assertThat(json).as(c[0] + " " + c[1])
                    .contains(c[2].matches("\\d+") ? "\"stock\":" + c[2] + "," : "\"mensaje\":\"" + c[2]);
        }
    }

    @Test
    void compraACreditoPagadaEnDosPartesYProveedores() throws Exception {
        // The nanoTime suffix makes the supplier name unique, so the later findAll filter finds
        // exactly this one.
        String nombre = "Proveedor " + System.nanoTime();
        mvc.perform(post("/cristal/ventas/compras/proveedores/guardar").session(s).param("nombre", nombre)
                        .param("nit", "900123"))
                .andExpect(flash().attribute("mensajeExito", "Proveedor «" + nombre + "» guardado."));
        mvc.perform(get("/cristal/ventas/compras/proveedores").session(s))
                .andExpect(content().string(Matchers.containsString(nombre)));
        Long prov = proveedores.findAll().stream().filter(p -> nombre.equals(p.getNombre())).findFirst()
                .orElseThrow().getId();
        String cod = codigo();
        modelo(mvc, s, "cristal", cod, "NEGRO", "1");
        Long id = variantes(cod).get(0).getId();
        mvc.perform(get("/cristal/ventas/compras/nueva").session(s)).andExpect(status().isOk());

        // Each line parameter is sent twice, the second time blank; the blank row is expected to
        // be ignored. 4 units × 25000 gives a credit of 100000.
        String url = mvc.perform(post("/cristal/ventas/compras/guardar").session(s).param("proveedorId", "" + prov)
                        .param("numeroFactura", "F-1").param("formaPago", "CREDITO").param("metodoPago", "TRANSFERENCIA")
                        .param("productoId", "" + id, "").param("cantidad", "4", "").param("costoUnitario", "25000", ""))
                .andExpect(flash().attribute("mensajeExito", Matchers.endsWith("a crédito de proveedor (pendiente de pago).")))
                .andReturn().getResponse().getRedirectedUrl();
        // Stock 1 + 4 = 5, so stock enters on a credit purchase before it is paid.
        assertThat(productos.findById(id).orElseThrow().getStock()).isEqualTo(5);
        // 100000 − 60000 leaves 40000 pending, which the detail page shows next.
        mvc.perform(post(url + "/pagar").session(s).param("metodoPago", "TRANSFERENCIA").param("importe", "60000"))
                .andExpect(flash().attribute("mensajeExito", "Abono registrado en tesorería. Queda saldo pendiente."));
        mvc.perform(get(url).session(s)).andExpect(content().string(Matchers.containsString("40000.00")));
        // 50000 exceeds the 40000 pending balance and is rejected.
        mvc.perform(post(url + "/pagar").session(s).param("metodoPago", "NEQUI").param("importe", "50000"))
                .andExpect(flash().attribute("mensajeError", "El abono supera el saldo pendiente (40000.00)."));
        // CREDITO cannot be used as a way to pay the supplier.
        mvc.perform(post(url + "/pagar").session(s).param("metodoPago", "CREDITO"))
                .andExpect(flash().attribute("mensajeError", "Método de pago no válido para pagar al proveedor."));
        // Without an importe, the remaining 40000 is paid and the invoice is settled.
        mvc.perform(post(url + "/pagar").session(s).param("metodoPago", "NEQUI"))
                .andExpect(flash().attribute("mensajeExito", "Factura liquidada. Pago registrado en tesorería."));
        // A settled purchase refuses further payments.
        mvc.perform(post(url + "/pagar").session(s).param("metodoPago", "NEQUI"))
                .andExpect(flash().attribute("mensajeError", "Esta compra no tiene crédito pendiente."));
        mvc.perform(get("/cristal/ventas/compras").session(s))
                .andExpect(content().string(Matchers.containsString("PAGADA")));

        // A credit purchase without proveedorId is rejected.
        mvc.perform(post("/cristal/ventas/compras/guardar").session(s).param("formaPago", "CREDITO")
                        .param("productoId", "" + id).param("cantidad", "1"))
                .andExpect(flash().attribute("mensajeError", "Para crédito de proveedor indique el proveedor."));
        // After deactivation, the supplier disappears from the list.
        mvc.perform(post("/cristal/ventas/compras/proveedores/" + prov + "/desactivar").session(s));
        mvc.perform(get("/cristal/ventas/compras/proveedores").session(s))
                .andExpect(content().string(Matchers.not(Matchers.containsString(nombre))));
    }
}
