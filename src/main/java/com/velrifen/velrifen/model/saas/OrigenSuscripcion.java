/*
 * Lists four possible origins of a subscription; SuscripcionSaas defaults to MANUAL.
 */
package com.velrifen.velrifen.model.saas;

public enum OrigenSuscripcion {
    MANUAL,
    PRUEBA,
    WEB,
    STRIPE
}
