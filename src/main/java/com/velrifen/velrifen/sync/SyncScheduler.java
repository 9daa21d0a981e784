/*
 * Runs an edge node's periodic work, first 15 seconds after startup and then with a fixed
 * 60-second delay after each run finishes. On a cloud instance each tick returns at once.
 */
package com.velrifen.velrifen.sync;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class SyncScheduler {

    private final SyncService syncService;
    private final SoftOpticaRuntimeProperties props;
    private final LicenciaLocalService licenciaLocalService;

    public SyncScheduler(SyncService syncService, SoftOpticaRuntimeProperties props,
                         LicenciaLocalService licenciaLocalService) {
        this.syncService = syncService;
        this.props = props;
        this.licenciaLocalService = licenciaLocalService;
    }

    @Scheduled(fixedDelay = 60_000L, initialDelay = 15_000L)
    public void tick() {
        if (!props.isEdge()) return;
        if (props.isLicenciaObligatoria()) {
            licenciaLocalService.verificarConNube();
        }
        // The license check runs first, so this snapshot decision sees its outcome, and the
        // initial pull happens before local events are pushed.
        if (props.isSyncEnabled() && licenciaLocalService.necesitaSnapshotInicial()) {
            syncService.intentarPullDesdeNube();
        }
        if (props.isSyncEnabled()) {
            syncService.intentarSincronizar();
        }
    }
}
