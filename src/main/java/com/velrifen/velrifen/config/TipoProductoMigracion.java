/*
 * At startup, widens the tipo column of producto and linea_venta to VARCHAR(40), then rewrites
 * each legacy product type code in those tables to its new name. Both widenings finish before any
 * update runs, so the new names are written only after the column has been altered. Each statement
 * gets its own transaction through aislado, and every failure is logged and skipped, so one bad
 * table or value does not stop the rest.
 */
package com.velrifen.velrifen.config;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Amplía la columna {@code tipo} y migra los valores antiguos de tipo de producto
 * a los nuevos al arrancar la aplicación.
 */
@Component
@Order(1)
public class TipoProductoMigracion implements ApplicationRunner {

    private static final Logger log = LoggerFactory.getLogger(TipoProductoMigracion.class);

    @PersistenceContext
    private EntityManager entityManager;

    @Autowired
    private PlatformTransactionManager transactionManager;

    /**
     * run is not transactional, so each call opens and commits its own transaction, and a rollback
     * affects only that one statement. A null result counts as 0, and exceptions reach the
     * caller's catch block.
     */
    private int aislado(TransactionCallback<Integer> sentencia) {
        Integer r = new TransactionTemplate(transactionManager).execute(sentencia);
        return r == null ? 0 : r;
    }

    @Override
    public void run(ApplicationArguments args) {
        ampliarColumna("producto");
        ampliarColumna("linea_venta");

        migrar("producto", "tipo");
        migrar("linea_venta", "tipo");
    }

    /**
     * The statement uses MySQL's MODIFY COLUMN syntax. A failure, such as a missing table, is only
     * logged and the updates still run.
     */
    private void ampliarColumna(String tabla) {
        try {
            aislado(status -> entityManager.createNativeQuery(
                    "ALTER TABLE " + tabla + " MODIFY COLUMN tipo VARCHAR(40)")
                    .executeUpdate());
        } catch (Exception e) {
            log.warn("No se pudo ampliar tipo en {}: {}", tabla, e.getMessage());
        }
    }

    /**
     * No target name is also a source name, so the order of the pairs does not matter and a second
     * run updates nothing. In that case n stays 0 and nothing is logged.
     */
    private void migrar(String tabla, String columna) {
        int n = 0;
        n += upd(tabla, columna, "LENTE", "MONOFOCALES");
        n += upd(tabla, columna, "LENTE_CONTACTO", "LENTES_DE_CONTACTO");
        n += upd(tabla, columna, "ACCESORIO", "ACCESORIOS");
        n += upd(tabla, columna, "CONSULTA", "CONSULTAS");
        n += upd(tabla, columna, "LENTES_TERMINADOS", "MONOFOCALES");
        n += upd(tabla, columna, "LENTES_TALLADOS", "BIFOCALES");
        n += upd(tabla, columna, "MONTURA", "MONTURAS");
        if (n > 0) {
            log.info("Migración tipos de producto en {}: {} filas actualizadas", tabla, n);
        }
    }

    /**
     * The table and column are joined into the SQL text, and only the values are bound as
     * parameters. A failed update returns 0, so it adds nothing to the count.
     */
    private int upd(String tabla, String columna, String desde, String hasta) {
        try {
            return aislado(status -> entityManager.createNativeQuery(
                    "UPDATE " + tabla + " SET " + columna + " = :hasta WHERE " + columna + " = :desde")
                    .setParameter("hasta", hasta)
                    .setParameter("desde", desde)
                    .executeUpdate());
        } catch (Exception e) {
            log.warn("Migración {} {}.{} -> {}: {}", tabla, columna, desde, hasta, e.getMessage());
            return 0;
        }
    }
}
