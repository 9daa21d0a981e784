/*
 * Accounting currency; COP is the only value.
 */
package com.velrifen.velrifen.model.contabilidad;

public enum MonedaContable {
    COP
}
