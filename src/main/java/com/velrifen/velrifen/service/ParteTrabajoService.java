/*
 * Tracks optical lab work orders through a fixed state flow (EN_OPTICA, then EN_LABORATORIO, then
 * LISTO_EN_OPTICA, then ENTREGADO), with a quality-check path that sends a ready order back to the
 * lab. Creation validates the inputs, links patient, lab, optional sale and branch, and then
 * records the used order and invoice numbers. Delivery checks the sale's credit balance, may
 * charge it, and then stamps the warranty dates and syncs the sale warranty. Under the esOma
 * tenant it also tracks lab cost and payments, registering each payment as an expense. List
 * methods pass through filtrarPorSedeActiva, and many small helpers return labels and CSS classes
 * for the views.
 */
package com.velrifen.velrifen.service;

import com.velrifen.velrifen.model.AbonoLaboratorio;
import com.velrifen.velrifen.model.EstadoParteTrabajo;
import com.velrifen.velrifen.model.LaboratorioExterno;
import com.velrifen.velrifen.model.Paciente;
import com.velrifen.velrifen.model.ParteTrabajo;
import com.velrifen.velrifen.model.Sucursal;
import com.velrifen.velrifen.model.Usuario;
import com.velrifen.velrifen.model.contabilidad.Credito;
import com.velrifen.velrifen.model.contabilidad.EstadoCredito;
import com.velrifen.velrifen.model.contabilidad.LineaVenta;
import com.velrifen.velrifen.model.contabilidad.MetodoPagoContable;
import com.velrifen.velrifen.model.contabilidad.Venta;
import com.velrifen.velrifen.repository.AbonoLaboratorioRepository;
import com.velrifen.velrifen.repository.PacienteRepository;
import com.velrifen.velrifen.repository.ParteTrabajoRepository;
import com.velrifen.velrifen.repository.contabilidad.CreditoRepository;
import com.velrifen.velrifen.repository.contabilidad.VentaRepository;
import com.velrifen.velrifen.service.contabilidad.CajaService;
import com.velrifen.velrifen.service.contabilidad.CreditoService;
import com.velrifen.velrifen.service.contabilidad.GarantiaVentaService;
import com.velrifen.velrifen.service.contabilidad.GastoService;
import com.velrifen.velrifen.service.contabilidad.VentaService;
import com.velrifen.velrifen.tenant.TenantBranding;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ParteTrabajoService {

    /**
     * Fallback warranty length used by marcarEntregado and actualizarGarantia when the requested
     * months are null or not positive; for example, 0 months becomes 12, so the warranty ends
     * twelve months after delivery.
     */
    public static final int MESES_GARANTIA_DEFECTO = 12;

    /** Plantilla editable al entregar / editar garantía. */
    public static final String ESPECIFICACION_GARANTIA_DEFECTO = """
            MONTURA
            "metálicas"
            * soldaduras desprendidas
            * desprendimiento de enchape
            * rodamiento de tornillos y tuercas
            * defecto "FLEX" brazos
            "polymeros"
            * desanclaje de bisagras
            * microfractura en el material
            NOTA: no se da garantía a montura con evidencia de violencia y/o maltrato o mal uso.

            LENTES
            "materiales"
            * AIRWEAR: alto indice 1.59 / ABBE 30 baja definición / resiste perforaciones y roturas (no es irrompible)
            * ORMA: bajo indice 1.50 / ABBE 58 alta definición / resiste impactos (no es irrompible)
            * 1.56: medio indice 1.56 / ABBE 36 media definición / resiste impactos (no es irrompible)
            * 1.62: alto indice 1.62 / ABBE 41 alta definición / resiste impactos (no es irrompible)
            "tratamientos y/o filtros"
            * Antireflejos: desprendimiento de capa; no cubre rayaduras
            * Fotocromaticos: oscurecimiento y aclaramiento parejo; igual en ambos lentes.
            "formulación"
            * garantía de adaptación para exámenes realizados en la óptica; en ningún caso para prescripciones de terceros.""";

    /**
     * Builds the full default warranty text: the template, a blank line, then a closing sentence
     * naming the tenant's shop from TenantBranding at call time. marcarEntregado falls back to
     * this text when the given specification is blank.
     */
    public static String especificacionGarantia() {
        return ESPECIFICACION_GARANTIA_DEFECTO + "\n\nPara hacer efectiva la garantía, el cliente debe presentar las gafas en "
                + TenantBranding.nombreOptica() + " con este comprobante.";
    }

    /**
     * States treated as "in progress" for the active lists and searches; ENTREGADO and ANULADO are
     * excluded.
     */
    private static final List<EstadoParteTrabajo> ACTIVOS =
            List.of(EstadoParteTrabajo.EN_OPTICA, EstadoParteTrabajo.EN_LABORATORIO, EstadoParteTrabajo.LISTO_EN_OPTICA);

    /**
     * Injected collaborators: repositories for persistence, plus services for numbering, credits,
     * cash and current branch, branches, sale warranties and expenses.
     */
    @Autowired
    private ParteTrabajoRepository parteTrabajoRepository;
    @Autowired
    private PacienteRepository pacienteRepository;
    @Autowired
    private VentaRepository ventaRepository;
    @Autowired
    private LaboratorioExternoService laboratorioExternoService;
    @Autowired
    private NumeracionLaboratorioService numeracionLaboratorioService;
    @Autowired
    private CreditoRepository creditoRepository;
    @Autowired
    private CreditoService creditoService;
    @Autowired
    private VentaService ventaService;
    @Autowired
    private CajaService cajaService;
    @Autowired
    private SucursalService sucursalService;
    @Autowired
    private GarantiaVentaService garantiaVentaService;
    @Autowired
    private AbonoLaboratorioRepository abonoLaboratorioRepository;
    @Autowired
    private GastoService gastoService;

    /**
     * Loads delivered orders with their patient from the repository, then narrows them to the
     * current branch.
     */
    public List<ParteTrabajo> listarEntregados() {
        return filtrarPorSedeActiva(
                parteTrabajoRepository.findEntregadosConPaciente(EstadoParteTrabajo.ENTREGADO));
    }

    /**
     * A null or blank query falls back to the full delivered list; otherwise the trimmed query
     * goes to the repository search.
     */
    public List<ParteTrabajo> buscarEntregados(String q) {
        if (q == null || q.isBlank()) return listarEntregados();
        return filtrarPorSedeActiva(
                parteTrabajoRepository.buscarEntregados(EstadoParteTrabajo.ENTREGADO, q.trim()));
    }

    /**
     * Counts after the in-memory branch filter, so the number matches the list shown, at the cost
     * of loading every row.
     */
    public long contarEntregados() {
        return listarEntregados().size();
    }

    /**
     * A warranty whose end date equals today still counts as valid, because only an end date
     * strictly before today fails. Orders that are not delivered, or have no end date, are never
     * valid.
     */
    public boolean garantiaVigente(ParteTrabajo parte) {
        if (parte.getEstado() != EstadoParteTrabajo.ENTREGADO || parte.getFechaFinGarantia() == null) {
            return false;
        }
        return !parte.getFechaFinGarantia().isBefore(LocalDate.now());
    }

    /**
     * "—" for undelivered orders, "pending" for delivered orders with no end date yet, otherwise
     * valid or expired according to garantiaVigente.
     */
    public String etiquetaGarantia(ParteTrabajo parte) {
        if (parte.getEstado() != EstadoParteTrabajo.ENTREGADO) return "—";
        if (parte.getFechaFinGarantia() == null) return "Garantía pendiente";
        return garantiaVigente(parte) ? "Garantía vigente" : "Garantía vencida";
    }

    /**
     * Green only while the warranty is valid; undelivered and expired orders both get gray.
     */
    public String claseBadgeGarantia(ParteTrabajo parte) {
        if (!garantiaVigente(parte)) {
            return "bg-gray-200 text-gray-700";
        }
        return "bg-emerald-100 text-emerald-900";
    }

    /**
     * Active orders (the ACTIVOS states) with their patient, narrowed to the current branch.
     */
    public List<ParteTrabajo> listarActivos() {
        return filtrarPorSedeActiva(
                parteTrabajoRepository.findActivosConPaciente(ACTIVOS));
    }

    /**
     * Same blank-query fallback as buscarEntregados, restricted to the ACTIVOS states.
     */
    public List<ParteTrabajo> buscarActivos(String q) {
        if (q == null || q.isBlank()) return listarActivos();
        return filtrarPorSedeActiva(
                parteTrabajoRepository.buscarActivos(ACTIVOS, q.trim()));
    }

    /**
     * Ready orders whose planned pickup date is strictly before today, oldest first; an order due
     * today is not yet overdue.
     */
    public List<ParteTrabajo> listarPendientesRecogidaVencida() {
        return filtrarPorSedeActiva(
                parteTrabajoRepository.findByEstadoAndFechaRecogidaPrevistaBeforeOrderByFechaRecogidaPrevistaAsc(
                        EstadoParteTrabajo.LISTO_EN_OPTICA, LocalDate.now()));
    }

    /**
     * Both counts are taken after branch filtering, as in contarEntregados.
     */
    public long contarActivos() {
        return listarActivos().size();
    }

    public long contarPendientesRecogidaVencida() {
        return listarPendientesRecogidaVencida().size();
    }

    /**
     * In-memory version of the overdue rule used by listarPendientesRecogidaVencida. The style and
     * label methods use it so that an overdue order overrides its normal state color and text.
     */
    public boolean esPendienteRecogidaVencida(ParteTrabajo parte) {
        return parte.getEstado() == EstadoParteTrabajo.LISTO_EN_OPTICA
                && parte.getFechaRecogidaPrevista() != null
                && parte.getFechaRecogidaPrevista().isBefore(LocalDate.now());
    }

    /**
     * Overdue pickup wins over the state color; the default branch covers ENTREGADO and ANULADO.
     */
    public String claseTarjetaParte(ParteTrabajo parte) {
        if (esPendienteRecogidaVencida(parte)) {
            return "border-l-4 border-red-600 bg-red-100";
        }
        return switch (parte.getEstado()) {
            case EN_OPTICA -> "border-l-4 border-blue-600 bg-blue-50";
            case EN_LABORATORIO -> "border-l-4 border-amber-500 bg-amber-50";
            case LISTO_EN_OPTICA -> "border-l-4 border-emerald-500 bg-emerald-50";
            default -> "border-l-4 border-slate-300 bg-slate-50";
        };
    }

    /**
     * Badge colors follow the same priority as claseTarjetaParte: overdue first, then by state.
     */
    public String claseBadgeParte(ParteTrabajo parte) {
        if (esPendienteRecogidaVencida(parte)) {
            return "bg-red-600 text-white";
        }
        return switch (parte.getEstado()) {
            case EN_OPTICA -> "bg-blue-100 text-blue-900";
            case EN_LABORATORIO -> "bg-amber-100 text-amber-900";
            case LISTO_EN_OPTICA -> "bg-emerald-100 text-emerald-900";
            default -> "bg-slate-100 text-slate-700";
        };
    }

    /**
     * Dashboard variant, with the same overdue-first priority and lighter borders.
     */
    public String claseTarjetaDashboard(ParteTrabajo parte) {
        if (esPendienteRecogidaVencida(parte)) {
            return "border-red-400 bg-red-50";
        }
        return switch (parte.getEstado()) {
            case EN_OPTICA -> "border-blue-200 bg-blue-50";
            case EN_LABORATORIO -> "border-amber-200 bg-amber-50";
            case LISTO_EN_OPTICA -> "border-emerald-200 bg-emerald-50";
            default -> "border-slate-200 bg-slate-50";
        };
    }

    public boolean enOptica(ParteTrabajo parte) {
        return parte.getEstado() == EstadoParteTrabajo.EN_OPTICA;
    }

    public boolean enLaboratorio(ParteTrabajo parte) {
        return parte.getEstado() == EstadoParteTrabajo.EN_LABORATORIO;
    }

    public boolean listoParaRecoger(ParteTrabajo parte) {
        return parte.getEstado() == EstadoParteTrabajo.LISTO_EN_OPTICA;
    }

    /**
     * Each "puede" guard matches the state precondition enforced by marcarEnviadoALaboratorio,
     * marcarListoParaRecoger and marcarEntregado, so a view that hides buttons with these agrees
     * with what the service accepts.
     */
    public boolean puedeEnviarALaboratorio(ParteTrabajo parte) {
        return parte.getEstado() == EstadoParteTrabajo.EN_OPTICA;
    }

    public boolean puedeMarcarListoRecoger(ParteTrabajo parte) {
        return parte.getEstado() == EstadoParteTrabajo.EN_LABORATORIO;
    }

    public boolean puedeMarcarEntregado(ParteTrabajo parte) {
        return parte.getEstado() == EstadoParteTrabajo.LISTO_EN_OPTICA;
    }

    /**
     * The client balance comes from VentaService for the linked sale, or zero without a sale.
     * marcarEntregado instead reads the credit balance through saldoPendientePorVenta.
     */
    public BigDecimal saldoPendiente(ParteTrabajo parte) {
        if (parte.getVenta() == null) {
            return BigDecimal.ZERO;
        }
        return ventaService.saldoPendiente(parte.getVenta());
    }

    public boolean tieneSaldoPendiente(ParteTrabajo parte) {
        return saldoPendiente(parte).compareTo(BigDecimal.ZERO) > 0;
    }

    /** Pendiente de pago al laboratorio (OMA). */
    public BigDecimal saldoLaboratorio(ParteTrabajo parte) {
        if (parte == null || parte.getCosteLaboratorio() == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal coste = parte.getCosteLaboratorio();
        BigDecimal pagado = parte.getPagadoLaboratorio();
        BigDecimal saldo = coste.subtract(pagado);
        return saldo.compareTo(BigDecimal.ZERO) > 0 ? saldo : BigDecimal.ZERO;
    }

    public boolean tieneSaldoLaboratorio(ParteTrabajo parte) {
        return saldoLaboratorio(parte).compareTo(BigDecimal.ZERO) > 0;
    }

    /** Coste definido y saldo 0. */
    public boolean labPagadoCompleto(ParteTrabajo parte) {
        return parte != null
                && parte.getCosteLaboratorio() != null
                && parte.getCosteLaboratorio().compareTo(BigDecimal.ZERO) > 0
                && !tieneSaldoLaboratorio(parte);
    }

    /**
     * Non-esOma tenants always get an empty list; otherwise the repository's pending list is
     * narrowed to the current branch.
     */
    public List<ParteTrabajo> listarPendientesPagoLaboratorio() {
        if (!TenantBranding.esOma()) {
            return List.of();
        }
        return filtrarPorSedeActiva(parteTrabajoRepository.findPendientesPagoLaboratorio());
    }

    /** Deuda total a laboratorios OMA (sede activa si filtra por sucursal). */
    public BigDecimal totalDeudaLaboratorio() {
        if (!TenantBranding.esOma()) {
            return BigDecimal.ZERO;
        }
        if (sucursalService.moduloActivo() && cajaService.sucursalActual() != null) {
            return listarPendientesPagoLaboratorio().stream()
                    .map(this::saldoLaboratorio)
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
        }
        BigDecimal t = parteTrabajoRepository.sumSaldoPendienteLaboratorio();
        return t != null ? t : BigDecimal.ZERO;
    }

    public String etiquetaSaldoCliente(ParteTrabajo parte) {
        if (tieneSaldoPendiente(parte)) return "Saldo cliente";
        return "Cliente al día";
    }

    /**
     * The null-cost check comes first, so an order without a cost reads "Lab sin coste" rather
     * than "Lab pagado", even though its lab balance is zero.
     */
    public String etiquetaSaldoLab(ParteTrabajo parte) {
        if (parte.getCosteLaboratorio() == null) return "Lab sin coste";
        if (tieneSaldoLaboratorio(parte)) return "Lab pendiente";
        return "Lab pagado";
    }

    /**
     * The surname is appended with a space only when it is non-blank, so a blank surname leaves no
     * trailing space.
     */
    public String nombrePaciente(ParteTrabajo parte) {
        if (parte.getPaciente() == null) return "Sin paciente";
        String apellidos = parte.getPaciente().getApellidos();
        return parte.getPaciente().getNombre()
                + (apellidos != null && !apellidos.isBlank() ? " " + apellidos : "");
    }

    public String nombreLaboratorio(ParteTrabajo parte) {
        if (parte.getLaboratorioExterno() == null) return "—";
        return parte.getLaboratorioExterno().getNombre();
    }

    /**
     * Returns a dash when the patient or the phone is missing or blank.
     */
    public String telefonoPaciente(ParteTrabajo parte) {
        if (parte.getPaciente() == null || parte.getPaciente().getTelefono() == null
                || parte.getPaciente().getTelefono().isBlank()) {
            return "—";
        }
        return parte.getPaciente().getTelefono();
    }

    /**
     * An overdue pickup overrides the state label. The switch expression lists all five states
     * without a default, so adding a state to the enum makes this method fail to compile until the
     * new state is handled.
     */
    public String etiquetaEstado(ParteTrabajo parte) {
        if (esPendienteRecogidaVencida(parte)) {
            return "Pendiente de recogida";
        }
        return switch (parte.getEstado()) {
            case EN_OPTICA -> "En Óptica";
            case EN_LABORATORIO -> "En laboratorio";
            case LISTO_EN_OPTICA -> "Listo para recoger";
            case ENTREGADO -> "Entregado al cliente";
            case ANULADO -> "Anulado";
        };
    }

    /**
     * Days from the planned pickup to today, clamped at zero. A date three days ago gives 3; a
     * future date gives a negative count, which becomes 0. The state is not checked.
     */
    public long diasRetrasoRecogida(ParteTrabajo parte) {
        if (parte.getFechaRecogidaPrevista() == null) return 0;
        return Math.max(0, ChronoUnit.DAYS.between(
                parte.getFechaRecogidaPrevista(), LocalDate.now()));
    }

    /**
     * Overload without lab cost; it delegates with a null cost, so the new order starts with no
     * cost defined.
     */
    @Transactional
    public ParteTrabajo crear(Long pacienteId, Long ventaId, String descripcion,
                              LocalDate fechaRecogidaPrevista, String notas,
                              Long laboratorioExternoId, String numeroOrden,
                              String numeroFactura) {
        return crear(pacienteId, ventaId, descripcion, fechaRecogidaPrevista, notas,
                laboratorioExternoId, numeroOrden, numeroFactura, null);
    }

    @Transactional
    public ParteTrabajo crear(Long pacienteId, Long ventaId, String descripcion,
                              LocalDate fechaRecogidaPrevista, String notas,
                              Long laboratorioExternoId, String numeroOrden,
                              String numeroFactura, BigDecimal costeLaboratorio) {
        // All required inputs are checked before any lookup, so a missing field fails without
        // touching the database.
        if (pacienteId == null) {
            throw new IllegalArgumentException("El encargo de laboratorio requiere un paciente.");
        }
        if (laboratorioExternoId == null) {
            throw new IllegalArgumentException("Seleccione el laboratorio de destino.");
        }
        if (fechaRecogidaPrevista == null) {
            throw new IllegalArgumentException("Indique la fecha prevista de recogida.");
        }
        if (descripcion == null || descripcion.isBlank()) {
            throw new IllegalArgumentException("Indique una descripción del trabajo.");
        }
        if (numeroOrden == null || numeroOrden.isBlank()) {
            throw new IllegalArgumentException("Indique el número de orden.");
        }
        if (numeroFactura == null || numeroFactura.isBlank()) {
            throw new IllegalArgumentException("Indique el número de factura.");
        }

        Paciente paciente = pacienteRepository.findById(pacienteId)
                .orElseThrow(() -> new IllegalArgumentException("Paciente no encontrado."));
        // The lab must exist and be active; inactive labs are rejected before anything is built.
        LaboratorioExterno laboratorio = laboratorioExternoService.obtener(laboratorioExternoId);
        if (!laboratorio.isActivo()) {
            throw new IllegalArgumentException("El laboratorio seleccionado no está activo.");
        }

        ParteTrabajo parte = new ParteTrabajo();
        parte.setPaciente(paciente);
        parte.setLaboratorioExterno(laboratorio);
        // Order and invoice numbers are normalized before storage, and those same normalized
        // values are registered as used after the save.
        parte.setNumeroOrden(numeracionLaboratorioService.normalizar(numeroOrden));
        parte.setNumeroFactura(numeracionLaboratorioService.normalizar(numeroFactura));
        parte.setDescripcion(descripcion.trim());
        parte.setFechaEncargo(LocalDate.now());
        parte.setFechaRecogidaPrevista(fechaRecogidaPrevista);
        parte.setNotas(notas != null ? notas.trim() : null);
        // Every new order starts in the optical shop state, whatever the inputs.
        parte.setEstado(EstadoParteTrabajo.EN_OPTICA);
        // Only a positive cost is stored, rounded HALF_UP to 2 decimals (12.345 becomes 12.35).
        // Zero or a negative value leaves the cost null, which the lab-balance methods read as "no
        // cost".
        if (costeLaboratorio != null && costeLaboratorio.compareTo(BigDecimal.ZERO) > 0) {
            parte.setCosteLaboratorio(costeLaboratorio.setScale(2, RoundingMode.HALF_UP));
        }
        // Paid starts at zero; saldoLaboratorio, actualizarCosteLaboratorio and abonarLaboratorio
        // all compare against it.
        parte.setPagadoLaboratorio(BigDecimal.ZERO);
        // The sale's branch takes precedence. If there is no sale, or the sale has no branch, the
        // current cash branch is used, which may itself be null.
        if (ventaId != null) {
            Venta venta = ventaRepository.findById(ventaId)
                    .orElseThrow(() -> new IllegalArgumentException("Venta no encontrada."));
            parte.setVenta(venta);
            if (venta.getSucursal() != null) {
                parte.setSucursal(venta.getSucursal());
            }
        }
        if (parte.getSucursal() == null) {
            parte.setSucursal(cajaService.sucursalActual());
        }
        // The order is saved first so the numbering service records the stored numbers; both
        // registrations run inside this transaction.
        ParteTrabajo guardado = parteTrabajoRepository.save(parte);
        numeracionLaboratorioService.registrarOrdenUsada(laboratorio.getId(), guardado.getNumeroOrden());
        numeracionLaboratorioService.registrarFacturaUsada(guardado.getNumeroFactura());
        return guardado;
    }

    /**
     * Crea un encargo derivado de una venta.
     */
    @Transactional
    public ParteTrabajo crearDesdeVenta(Venta venta, LocalDate fechaRecogidaPrevista,
                                        String notas, Long laboratorioExternoId,
                                        String numeroOrden, String numeroFactura) {
        if (venta.getPaciente() == null) {
            throw new IllegalArgumentException("La venta debe tener un paciente para crear el encargo de laboratorio.");
        }
        String descripcion = construirDescripcionDesdeVenta(venta);
        return crear(venta.getPaciente().getId(), venta.getId(), descripcion,
                fechaRecogidaPrevista,
                notas, laboratorioExternoId, numeroOrden, numeroFactura);
    }

    @Transactional
    public ParteTrabajo marcarEnviadoALaboratorio(Long id) {
        ParteTrabajo parte = obtener(id);
        if (parte.getEstado() != EstadoParteTrabajo.EN_OPTICA) {
            throw new IllegalArgumentException("Solo se puede enviar al laboratorio un parte en óptica.");
        }
        // Only EN_OPTICA orders can move to the lab; any other state throws.
        parte.setEstado(EstadoParteTrabajo.EN_LABORATORIO);
        return parteTrabajoRepository.save(parte);
    }

    @Transactional
    public ParteTrabajo marcarListoParaRecoger(Long id) {
        ParteTrabajo parte = obtener(id);
        if (parte.getEstado() != EstadoParteTrabajo.EN_LABORATORIO) {
            throw new IllegalArgumentException("Solo se puede marcar listo un parte que está en laboratorio.");
        }
        parte.setEstado(EstadoParteTrabajo.LISTO_EN_OPTICA);
        // Stamps the date the order became ready; reprogramarTrasCalidadFallida clears it again.
        parte.setFechaListoEnOptica(LocalDate.now());
        return parteTrabajoRepository.save(parte);
    }

    /**
     * QC fallida: devuelve el encargo al laboratorio y, si se indica, fija nueva fecha de recogida.
     */
    @Transactional
    public ParteTrabajo reprogramarTrasCalidadFallida(Long id, LocalDate nuevaFechaRecogida, String motivo) {
        ParteTrabajo parte = obtener(id);
        if (parte.getEstado() != EstadoParteTrabajo.EN_LABORATORIO
                && parte.getEstado() != EstadoParteTrabajo.LISTO_EN_OPTICA) {
            throw new IllegalArgumentException("Solo se puede reprogramar por calidad un encargo en laboratorio o listo para recoger.");
        }
        parte.setEstado(EstadoParteTrabajo.EN_LABORATORIO);
        parte.setFechaListoEnOptica(null);
        if (nuevaFechaRecogida != null) {
            parte.setFechaRecogidaPrevista(nuevaFechaRecogida);
        }
        if (motivo != null && !motivo.isBlank()) {
            String prev = parte.getNotas() != null && !parte.getNotas().isBlank()
                    ? parte.getNotas().trim() + "\n"
                    : "";
            parte.setNotas(prev + "QC fallida (" + LocalDate.now() + "): " + motivo.trim());
        }
        return parteTrabajoRepository.save(parte);
    }

    /**
     * Alias that applies the same EN_LABORATORIO precondition and ready date as
     * marcarListoParaRecoger.
     */
    @Transactional
    public ParteTrabajo marcarListoEnOptica(Long id) {
        return marcarListoParaRecoger(id);
    }

    /**
     * Entrega el encargo; si hay saldo pendiente cobra el importe indicado (salvo crédito) y registra la garantía.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public ParteTrabajo marcarEntregado(Long id, Integer mesesGarantia, String especificacionGarantia,
                                        MetodoPagoContable metodoPago, BigDecimal importeCobro, Long usuarioId) {
        ParteTrabajo parte = parteTrabajoRepository.findWithVentaById(id)
                .orElseThrow(() -> new IllegalArgumentException("Encargo de laboratorio no encontrado."));
        if (parte.getEstado() != EstadoParteTrabajo.LISTO_EN_OPTICA) {
            throw new IllegalArgumentException("Solo se puede entregar un parte listo para recoger.");
        }
        // If the loaded order has no sale, the sale id is read with a separate repository query;
        // without either, the balance below is zero.
        Long ventaId = parte.getVenta() != null
                ? parte.getVenta().getId()
                : parteTrabajoRepository.findVentaIdByParteId(id).orElse(null);
        // Only a credit in ACTIVO or VENCIDO state counts as pending; any other state, or no
        // credit at all, lets delivery proceed without payment.
        BigDecimal saldo = saldoPendientePorVenta(ventaId);
        // With a balance, the payment method, linked sale, user and credit are all required, in
        // that order of checks.
        if (saldo.compareTo(BigDecimal.ZERO) > 0) {
            if (metodoPago == null) {
                throw new IllegalArgumentException(
                        "Hay saldo pendiente. Elija una forma de pago (puede ser solo el excedente) o «Crédito» para entregar y seguir cobrando a cuotas.");
            }
            if (ventaId == null) {
                throw new IllegalArgumentException("Este encargo no tiene una venta vinculada.");
            }
            if (usuarioId == null) {
                throw new IllegalArgumentException("Debe iniciar sesión para registrar el cobro.");
            }
            Credito credito = creditoRepository.findByVentaId(ventaId)
                    .orElseThrow(() -> new IllegalArgumentException(
                            "No se encontró el saldo pendiente de esta venta."));
            // With CREDITO nothing is charged and the balance stays on the credit; any other
            // method charges importeCobro through CreditoService, which per the user message may
            // be only part of the balance.
            if (metodoPago != MetodoPagoContable.CREDITO) {
                creditoService.cobrarSaldoEncargoLaboratorio(
                        credito.getId(), usuarioId, metodoPago, importeCobro);
            }
        }
        int meses = mesesGarantia != null && mesesGarantia > 0 ? mesesGarantia : MESES_GARANTIA_DEFECTO;
        String especificacion = especificacionGarantia != null && !especificacionGarantia.isBlank()
                ? especificacionGarantia.trim()
                : ParteTrabajoService.especificacionGarantia();

        // The end date is the delivery date plus the given months. plusMonths clamps to the
        // month's last day, so a delivery on the 31st plus 1 month into a 30-day month ends on the
        // 30th.
        LocalDate fechaEntrega = LocalDate.now();
        parte.setEstado(EstadoParteTrabajo.ENTREGADO);
        parte.setFechaEntrega(fechaEntrega);
        parte.setMesesGarantia(meses);
        parte.setEspecificacionGarantia(especificacion);
        parte.setFechaFinGarantia(fechaEntrega.plusMonths(meses));
        ParteTrabajo guardado = parteTrabajoRepository.save(parte);
        // A warranty sync failure is caught and logged, and the saved delivery is still returned.
        try {
            garantiaVentaService.sincronizarDesdeEntregaParte(guardado);
        } catch (Exception e) {
            LoggerFactory.getLogger(ParteTrabajoService.class)
                    .error("Entrega OK pero falló sync de garantía (parte {}): {}", id, e.getMessage(), e);
        }
        return guardado;
    }

    /**
     * Passes no payment data, so it throws whenever the sale's credit still has a pending balance,
     * because the payment method is null.
     */
    @Transactional
    public ParteTrabajo marcarEntregado(Long id, Integer mesesGarantia, String especificacionGarantia) {
        return marcarEntregado(id, mesesGarantia, especificacionGarantia, null, null, null);
    }

    /**
     * Actualiza plazo y texto de garantía de un parte ya entregado.
     */
    @Transactional
    public ParteTrabajo actualizarGarantia(Long id, Integer mesesGarantia, String especificacionGarantia) {
        ParteTrabajo parte = obtener(id);
        if (parte.getEstado() != EstadoParteTrabajo.ENTREGADO) {
            throw new IllegalArgumentException("Solo se puede editar la garantía de partes entregados.");
        }
        if (parte.getFechaEntrega() == null) {
            throw new IllegalArgumentException("El parte no tiene fecha de entrega registrada.");
        }
        int meses = mesesGarantia != null && mesesGarantia > 0 ? mesesGarantia : MESES_GARANTIA_DEFECTO;
        if (especificacionGarantia == null || especificacionGarantia.isBlank()) {
            throw new IllegalArgumentException("Indique la especificación de la garantía.");
        }
        parte.setMesesGarantia(meses);
        parte.setEspecificacionGarantia(especificacionGarantia.trim());
        parte.setFechaFinGarantia(parte.getFechaEntrega().plusMonths(meses));
        ParteTrabajo guardado = parteTrabajoRepository.save(parte);
        garantiaVentaService.sincronizarDesdeEntregaParte(guardado);
        return guardado;
    }

    /**
     * Uses the default months and the full default text; the same pending-balance restriction as
     * the 3-argument overload applies.
     */
    public ParteTrabajo marcarEntregado(Long id) {
        return marcarEntregado(id, MESES_GARANTIA_DEFECTO, especificacionGarantia(), null, null, null);
    }

    /**
     * No state check, so any order can get a new pickup date. The order is loaded before the null
     * check, so an unknown id fails first.
     */
    @Transactional
    public ParteTrabajo actualizarFechaRecogida(Long id, LocalDate nuevaFecha) {
        ParteTrabajo parte = obtener(id);
        if (nuevaFecha == null) {
            throw new IllegalArgumentException("La fecha de recogida es obligatoria.");
        }
        parte.setFechaRecogidaPrevista(nuevaFecha);
        return parteTrabajoRepository.save(parte);
    }

    /** Define o ajusta el coste del encargo al laboratorio (solo OMA). */
    @Transactional
    public ParteTrabajo actualizarCosteLaboratorio(Long id, BigDecimal coste) {
        if (!TenantBranding.esOma()) {
            throw new IllegalArgumentException("El coste de laboratorio solo está disponible en OMA.");
        }
        ParteTrabajo parte = obtener(id);
        if (coste == null || coste.compareTo(BigDecimal.ZERO) < 0) {
            throw new IllegalArgumentException("Indique un coste de laboratorio válido (≥ 0).");
        }
        BigDecimal costeNorm = coste.setScale(2, RoundingMode.HALF_UP);
        // The cost may not drop below what is already paid; for example, with paid 50.00, a new
        // cost of 40.00 is rejected.
        if (parte.getPagadoLaboratorio().compareTo(costeNorm) > 0) {
            throw new IllegalArgumentException(
                    "El coste no puede ser menor a lo ya pagado al lab (" + parte.getPagadoLaboratorio() + ").");
        }
        // A zero cost is stored as null. The check above only lets zero through when nothing has
        // been paid.
        parte.setCosteLaboratorio(costeNorm.compareTo(BigDecimal.ZERO) == 0 ? null : costeNorm);
        return parteTrabajoRepository.save(parte);
    }

    /** Registra un pago al laboratorio y el gasto correspondiente (solo OMA). */
    @Transactional
    public AbonoLaboratorio abonarLaboratorio(Long id, BigDecimal importe, MetodoPagoContable metodo,
                                              String notas, Usuario usuario) {
        if (!TenantBranding.esOma()) {
            throw new IllegalArgumentException("El pago a laboratorio solo está disponible en OMA.");
        }
        ParteTrabajo parte = obtener(id);
        if (parte.getCosteLaboratorio() == null || parte.getCosteLaboratorio().compareTo(BigDecimal.ZERO) <= 0) {
            throw new IllegalArgumentException("Defina primero el coste del laboratorio.");
        }
        if (importe == null || importe.compareTo(BigDecimal.ZERO) <= 0) {
            throw new IllegalArgumentException("Indique un importe mayor que cero.");
        }
        BigDecimal importeNorm = importe.setScale(2, RoundingMode.HALF_UP);
        BigDecimal saldo = saldoLaboratorio(parte);
        if (importeNorm.compareTo(saldo) > 0) {
            throw new IllegalArgumentException(
                    "El abono supera el pendiente al lab (" + saldo + ").");
        }
        // A null method defaults to cash; credit, mixed, points and gift-card methods are refused
        // for lab payments.
        MetodoPagoContable metodoPago = metodo != null ? metodo : MetodoPagoContable.EFECTIVO;
        if (metodoPago == MetodoPagoContable.CREDITO
                || metodoPago == MetodoPagoContable.MIXTO
                || metodoPago == MetodoPagoContable.PUNTOS
                || metodoPago == MetodoPagoContable.GIFT_CARD) {
            throw new IllegalArgumentException("Método de pago no válido para pagar al laboratorio.");
        }
        String labNombre = nombreLaboratorio(parte);
        // The expense concept uses the order number, or the order id when there is no number, plus
        // the description.
        String concepto = "Pago laboratorio · Orden "
                + (parte.getNumeroOrden() != null ? parte.getNumeroOrden() : id)
                + " · " + (parte.getDescripcion() != null ? parte.getDescripcion() : "");
        // The expense is registered first, then the payment record is saved, then the paid total
        // is raised, all in one transaction. Together with the balance check, this keeps paid from
        // exceeding cost.
        gastoService.registrarPago(usuario, importeNorm, concepto, labNombre, metodoPago);

        AbonoLaboratorio abono = new AbonoLaboratorio();
        abono.setParteTrabajo(parte);
        abono.setImporte(importeNorm);
        abono.setFechaHora(LocalDateTime.now());
        abono.setUsuario(usuario);
        abono.setMetodoPago(metodoPago);
        abono.setNotas(notas != null && !notas.isBlank() ? notas.trim() : null);
        abono = abonoLaboratorioRepository.save(abono);

        parte.setPagadoLaboratorio(parte.getPagadoLaboratorio().add(importeNorm));
        parteTrabajoRepository.save(parte);
        return abono;
    }

    /**
     * Payments for one order, newest first.
     */
    public List<AbonoLaboratorio> listarAbonosLaboratorio(Long parteId) {
        return abonoLaboratorioRepository.findByParteTrabajoIdOrderByFechaHoraDesc(parteId);
    }

    /**
     * Loads through obtener, so an unknown id raises IllegalArgumentException instead of reaching
     * delete.
     */
    @Transactional
    public void eliminar(Long id) {
        ParteTrabajo parte = obtener(id);
        parteTrabajoRepository.delete(parte);
    }

    /**
     * Loads the order together with its sale and throws IllegalArgumentException when it is
     * absent; most state-changing methods start here.
     */
    public ParteTrabajo obtener(Long id) {
        return parteTrabajoRepository.findWithVentaById(id)
                .orElseThrow(() -> new IllegalArgumentException("Encargo de laboratorio no encontrado."));
    }

    /**
     * The input is returned unchanged when it is null or empty, the branch module is off, or there
     * is no current branch with an id. Otherwise a new list keeps orders of the current branch
     * plus orders with no branch.
     */
    private List<ParteTrabajo> filtrarPorSedeActiva(List<ParteTrabajo> lista) {
        if (lista == null || lista.isEmpty() || !sucursalService.moduloActivo()) {
            return lista;
        }
        Sucursal sede = cajaService.sucursalActual();
        if (sede == null || sede.getId() == null) {
            return lista;
        }
        Long sedeId = sede.getId();
        return lista.stream()
                .filter(p -> p.getSucursal() == null || sedeId.equals(p.getSucursal().getId()))
                .collect(Collectors.toList());
    }

    /**
     * Zero when there is no sale, no credit, or a credit in a state other than ACTIVO or VENCIDO;
     * otherwise the credit's pending balance.
     */
    private BigDecimal saldoPendientePorVenta(Long ventaId) {
        if (ventaId == null) {
            return BigDecimal.ZERO;
        }
        return creditoRepository.findByVentaId(ventaId)
                .filter(c -> c.getEstado() == EstadoCredito.ACTIVO || c.getEstado() == EstadoCredito.VENCIDO)
                .map(Credito::getSaldoPendiente)
                .orElse(BigDecimal.ZERO);
    }

    /**
     * True when any sale line has a non-null type that reports esOpticaGafas; false when the lines
     * are null or none match.
     */
    public boolean ventaIncluyeGafas(Venta venta) {
        if (venta.getLineas() == null) {
            return false;
        }
        return venta.getLineas().stream()
                .map(LineaVenta::getTipo)
                .anyMatch(t -> t != null && t.esOpticaGafas());
    }

    /**
     * Joins the line descriptions with ", " (lines "Montura" and "Lentes" give "Montura, Lentes");
     * a sale with no lines gets a fixed default description.
     */
    private String construirDescripcionDesdeVenta(Venta venta) {
        if (venta.getLineas() == null || venta.getLineas().isEmpty()) {
            return "Encargo de gafas";
        }
        return venta.getLineas().stream()
                .map(l -> l.getDescripcion())
                .collect(Collectors.joining(", "));
    }
}
