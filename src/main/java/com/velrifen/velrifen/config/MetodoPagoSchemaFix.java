package com.velrifen.velrifen.config;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Turns each listed payment-method column from ENUM into VARCHAR(40) NULL at startup.
 */
@Component
public class MetodoPagoSchemaFix implements CommandLineRunner {

    /** columnas que guardan el método de pago y que deben ser libres (VARCHAR) */
    private static final String[][] COLUMNAS = {
            {"abono_credito", "metodo_pago"},
            {"pago_venta", "metodo"},
            {"movimiento_contable", "metodo_pago"}
    };

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Override
    public void run(String... args) {
        // Each column has its own try, so a missing table only skips that entry and the loop
        // continues.
        for (String[] col : COLUMNAS) {
            try {
                // Yields null when the table or column does not exist in the current schema, and
                // then nothing is altered.
                String columnType = jdbcTemplate.query(
                        "SELECT COLUMN_TYPE FROM information_schema.COLUMNS\n" +
                        "WHERE TABLE_SCHEMA = DATABASE()\n" +
                        "  AND TABLE_NAME = ?\n" +
                        "  AND COLUMN_NAME = ?\n",
                        rs -> rs.next() ? rs.getString(1) : null,
                        col[0], col[1]
                );
                // Solo toca la columna si sigue siendo tipo ENUM
                if (columnType != null && columnType.toLowerCase().startsWith("enum")) {
                    // Table and column names are concatenated into the DDL and come only from
                    // COLUMNAS. Once a column is VARCHAR the ENUM check fails, so later startups
                    // leave it alone.
                    jdbcTemplate.execute(
                            "ALTER TABLE " + col[0] + " MODIFY COLUMN " + col[1] + " VARCHAR(40) NULL");
                }
            } catch (Exception ignore) {
                // no bloquea el arranque (p. ej. la tabla aún no existe)
            }
        }
    }
}
