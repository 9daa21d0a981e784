/*
 * Walks the technician area of a PREMIUM optica through its lock, unlock and each destructive
 * action, using one admin session throughout. Setup builds a product model, opens the till,
 * records one sale and a manual cash income, so later steps have data to delete. Order matters:
 * reset-catalogo is refused before unlocking in the same session, the sale is deleted before
 * contabilidad is reset, and product 1 is deleted before the catalog reset.
 */
package com.velrifen.velrifen;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.flash;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;

import com.velrifen.velrifen.model.contabilidad.Venta;
import com.velrifen.velrifen.repository.saas.PlanSaasRepository;

import java.time.Year;
import java.util.List;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;

/** Zona técnico /admin/tecnico, en una óptica propia para no borrar datos de otras pruebas. */
@SpringBootTest
@AutoConfigureMockMvc
class TecnicoTest {

    @Autowired MockMvc mvc;
    @Autowired PlanSaasRepository planes;
    @Autowired JdbcTemplate jdbc;

    @Test
    void desbloquearBorrarVentaContabilidadProductoYCatalogo() throws Exception {
        // Element 1 of the array returned by the helper is used as the slug.
        String slug = CatalogoInventarioTest.optica(mvc, CatalogoInventarioTest.control(mvc),
                planes.findByCodigo("PREMIUM").orElseThrow().getId())[1];
        String t = "/" + slug + "/admin/tecnico";
        MockHttpSession s = PlataformaTest.login(mvc, slug, "admin", "SoftOptica7d");
        CatalogoInventarioTest.modelo(mvc, s, slug, "T1", "NEGRO", "5", "AZUL", "2");
        // Opens the till with zero before the POS sale is registered.
        mvc.perform(post("/" + slug + "/ventas/caja/apertura").session(s).param("montoInicial", "0"));
        mvc.perform(post("/" + slug + "/ventas/pos/venta").session(s).param("lineaDescripcion", "Montura T1")
                        .param("lineaTipo", "MONTURAS").param("lineaPrecio", "100000").param("lineaProductoId", "1")
                        .param("pagoMetodo", "EFECTIVO").param("pagoImporte", "100000"))
                .andExpect(flash().attribute("mensaje", Matchers.startsWith("Venta registrada")));
        // A manual income whose concept mentions a different invoice number; it is checked later
        // to survive deleting the sale.
        String otraFactura = "Abono FAC-" + Year.now() + "-00012";
        mvc.perform(post("/" + slug + "/contabilidad/caja/movimiento").session(s).param("tipo", "INGRESO_MANUAL")
                .param("importe", "5000").param("concepto", otraFactura).param("metodoPago", "EFECTIVO"));

        // The zone starts locked for a freshly logged-in session.
        mvc.perform(get(t).session(s)).andExpect(model().attribute("bloqueado", true));
        mvc.perform(post(t + "/reset-catalogo").session(s).param("confirmacion", "BORRAR CATALOGO"))
                .andExpect(flash().attribute("error", "Introduzca la contraseña de técnico."));
        mvc.perform(post(t + "/desbloquear").session(s).param("password", "mala"))
                .andExpect(flash().attribute("error", "Contraseña incorrecta."));
        mvc.perform(post(t + "/desbloquear").session(s).param("password", "clave-backup-pruebas"))
                .andExpect(flash().attribute("mensaje", "Zona técnico desbloqueada."));

        // After unlocking, the model holds exactly one sale; its id is taken from the ventas list
        // to build the delete URL.
        @SuppressWarnings("unchecked")
        List<Venta> ventas = (List<Venta>) mvc.perform(get(t).session(s)).andExpect(model().attribute("totalVentas", 1L))
                .andReturn().getModelAndView().getModel().get("ventas");
        mvc.perform(post(t + "/ventas/" + ventas.get(0).getId() + "/eliminar").session(s))
                .andExpect(flash().attribute("mensaje", Matchers.startsWith("Venta #" + ventas.get(0).getId() + " eliminada")));
        // Deleting the sale must leave the unrelated manual movement in place.
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM softoptica_" + slug + ".movimiento_contable WHERE concepto = ?",
                Integer.class, otraFactura)).isEqualTo(1);
        // Product 1 stock is expected at 5 once the sale is removed.
        assertThat(jdbc.queryForObject("SELECT stock FROM softoptica_" + slug + ".producto WHERE id = 1", Integer.class))
                .isEqualTo(5);
        mvc.perform(post(t + "/reset-contabilidad").session(s).param("confirmacion", "borrar"))
                .andExpect(flash().attribute("error", "Para confirmar escriba exactamente: BORRAR TODO"));
        mvc.perform(post(t + "/reset-contabilidad").session(s).param("confirmacion", "BORRAR TODO"))
                .andExpect(flash().attribute("mensaje", Matchers.startsWith("Contabilidad reseteada")));
        mvc.perform(post(t + "/productos/1/eliminar").session(s))
                .andExpect(flash().attribute("mensaje", Matchers.startsWith("Producto eliminado: Montura T1.")));
        // The message is expected to report 1 product even though product 1 was already deleted
        // above.
        mvc.perform(post(t + "/reset-catalogo").session(s).param("confirmacion", "BORRAR CATALOGO"))
                .andExpect(flash().attribute("mensaje", Matchers.startsWith("Catálogo e inventario borrados: 1 productos")));
        // Both totals read back as zero after the resets.
        mvc.perform(get(t).session(s)).andExpect(model().attribute("totalProductos", 0L))
                .andExpect(model().attribute("totalVentas", 0L));
    }
}
