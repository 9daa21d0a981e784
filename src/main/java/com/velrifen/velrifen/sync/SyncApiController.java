/*
 * Exposes the sync REST API for both cloud and edge instances. Status and manual actions (estado,
 * ahora, pull) call SyncService and LicenciaLocalService directly. The push, snapshot and licencia
 * endpoints pass the sync token, the tenant and the machine id to LicenciaLocalService, which
 * either resolves a tenant or returns a result map, and the controller turns that into an HTTP
 * status.
 */
package com.velrifen.velrifen.sync;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/sync")
public class SyncApiController {

    private final SyncService syncService;
    private final SoftOpticaRuntimeProperties props;
    private final LicenciaLocalService licenciaLocalService;

    public SyncApiController(SyncService syncService, SoftOpticaRuntimeProperties props,
                             LicenciaLocalService licenciaLocalService) {
        this.syncService = syncService;
        this.props = props;
        this.licenciaLocalService = licenciaLocalService;
    }

    @GetMapping("/estado")
    public Map<String, Object> estado() {
        // The put below requires the map returned by estado() to be mutable; the license summary
        // is nested under 'licencia'.
        Map<String, Object> m = syncService.estado();
        m.put("licencia", licenciaLocalService.resumenUi());
        return m;
    }

    @PostMapping("/ahora")
    public Map<String, Object> sincronizarAhora() {
        // Order matters: pending events are pushed first, then the license is refreshed with the
        // cloud. Only after that does an edge node that still needs its first snapshot pull one.
        // The reply is the refreshed status.
        syncService.intentarSincronizar();
        licenciaLocalService.verificarConNube();
        if (props.isEdge() && licenciaLocalService.necesitaSnapshotInicial()) {
            syncService.intentarPullDesdeNube();
        }
        return estado();
    }

    @PostMapping("/pull")
    public Map<String, Object> pullAhora() {
        // On a cloud instance nothing is pulled; the reply is a normal 200 response carrying ok
        // false.
        if (!props.isEdge()) {
            return Map.of("ok", false, "mensaje", "Solo en SoftOptica Local");
        }
        return syncService.intentarPullDesdeNube();
    }

    /** Recibe eventos desde nodos edge. */
    @PostMapping("/push")
    public ResponseEntity<?> push(
            @RequestHeader(value = "X-SoftOptica-Sync-Token", required = false) String token,
            @RequestHeader(value = "X-SoftOptica-Tenant", required = false) String tenantHeader,
            @RequestHeader(value = "X-SoftOptica-Machine-Id", required = false) String machineId,
            @RequestBody Map<String, Object> body) {
        // A null tenant means the token, tenant header and machine id were not accepted, so the
        // request gets 401 before the body is read.
        String tenant = licenciaLocalService.resolverTenantPorToken(token, tenantHeader, machineId);
        if (tenant == null) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(Map.of("error", "Token de sync inválido"));
        }
        // A missing or non-list 'eventos' value becomes an empty list; this cast does not check
        // the element type.
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> eventos = body.get("eventos") instanceof List<?> list
                ? (List<Map<String, Object>>) list
                : Collections.emptyList();
        return ResponseEntity.ok(syncService.recibirPush(eventos));
    }

    /** Snapshot del tenant desde la nube (edge lo consume). */
    @GetMapping("/snapshot")
    public ResponseEntity<?> snapshot(
            @RequestHeader(value = "X-SoftOptica-Sync-Token", required = false) String token,
            @RequestHeader(value = "X-SoftOptica-Tenant", required = false) String tenantHeader,
            @RequestHeader(value = "X-SoftOptica-Machine-Id", required = false) String machineId) {
        String tenant = licenciaLocalService.resolverTenantPorToken(token, tenantHeader, machineId);
        if (tenant == null) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                    .body(Map.of("ok", false, "mensaje", "Token de sync inválido"));
        }
        // The snapshot is built for the tenant returned by resolverTenantPorToken.
        return ResponseEntity.ok(syncService.generarSnapshot(tenant));
    }

    @PostMapping("/snapshot")
    public ResponseEntity<?> snapshotPost(
            @RequestHeader(value = "X-SoftOptica-Sync-Token", required = false) String token,
            @RequestHeader(value = "X-SoftOptica-Tenant", required = false) String tenantHeader,
            @RequestHeader(value = "X-SoftOptica-Machine-Id", required = false) String machineId) {
        // POST delegates to the GET handler, so both verbs share the same token check and the same
        // response.
        return snapshot(token, tenantHeader, machineId);
    }

    @PostMapping("/licencia/autorizar")
    public ResponseEntity<?> autorizar(
            @RequestHeader(value = "X-SoftOptica-Sync-Token", required = false) String token,
            @RequestBody Map<String, Object> body) {
        // The tenant comes from 'tenant', falling back to 'tenantSlug' only when 'tenant' is
        // absent or null.
        Map<String, Object> r = licenciaLocalService.autorizarRemoto(
                token,
                str(body.get("machineId")),
                str(body.get("nombreEquipo")),
                str(body.get("tenant") != null ? body.get("tenant") : body.get("tenantSlug")));
        // Only Boolean TRUE under 'ok' gives 200; a missing key, false or the string 'true' all
        // give 403.
        boolean ok = Boolean.TRUE.equals(r.get("ok"));
        return ResponseEntity.status(ok ? HttpStatus.OK : HttpStatus.FORBIDDEN).body(r);
    }

    @PostMapping("/licencia/suspender")
    public ResponseEntity<?> suspender(
            @RequestHeader(value = "X-SoftOptica-Sync-Token", required = false) String token,
            @RequestBody Map<String, Object> body) {
        Map<String, Object> r = licenciaLocalService.suspenderNodo(token, str(body.get("machineId")));
        boolean ok = Boolean.TRUE.equals(r.get("ok"));
        return ResponseEntity.status(ok ? HttpStatus.OK : HttpStatus.FORBIDDEN).body(r);
    }

    @PostMapping("/licencia/reclamar")
    public ResponseEntity<?> reclamar(@RequestBody Map<String, Object> body) {
        // Unlike the other licencia endpoints, this one reads no sync token header; only machineId
        // and nombreEquipo from the body are passed on.
        Map<String, Object> r = licenciaLocalService.reclamarDesdeNube(
                str(body.get("machineId")),
                str(body.get("nombreEquipo")));
        boolean ok = Boolean.TRUE.equals(r.get("ok"));
        return ResponseEntity.status(ok ? HttpStatus.OK : HttpStatus.FORBIDDEN).body(r);
    }

    @PostMapping("/licencia/verificar")
    public ResponseEntity<?> verificarLicencia(
            @RequestHeader(value = "X-SoftOptica-Sync-Token", required = false) String token,
            @RequestBody Map<String, Object> body) {
        // Here the tenant is read only from the 'tenant' key, with no tenantSlug fallback, and
        // version is passed as text.
        Map<String, Object> r = licenciaLocalService.verificarDesdeNube(
                token,
                str(body.get("tenant")),
                str(body.get("machineId")),
                str(body.get("nombreEquipo")),
                str(body.get("version")));
        boolean ok = Boolean.TRUE.equals(r.get("ok"));
        return ResponseEntity.status(ok ? HttpStatus.OK : HttpStatus.FORBIDDEN).body(r);
    }

    /**
     * A number 5 becomes '5' through String.valueOf, while null stays null rather than becoming
     * the text 'null'.
     */
    private static String str(Object o) {
        return o == null ? null : String.valueOf(o);
    }
}
