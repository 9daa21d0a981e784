package com.velrifen.velrifen.model.giftcard;

/** Ciclo de vida de una giftcard. */
public enum EstadoGiftCard {
    /** Solicitud creada; el pago aún no se confirma. */
    PENDIENTE_PAGO,
    /** Pago confirmado, lista para canjear. */
    DISPONIBLE,
    /** Ya fue canjeada en una venta. */
    CANJEADA,
    /**
     * isCanjeable and isVencida both return false for this state.
     */
    CANCELADA
}
