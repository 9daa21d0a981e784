/*
 * Moves patient and point-of-sale data between a local till install (EDGE) and the central cloud
 * install through an outbox table. On EDGE, encolarPaciente and encolarVenta write JSON events as
 * PENDIENTE, and intentarSincronizar posts up to 50 of the oldest in one batch, then marks them
 * ENVIADO or records the error. On the cloud, recibirPush replays each event once, keyed by
 * eventoId, into patients and sales. generarSnapshot serves a tenant's patients, which
 * intentarPullDesdeNube on EDGE loads through the same patient upsert. A single cursor row holds
 * the connection state that estado() reports.
 */
package com.velrifen.velrifen.sync;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.velrifen.velrifen.model.Paciente;
import com.velrifen.velrifen.model.contabilidad.LineaVenta;
import com.velrifen.velrifen.model.contabilidad.MetodoPagoContable;
import com.velrifen.velrifen.model.contabilidad.PagoVenta;
import com.velrifen.velrifen.model.contabilidad.TipoProductoVenta;
import com.velrifen.velrifen.model.contabilidad.Venta;
import com.velrifen.velrifen.repository.PacienteRepository;
import com.velrifen.velrifen.repository.UsuarioRepository;
import com.velrifen.velrifen.repository.catalogo.ProductoRepository;
import com.velrifen.velrifen.repository.contabilidad.VentaRepository;
import com.velrifen.velrifen.sync.model.LicenciaLocalEstado;
import com.velrifen.velrifen.sync.model.SyncCursor;
import com.velrifen.velrifen.sync.model.SyncOutbox;
import com.velrifen.velrifen.sync.repo.LicenciaLocalEstadoRepository;
import com.velrifen.velrifen.sync.repo.SyncCursorRepository;
import com.velrifen.velrifen.sync.repo.SyncOutboxRepository;
import com.velrifen.velrifen.tenant.TenantContext;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.client.RestTemplate;

/**
 * Sincronización SoftOptica EDGE (local) ↔ CLOUD (nube).
 * Las ventas en el PC Caja retransmiten pacientes y ventas POS al nube cuando hay internet.
 */
@Service
public class SyncService {

    private static final Logger log = LoggerFactory.getLogger(SyncService.class);

    /**
     * Primary key of the only SyncCursor row; every cursor read and write goes through
     * obtenerCursor with this id.
     */
    private static final String CURSOR_ID = "default";
    /**
     * Prefix put in a cloud sale's notas to carry the EDGE sale id, because the cloud sale gets
     * its own id; e.g. EDGE sale 42 gets notes starting with "EDGE-VENTA:42".
     */
    private static final String EDGE_TAG = "EDGE-VENTA:";

    private final SoftOpticaRuntimeProperties props;
    private final SyncOutboxRepository outboxRepository;
    private final SyncCursorRepository cursorRepository;
    private final PacienteRepository pacienteRepository;
    private final VentaRepository ventaRepository;
    private final ProductoRepository productoRepository;
    private final UsuarioRepository usuarioRepository;
    private final ObjectMapper objectMapper;

    /**
     * Built here with RestTemplate's default settings rather than injected; both the push and the
     * snapshot calls use it.
     */
    private final RestTemplate restTemplate = new RestTemplate();

    public SyncService(
            SoftOpticaRuntimeProperties props,
            SyncOutboxRepository outboxRepository,
            SyncCursorRepository cursorRepository,
            PacienteRepository pacienteRepository,
            VentaRepository ventaRepository,
            ProductoRepository productoRepository,
            UsuarioRepository usuarioRepository,
            ObjectMapper objectMapper
    ) {
        this.props = props;
        this.outboxRepository = outboxRepository;
        this.cursorRepository = cursorRepository;
        this.pacienteRepository = pacienteRepository;
        this.ventaRepository = ventaRepository;
        this.productoRepository = productoRepository;
        this.usuarioRepository = usuarioRepository;
        this.objectMapper = objectMapper;
    }

    /**
     * Builds the status map for the UI from the cursor and the pending count. If either cannot be
     * read, a reduced map is returned instead, with pendientes 0 and a label and colour chosen
     * only by mode, so the status call does not fail.
     */
    public Map<String, Object> estado() {
        try {
            SyncCursor cursor = obtenerCursor();
            long pendientes = outboxRepository.countByEstado(SyncOutbox.Estado.PENDIENTE);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("modo", props.getModo().name());
            m.put("edge", props.isEdge());
            m.put("syncEnabled", props.isSyncEnabled());
            m.put("tenant", props.getTenantSlug());
            m.put("nombreOptica", props.getNombreOptica());
            m.put("estadoConexion", cursor.getEstadoConexion());
            m.put("mensaje", cursor.getMensaje());
            m.put("pendientes", pendientes);
            m.put("ultimaSyncExitosa", cursor.getUltimaSyncExitosa() != null ? cursor.getUltimaSyncExitosa().toString() : null);
            m.put("etiqueta", etiquetaUi(cursor, pendientes));
            m.put("color", colorUi(cursor));
            return m;
        } catch (Exception ex) {
            log.warn("Estado sync no disponible: {}", ex.getMessage());
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("modo", props.getModo().name());
            m.put("edge", props.isEdge());
            m.put("syncEnabled", props.isSyncEnabled());
            m.put("etiqueta", props.isCloud() ? "Nube SoftOptica" : "Modo local");
            m.put("color", props.isCloud() ? "green" : "slate");
            m.put("pendientes", 0L);
            return m;
        }
    }

    /**
     * In the cloud the label depends only on mode; on EDGE it follows the cursor state, and ONLINE
     * with pending events shows the count, e.g. ONLINE with 3 pending gives "Local · sincronizando
     * (3)". A null state falls to the default label.
     */
    private String etiquetaUi(SyncCursor cursor, long pendientes) {
        if (props.isCloud()) return "Nube SoftOptica";
        String est = cursor.getEstadoConexion() != null ? cursor.getEstadoConexion() : "DESCONOCIDO";
        return switch (est) {
            case "ONLINE" -> pendientes > 0 ? "Local · sincronizando (" + pendientes + ")" : "Local · conectado a la nube";
            case "SYNCING" -> "Local · sincronizando…";
            case "OFFLINE" -> "Local · sin internet (caja activa)";
            case "ERROR" -> "Local · error de sync";
            default -> "Modo local";
        };
    }

    /**
     * Uses the same states as etiquetaUi: SYNCING and OFFLINE share amber, and an unknown or null
     * state falls to slate.
     */
    private String colorUi(SyncCursor cursor) {
        if (props.isCloud()) return "green";
        String est = cursor.getEstadoConexion() != null ? cursor.getEstadoConexion() : "";
        return switch (est) {
            case "ONLINE" -> "green";
            case "SYNCING", "OFFLINE" -> "amber";
            case "ERROR" -> "red";
            default -> "slate";
        };
    }

    /**
     * Queues a patient change whenever sync is enabled, on EDGE and in the cloud alike, unlike
     * encolarVenta. Failures are logged and swallowed, so the caller's patient save goes on.
     */
    @Transactional
    public void encolarPaciente(Paciente paciente, SyncOutbox.Operacion op) {
        if (!props.isSyncEnabled() || paciente == null) return;
        try {
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("id", paciente.getId());
            payload.put("nombre", paciente.getNombre());
            payload.put("apellidos", paciente.getApellidos());
            payload.put("edad", paciente.getEdad());
            payload.put("ocupacion", paciente.getOcupacion());
            payload.put("cc", paciente.getCc());
            payload.put("telefono", paciente.getTelefono());
            payload.put("email", paciente.getEmail());
            // The entity id falls back from the database id to the C.C. and then to a random UUID,
            // so an unsaved patient without a C.C. still gets a non-null entidadId; the receiving
            // side keys patients by the cc in the payload, not by this id.
            guardarOutbox(
                    "PACIENTE",
                    paciente.getId() != null ? String.valueOf(paciente.getId())
                            : (paciente.getCc() != null ? paciente.getCc() : UUID.randomUUID().toString()),
                    op,
                    payload
            );
        } catch (Exception e) {
            log.warn("No se pudo encolar paciente para sync: {}", e.getMessage());
        }
    }

    /**
     * Encola una venta POS completa (con paciente y líneas) para envío al CLOUD.
     */
    @Transactional
    public void encolarVenta(Venta venta) {
        // Only an EDGE install with an already saved sale queues it; a sale without an id is
        // ignored because that id becomes edgeVentaId and part of the event id.
        if (!props.isSyncEnabled() || !props.isEdge() || venta == null || venta.getId() == null) return;
        try {
            // The patient is queued as its own event before the sale event. The sale also carries
            // the patient fields, so aplicarVenta can rebuild the patient from them.
            if (venta.getPaciente() != null) {
                encolarPaciente(venta.getPaciente(), SyncOutbox.Operacion.UPSERT);
            }

            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("edgeVentaId", venta.getId());
            // Dates are sent as ISO text from toString so that aplicarVenta can read them back
            // with LocalDate.parse and LocalDateTime.parse.
            payload.put("fecha", venta.getFecha() != null ? venta.getFecha().toString() : null);
            payload.put("fechaHora", venta.getFechaHora() != null ? venta.getFechaHora().toString() : null);
            payload.put("subtotal", venta.getSubtotal());
            payload.put("total", venta.getTotal());
            payload.put("notas", venta.getNotas());
            if (venta.getPaciente() != null) {
                payload.put("pacienteCc", venta.getPaciente().getCc());
                payload.put("pacienteNombre", venta.getPaciente().getNombre());
                payload.put("pacienteApellidos", venta.getPaciente().getApellidos());
                payload.put("pacienteTelefono", venta.getPaciente().getTelefono());
                payload.put("pacienteEmail", venta.getPaciente().getEmail());
            }
            if (venta.getUsuario() != null) {
                payload.put("usuarioUsername", venta.getUsuario().getUsername());
            }
            if (venta.getFactura() != null) {
                payload.put("facturaNumero", venta.getFactura().getNumero());
            }

            // Lines and payments are flattened to plain maps, with enum fields sent as their
            // names; a name that the cloud's enum lacks is dropped by aplicarVenta.
            List<Map<String, Object>> lineas = new ArrayList<>();
            if (venta.getLineas() != null) {
                for (LineaVenta l : venta.getLineas()) {
                    Map<String, Object> ln = new LinkedHashMap<>();
                    ln.put("descripcion", l.getDescripcion());
                    ln.put("cantidad", l.getCantidad());
                    ln.put("precioUnitario", l.getPrecioUnitario());
                    ln.put("subtotal", l.getSubtotal());
                    ln.put("tipo", l.getTipo() != null ? l.getTipo().name() : null);
                    // Only the product id is sent; the cloud links the line to its own product
                    // with that id, if one exists.
                    if (l.getProducto() != null) ln.put("productoId", l.getProducto().getId());
                    lineas.add(ln);
                }
            }
            payload.put("lineas", lineas);

            List<Map<String, Object>> pagos = new ArrayList<>();
            if (venta.getPagos() != null) {
                for (PagoVenta p : venta.getPagos()) {
                    Map<String, Object> pg = new LinkedHashMap<>();
                    pg.put("metodo", p.getMetodo() != null ? p.getMetodo().name() : null);
                    pg.put("importe", p.getImporte());
                    pagos.add(pg);
                }
            }
            payload.put("pagos", pagos);

            SyncOutbox ev = new SyncOutbox();
            // The event id embeds the EDGE sale id, so it can be traced in logs and in the cloud's
            // record of received events.
            ev.setEventoId("VENTA-EDGE-" + venta.getId() + "-" + UUID.randomUUID());
            if (outboxRepository.findByEventoId(ev.getEventoId()).isPresent()) return;
            ev.setEntidad("VENTA");
            ev.setEntidadId(String.valueOf(venta.getId()));
            ev.setOperacion(SyncOutbox.Operacion.UPSERT);
            // If serialisation throws, the catch logs it and no sale event is saved, while the
            // patient event queued above stays.
            ev.setPayloadJson(objectMapper.writeValueAsString(payload));
            ev.setEstado(SyncOutbox.Estado.PENDIENTE);
            outboxRepository.save(ev);
            log.info("Venta POS #{} encolada para sync a la nube", venta.getId());
        } catch (Exception e) {
            log.warn("No se pudo encolar venta #{} para sync: {}", venta.getId(), e.getMessage());
        }
    }

    /**
     * Shared writer for non-sale events. Each call uses a fresh random eventoId, so queuing the
     * same patient twice yields two events that the cloud applies in turn.
     */
    private void guardarOutbox(String entidad, String entidadId, SyncOutbox.Operacion op,
                               Map<String, Object> payload) throws Exception {
        SyncOutbox ev = new SyncOutbox();
        ev.setEventoId(UUID.randomUUID().toString());
        ev.setEntidad(entidad);
        ev.setEntidadId(entidadId);
        ev.setOperacion(op);
        ev.setPayloadJson(objectMapper.writeValueAsString(payload));
        ev.setEstado(SyncOutbox.Estado.PENDIENTE);
        outboxRepository.save(ev);
    }

    /** Envía pendientes a la nube en modo EDGE. */
    @Transactional
    public synchronized void intentarSincronizar() {
        // synchronized keeps overlapping calls in this instance from sending the same batch twice.
        // Nothing happens outside EDGE or when sync is off.
        if (!props.isSyncEnabled() || !props.isEdge()) return;
        SyncCursor cursor = obtenerCursor();
        // The SYNCING state is saved before any network work so that estado() can show the
        // attempt.
        cursor.setUltimoIntento(Instant.now());
        cursor.setEstadoConexion("SYNCING");
        cursor.setMensaje("Enviando pacientes y ventas POS a la nube…");
        cursorRepository.save(cursor);

        // At most the 50 oldest pending events go per call; the rest wait for later calls.
        List<SyncOutbox> pendientes = outboxRepository.findTop50ByEstadoOrderByCreadoEnAsc(SyncOutbox.Estado.PENDIENTE);
        cursor.setPendientes(pendientes.size());
        // A missing, blank or placeholder token stops here with ERROR before any request, and the
        // events keep their state and attempt count.
        if (props.getSyncToken() == null || props.getSyncToken().isBlank()
                || "CAMBIAR_ESTE_TOKEN_SEGURO".equals(props.getSyncToken())) {
            cursor.setEstadoConexion("ERROR");
            cursor.setMensaje("PC sin activar: SoftOptica debe autorizar este equipo");
            cursorRepository.save(cursor);
            return;
        }

        try {
            // A trailing slash on the cloud URL is stripped first, so a base ending in "/" does
            // not produce "//api/sync/push".
            String url = props.getCloudUrl().replaceAll("/$", "") + "/api/sync/push";
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            // Token and tenant travel as headers; the tenant is repeated in the body as well.
            headers.set("X-SoftOptica-Sync-Token", props.getSyncToken());
            headers.set("X-SoftOptica-Tenant", props.getTenantSlug());

            List<Map<String, Object>> batch = new ArrayList<>();
            for (SyncOutbox ev : pendientes) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("eventoId", ev.getEventoId());
                item.put("entidad", ev.getEntidad());
                item.put("entidadId", ev.getEntidadId());
                item.put("operacion", ev.getOperacion().name());
                item.put("payloadJson", ev.getPayloadJson());
                item.put("creadoEn", ev.getCreadoEn().toString());
                batch.add(item);
            }
            // Map.of rejects null values, so a null tenant slug throws here and is handled like a
            // failed send.
            Map<String, Object> body = Map.of(
                    "tenant", props.getTenantSlug(),
                    "origen", "EDGE",
                    "eventos", batch
            );
            // The batch is sent even when empty, so a successful call with nothing pending still
            // sets the cursor to ONLINE.
            ResponseEntity<Map> resp = restTemplate.exchange(
                    url, HttpMethod.POST, new HttpEntity<>(body, headers), Map.class);

            // A non-2xx status is turned into an exception so that it takes the same failure path
            // as a network error.
            if (!resp.getStatusCode().is2xxSuccessful()) {
                throw new IllegalStateException("HTTP " + resp.getStatusCode());
            }

            // Every event in the batch is marked sent together; the response body is not read, so
            // the per-event ok, skip and err counts from recibirPush do not change local state.
            for (SyncOutbox ev : pendientes) {
                ev.setEstado(SyncOutbox.Estado.ENVIADO);
                ev.setEnviadoEn(Instant.now());
                ev.setUltimoError(null);
                outboxRepository.save(ev);
            }
            cursor.setEstadoConexion("ONLINE");
            cursor.setUltimaSyncExitosa(Instant.now());
            // The pending count is read again rather than computed, so events queued during the
            // call are included.
            cursor.setPendientes(outboxRepository.countByEstado(SyncOutbox.Estado.PENDIENTE));
            cursor.setMensaje(pendientes.isEmpty()
                    ? "Sin cambios pendientes"
                    : "Enviados " + pendientes.size() + " cambio(s) (pacientes/POS)");
            cursorRepository.save(cursor);
        } catch (Exception e) {
            log.warn("Sync EDGE→CLOUD falló: {}", e.getMessage());
            // Any failure is reported as OFFLINE, whatever its cause. Each event in the batch
            // stays PENDIENTE with intentos raised by one and the error cut to 400 characters, so
            // the next call retries it.
            cursor.setEstadoConexion("OFFLINE");
            cursor.setMensaje("Sin conexión con la nube: " + recortar(e.getMessage(), 180));
            cursor.setPendientes(outboxRepository.countByEstado(SyncOutbox.Estado.PENDIENTE));
            cursorRepository.save(cursor);
            for (SyncOutbox ev : pendientes) {
                ev.setIntentos(ev.getIntentos() + 1);
                ev.setUltimoError(recortar(e.getMessage(), 400));
                outboxRepository.save(ev);
            }
        }
    }

    /** Recepción en CLOUD: aplica pacientes y ventas enviadas por el PC caja. */
    @Transactional
    public Map<String, Object> recibirPush(List<Map<String, Object>> eventos) {
        // Each event counts as ok, skip or err. A blank eventoId is an error, and an eventoId
        // already in the outbox table is skipped, so resending a batch whose response was lost
        // does not apply it twice.
        int ok = 0, skip = 0, err = 0;
        List<String> detalle = new ArrayList<>();
        for (Map<String, Object> item : eventos) {
            String eventoId = str(item.get("eventoId"));
            if (eventoId == null || eventoId.isBlank()) {
                err++;
                continue;
            }
            if (outboxRepository.findByEventoId(eventoId).isPresent()) {
                skip++;
                continue;
            }
            try {
                String entidad = str(item.get("entidad"));
                String operacion = str(item.get("operacion"));
                String payloadJson = str(item.get("payloadJson"));

                // In the cloud the outbox table records received events. The row is built first
                // but saved only after the data is applied, so an event that fails to apply leaves
                // no row and is accepted again when resent.
                SyncOutbox audit = new SyncOutbox();
                audit.setEventoId(eventoId);
                audit.setEntidad(entidad != null ? entidad : "?");
                audit.setEntidadId(str(item.get("entidadId")));
                // Any operation text other than DELETE becomes UPSERT. DELETE events, and UPSERTs
                // for entities other than PACIENTE or VENTA, are recorded without changing data
                // and still count as ok.
                audit.setOperacion("DELETE".equalsIgnoreCase(operacion)
                        ? SyncOutbox.Operacion.DELETE : SyncOutbox.Operacion.UPSERT);
                audit.setPayloadJson(payloadJson != null ? payloadJson : "{}");
                audit.setEstado(SyncOutbox.Estado.ENVIADO);
                audit.setEnviadoEn(Instant.now());

                if (audit.getOperacion() == SyncOutbox.Operacion.UPSERT) {
                    if ("PACIENTE".equalsIgnoreCase(entidad)) {
                        aplicarPaciente(payloadJson);
                    } else if ("VENTA".equalsIgnoreCase(entidad)) {
                        aplicarVenta(payloadJson);
                    }
                }
                outboxRepository.save(audit);
                ok++;
            } catch (Exception e) {
                err++;
                detalle.add(eventoId + ": " + e.getMessage());
                log.warn("Error aplicando evento sync {}: {}", eventoId, e.getMessage());
            }
        }
        try {
            // Marks the cloud's own cursor ONLINE with the counts, e.g. "Recibidos OK=2 skip=1
            // err=0".
            SyncCursor cursor = obtenerCursor();
            cursor.setUltimaSyncExitosa(Instant.now());
            cursor.setEstadoConexion("ONLINE");
            cursor.setMensaje("Recibidos OK=" + ok + " skip=" + skip + " err=" + err);
            cursorRepository.save(cursor);
        } catch (Exception ignored) {
            // El estado del cursor es informativo; un fallo aquí no invalida la recepción
        }
        // detalle lists only failures, each as "eventoId: message".
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("ok", ok);
        r.put("skip", skip);
        r.put("err", err);
        r.put("detalle", detalle);
        return r;
    }

    /**
     * Upserts a patient keyed by C.C.; a payload without one throws, so the caller counts an
     * error. The payload id is ignored. Name, surnames, occupation, phone and email are
     * overwritten even with null, while edad changes only when a number is present.
     */
    @SuppressWarnings("unchecked")
    private void aplicarPaciente(String payloadJson) throws Exception {
        Map<String, Object> p = objectMapper.readValue(payloadJson, Map.class);
        String cc = str(p.get("cc"));
        if (cc == null || cc.isBlank()) throw new IllegalArgumentException("Paciente sin C.C.");
        Paciente paciente = pacienteRepository.findByCc(cc).orElseGet(Paciente::new);
        paciente.setCc(cc);
        paciente.setNombre(str(p.get("nombre")));
        paciente.setApellidos(str(p.get("apellidos")));
        if (p.get("edad") instanceof Number n) paciente.setEdad(n.intValue());
        paciente.setOcupacion(str(p.get("ocupacion")));
        paciente.setTelefono(str(p.get("telefono")));
        paciente.setEmail(str(p.get("email")));
        pacienteRepository.save(paciente);
    }

    /**
     * Rebuilds an EDGE sale as a new cloud sale with its own id, so each call inserts a sale and
     * the EDGE id survives only in the notes tag. Repeat delivery is held back by the eventoId
     * check in recibirPush, not here.
     */
    @SuppressWarnings("unchecked")
    private void aplicarVenta(String payloadJson) throws Exception {
        Map<String, Object> p = objectMapper.readValue(payloadJson, Map.class);
        Object edgeIdObj = p.get("edgeVentaId");
        String edgeId = edgeIdObj != null ? String.valueOf(edgeIdObj) : null;

        String cc = str(p.get("pacienteCc"));
        Paciente paciente = null;
        // Unlike aplicarPaciente, only non-null patient fields overwrite here, so a sale does not
        // blank stored patient data. Without a C.C. the sale is stored with no patient.
        if (cc != null && !cc.isBlank()) {
            paciente = pacienteRepository.findByCc(cc).orElseGet(Paciente::new);
            paciente.setCc(cc);
            if (str(p.get("pacienteNombre")) != null) paciente.setNombre(str(p.get("pacienteNombre")));
            if (str(p.get("pacienteApellidos")) != null) paciente.setApellidos(str(p.get("pacienteApellidos")));
            if (str(p.get("pacienteTelefono")) != null) paciente.setTelefono(str(p.get("pacienteTelefono")));
            if (str(p.get("pacienteEmail")) != null) paciente.setEmail(str(p.get("pacienteEmail")));
            paciente = pacienteRepository.save(paciente);
        }

        Venta venta = new Venta();
        // Missing dates default to the cloud's current date and time; a malformed date throws, and
        // the event counts as an error.
        if (p.get("fecha") != null) venta.setFecha(LocalDate.parse(String.valueOf(p.get("fecha"))));
        else venta.setFecha(LocalDate.now());
        if (p.get("fechaHora") != null) {
            venta.setFechaHora(LocalDateTime.parse(String.valueOf(p.get("fechaHora"))));
        } else {
            venta.setFechaHora(LocalDateTime.now());
        }
        // Amounts go through toBd, so a missing or unreadable value becomes zero instead of
        // failing.
        venta.setSubtotal(toBd(p.get("subtotal")));
        venta.setTotal(toBd(p.get("total")));
        String notas = str(p.get("notas"));
        String tag = edgeId != null ? EDGE_TAG + edgeId : null;
        if (tag != null) {
            // E.g. edge id 42 with notes "x" gives "EDGE-VENTA:42 | x"; blank or null notes give
            // just the tag.
            notas = (notas != null && !notas.isBlank()) ? tag + " | " + notas : tag;
        }
        venta.setNotas(notas);
        venta.setPaciente(paciente);

        String username = str(p.get("usuarioUsername"));
        if (username != null && !username.isBlank()) {
            // An unknown username leaves the sale without a user instead of failing.
            usuarioRepository.findByUsername(username).ifPresent(venta::setUsuario);
        }

        // Entries that are not maps are skipped. Lines and payments are added straight to the
        // sale's collections, which the code expects a new Venta to start as non-null.
        Object lineasObj = p.get("lineas");
        if (lineasObj instanceof List<?> list) {
            for (Object o : list) {
                if (!(o instanceof Map)) continue;
                Map<String, Object> ln = (Map<String, Object>) o;
                LineaVenta linea = new LineaVenta();
                linea.setVenta(venta);
                linea.setDescripcion(str(ln.get("descripcion")) != null ? str(ln.get("descripcion")) : "Ítem POS");
                // cantidad is set only when the value is numeric; a missing description becomes
                // "Ítem POS".
                if (ln.get("cantidad") instanceof Number n) linea.setCantidad(n.intValue());
                linea.setPrecioUnitario(toBd(ln.get("precioUnitario")));
                linea.setSubtotal(toBd(ln.get("subtotal")));
                String tipo = str(ln.get("tipo"));
                // A name not in TipoProductoVenta leaves tipo null; valueOf's exception is
                // swallowed so that one odd line does not reject the whole sale.
                if (tipo != null) {
                    try {
                        linea.setTipo(TipoProductoVenta.valueOf(tipo));
                    } catch (Exception ignored) { }
                }
                // Links the cloud product with the same id if there is one; otherwise the line has
                // no product.
                if (ln.get("productoId") instanceof Number pid) {
                    productoRepository.findById(pid.longValue()).ifPresent(linea::setProducto);
                }
                venta.getLineas().add(linea);
            }
        }

        Object pagosObj = p.get("pagos");
        if (pagosObj instanceof List<?> list) {
            for (Object o : list) {
                if (!(o instanceof Map)) continue;
                Map<String, Object> pg = (Map<String, Object>) o;
                PagoVenta pago = new PagoVenta();
                pago.setVenta(venta);
                pago.setImporte(toBd(pg.get("importe")));
                String metodo = str(pg.get("metodo"));
                // As with tipo, an unknown payment method name leaves metodo null instead of
                // failing the sale.
                if (metodo != null) {
                    try {
                        pago.setMetodo(MetodoPagoContable.valueOf(metodo));
                    } catch (Exception ignored) { }
                }
                venta.getPagos().add(pago);
            }
        }

        // Only the sale is saved explicitly; lines and payments are tied to it through setVenta
        // and its collections.
        ventaRepository.save(venta);
        log.info("Venta POS EDGE {} aplicada en nube (id nube={})", edgeId, venta.getId());
    }

    /**
     * Converts JSON numbers and text to BigDecimal. Numbers pass through double, so an Integer 3
     * becomes 3.0 and a Double 12.5 stays 12.5; null or text such as "abc" gives zero.
     */
    private static BigDecimal toBd(Object o) {
        if (o == null) return BigDecimal.ZERO;
        if (o instanceof BigDecimal bd) return bd;
        if (o instanceof Number n) return BigDecimal.valueOf(n.doubleValue());
        try {
            return new BigDecimal(String.valueOf(o));
        } catch (Exception e) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * Reads the single cursor row, creating and saving it on first use with OFFLINE on EDGE or
     * ONLINE in the cloud.
     */
    private SyncCursor obtenerCursor() {
        return cursorRepository.findById(CURSOR_ID).orElseGet(() -> {
            SyncCursor c = new SyncCursor();
            c.setId(CURSOR_ID);
            c.setEstadoConexion(props.isEdge() ? "OFFLINE" : "ONLINE");
            c.setMensaje(props.isEdge() ? "Modo local iniciado" : "Nube SoftOptica");
            return cursorRepository.save(c);
        });
    }

    /**
     * Null stays null and any other value becomes its text, so a numeric 7 becomes "7".
     */
    private static String str(Object o) {
        return o == null ? null : String.valueOf(o);
    }

    /**
     * Cuts a message to max characters, e.g. a 500-character message with max 400 keeps the first
     * 400; null stays null.
     */
    private static String recortar(String s, int max) {
        if (s == null) return null;
        return s.length() <= max ? s : s.substring(0, max);
    }

    /**
     * Injected on the field, unlike the constructor dependencies; it holds the "local" license row
     * that supplies the machine id and keeps the snapshot status.
     */
    @Autowired
    private LicenciaLocalEstadoRepository licenciaEstadoRepository;

    /** CLOUD: instantánea de los pacientes del tenant para el primer arranque de un PC local. */
    public Map<String, Object> generarSnapshot(String tenant) {
        // Runs under the requested tenant through TenantContext.withSlug so that findAll reads
        // that tenant's patients. Patients without a C.C. are left out, since aplicarPaciente on
        // EDGE would reject them.
        return TenantContext.withSlug(tenant, () -> {
            List<Map<String, Object>> pacientes = new ArrayList<>();
            for (Paciente paciente : pacienteRepository.findAll()) {
                if (paciente.getCc() == null || paciente.getCc().isBlank()) continue;
                Map<String, Object> p = new LinkedHashMap<>();
                p.put("id", paciente.getId());
                p.put("nombre", paciente.getNombre());
                p.put("apellidos", paciente.getApellidos());
                p.put("edad", paciente.getEdad());
                p.put("ocupacion", paciente.getOcupacion());
                p.put("cc", paciente.getCc());
                p.put("telefono", paciente.getTelefono());
                p.put("email", paciente.getEmail());
                pacientes.add(p);
            }
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("ok", true);
            r.put("tenant", tenant);
            r.put("generadoEn", Instant.now().toString());
            r.put("pacientes", pacientes);
            return r;
        });
    }

    /** EDGE: descarga la instantánea del tenant desde la nube y la aplica en la BD local. */
    @SuppressWarnings("unchecked")
    public synchronized Map<String, Object> intentarPullDesdeNube() {
        // Loads the snapshot built by generarSnapshot into the local database; synchronized so
        // that two pulls in this instance do not run at once. Unlike intentarSincronizar, it does
        // not check syncEnabled.
        Map<String, Object> r = new LinkedHashMap<>();
        if (!props.isEdge()) {
            r.put("ok", false);
            r.put("mensaje", "Solo en SoftOptica Local");
            return r;
        }
        if (props.getSyncToken() == null || props.getSyncToken().isBlank()
                || "CAMBIAR_ESTE_TOKEN_SEGURO".equals(props.getSyncToken())) {
            r.put("ok", false);
            r.put("mensaje", "PC sin activar: SoftOptica debe autorizar este equipo");
            return r;
        }
        // The license row may be absent; then no machine id header is sent and no snapshot status
        // is stored.
        LicenciaLocalEstado est = licenciaEstadoRepository.findById("local").orElse(null);
        try {
            String url = props.getCloudUrl().replaceAll("/$", "") + "/api/sync/snapshot";
            HttpHeaders headers = new HttpHeaders();
            headers.set("X-SoftOptica-Sync-Token", props.getSyncToken());
            headers.set("X-SoftOptica-Tenant", props.getTenantSlug());
            if (est != null && est.getMachineId() != null) {
                headers.set("X-SoftOptica-Machine-Id", est.getMachineId());
            }
            ResponseEntity<Map> resp = restTemplate.exchange(
                    url, HttpMethod.GET, new HttpEntity<>(headers), Map.class);
            // A missing body, or one whose ok is not true, counts as a failure, with the server's
            // mensaje as the error text.
            Map<String, Object> body = resp.getBody() != null ? resp.getBody() : Map.of();
            if (!Boolean.TRUE.equals(body.get("ok"))) {
                throw new IllegalStateException(str(body.get("mensaje")));
            }
            int ok = 0, err = 0;
            if (body.get("pacientes") instanceof List<?> list) {
                for (Object o : list) {
                    try {
                        // Each patient map is written back to JSON so that aplicarPaciente can be
                        // reused; a bad patient is counted in err and does not stop the rest.
                        aplicarPaciente(objectMapper.writeValueAsString(o));
                        ok++;
                    } catch (Exception e) {
                        err++;
                    }
                }
            }
            String mensaje = "Datos iniciales recibidos de la nube: " + ok + " paciente(s)"
                    + (err > 0 ? ", " + err + " con error" : "");
            // Only a successful pull sets ultimaSnapshotOk; a failed one replaces only the
            // message.
            if (est != null) {
                est.setUltimaSnapshotOk(Instant.now());
                est.setSnapshotMensaje(mensaje);
                licenciaEstadoRepository.save(est);
            }
            log.info(mensaje);
            r.put("ok", true);
            r.put("mensaje", mensaje);
            r.put("pacientes", ok);
            r.put("errores", err);
        } catch (Exception e) {
            log.warn("Pull CLOUD→EDGE falló: {}", e.getMessage());
            String mensaje = "No se pudieron descargar los datos de la nube: " + recortar(e.getMessage(), 180);
            if (est != null) {
                est.setSnapshotMensaje(mensaje);
                licenciaEstadoRepository.save(est);
            }
            r.put("ok", false);
            r.put("mensaje", mensaje);
        }
        return r;
    }
}
