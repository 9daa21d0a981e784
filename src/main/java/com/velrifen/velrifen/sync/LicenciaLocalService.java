/*
 * Manages licensing of local PCs against a central server, with both roles in one class. On a
 * local PC, verificarConNube loads the single state row, restores credentials from the database or
 * a file under data/, claims a remote activation when no token exists, then posts to the verify
 * endpoint and records OK, grace, waiting or blocked. On the central side, autorizarRemoto records
 * a node and a pending activation per machine ID, reclamarDesdeNube hands that activation's token
 * to the PC, verificarDesdeNube checks it on each call, and suspenderNodo revokes it. Both roles
 * share the mutable runtime properties, which several methods overwrite with received, restored or
 * generated credentials.
 */
package com.velrifen.velrifen.sync;

import com.velrifen.velrifen.sync.model.LicenciaActivacionPendiente;
import com.velrifen.velrifen.sync.model.LicenciaLocalEstado;
import com.velrifen.velrifen.sync.model.LicenciaNodoLocal;
import com.velrifen.velrifen.sync.model.LicenciaSolicitudPc;
import com.velrifen.velrifen.sync.repo.LicenciaActivacionPendienteRepository;
import com.velrifen.velrifen.sync.repo.LicenciaLocalEstadoRepository;
import com.velrifen.velrifen.sync.repo.LicenciaNodoLocalRepository;
import com.velrifen.velrifen.sync.repo.LicenciaSolicitudPcRepository;
import com.velrifen.velrifen.tenant.TenantContext;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.client.RestTemplate;

/**
 * Spring singleton, so the RestTemplate, the mutable properties and the lock taken by the
 * synchronized verificarConNube are shared by every caller of this service.
 */
@Service
public class LicenciaLocalService {

    private static final Logger log = LoggerFactory.getLogger(LicenciaLocalService.class);
    /**
     * Primary key of the one state row this PC keeps; obtenerEstado reads or creates the row under
     * this ID, so every method works on the same record.
     */
    private static final String ESTADO_ID = "local";
    /**
     * A configured token equal to this constant counts as no token in tieneTokenLocal, tokenValido
     * and asegurarSyncTokenNube, so an unedited configuration can neither authorize PCs nor accept
     * any token.
     */
    private static final String TOKEN_PLACEHOLDER = "CAMBIAR_ESTE_TOKEN_SEGURO";
    /**
     * Runtime settings that are read everywhere and also written: claiming or restoring
     * credentials and generating a token replace the tenant, token, cloud URL and name in this
     * object for the rest of the process.
     */
    private final SoftOpticaRuntimeProperties props;
    private final LicenciaNodoLocalRepository nodoRepository;
    private final LicenciaLocalEstadoRepository estadoRepository;
    private final LicenciaActivacionPendienteRepository activacionRepository;
    /**
     * Holds PCs that asked for activation before being authorized; filled by registrarSolicitudPc
     * and cleared for a machine once autorizarRemoto binds it.
     */
    private final LicenciaSolicitudPcRepository solicitudRepository;
    /**
     * Used for raw SQL on saas_optica and for the lookups in resolverTenantPorToken, which go
     * through JDBC instead of the JPA repositories.
     */
    private final JdbcTemplate jdbcTemplate;
    /**
     * Created here rather than injected, so the error handler set in the constructor applies only
     * to this service's calls.
     */
    private final RestTemplate restTemplate = new RestTemplate();
    /**
     * Base for the cloud URL handed to authorized PCs (base, slash, tenant) and the fallback a PC
     * uses to claim activation when it has no cloud URL configured.
     */
    @Value("${app.softoptica.licencias-url:https://licencias-nube.example}")
    private String licenciasUrl;

    public LicenciaLocalService(
            SoftOpticaRuntimeProperties props,
            LicenciaNodoLocalRepository nodoRepository,
            LicenciaLocalEstadoRepository estadoRepository,
            LicenciaActivacionPendienteRepository activacionRepository,
            LicenciaSolicitudPcRepository solicitudRepository,
            JdbcTemplate jdbcTemplate) {
        this.props = props;
        this.nodoRepository = nodoRepository;
        this.estadoRepository = estadoRepository;
        this.activacionRepository = activacionRepository;
        this.solicitudRepository = solicitudRepository;
        this.jdbcTemplate = jdbcTemplate;
        // La nube responde los rechazos (PC suspendido, token inválido) con 403 y cuerpo JSON
        this.restTemplate.setErrorHandler(r -> r.getStatusCode().is5xxServerError());
    }

    /**
     * Builds the status map for the UI. Outside edge mode it returns fixed values with estado NUBE
     * and no modoGracia key; on an edge PC it reads the state row, fills in a missing machine ID
     * and persists it before reporting.
     */
    public Map<String, Object> resumenUi() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("edge", props.isEdge());
        if (!props.isEdge()) {
            m.put("estado", "NUBE");
            m.put("mensaje", null);
            m.put("bloqueada", false);
            m.put("machineId", null);
            m.put("ultimaOk", null);
            m.put("esperandoActivacion", false);
            return m;
        }
        LicenciaLocalEstado est = obtenerEstado();
        // A row saved before a machine ID existed is repaired here, so the UI can show an ID the
        // user reads out for authorization.
        if (est.getMachineId() == null || est.getMachineId().isBlank()) {
            est.setMachineId(obtenerOCrearMachineId());
            estadoRepository.save(est);
        }
        m.put("estado", est.getEstado());
        m.put("mensaje", est.getMensaje());
        m.put("bloqueada", est.isBloqueada());
        m.put("machineId", est.getMachineId());
        // ultimaOk goes out as its ISO-8601 text from Instant.toString, or null when the PC was
        // never verified.
        m.put("ultimaOk", est.getUltimaOk() != null ? est.getUltimaOk().toString() : null);
        // Only a blocked PC in ESPERANDO or SIN_CONFIG counts as awaiting activation; a BLOQUEADA
        // state after a rejection or an expired grace period does not.
        m.put("esperandoActivacion", est.isBloqueada()
                && ("ESPERANDO".equals(est.getEstado()) || "SIN_CONFIG".equals(est.getEstado())));
        m.put("modoGracia", "GRACIA".equals(est.getEstado()));
        return m;
    }

    /**
     * Blocking applies only on an edge PC with mandatory licensing; in every other configuration
     * this returns false whatever the stored state says.
     */
    public boolean isAccesoBloqueado() {
        if (props.isEdge() && props.isLicenciaObligatoria()) {
            return obtenerEstado().isBloqueada();
        }
        return false;
    }

    /**
     * Oldest activation first.
     */
    public List<LicenciaNodoLocal> listarNodos() {
        return nodoRepository.findAllByOrderByPrimeraActivacionAsc();
    }

    public List<LicenciaSolicitudPc> listarSolicitudes() {
        return solicitudRepository.findAllByOrderByUltimoContactoDesc();
    }

    /**
     * Lists opticas for selection. If the saas_optica query fails the error is only logged and the
     * list stays empty; the default slug is then added at the front whenever no row already
     * carries it, named from the configured optica name or a fixed label.
     */
    public List<Map<String, String>> listarOpticas() {
        List<Map<String, String>> out = new ArrayList<>();
        try {
            jdbcTemplate.query(
                    "SELECT slug, nombre_comercial, estado FROM saas_optica ORDER BY nombre_comercial",
                    (RowCallbackHandler) rs -> {
                        Map<String, String> row = new LinkedHashMap<>();
                        row.put("slug", rs.getString("slug"));
                        row.put("nombre", rs.getString("nombre_comercial"));
                        row.put("estado", rs.getString("estado"));
                        out.add(row);
                    });
        } catch (Exception e) {
            log.warn("No se pudieron listar ópticas SaaS: {}", e.getMessage());
        }
        // The slug comparison ignores case, so a stored row with the default slug in any case
        // prevents the synthetic entry.
        if (out.stream().noneMatch(r -> "cristal".equalsIgnoreCase(r.get("slug")))) {
            Map<String, String> legacy = new LinkedHashMap<>();
            legacy.put("slug", "cristal");
            legacy.put("nombre", props.getNombreOptica() != null ? props.getNombreOptica() : "Óptica Cristal");
            legacy.put("estado", "ACTIVA");
            out.add(0, legacy);
        }
        return out;
    }

    /** Atajo desde el panel de control: autoriza usando el token de la nube. */
    @Transactional
    public Map<String, Object> autorizarDesdeControl(String machineId, String nombreEquipo, String tenantSlug) {
        // Passes the configured central token, or a freshly generated one when none is set, as the
        // auth token; since tokenValido compares against that same property, the check inside
        // autorizarRemoto passes.
        return autorizarRemoto(asegurarSyncTokenNube(), machineId, nombreEquipo, tenantSlug);
    }

    /**
     * A null tenant makes autorizarRemoto fall back to the configured tenant slug, then to the
     * default slug.
     */
    @Transactional
    public Map<String, Object> autorizarDesdeControl(String machineId, String nombreEquipo) {
        return autorizarDesdeControl(machineId, nombreEquipo, null);
    }

    @Transactional
    public Map<String, Object> suspenderDesdeControl(String machineId) {
        // Same approach as authorization: the token passed is exactly the one tokenValido will
        // compare against.
        return suspenderNodo(asegurarSyncTokenNube(), machineId);
    }

    /**
     * Runs one verification when the application is ready, so the lock state is current before the
     * first request; the edge and mandatory-licence condition is checked again inside
     * verificarConNube, which can also be called directly.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void alArrancar() {
        if (props.isEdge() && props.isLicenciaObligatoria()) {
            verificarConNube();
        }
    }

    /**
     * synchronized because it mutates the shared properties and the single state row; two
     * overlapping runs could each claim an activation and rewrite the same files.
     */
    @Transactional
    public synchronized void verificarConNube() {
        if (!props.isEdge() || !props.isLicenciaObligatoria()) {
            return;
        }
        LicenciaLocalEstado est = obtenerEstado();
        // The machine ID is re-read from data/machine-id.txt on every run, so the file on disk
        // wins over whatever the row holds.
        est.setMachineId(obtenerOCrearMachineId());
        est.setUltimoIntento(Instant.now());
        // Must run before the token check below: when the token is missing from the properties
        // after a restart, it is brought back from the state row or the activation file.
        restaurarCredencialesSiFaltan(est);

        // Without a usable token the PC first tries to claim a pending activation; only if that
        // fails does it fall to offline handling or waiting. A PC with activation traces enters
        // the grace rules, a never-activated one stays blocked in ESPERANDO.
        if (!tieneTokenLocal() && !intentarReclamarActivacion(est)) {
            if (yaEstuvoActivado(est)) {
                aplicarOffline(est, "Sin contacto con SoftOptica");
            } else {
                est.setEstado("ESPERANDO");
                est.setMensaje("Esperando activación remota de SoftOptica. Diga este ID a SoftOptica.");
                est.setBloqueada(true);
            }
            estadoRepository.save(est);
            return;
        }

        try {
            // A trailing slash is stripped so joining with the path does not double it; a null
            // cloud URL throws here and lands in the offline branch.
            String base = props.getCloudUrl().replaceAll("/$", "");
            String url = base + "/api/sync/licencia/verificar";

            HttpHeaders h = new HttpHeaders();
            h.setContentType(MediaType.APPLICATION_JSON);
            h.set("X-SoftOptica-Sync-Token", props.getSyncToken());
            h.set("X-SoftOptica-Tenant", props.getTenantSlug());

            Map<String, Object> body = new LinkedHashMap<>();
            body.put("tenant", props.getTenantSlug());
            body.put("machineId", est.getMachineId());
            body.put("nombreEquipo", hostname());
            body.put("version", "local-1.0");

            ResponseEntity<Map> resp = restTemplate.exchange(url, HttpMethod.POST, new HttpEntity<>(body, h), Map.class);
            // A missing body becomes an empty map, which has no ok flag and therefore falls to the
            // rejection branch with the default texts.
            Map<String, Object> out = resp.getBody() != null ? resp.getBody() : Map.of();
            // Only a literal Boolean true counts as success; a string "true" or an absent key is
            // treated as a rejection.
            if (Boolean.TRUE.equals(out.get("ok"))) {
                est.setUltimaOk(Instant.now());
                est.setEstado("OK");
                est.setMensaje(valorTexto(out.get("mensaje"), "Licencia SoftOptica Local activa"));
                est.setBloqueada(false);
                // On success the current credentials are copied into the state row and the
                // activation file, so a later restart or token loss can recover them without
                // network access.
                guardarCredencialesEnEstado(est, props.getTenantSlug(), props.getSyncToken(),
                        props.getCloudUrl(), props.getNombreOptica());
                escribirArchivoActivacion(props.getTenantSlug(), props.getSyncToken(), props.getCloudUrl(),
                        props.getNombreOptica(), est.getUltimaOk());
            } else {
                // The default motivo RECHAZADA is not in aplicarFallo's blocking list, so a
                // rejection without a motivo is treated like being offline and may leave the PC in
                // grace.
                aplicarFallo(est, valorTexto(out.get("motivo"), "RECHAZADA"), valorTexto(out.get("mensaje"), "Licencia rechazada"));
            }
            estadoRepository.save(est);
        } catch (Exception e) {
            log.warn("No se pudo verificar licencia con la nube: {}", e.getMessage());
            aplicarOffline(est, e.getMessage());
            estadoRepository.save(est);
        }
    }

    /**
     * Authorizes with no explicit tenant; the tenant is resolved from configuration.
     */
    @Transactional
    public Map<String, Object> autorizarRemoto(String tokenAuth, String machineId, String nombreEquipo) {
        return autorizarRemoto(tokenAuth, machineId, nombreEquipo, null);
    }

    /** Liga el PC a una óptica respetando el límite de PCs activos por óptica. */
    @Transactional
    public Map<String, Object> autorizarRemoto(String tokenAuth, String machineId, String nombreEquipo, String tenantSlug) {
        Map<String, Object> out = new LinkedHashMap<>();
        // Checked before any lookup; a wrong token returns TOKEN_INVALIDO without reading or
        // writing the database.
        if (!tokenValido(tokenAuth)) {
            out.put("ok", false);
            out.put("motivo", "TOKEN_INVALIDO");
            out.put("mensaje", "No autorizado.");
            return out;
        }
        if (machineId == null || machineId.isBlank()) {
            out.put("ok", false);
            out.put("motivo", "SIN_MACHINE");
            out.put("mensaje", "Indique el ID del equipo (lo muestra SoftOptica Local).");
            return out;
        }
        // Machine IDs are stored trimmed and uppercased, so " so-ab12 " and "SO-AB12" address the
        // same node.
        String mid = machineId.trim().toUpperCase(Locale.ROOT);
        String tenant = resolverTenantAutorizacion(tenantSlug);
        // Unknown tenants are refused, except the default slug, for which resolverOptica supplies
        // an entry even without a saas_optica row.
        Map<String, String> optica = resolverOptica(tenant);
        if (optica == null) {
            out.put("ok", false);
            out.put("motivo", "OPTICA_DESCONOCIDA");
            out.put("mensaje", "No existe la óptica «" + tenant + "». Créela primero en SoftOptica Control.");
            return out;
        }
        String nombreOptica = optica.get("nombre");
        // The cloud URL given to the PC is the licencias base plus the tenant, e.g. a tenant
        // optica-norte gets the base followed by /optica-norte.
        String cloudUrl = licenciasUrl + "/" + tenant;

        Optional<LicenciaNodoLocal> existente = nodoRepository.findByMachineId(mid);
        // A machine already recorded under another tenant is refused whether it is active or
        // suspended; the tenant comparison ignores case.
        if (existente.isPresent() && !existente.get().getTenantSlug().equalsIgnoreCase(tenant)) {
            out.put("ok", false);
            out.put("motivo", "TENANT_DISTINTO");
            out.put("mensaje", "Ese PC ya está ligado a otra óptica ("
                    + existente.get().getTenantSlug() + "). Suspéndalo antes de reasignarlo.");
            return out;
        }

        // Limit check: a machine already active in this tenant keeps its seat, so re-authorizing
        // it never trips the limit. Example with a limit of 2: with two active PCs a new third ID
        // gets LIMITE_NODOS, re-authorizing one of the two succeeds, and a suspended PC coming
        // back needs a free seat.
        long activosEnEstaOptica = nodoRepository.countByTenantSlugAndActivoTrue(tenant);
        boolean ocupaCupo = existente.isPresent() && existente.get().isActivo()
                && existente.get().getTenantSlug().equalsIgnoreCase(tenant);
        if (!ocupaCupo && activosEnEstaOptica >= props.getMaxNodosLocal()) {
            out.put("ok", false);
            out.put("motivo", "LIMITE_NODOS");
            out.put("mensaje", "Ya hay " + activosEnEstaOptica + " PC(s) activos en " + tenant
                    + ". Límite: " + props.getMaxNodosLocal());
            out.put("nodosActivos", activosEnEstaOptica);
            out.put("maxNodos", props.getMaxNodosLocal());
            return out;
        }

        // Reuses the existing node or creates one; primeraActivacion is set only for a new row
        // with no ID yet, so re-authorization keeps the original date.
        LicenciaNodoLocal nodo = existente.orElseGet(LicenciaNodoLocal::new);
        if (nodo.getId() == null) {
            nodo.setPrimeraActivacion(Instant.now());
        }
        nodo.setTenantSlug(tenant);
        nodo.setMachineId(mid);
        // A null or blank name becomes the generic label "PC local".
        nodo.setNombreEquipo(nombreEquipo != null && !nombreEquipo.isBlank() ? nombreEquipo : "PC local");
        nodo.setActivo(true);
        nodo.setUltimaVerificacion(Instant.now());
        nodo.setVersionApp("autorizado-remoto");
        nodoRepository.save(nodo);

        // Every pending activation carries the central token itself, or one generated in memory
        // right here when none is configured; the PC later presents it to verify.
        String syncToken = asegurarSyncTokenNube();
        // One pending activation per machine; re-authorizing resets it to undelivered with a new
        // creation time, so the PC can claim it again.
        LicenciaActivacionPendiente pend = activacionRepository.findByMachineId(mid)
                .orElseGet(LicenciaActivacionPendiente::new);
        pend.setMachineId(mid);
        pend.setTenantSlug(tenant);
        pend.setSyncToken(syncToken);
        pend.setCloudUrl(cloudUrl);
        pend.setNombreOptica(nombreOptica);
        pend.setNombreEquipo(nodo.getNombreEquipo());
        pend.setCreada(Instant.now());
        pend.setEntregada(false);
        pend.setReclamadaEn(null);
        activacionRepository.save(pend);

        // Once authorized, the machine's activation request is removed and leaves the request
        // list.
        solicitudRepository.deleteByMachineId(mid);

        out.put("ok", true);
        out.put("mensaje", "PC autorizado para «" + nombreOptica + "» (" + tenant
                + "). El cliente solo debe pulsar «Reintentar».");
        out.put("machineId", mid);
        out.put("tenant", tenant);
        out.put("cloudUrl", cloudUrl);
        // Recounted after saving, so a newly added PC is included.
        out.put("nodosActivos", nodoRepository.countByTenantSlugAndActivoTrue(tenant));
        out.put("maxNodos", props.getMaxNodosLocal());
        return out;
    }

    /**
     * Picks the tenant by priority: explicit slug, then configured slug, then the default; each
     * non-blank input is trimmed and lowercased, so " Optica-Norte " becomes "optica-norte".
     */
    private String resolverTenantAutorizacion(String tenantSlug) {
        if (tenantSlug != null && !tenantSlug.isBlank()) {
            return tenantSlug.trim().toLowerCase(Locale.ROOT);
        }
        if (props.getTenantSlug() != null && !props.getTenantSlug().isBlank()) {
            return props.getTenantSlug().trim().toLowerCase(Locale.ROOT);
        }
        return "cristal";
    }

    /**
     * Looks up the optica by lowercased slug and returns its slug and commercial name. A query
     * error is logged and treated like no row. The default slug gets a synthetic entry when it has
     * no row; any other unknown slug returns null.
     */
    private Map<String, String> resolverOptica(String tenant) {
        if (tenant == null || tenant.isBlank()) {
            return null;
        }
        String slug = tenant.trim().toLowerCase(Locale.ROOT);
        try {
            List<Map<String, String>> rows = jdbcTemplate.query(
                    "SELECT slug, nombre_comercial FROM saas_optica WHERE slug = ? LIMIT 1",
                    (rs, i) -> {
                        Map<String, String> row = new LinkedHashMap<>();
                        row.put("slug", rs.getString("slug"));
                        row.put("nombre", rs.getString("nombre_comercial"));
                        return row;
                    },
                    slug);
            if (!rows.isEmpty()) {
                return rows.get(0);
            }
        } catch (Exception e) {
            log.warn("No se pudo resolver óptica {}: {}", slug, e.getMessage());
        }
        if ("cristal".equals(slug)) {
            Map<String, String> legacy = new LinkedHashMap<>();
            legacy.put("slug", "cristal");
            legacy.put("nombre", props.getNombreOptica() != null ? props.getNombreOptica() : "Óptica Cristal");
            return legacy;
        }
        return null;
    }

    /**
     * Marks the node inactive without deleting it, so it keeps its tenant binding, and deletes its
     * pending activation, after which reclamarDesdeNube answers PENDIENTE for that machine. No
     * tenant check is made here.
     */
    @Transactional
    public Map<String, Object> suspenderNodo(String tokenAuth, String machineId) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (!tokenValido(tokenAuth)) {
            out.put("ok", false);
            out.put("mensaje", "No autorizado.");
            return out;
        }
        // A null ID becomes an empty string, which matches no stored node because authorization
        // rejects blank IDs, so the reply is "PC no encontrado".
        Optional<LicenciaNodoLocal> n = nodoRepository.findByMachineId(machineId == null ? "" : machineId.trim().toUpperCase());
        if (n.isEmpty()) {
            out.put("ok", false);
            out.put("mensaje", "PC no encontrado.");
            return out;
        }
        LicenciaNodoLocal nodo = n.get();
        nodo.setActivo(false);
        nodoRepository.save(nodo);
        activacionRepository.findByMachineId(nodo.getMachineId()).ifPresent(activacionRepository::delete);
        out.put("ok", true);
        out.put("mensaje", "PC desactivado.");
        return out;
    }

    /** Equipo nuevo: pide activación remota a la nube cuando SoftOptica autorizó su ID. */
    @Transactional
    public Map<String, Object> reclamarDesdeNube(String machineId, String nombreEquipo) {
        // Central-side handler for a PC without a token: returns the pending activation's tenant,
        // token, cloud URL and name, or records the PC as a request when nothing is pending.
        Map<String, Object> out = new LinkedHashMap<>();
        if (machineId == null || machineId.isBlank()) {
            out.put("ok", false);
            out.put("motivo", "SIN_MACHINE");
            return out;
        }
        String mid = machineId.trim().toUpperCase();
        Optional<LicenciaActivacionPendiente> pend = activacionRepository.findByMachineId(mid);
        if (pend.isEmpty()) {
            // An unauthorized PC is recorded each time it asks, refreshing its last contact, so
            // operators can see its ID in the request list and authorize it.
            registrarSolicitudPc(mid, nombreEquipo);
            out.put("ok", false);
            out.put("motivo", "PENDIENTE");
            out.put("mensaje", "SoftOptica aún no ha activado este PC.");
            return out;
        }
        LicenciaActivacionPendiente a = pend.get();
        Optional<LicenciaNodoLocal> nodo = nodoRepository.findByMachineId(mid);
        // A pending activation alone is not enough; its node must exist and be active, otherwise
        // NODO_SUSPENDIDO is returned.
        if (nodo.isEmpty() || !nodo.get().isActivo()) {
            out.put("ok", false);
            out.put("motivo", "NODO_SUSPENDIDO");
            out.put("mensaje", "Este PC no está autorizado.");
            return out;
        }
        // Marked as delivered with a timestamp but not removed, so the PC can claim the same
        // credentials again, for example after losing its local files.
        a.setEntregada(true);
        a.setReclamadaEn(Instant.now());
        // The node's name is updated only when the PC sends one; otherwise the name set at
        // authorization stays.
        if (nombreEquipo != null && !nombreEquipo.isBlank()) {
            a.setNombreEquipo(nombreEquipo);
            LicenciaNodoLocal n = nodo.get();
            n.setNombreEquipo(nombreEquipo);
            n.setUltimaVerificacion(Instant.now());
            nodoRepository.save(n);
        }
        activacionRepository.save(a);
        out.put("ok", true);
        out.put("tenant", a.getTenantSlug());
        out.put("syncToken", a.getSyncToken());
        out.put("cloudUrl", a.getCloudUrl());
        out.put("nombreOptica", a.getNombreOptica());
        out.put("mensaje", "Activación remota lista");
        return out;
    }

    @Transactional
    public Map<String, Object> verificarDesdeNube(String token, String tenant, String machineId, String nombreEquipo, String version) {
        Map<String, Object> out = new LinkedHashMap<>();
        // Accepts either the central token or the token stored in this machine's pending
        // activation; any other token is refused before the machine is examined.
        if (!tokenLicenciaValido(token, machineId)) {
            out.put("ok", false);
            out.put("motivo", "TOKEN_INVALIDO");
            out.put("mensaje", "Código SoftOptica inválido. Contacte a SoftOptica.");
            return out;
        }
        if (machineId == null || machineId.isBlank()) {
            out.put("ok", false);
            out.put("motivo", "SIN_MACHINE");
            out.put("mensaje", "Identificador de equipo vacío.");
            return out;
        }
        // The tenant falls back to the configured slug without lowercasing; the comparison below
        // ignores case, so "Optica-Norte" and "optica-norte" match.
        String tenantEfectivo = tenant != null && !tenant.isBlank() ? tenant.trim() : props.getTenantSlug();
        String mid = machineId.trim().toUpperCase();
        Optional<LicenciaNodoLocal> n = nodoRepository.findByMachineId(mid);
        // Checks run in order unknown node, suspended node, wrong tenant; each returns its own
        // motivo, and all of these are in the list aplicarFallo turns into an immediate block on
        // the PC.
        if (n.isEmpty()) {
            out.put("ok", false);
            out.put("motivo", "NO_AUTORIZADO");
            out.put("mensaje", "Este PC no fue activado por SoftOptica. Contacte soporte.");
            return out;
        }
        LicenciaNodoLocal nodo = n.get();
        if (!nodo.isActivo()) {
            out.put("ok", false);
            out.put("motivo", "NODO_SUSPENDIDO");
            out.put("mensaje", "Este PC fue desactivado por SoftOptica. Contacte soporte.");
            return out;
        }
        if (!nodo.getTenantSlug().equalsIgnoreCase(tenantEfectivo)) {
            out.put("ok", false);
            out.put("motivo", "TENANT_DISTINTO");
            out.put("mensaje", "Este PC está ligado a otra óptica.");
            return out;
        }
        nodo.setUltimaVerificacion(Instant.now());
        // Name and version are overwritten with whatever the PC sent, including null.
        nodo.setNombreEquipo(nombreEquipo);
        nodo.setVersionApp(version);
        nodoRepository.save(nodo);
        out.put("ok", true);
        out.put("mensaje", "Licencia OK · PC autorizado");
        out.put("nodosActivos", nodoRepository.countByTenantSlugAndActivoTrue(tenantEfectivo));
        out.put("maxNodos", props.getMaxNodosLocal());
        return out;
    }

    /**
     * Client side of activation: posts the machine ID and host name to the reclamar endpoint
     * without any token. On success it persists the credentials in the edge properties file, the
     * state row and the activation file, and updates the in-memory properties so the verification
     * that follows uses them. Any failure, including a blank token in the reply, returns false and
     * is logged only at debug level.
     */
    private boolean intentarReclamarActivacion(LicenciaLocalEstado est) {
        try {
            String base = props.getCloudUrl();
            if (base == null || base.isBlank()) {
                // With no cloud URL configured, the default tenant path under the licencias base
                // is tried.
                base = licenciasUrl + "/cristal";
            }
            String url = base.replaceAll("/$", "") + "/api/sync/licencia/reclamar";
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("machineId", est.getMachineId());
            body.put("nombreEquipo", hostname());

            HttpHeaders h = new HttpHeaders();
            h.setContentType(MediaType.APPLICATION_JSON);
            ResponseEntity<Map> resp = restTemplate.exchange(url, HttpMethod.POST, new HttpEntity<>(body, h), Map.class);
            Map<String, Object> out = resp.getBody() != null ? resp.getBody() : Map.of();
            if (!Boolean.TRUE.equals(out.get("ok"))) {
                return false;
            }
            // Missing reply fields fall back: tenant and name to the current settings, cloud URL
            // to the base just used.
            String tenant = valorTexto(out.get("tenant"), props.getTenantSlug());
            String token = valorTexto(out.get("syncToken"), "");
            String cloud = valorTexto(out.get("cloudUrl"), base);
            String nombre = valorTexto(out.get("nombreOptica"), props.getNombreOptica());
            if (token.isBlank()) {
                return false;
            }
            // The properties file is written before the in-memory settings change; if writing
            // throws, the catch returns false with the settings untouched.
            escribirCredencialesLocales(tenant, token, cloud, nombre);
            props.setTenantSlug(tenant);
            props.setSyncToken(token);
            props.setCloudUrl(cloud);
            props.setNombreOptica(nombre);
            est.setUltimaOk(Instant.now());
            guardarCredencialesEnEstado(est, tenant, token, cloud, nombre);
            escribirArchivoActivacion(tenant, token, cloud, nombre, est.getUltimaOk());
            // Saved immediately; the caller saves the same row again after its verification
            // request.
            estadoRepository.save(est);
            log.info("Activación remota aplicada para {}", est.getMachineId());
            return true;
        } catch (Exception e) {
            log.debug("Reclamar activación: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Writes the credentials into application-edge.properties in the working directory. If the
     * file exists, lines with a managed key are rewritten in place, comments, blank lines and
     * other keys are kept, and managed keys not found are appended; otherwise a full template with
     * an H2 file datasource and edge defaults is created.
     */
    private void escribirCredencialesLocales(String tenant, String token, String cloudUrl, String nombre)
            throws IOException {
        Path archivo = Paths.get("application-edge.properties");
        Map<String, String> claves = new LinkedHashMap<>();
        claves.put("app.softoptica.modo", "EDGE");
        claves.put("app.softoptica.tenant-slug", tenant);
        // A null name becomes "Optica" for the rewrite path.
        claves.put("app.softoptica.nombre-optica", nombre != null ? nombre : "Optica");
        claves.put("app.softoptica.cloud-url", cloudUrl);
        claves.put("app.softoptica.sync-token", token);
        claves.put("app.softoptica.sync-enabled", "true");
        claves.put("app.softoptica.licencia-obligatoria", "true");

        if (Files.exists(archivo)) {
            List<String> lineas = Files.readAllLines(archivo, StandardCharsets.UTF_8);
            List<String> nuevas = new ArrayList<>();
            Set<String> escritas = new HashSet<>();
            for (String linea : lineas) {
                // Keys are matched on trimmed text, so a line like " key = value " is recognized
                // and rewritten as "key=value" without its spacing.
                String t = linea.trim();
                if (t.isEmpty() || t.startsWith("#")) {
                    nuevas.add(linea);
                    continue;
                }
                int eq = t.indexOf('=');
                // eq <= 0 keeps unchanged any line with no "=" or starting with "=", since it has
                // no key to match.
                if (eq <= 0) {
                    nuevas.add(linea);
                    continue;
                }
                String key = t.substring(0, eq).trim();
                if (claves.containsKey(key)) {
                    // Example: an existing line app.softoptica.sync-token=old is replaced with the
                    // new token and the key is marked written, so it is not appended again.
                    nuevas.add(key + "=" + claves.get(key));
                    escritas.add(key);
                } else {
                    nuevas.add(linea);
                }
            }
            // Managed keys absent from the file are appended in the map's insertion order.
            for (Map.Entry<String, String> e : claves.entrySet()) {
                if (!escritas.contains(e.getKey())) {
                    nuevas.add(e.getKey() + "=" + e.getValue());
                }
            }
            Files.write(archivo, nuevas, StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING);
        } else {
            // Fresh-install template: the four %s are, in order, tenant, name, cloud URL and
            // token; the other values are fixed defaults such as a 7-day grace period and a limit
            // of 2 local nodes.
            String plantilla = """
                    spring.datasource.url=jdbc:h2:file:./data/softoptica-local;MODE=MySQL;DB_CLOSE_DELAY=-1;INIT=CREATE SCHEMA IF NOT EXISTS PUBLIC
                    spring.datasource.username=sa
                    spring.datasource.password=
                    spring.datasource.driver-class-name=org.h2.Driver
                    spring.jpa.hibernate.ddl-auto=update
                    spring.jpa.show-sql=false
                    spring.jpa.database-platform=org.hibernate.dialect.H2Dialect
                    spring.h2.console.enabled=false
                    spring.thymeleaf.cache=true
                    server.port=8080
                    app.uploads.chat=./uploads/chat/
                    app.softoptica.modo=EDGE
                    app.softoptica.tenant-slug=%s
                    app.softoptica.nombre-optica=%s
                    app.softoptica.cloud-url=%s
                    app.softoptica.sync-token=%s
                    app.softoptica.sync-enabled=true
                    app.softoptica.sync-interval-seconds=60
                    app.softoptica.licencia-obligatoria=true
                    app.softoptica.licencia-gracia-dias=7
                    app.softoptica.max-nodos-local=2
                    """.formatted(tenant, nombre, cloudUrl, token);
            Files.writeString(archivo, plantilla, StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING);
        }
    }

    /** Si falta el token, lo restaura desde la BD local o desde el archivo de activación. */
    private void restaurarCredencialesSiFaltan(LicenciaLocalEstado est) {
        // Nothing is restored while the properties already hold a usable token, so configured
        // values take precedence over stored ones.
        if (tieneTokenLocal()) {
            return;
        }
        // The state row is tried first and the file is read only when the row has no token; other
        // fields are copied only when non-blank, so a blank stored field leaves the current
        // setting in place.
        if (est.getSyncTokenLocal() != null && !est.getSyncTokenLocal().isBlank()) {
            props.setSyncToken(est.getSyncTokenLocal());
            if (est.getTenantSlugLocal() != null && !est.getTenantSlugLocal().isBlank()) {
                props.setTenantSlug(est.getTenantSlugLocal());
            }
            if (est.getCloudUrlLocal() != null && !est.getCloudUrlLocal().isBlank()) {
                props.setCloudUrl(est.getCloudUrlLocal());
            }
            if (est.getNombreOpticaLocal() != null && !est.getNombreOpticaLocal().isBlank()) {
                props.setNombreOptica(est.getNombreOpticaLocal());
            }
            log.info("Credenciales SoftOptica Local restauradas desde BD local");
            return;
        }
        // Fallback to the activation file under data/ written by escribirArchivoActivacion, parsed
        // as key=value lines split at the first "=", skipping blanks and comments.
        Path archivo = Paths.get("data", "softoptica-activacion.properties");
        if (!Files.exists(archivo)) {
            return;
        }
        try {
            Map<String, String> vals = new LinkedHashMap<>();
            for (String linea : Files.readAllLines(archivo, StandardCharsets.UTF_8)) {
                String t = linea.trim();
                if (t.isEmpty() || t.startsWith("#") || !t.contains("=")) {
                    continue;
                }
                int eq = t.indexOf('=');
                vals.put(t.substring(0, eq).trim(), t.substring(eq + 1).trim());
            }
            String token = vals.getOrDefault("syncToken", "");
            // Without a token the file is ignored entirely, even if other keys are present.
            if (token.isBlank()) {
                return;
            }
            props.setSyncToken(token);
            if (vals.containsKey("tenant") && !vals.get("tenant").isBlank()) {
                props.setTenantSlug(vals.get("tenant"));
            }
            if (vals.containsKey("cloudUrl") && !vals.get("cloudUrl").isBlank()) {
                props.setCloudUrl(vals.get("cloudUrl"));
            }
            if (vals.containsKey("nombreOptica") && !vals.get("nombreOptica").isBlank()) {
                props.setNombreOptica(vals.get("nombreOptica"));
            }
            // ultimaOk from the file seeds the grace period only when the row has none; an
            // unparsable value is replaced by the current time, which starts a full grace period.
            if (est.getUltimaOk() == null && vals.containsKey("ultimaOk")) {
                try {
                    est.setUltimaOk(Instant.parse(vals.get("ultimaOk")));
                } catch (Exception ignored) {
                    est.setUltimaOk(Instant.now());
                }
            }
            // Copies the restored values into the row so a later restart can take the database
            // path; the caller saves the row.
            guardarCredencialesEnEstado(est, props.getTenantSlug(), token, props.getCloudUrl(), props.getNombreOptica());
            log.info("Credenciales SoftOptica Local restauradas desde archivo local");
        } catch (Exception e) {
            log.debug("No se pudo leer activación local: {}", e.getMessage());
        }
    }

    /**
     * Copies only non-blank values, so a partial update never erases a stored credential.
     */
    private void guardarCredencialesEnEstado(LicenciaLocalEstado est, String tenant, String token,
            String cloudUrl, String nombre) {
        if (token != null && !token.isBlank()) {
            est.setSyncTokenLocal(token);
        }
        if (tenant != null && !tenant.isBlank()) {
            est.setTenantSlugLocal(tenant);
        }
        if (cloudUrl != null && !cloudUrl.isBlank()) {
            est.setCloudUrlLocal(cloudUrl);
        }
        if (nombre != null && !nombre.isBlank()) {
            est.setNombreOpticaLocal(nombre);
        }
    }

    /**
     * Rewrites the whole activation file under data/, creating the directory if needed. Null
     * values are written empty, which restaurarCredencialesSiFaltan then skips, and a null
     * ultimaOk is written as the current time. Write errors are only logged and never reach the
     * caller.
     */
    private void escribirArchivoActivacion(String tenant, String token, String cloudUrl, String nombre, Instant ultimaOk) {
        try {
            Path dir = Paths.get("data");
            Files.createDirectories(dir);
            String body = """
                    # SoftOptica Local — no borrar. Permite usar el programa sin internet.
                    tenant=%s
                    syncToken=%s
                    cloudUrl=%s
                    nombreOptica=%s
                    ultimaOk=%s
                    """.formatted(
                    tenant != null ? tenant : "",
                    token != null ? token : "",
                    cloudUrl != null ? cloudUrl : "",
                    nombre != null ? nombre : "",
                    ultimaOk != null ? ultimaOk.toString() : Instant.now().toString());
            Files.writeString(dir.resolve("softoptica-activacion.properties"), body, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (Exception e) {
            log.warn("No se pudo guardar activación local en disco: {}", e.getMessage());
        }
    }

    /**
     * Counts a PC as previously activated if any trace exists: a last OK time, a stored token, or
     * the activation file on disk. This decides between grace handling and a plain ESPERANDO
     * block.
     */
    private boolean yaEstuvoActivado(LicenciaLocalEstado est) {
        if (est.getUltimaOk() != null) {
            return true;
        }
        if (est.getSyncTokenLocal() != null && !est.getSyncTokenLocal().isBlank()) {
            return true;
        }
        return Files.exists(Paths.get("data", "softoptica-activacion.properties"));
    }

    /**
     * A usable token is non-null, non-blank and not the placeholder.
     */
    private boolean tieneTokenLocal() {
        String t = props.getSyncToken();
        return t != null && !t.isBlank() && !TOKEN_PLACEHOLDER.equals(t);
    }

    /**
     * Rejections with these motivos block the PC at once, regardless of grace; any other motivo
     * goes through the offline grace rules.
     */
    private void aplicarFallo(LicenciaLocalEstado est, String motivo, String mensaje) {
        if ("TOKEN_INVALIDO".equals(motivo) || "NODO_SUSPENDIDO".equals(motivo)
                || "TENANT_DISTINTO".equals(motivo) || "LIMITE_NODOS".equals(motivo)
                || "NO_AUTORIZADO".equals(motivo)) {
            est.setEstado("BLOQUEADA");
            est.setMensaje(mensaje);
            est.setBloqueada(true);
            return;
        }
        aplicarOffline(est, mensaje);
    }

    private void aplicarOffline(LicenciaLocalEstado est, String detalle) {
        Instant ahora = Instant.now();
        Instant ultimaOk = est.getUltimaOk();
        // A PC with activation traces but no recorded OK time gets the current time as its last
        // OK, which starts a full grace period from now.
        if (ultimaOk == null && yaEstuvoActivado(est)) {
            ultimaOk = ahora;
            est.setUltimaOk(ahora);
        }
        // No OK time and no traces means the PC was never activated, so it waits blocked.
        if (ultimaOk == null) {
            est.setEstado("ESPERANDO");
            est.setMensaje("Sin contacto con SoftOptica. Espere activación remota.");
            est.setBloqueada(true);
            return;
        }
        // Whole days elapsed, truncated. Example with gracia 7: last OK 3 days ago gives GRACIA
        // with 4 days left, exactly 7 gives GRACIA with 0 left, and 8 gives BLOQUEADA.
        long dias = ChronoUnit.DAYS.between(ultimaOk, ahora);
        int gracia = props.getLicenciaGraciaDias();
        if (dias <= gracia) {
            est.setEstado("GRACIA");
            est.setMensaje("Sin internet · modo local activo · gracia "
                    + Math.max(0, gracia - dias) + " día(s).");
            est.setBloqueada(false);
        } else {
            est.setEstado("BLOQUEADA");
            est.setMensaje("Licencia local vencida sin verificación. Conéctese a internet o contacte a SoftOptica.");
            est.setBloqueada(true);
        }
    }

    /**
     * Returns the single state row, creating and saving it blocked in ESPERANDO with a machine ID
     * on first use, so callers always receive a row.
     */
    private LicenciaLocalEstado obtenerEstado() {
        return estadoRepository.findById(ESTADO_ID).orElseGet(() -> {
            LicenciaLocalEstado e = new LicenciaLocalEstado();
            e.setId(ESTADO_ID);
            e.setEstado("ESPERANDO");
            e.setMensaje("Pendiente de activación remota SoftOptica");
            e.setBloqueada(true);
            e.setMachineId(obtenerOCrearMachineId());
            return estadoRepository.save(e);
        });
    }

    /**
     * Reads the machine ID from data/machine-id.txt, uppercased, or creates and stores one: "SO-"
     * plus the first 20 hex digits of a dashless random UUID, 23 characters in all.
     */
    private String obtenerOCrearMachineId() {
        try {
            Path dir = Paths.get("data");
            Files.createDirectories(dir);
            Path f = dir.resolve("machine-id.txt");
            if (Files.exists(f)) {
                String v = Files.readString(f, StandardCharsets.UTF_8).trim();
                if (!v.isBlank()) {
                    return v.toUpperCase();
                }
            }
            String nuevo = "SO-" + UUID.randomUUID().toString().replace("-", "").substring(0, 20).toUpperCase();
            Files.writeString(f, nuevo, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            return nuevo;
        } catch (IOException e) {
            // On an I/O failure a temporary "SO-TMP-" ID with 8 characters from a random UUID is
            // returned without being stored, so each call yields a different ID.
            return "SO-TMP-" + UUID.randomUUID().toString().substring(0, 8).toUpperCase();
        }
    }

    /**
     * Upserts the request by machine ID: first contact and tenant are set only on creation, the
     * name is replaced when one is sent or defaulted when none is stored, and last contact is
     * refreshed on every call.
     */
    private void registrarSolicitudPc(String machineId, String nombreEquipo) {
        LicenciaSolicitudPc s = solicitudRepository.findByMachineId(machineId).orElseGet(LicenciaSolicitudPc::new);
        if (s.getId() == null) {
            s.setMachineId(machineId);
            s.setPrimerContacto(Instant.now());
            // The tenant recorded is this server's configured slug, not anything sent by the PC.
            s.setTenantSlug(props.getTenantSlug());
        }
        if (nombreEquipo != null && !nombreEquipo.isBlank()) {
            s.setNombreEquipo(nombreEquipo.trim());
        } else if (s.getNombreEquipo() == null || s.getNombreEquipo().isBlank()) {
            s.setNombreEquipo("PC local");
        }
        s.setUltimoContacto(Instant.now());
        solicitudRepository.save(s);
        log.info("PC SoftOptica Local esperando autorización: {}", machineId);
    }

    /** Si no hay token de sincronización configurado, genera uno en memoria para poder activar PCs. */
    private String asegurarSyncTokenNube() {
        // Returns the configured central token when usable; otherwise generates one and installs
        // it in the properties, so later calls and tokenValido see the same value.
        String token = props.getSyncToken();
        if (token != null && !token.isBlank() && !TOKEN_PLACEHOLDER.equals(token)) {
            return token;
        }
        // The new token is a dashless 32-hex UUID plus 16 hex digits of a second one, 48
        // characters, held only in memory; after a restart a different one is generated, and older
        // pending activations then pass only through the per-machine check in tokenLicenciaValido.
        String nuevo = UUID.randomUUID().toString().replace("-", "")
                + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        props.setSyncToken(nuevo);
        log.warn("app.softoptica.sync-token estaba vacío: se generó uno en memoria para activaciones. "
                + "Configure el mismo valor en application-prod.properties para que sobreviva un reinicio.");
        return nuevo;
    }

    /**
     * Accepts the central token, or else the exact token saved in this machine's pending
     * activation; a blank token, or a non-central token without a machine ID, is refused.
     */
    private boolean tokenLicenciaValido(String token, String machineId) {
        if (token == null || token.isBlank()) {
            return false;
        }
        if (tokenValido(token)) {
            return true;
        }
        if (machineId != null && !machineId.isBlank()) {
            return activacionRepository.findByMachineId(machineId.trim().toUpperCase())
                    .map(a -> token.equals(a.getSyncToken()))
                    .orElse(false);
        }
        return false;
    }

    /**
     * Compares against the configured central token; an unset or placeholder configuration rejects
     * every token, including the placeholder itself.
     */
    private boolean tokenValido(String token) {
        String expected = props.getSyncToken();
        if (expected == null || expected.isBlank() || TOKEN_PLACEHOLDER.equals(expected)) {
            return false;
        }
        return expected.equals(token);
    }

    /**
     * Local host name sent with requests, or the "PC-local" label when it cannot be resolved.
     */
    private static String hostname() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return "PC-local";
        }
    }

    /**
     * Text of a JSON value with a fallback for null or blank; non-strings go through
     * String.valueOf, so the number 5 becomes "5".
     */
    private static String valorTexto(Object value, String fallback) {
        if (value == null) {
            return fallback;
        }
        String s = String.valueOf(value);
        return s.isBlank() ? fallback : s;
    }

    /**
     * Truncates to max characters, with null becoming empty; registrarOptica uses it to cut
     * database error text, so a 300-character message is returned as its first 160.
     */
    private static String recortar(String s, int max) {
        if (s == null) {
            return "";
        }
        return s.length() <= max ? s : s.substring(0, max);
    }

    /** PC local activado que aún no recibió los datos iniciales de su óptica desde la nube. */
    public boolean necesitaSnapshotInicial() {
        // True for an edge PC with a usable token that may work (licensing optional or not
        // blocked) and has no recorded successful snapshot yet.
        if (!props.isEdge() || !tieneTokenLocal()) {
            return false;
        }
        LicenciaLocalEstado est = obtenerEstado();
        return (!props.isLicenciaObligatoria() || !est.isBloqueada()) && est.getUltimaSnapshotOk() == null;
    }

    /** Óptica a la que pertenece un token de sync (token de la nube o el entregado a un PC); null si no vale. */
    public String resolverTenantPorToken(String token, String tenantHeader, String machineId) {
        // Resolves the tenant for a sync token; the lookups run inside TenantContext.withMaster
        // using JDBC.
        if (token == null || token.isBlank()) {
            return null;
        }
        // JDBC y no JPA: en /{slug}/api/sync/* la sesión JPA de la petición ya está en la BD de la óptica
        return TenantContext.withMaster(() -> {
            // When a machine ID is given and its node exists, the decision ends here: the node
            // must be active and the token must be the central one or the one in its pending
            // activation, otherwise null, with no fallback to the checks below.
            if (machineId != null && !machineId.isBlank()) {
                List<Map<String, Object>> nodo = jdbcTemplate.queryForList(
                        "SELECT n.activo, n.tenant_slug, a.sync_token FROM licencia_nodo_local n"
                                + " LEFT JOIN licencia_activacion_pendiente a ON a.machine_id = n.machine_id"
                                + " WHERE n.machine_id = ?", machineId.trim().toUpperCase(Locale.ROOT));
                if (!nodo.isEmpty()) {
                    Map<String, Object> n = nodo.get(0);
                    boolean tokenOk = tokenValido(token) || token.equals(n.get("sync_token"));
                    // A suspended node yields null even with a valid central token.
                    return Boolean.TRUE.equals(n.get("activo")) && tokenOk ? (String) n.get("tenant_slug") : null;
                }
            }
            // Central token with no known node: the tenant comes from the header, then
            // configuration, then the default, as in authorization.
            if (tokenValido(token)) {
                return resolverTenantAutorizacion(tenantHeader);
            }
            List<String> tenants = jdbcTemplate.queryForList(
                    "SELECT tenant_slug FROM licencia_activacion_pendiente WHERE sync_token = ?", String.class, token);
            // Otherwise the token must match exactly one pending activation; none or several yield
            // null because the tenant would be ambiguous.
            return tenants.size() == 1 ? tenants.get(0) : null;
        });
    }

    /**
     * Null, blank or "TODAS" in any case lists every node; any other filter is trimmed, lowercased
     * and matched as a tenant slug.
     */
    public List<LicenciaNodoLocal> listarNodos(String filtro) {
        if (filtro == null || filtro.isBlank() || "TODAS".equalsIgnoreCase(filtro)) {
            return listarNodos();
        }
        return nodoRepository.findByTenantSlugOrderByPrimeraActivacionAsc(filtro.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * Same filter rule, but here the repository query ignores case and the filter is only trimmed.
     */
    public List<LicenciaSolicitudPc> listarSolicitudes(String filtro) {
        if (filtro == null || filtro.isBlank() || "TODAS".equalsIgnoreCase(filtro)) {
            return listarSolicitudes();
        }
        return solicitudRepository.findByTenantSlugIgnoreCaseOrderByUltimoContactoDesc(filtro.trim());
    }

    /** PCs activos por óptica (slug → número). */
    public Map<String, Long> conteoActivosPorTenant() {
        // Counts active nodes per lowercased slug in memory over all nodes; slugs with no active
        // node are absent rather than zero. Example: two active and one suspended under one slug
        // give that slug 2.
        Map<String, Long> out = new LinkedHashMap<>();
        for (LicenciaNodoLocal n : nodoRepository.findAllByOrderByPrimeraActivacionAsc()) {
            if (n.isActivo()) {
                out.merge(n.getTenantSlug().toLowerCase(Locale.ROOT), 1L, Long::sum);
            }
        }
        return out;
    }

    /** Da de alta una óptica (en borrador) para poder ligarle PCs locales. */
    @Transactional
    public Map<String, Object> registrarOptica(String slug, String nombreComercial) {
        // Registers an optica in saas_optica so PCs can be bound to it, returning ok and a message
        // instead of throwing.
        Map<String, Object> out = new LinkedHashMap<>();
        String s = slug == null ? "" : slug.trim().toLowerCase(Locale.ROOT);
        // Slug rule: 1 to 60 characters of lowercase letters, digits and hyphens, not starting or
        // ending with a hyphen, and not a reserved path segment according to TenantContext. "a"
        // and "optica-norte" pass; "-x" and "x-" fail.
        if (!s.matches("[a-z0-9]([a-z0-9-]{0,58}[a-z0-9])?") || TenantContext.isReservedPathSegment(s)) {
            out.put("ok", false);
            out.put("mensaje", "Identificador no válido: use minúsculas, números y guiones.");
            return out;
        }
        // A blank name defaults to "Óptica " followed by the slug.
        String nombre = nombreComercial != null && !nombreComercial.isBlank() ? nombreComercial.trim() : "Óptica " + s;
        try {
            // An existing slug counts as success and leaves the stored row, including its name,
            // unchanged.
            Integer existe = jdbcTemplate.queryForObject("SELECT COUNT(*) FROM saas_optica WHERE slug = ?", Integer.class, s);
            if (existe != null && existe > 0) {
                out.put("ok", true);
                out.put("mensaje", "La óptica «" + s + "» ya estaba registrada.");
                return out;
            }
            // Inserted in BORRADOR state; the database name is a fixed prefix plus the slug with
            // hyphens turned into underscores, so "optica-norte" gives a name ending in
            // "optica_norte".
            jdbcTemplate.update("INSERT INTO saas_optica (slug, nombre_comercial, pais, estado, nombre_bd, fecha_alta, "
                    + "es_prueba_gratuita, token_acceso_privado_activo, token_acceso_privado_modulos) "
                    + "VALUES (?, ?, 'CO', 'BORRADOR', ?, NOW(), 0, 0, 'probador')",
                    s, nombre, "softoptica_" + s.replace('-', '_'));
        } catch (Exception e) {
            // A database error yields ok false, with the error message cut to 160 characters in
            // the reply.
            log.warn("No se pudo registrar óptica {}: {}", s, e.getMessage());
            out.put("ok", false);
            out.put("mensaje", "No se pudo registrar la óptica: " + recortar(e.getMessage(), 160));
            return out;
        }
        out.put("ok", true);
        out.put("mensaje", "Óptica «" + nombre + "» (" + s + ") registrada. Ya puede autorizar sus PCs.");
        return out;
    }
}
