/*
 * Manages expense categories and records money going out in the ledger. registrarGasto and
 * registrarPago both pass through registrarSalida, which validates the input, builds the entry
 * description and chooses GASTO or PAGO by whether a category is given. It attaches the open cash
 * session except for external debt and main cash, then writes the entry through
 * LibroDiarioService. External-debt payments are also recorded with DeudaExternaService using the
 * new entry's id.
 */
package com.velrifen.velrifen.service.contabilidad;

import com.velrifen.velrifen.model.Usuario;
import com.velrifen.velrifen.model.contabilidad.CategoriaGasto;
import com.velrifen.velrifen.model.contabilidad.MetodoPagoContable;
import com.velrifen.velrifen.model.contabilidad.MovimientoContable;
import com.velrifen.velrifen.model.contabilidad.SesionCaja;
import com.velrifen.velrifen.model.contabilidad.TipoMovimientoContable;
import com.velrifen.velrifen.repository.contabilidad.CategoriaGastoRepository;
import com.velrifen.velrifen.tenant.TenantBranding;

import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class GastoService {

  @Autowired private CategoriaGastoRepository categoriaGastoRepository;

  @Autowired private LibroDiarioService libroDiarioService;

  @Autowired private CajaService cajaService;

  @Autowired private DeudaExternaService deudaExternaService;

  /**
   * Returns only active categories, sorted by name in ascending order.
   */
  public List<CategoriaGasto> listarCategorias() {
    return categoriaGastoRepository.findByActivaTrueOrderByNombreAsc();
  }

  /**
   * The name is trimmed before the 80-character limit is checked. A case-insensitive match that is
   * active is rejected. One that is inactive is reactivated and renamed to the new spelling, so no
   * second row is created.
   */
  @Transactional
  public CategoriaGasto crearCategoria(String nombre) {
    if (nombre == null || nombre.isBlank())
      throw new IllegalArgumentException("Indique el nombre de la categoría.");
    String limpio = nombre.trim();
    if (limpio.length() > 80)
      throw new IllegalArgumentException("El nombre es demasiado largo (máx. 80 caracteres).");

    Optional<CategoriaGasto> existente = categoriaGastoRepository.findByNombreIgnoreCase(limpio);
    if (existente.isPresent()) {
      CategoriaGasto c = existente.get();
      if (c.isActiva())
        throw new IllegalArgumentException(
            "Ya existe la categoría «" + c.getNombre() + "».");
      c.setActiva(true);
      c.setNombre(limpio);
      return categoriaGastoRepository.save(c);
    }

    CategoriaGasto categoria = new CategoriaGasto();
    categoria.setNombre(limpio);
    categoria.setActiva(true);
    return categoriaGastoRepository.save(categoria);
  }

  @Transactional
  public void registrarGasto(
      Usuario usuario,
      Long categoriaId,
      BigDecimal importe,
      String concepto,
      MetodoPagoContable metodoPago) {
    registrarSalida(usuario, categoriaId, importe, concepto, null, metodoPago);
  }

  @Transactional
  public void registrarPago(
      Usuario usuario,
      BigDecimal importe,
      String concepto,
      String beneficiario,
      MetodoPagoContable metodoPago) {
    registrarSalida(usuario, null, importe, concepto, beneficiario, metodoPago);
  }

  @Transactional
  public void registrarSalida(
      Usuario usuario,
      Long categoriaId,
      BigDecimal importe,
      String concepto,
      String beneficiario,
      MetodoPagoContable metodoPago) {
    // Uses compareTo, so zero written with any scale, such as 0.00, is rejected along with
    // negative amounts.
    if (importe == null || importe.compareTo(BigDecimal.ZERO) <= 0)
      throw new IllegalArgumentException("Indique un importe mayor que cero.");
    if (concepto == null || concepto.isBlank())
      throw new IllegalArgumentException("Indique el concepto del pago.");

    MetodoPagoContable metodo =
        metodoPago != null ? metodoPago : MetodoPagoContable.EFECTIVO;
    Long catId = null;
    StringBuilder desc = new StringBuilder();
    // For example, category "Alquiler", concepto " local " and beneficiario "Inmobiliaria" produce
    // "Alquiler — local → Inmobiliaria". An unknown category id throws before anything is written.
    if (categoriaId != null) {
      CategoriaGasto categoria =
          categoriaGastoRepository
              .findById(categoriaId)
              .orElseThrow(() -> new IllegalArgumentException("Categoría no encontrada."));
      catId = categoria.getId();
      desc.append(categoria.getNombre()).append(" — ").append(concepto.trim());
    } else {
      desc.append(concepto.trim());
    }
    if (beneficiario != null && !beneficiario.isBlank()) {
      desc.append(" → ").append(beneficiario.trim());
    }

    // A category makes the entry a GASTO with origin "GASTO". Without one it is a PAGO with origin
    // "PAGO".
    TipoMovimientoContable tipo =
        catId != null ? TipoMovimientoContable.GASTO : TipoMovimientoContable.PAGO;
    String origen = catId != null ? "GASTO" : "PAGO";

    // This check runs before any entry is written, so a rejected external-debt payment leaves the
    // ledger unchanged.
    if (metodo == MetodoPagoContable.DEUDA_EXTERNA && !TenantBranding.esCristal()) {
      throw new IllegalArgumentException(
          "La deuda externa solo está disponible en Lentes del Valle.");
    }

    // The session is also null when no cash session is open; the entry is still recorded, just
    // without a session.
    SesionCaja sesion =
        (metodo != MetodoPagoContable.DEUDA_EXTERNA && metodo != MetodoPagoContable.CAJA_MAYOR)
            ? cajaService.obtenerSesionAbierta().orElse(null)
            : null;

    MovimientoContable mov =
        libroDiarioService.registrar(
            usuario, tipo, importe, desc.toString(), metodo, sesion, catId, origen);

    // The debt record needs the id of the ledger entry, so the entry must be written first.
    if (metodo == MetodoPagoContable.DEUDA_EXTERNA) {
      deudaExternaService.registrarPagoGasto(usuario, importe, desc.toString(), mov.getId());
    }
  }
}
