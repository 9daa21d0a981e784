/*
 * Records warranties for patient purchases and logs each later claim made against one. A warranty
 * is created directly through registrar, or through sincronizarDesdeEntregaParte when a work order
 * is delivered. That sync first updates warranties already linked to the order, then those linked
 * to its sale, and creates a new one only when neither exists. sincronizarEntregadosPendientes
 * replays the sync over delivered orders that have a patient and counts how many gained a
 * warranty. registrarUso accepts a claim only while the warranty is in force, and the read, label
 * and badge methods report validity and whether a claim was already made.
 */
package com.velrifen.velrifen.service.contabilidad;

import com.velrifen.velrifen.model.EstadoParteTrabajo;
import com.velrifen.velrifen.model.Paciente;
import com.velrifen.velrifen.model.ParteTrabajo;
import com.velrifen.velrifen.model.Usuario;
import com.velrifen.velrifen.model.catalogo.Producto;
import com.velrifen.velrifen.model.contabilidad.Factura;
import com.velrifen.velrifen.model.contabilidad.GarantiaUso;
import com.velrifen.velrifen.model.contabilidad.GarantiaVenta;
import com.velrifen.velrifen.model.contabilidad.TipoProductoVenta;
import com.velrifen.velrifen.model.contabilidad.Venta;
import com.velrifen.velrifen.repository.ParteTrabajoRepository;
import com.velrifen.velrifen.repository.UsuarioRepository;
import com.velrifen.velrifen.repository.contabilidad.GarantiaUsoRepository;
import com.velrifen.velrifen.repository.contabilidad.GarantiaVentaRepository;
import com.velrifen.velrifen.service.ParteTrabajoService;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class GarantiaVentaService {

    private static final Logger log = LoggerFactory.getLogger(GarantiaVentaService.class);

    /** Garantía por defecto de la óptica (meses desde fecha de entrega / compra). */
    public static final int MESES_DEFECTO = 12;

    private final GarantiaVentaRepository garantiaVentaRepository;
    private final GarantiaUsoRepository garantiaUsoRepository;
    private final ParteTrabajoRepository parteTrabajoRepository;
    private final UsuarioRepository usuarioRepository;

    public GarantiaVentaService(GarantiaVentaRepository garantiaVentaRepository,
                                GarantiaUsoRepository garantiaUsoRepository,
                                ParteTrabajoRepository parteTrabajoRepository,
                                UsuarioRepository usuarioRepository) {
        this.garantiaVentaRepository = garantiaVentaRepository;
        this.garantiaUsoRepository = garantiaUsoRepository;
        this.parteTrabajoRepository = parteTrabajoRepository;
        this.usuarioRepository = usuarioRepository;
    }

    /**
     * Requires a patient. A null or non-positive meses falls back to MESES_DEFECTO, and the period
     * starts on the sale date, or on today when there is no sale or it has no date. With meses 6,
     * fechaFin is the start plus six months; plusMonths clamps to month end, so a start on the
     * 31st plus one month ends on the last day of a shorter month.
     */
    @Transactional
    public GarantiaVenta registrar(Paciente paciente, Venta venta, Factura factura, Producto producto,
                                   String descripcion, TipoProductoVenta tipo, Integer meses, String notas) {
        if (paciente == null) {
            throw new IllegalArgumentException("La garantía requiere un paciente seleccionado.");
        }
        int m = meses != null && meses > 0 ? meses : MESES_DEFECTO;
        LocalDate inicio = venta != null && venta.getFecha() != null ? venta.getFecha() : LocalDate.now();
        GarantiaVenta g = new GarantiaVenta();
        g.setPaciente(paciente);
        g.setVenta(venta);
        g.setFactura(factura);
        g.setProducto(producto);
        // A blank description is stored as "Producto". Blank notes take the default specification
        // text from ParteTrabajoService, so notes are never left empty.
        g.setDescripcionProducto(descripcion != null && !descripcion.isBlank() ? descripcion.trim() : "Producto");
        g.setTipo(tipo);
        g.setMeses(m);
        g.setFechaInicio(inicio);
        g.setFechaFin(inicio.plusMonths(m));
        g.setNotas(notas != null && !notas.isBlank() ? notas : ParteTrabajoService.especificacionGarantia());
        g.setFechaCreacion(LocalDateTime.now());
        return garantiaVentaRepository.save(g);
    }

    /**
     * Crea o vincula la garantía cuando el parte se marca entregado,
     * a partir de paciente + periodo de garantía del encargo.
     */
    @Transactional
    public void sincronizarDesdeEntregaParte(ParteTrabajo parte) {
        if (parte == null || parte.getId() == null) {
            return;
        }
        // Reloads the order together with its sale when it is found by id; otherwise the passed
        // object is used as it is.
        ParteTrabajo p = parteTrabajoRepository.findWithVentaById(parte.getId()).orElse(parte);
        if (p.getPaciente() == null) {
            log.warn("No se sincroniza garantía: parte {} sin paciente", p.getId());
            return;
        }

        // An explicit end date on the order takes priority over inicio plus meses. The stored
        // fechaFin can therefore differ from fechaInicio plus meses.
        LocalDate inicio = p.getFechaEntrega() != null ? p.getFechaEntrega() : LocalDate.now();
        int meses = p.getMesesGarantia() != null && p.getMesesGarantia() > 0
                ? p.getMesesGarantia() : MESES_DEFECTO;
        LocalDate fin = p.getFechaFinGarantia() != null
                ? p.getFechaFinGarantia()
                : inicio.plusMonths(meses);
        String espec = p.getEspecificacionGarantia() != null && !p.getEspecificacionGarantia().isBlank()
                ? p.getEspecificacionGarantia()
                : ParteTrabajoService.especificacionGarantia();

        // Warranties linked to the order are checked first and those of the sale second. Updating
        // the matches and returning keeps repeated deliveries from creating duplicate warranties.
        List<GarantiaVenta> porParte = garantiaVentaRepository.findByParteTrabajoId(p.getId());
        if (!porParte.isEmpty()) {
            for (GarantiaVenta g : porParte) {
                aplicarFechasEntrega(g, p, inicio, fin, meses, espec);
                garantiaVentaRepository.save(g);
            }
            return;
        }

        List<GarantiaVenta> existentes = List.of();
        if (p.getVenta() != null && p.getVenta().getId() != null) {
            existentes = garantiaVentaRepository.findByVentaId(p.getVenta().getId());
        }
        if (!existentes.isEmpty()) {
            for (GarantiaVenta g : existentes) {
                aplicarFechasEntrega(g, p, inicio, fin, meses, espec);
                garantiaVentaRepository.save(g);
            }
            return;
        }

        Venta venta = p.getVenta();
        Factura factura = null;
        // Any exception raised while reading the sale's invoice is logged at debug level only, and
        // the warranty is then created without an invoice.
        try {
            factura = venta != null ? venta.getFactura() : null;
        } catch (Exception e) {
            log.debug("Factura no cargada para venta del parte {}: {}", p.getId(), e.getMessage());
        }

        String desc = p.getDescripcion();
        if (desc == null || desc.isBlank()) {
            desc = "Encargo laboratorio" + (p.getNumeroOrden() != null ? " · " + p.getNumeroOrden() : "");
        }
        // Cuts the description to 255 characters.
        if (desc.length() > 255) {
            desc = desc.substring(0, 255);
        }

        // registrar dates the period from the sale date, so the delivery-based start and end are
        // applied afterwards, the order is linked, and the record is saved a second time.
        GarantiaVenta g = registrar(p.getPaciente(), venta, factura, null, desc, null, meses, espec);
        g.setFechaInicio(inicio);
        g.setFechaFin(fin);
        g.setParteTrabajo(p);
        garantiaVentaRepository.save(g);
        log.info("Garantía {} creada desde entrega de parte {}", g.getId(), p.getId());
    }

    /**
     * Overwrites the dates, months and order link on every call but keeps any non-blank notes the
     * warranty already has.
     */
    private void aplicarFechasEntrega(GarantiaVenta g, ParteTrabajo p, LocalDate inicio, LocalDate fin,
                                      int meses, String espec) {
        g.setFechaInicio(inicio);
        g.setFechaFin(fin);
        g.setMeses(meses);
        g.setParteTrabajo(p);
        if (g.getNotas() == null || g.getNotas().isBlank()) {
            g.setNotas(espec);
        }
    }

    /** Completar garantías de trabajos ya entregados que nunca se vincularon. */
    @Transactional
    public int sincronizarEntregadosPendientes() {
        List<ParteTrabajo> entregados = parteTrabajoRepository.findEntregadosConPaciente(
                EstadoParteTrabajo.ENTREGADO);
        int nuevas = 0;
        for (ParteTrabajo p : entregados) {
            long antes = garantiaVentaRepository.count();
            boolean teniaParte = !garantiaVentaRepository.findByParteTrabajoId(p.getId()).isEmpty();
            boolean teniaVenta = p.getVenta() != null && p.getVenta().getId() != null
                    && !garantiaVentaRepository.findByVentaId(p.getVenta().getId()).isEmpty();
            sincronizarDesdeEntregaParte(p);
            if (!teniaParte && !teniaVenta && garantiaVentaRepository.count() > antes) {
                nuevas++;
            } else if (!teniaParte && !teniaVenta && !garantiaVentaRepository.findByParteTrabajoId(p.getId()).isEmpty()) {
                nuevas++;
            }
        }
        log.info("Sincronización garantías entregados: {} partes revisados, {} nuevas aprox.",
                entregados.size(), nuevas);
        return nuevas;
    }

    /**
     * Checks run in this order: the warranty exists, it is in force, a motivo is given, a revision
     * is given. Both texts are trimmed and every claim starts in state "REGISTRADA".
     */
    @Transactional
    public GarantiaUso registrarUso(Long garantiaId, Usuario usuario, String motivo, String revision) {
        GarantiaVenta g = garantiaVentaRepository.findById(garantiaId)
                .orElseThrow(() -> new IllegalArgumentException("Garantía no encontrada."));
        if (!g.isVigente()) {
            throw new IllegalStateException(
                    "Esta garantía ya venció (" + g.getFechaFin() + "). No se puede registrar un nuevo uso.");
        }
        if (motivo == null || motivo.isBlank()) {
            throw new IllegalArgumentException("Indique el motivo de la garantía (ej. montura dañada).");
        }
        if (revision == null || revision.isBlank()) {
            throw new IllegalArgumentException("Indique la revisión o trabajo realizado.");
        }
        GarantiaUso uso = new GarantiaUso();
        uso.setGarantiaVenta(g);
        uso.setFecha(LocalDate.now());
        uso.setFechaHora(LocalDateTime.now());
        uso.setMotivo(motivo.trim());
        uso.setRevision(revision.trim());
        uso.setUsuario(resolverUsuarioPersistible(usuario));
        uso.setEstado("REGISTRADA");
        return garantiaUsoRepository.save(uso);
    }

    /** Evita persistir usuarios detached desde sesión. */
    private Usuario resolverUsuarioPersistible(Usuario usuario) {
        if (usuario == null) {
            return null;
        }
        if (usuario.getUsername() != null && !usuario.getUsername().isBlank()) {
            Optional<Usuario> porNombre = usuarioRepository.findByUsername(usuario.getUsername().trim());
            if (porNombre.isPresent()) {
                return porNombre.get();
            }
        }
        if (usuario.getId() != null && usuarioRepository.existsById(usuario.getId())) {
            return usuarioRepository.getReferenceById(usuario.getId());
        }
        return null;
    }

    @Transactional(readOnly = true)
    public GarantiaVenta obtener(Long id) {
        return garantiaVentaRepository.findByIdConDetalle(id)
                .orElseThrow(() -> new IllegalArgumentException("Garantía no encontrada."));
    }

    @Transactional(readOnly = true)
    public List<GarantiaUso> listarUsos(Long garantiaId) {
        return garantiaUsoRepository.findDetallePorGarantia(garantiaId);
    }

    @Transactional(readOnly = true)
    public long countUsos(Long garantiaId) {
        if (garantiaId == null) {
            return 0L;
        }
        return garantiaUsoRepository.countByGarantiaVentaId(garantiaId);
    }

    @Transactional(readOnly = true)
    public boolean tieneUsos(GarantiaVenta g) {
        return g != null && g.getId() != null && countUsos(g.getId()) > 0L;
    }

    /**
     * The filter matches "vigentes" or "vencidas" ignoring case. Null or any other value returns
     * all warranties with their details.
     */
    @Transactional(readOnly = true)
    public List<GarantiaVenta> listar(String filtro) {
        LocalDate hoy = LocalDate.now();
        if ("vigentes".equalsIgnoreCase(filtro)) {
            return garantiaVentaRepository.findVigentes(hoy);
        }
        if ("vencidas".equalsIgnoreCase(filtro)) {
            return garantiaVentaRepository.findVencidas(hoy);
        }
        return garantiaVentaRepository.findAllConDetalle();
    }

    @Transactional(readOnly = true)
    public List<GarantiaVenta> porPaciente(Long pacienteId) {
        return garantiaVentaRepository.findByPacienteIdConDetalle(pacienteId);
    }

    @Transactional(readOnly = true)
    public List<GarantiaVenta> porFactura(Long facturaId) {
        return garantiaVentaRepository.findByFacturaIdOrderByFechaFinDesc(facturaId);
    }

    /**
     * Counts warranties with fechaFin on or after today, so one that ends today still counts as in
     * force. countVencidas uses strictly earlier dates, so the two counts never overlap.
     */
    @Transactional(readOnly = true)
    public long countVigentes() {
        return garantiaVentaRepository.countByFechaFinGreaterThanEqual(LocalDate.now());
    }

    @Transactional(readOnly = true)
    public long countVencidas() {
        return garantiaVentaRepository.countByFechaFinLessThan(LocalDate.now());
    }

    /**
     * An expired warranty is labelled "Vencida" whether or not it was used. Each call on an
     * in-force warranty runs a count query through tieneUsos.
     */
    public String etiquetaEstado(GarantiaVenta g) {
        if (g == null) {
            return "—";
        }
        if (!g.isVigente()) {
            return "Vencida";
        }
        if (tieneUsos(g)) {
            return "Vigente · Ya usada";
        }
        return "Vigente";
    }

    /**
     * Follows the same cases as etiquetaEstado: slate for null or expired, amber for in force and
     * already used, emerald for in force and unused.
     */
    public String claseBadge(GarantiaVenta g) {
        if (g == null || !g.isVigente()) {
            return "bg-slate-100 text-slate-600";
        }
        if (tieneUsos(g)) {
            return "bg-amber-100 text-amber-900";
        }
        return "bg-emerald-100 text-emerald-800";
    }
}
