package com.velrifen.velrifen.sync;

/**
 * SoftOptica Cloud (nube central) vs SoftOptica Local (nodo edge).
 */
public enum SoftOpticaModo {
    /** Instancia en la nube — recibe push de nodos. */
    CLOUD,
    /** Nodo local en la óptica — hace push a la nube. */
    EDGE
}
