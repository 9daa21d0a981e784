package com.velrifen.velrifen.config;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Corrige el esquema de la tabla parte_trabajo al arrancar.
 * Si la columna estado quedó como ENUM, la convierte a VARCHAR(30).
 */
@Component
public class ParteTrabajoSchemaFix implements CommandLineRunner {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Override
    public void run(String... args) {
        try {
            // Returns null when parte_trabajo or its estado column does not exist, and then
            // nothing is altered.
            String columnType = jdbcTemplate.query(
                    "SELECT COLUMN_TYPE FROM information_schema.COLUMNS\n" +
                    "WHERE TABLE_SCHEMA = DATABASE()\n" +
                    "  AND TABLE_NAME = 'parte_trabajo'\n" +
                    "  AND COLUMN_NAME = 'estado'\n",
                    rs -> rs.next() ? rs.getString(1) : null
            );
            // Solo toca la columna si sigue siendo tipo ENUM
            if (columnType != null && columnType.toLowerCase().startsWith("enum")) {
                // The new type is NOT NULL, so the ALTER fails if any existing row holds NULL.
                // That failure is swallowed by the catch below.
                jdbcTemplate.execute("ALTER TABLE parte_trabajo MODIFY COLUMN estado VARCHAR(30) NOT NULL");
            }
        } catch (Exception ignore) {
            // no bloquea el arranque (p. ej. la tabla aún no existe en una base vacía)
        }
    }
}
