/*
 * Handles the purchases screens: list, new-purchase form, detail with payments, and a proveedores
 * sub-area. Saving turns parallel form lists into purchase lines, picks cash or credit from
 * formaPago, and hands everything to the purchase service with the logged-in user. Paying posts a
 * full or partial payment on a credit purchase. Each POST reports through mensajeExito or
 * mensajeError flash attributes and redirects, so errors never render a page directly.
 */
package com.velrifen.velrifen.controller;

import com.velrifen.velrifen.model.Usuario;
import com.velrifen.velrifen.model.catalogo.CompraProveedor;
import com.velrifen.velrifen.model.catalogo.EstadoPagoCompra;
import com.velrifen.velrifen.model.catalogo.Proveedor;
import com.velrifen.velrifen.model.contabilidad.MetodoPagoContable;
import com.velrifen.velrifen.repository.UsuarioRepository;
import com.velrifen.velrifen.service.catalogo.CompraProveedorService;
import com.velrifen.velrifen.service.catalogo.ProductoService;
import com.velrifen.velrifen.service.catalogo.ProveedorService;
import com.velrifen.velrifen.service.contabilidad.ConfiguracionContabilidadService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * Compras a proveedores: registrar mercancía (sube stock) con costo, pagar compras a crédito,
 * listar compras y gestionar proveedores.
 */
@Controller
@RequestMapping("/ventas/compras")
public class ComprasController {

    /**
     * All collaborators are constructor-injected and final, so they are set once when the
     * controller is built.
     */
    private final CompraProveedorService compraProveedorService;
    private final ProveedorService proveedorService;
    private final ProductoService productoService;
    private final UsuarioRepository usuarioRepository;
    private final ConfiguracionContabilidadService configuracionContabilidadService;

    public ComprasController(CompraProveedorService compraProveedorService,
                             ProveedorService proveedorService,
                             ProductoService productoService,
                             UsuarioRepository usuarioRepository,
                             ConfiguracionContabilidadService configuracionContabilidadService) {
        this.compraProveedorService = compraProveedorService;
        this.proveedorService = proveedorService;
        this.productoService = productoService;
        this.usuarioRepository = usuarioRepository;
        this.configuracionContabilidadService = configuracionContabilidadService;
    }

    @GetMapping
    public String listar(Model model) {
        model.addAttribute("seccionVentas", "compras");
        model.addAttribute("compras", compraProveedorService.listarRecientes());
        model.addAttribute("moneda", configuracionContabilidadService.obtenerConfiguracion().getMoneda());
        return "catalogo/compras";
    }

    @GetMapping("/nueva")
    public String nueva(Model model) {
        model.addAttribute("seccionVentas", "compras");
        model.addAttribute("proveedores", proveedorService.listarActivos());
        model.addAttribute("productos", productoService.listarActivos());
        // The form offers the same payment-method list as the detail page, both built with
        // paraGastos(false).
        model.addAttribute("metodosPago", MetodoPagoContable.paraGastos(false));
        model.addAttribute("moneda", configuracionContabilidadService.obtenerConfiguracion().getMoneda());
        // Provides today's date to the view for the purchase date field.
        model.addAttribute("hoy", java.time.LocalDate.now());
        return "catalogo/compra-nueva";
    }

    @GetMapping("/{id}")
    public String detalle(@PathVariable Long id, Model model) {
        // The detail is loaded before the model is filled; abonos are then listed separately by
        // the same id.
        var compra = compraProveedorService.obtenerDetalle(id);
        model.addAttribute("seccionVentas", "compras");
        model.addAttribute("compra", compra);
        model.addAttribute("abonos", compraProveedorService.listarAbonos(id));
        model.addAttribute("metodosPago", MetodoPagoContable.paraGastos(false));
        model.addAttribute("moneda", configuracionContabilidadService.obtenerConfiguracion().getMoneda());
        return "catalogo/compra-detalle";
    }

    /**
     * Product, quantity and cost arrive as parallel lists indexed by row, so entry i of each list
     * describes one line; all parameters are optional and any problem is reported back on the
     * form.
     */
    @PostMapping("/guardar")
    public String guardar(@RequestParam(required = false) Long proveedorId,
                          @RequestParam(required = false) String numeroFactura,
                          @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) java.time.LocalDate fecha,
                          @RequestParam(required = false) MetodoPagoContable metodoPago,
                          @RequestParam(required = false) String notas,
                          @RequestParam(defaultValue = "CONTADO") String formaPago,
                          @RequestParam(required = false) List<Long> productoId,
                          @RequestParam(required = false) List<Integer> cantidad,
                          @RequestParam(required = false) List<String> costoUnitario,
                          Authentication auth,
                          RedirectAttributes redirect) {
        try {
            List<CompraProveedorService.LineaEntrada> lineas = new ArrayList<>();
            if (productoId != null) {
                // Rows are driven by productoId; shorter cantidad or costoUnitario lists leave the
                // missing entries at 0 quantity or zero cost.
                for (int i = 0; i < productoId.size(); i++) {
                    Long pid = productoId.get(i);
                    // Example: productoId [5, 7], cantidad [2] gives row 0 quantity 2 and row 1
                    // quantity 0, so only product 5 becomes a line.
                    int cant = cantidad != null && i < cantidad.size() && cantidad.get(i) != null ? cantidad.get(i) : 0;
                    BigDecimal costo = BigDecimal.ZERO;
                    if (costoUnitario != null && i < costoUnitario.size()
                            && costoUnitario.get(i) != null && !costoUnitario.get(i).isBlank()) {
                        // A decimal comma is accepted: "1,50" becomes 1.50; text that is not a
                        // number throws NumberFormatException, which the outer catch shows as the
                        // error message.
                        costo = new BigDecimal(costoUnitario.get(i).trim().replace(',', '.'));
                    }
                    // Rows without a product or with quantity zero or below are dropped silently,
                    // so a form with only empty rows reaches the service with an empty list.
                    if (pid != null && cant > 0) {
                        lineas.add(new CompraProveedorService.LineaEntrada(pid, cant, costo));
                    }
                }
            }
            // Only "CREDITO" in any letter case selects credit; any other value, including a typo,
            // registers a cash purchase.
            EstadoPagoCompra estado = "CREDITO".equalsIgnoreCase(formaPago)
                    ? EstadoPagoCompra.CREDITO : EstadoPagoCompra.CONTADO;
            // usuario(auth) may be null when the user cannot be resolved; the service receives it
            // as given.
            CompraProveedor compra = compraProveedorService.registrar(
                    usuario(auth), proveedorId, numeroFactura, fecha, metodoPago, notas, lineas, estado);
            // The message depends on the payment state chosen for this purchase: cash says the
            // payment went to treasury, credit says the supplier balance is pending.
            redirect.addFlashAttribute("mensajeExito", "Compra #" + compra.getId() + " registrada. Stock actualizado"
                    + (estado == EstadoPagoCompra.CONTADO ? " y pago en tesorería." : " a crédito de proveedor (pendiente de pago)."));
            return "redirect:/ventas/compras/" + compra.getId();
        } catch (Exception e) {
            redirect.addFlashAttribute("mensajeError", e.getMessage());
            return "redirect:/ventas/compras/nueva";
        }
    }

    @PostMapping("/{id}/pagar")
    public String pagarCredito(@PathVariable Long id,
                               @RequestParam MetodoPagoContable metodoPago,
                               @RequestParam(required = false) BigDecimal importe,
                               @RequestParam(required = false) String notas,
                               Authentication auth,
                               RedirectAttributes redirect) {
        try {
            // importe is optional here; the service decides how much to apply, and the returned
            // purchase's state tells if it is fully paid.
            var compra = compraProveedorService.pagarCredito(id, usuario(auth), metodoPago, importe, notas);
            // PAGADA means the balance is settled; any other state is reported as a partial
            // payment with balance left.
            if (compra.getEstadoPago() == EstadoPagoCompra.PAGADA) {
                redirect.addFlashAttribute("mensajeExito", "Factura liquidada. Pago registrado en tesorería.");
            } else {
                redirect.addFlashAttribute("mensajeExito", "Abono registrado en tesorería. Queda saldo pendiente.");
            }
        } catch (Exception e) {
            // On failure the user still returns to the same purchase's detail page, now with the
            // error message.
            redirect.addFlashAttribute("mensajeError", e.getMessage());
        }
        return "redirect:/ventas/compras/" + id;
    }

    // --------------------------------------------------------
    // PROVEEDORES
    // --------------------------------------------------------

    @GetMapping("/proveedores")
    public String proveedores(Model model) {
        model.addAttribute("seccionVentas", "compras");
        model.addAttribute("proveedores", proveedorService.listarActivos());
        return "catalogo/proveedores";
    }

    @PostMapping("/proveedores/guardar")
    public String guardarProveedor(@RequestParam(required = false) Long id,
                                   @RequestParam String nombre,
                                   @RequestParam(required = false) String nit,
                                   @RequestParam(required = false) String telefono,
                                   @RequestParam(required = false) String email,
                                   @RequestParam(required = false) String notas,
                                   RedirectAttributes redirect) {
        try {
            // A null id is passed to the service as is; the service decides between create and
            // update.
            var p = proveedorService.guardar(id, nombre, nit, telefono, email, notas);
            redirect.addFlashAttribute("mensajeExito", "Proveedor «" + p.getNombre() + "» guardado.");
        } catch (IllegalArgumentException e) {
            redirect.addFlashAttribute("mensajeError", e.getMessage());
        }
        return "redirect:/ventas/compras/proveedores";
    }

    @PostMapping("/proveedores/{id}/desactivar")
    public String desactivarProveedor(@PathVariable Long id, RedirectAttributes redirect) {
        // Deactivation is unconditional here and always reports success; the supplier drops out of
        // the active lists used by the forms.
        proveedorService.desactivar(id);
        redirect.addFlashAttribute("mensajeExito", "Proveedor desactivado.");
        return "redirect:/ventas/compras/proveedores";
    }

    private Usuario usuario(Authentication auth) {
        // Missing or unauthenticated authentication yields null, and so does a username with no
        // stored user.
        if (auth == null || !auth.isAuthenticated()) return null;
        return usuarioRepository.findByUsername(auth.getName()).orElse(null);
    }
}
