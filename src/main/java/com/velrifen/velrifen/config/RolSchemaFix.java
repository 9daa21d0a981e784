/*
 * At startup, ahead of the other runners here that carry higher order values, sets the rol column
 * of the usuario table to VARCHAR(20) on the default database.
 */
package com.velrifen.velrifen.config;

import org.springframework.boot.CommandLineRunner;
import org.springframework.core.annotation.Order;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

@Component
@Order(5)
public class RolSchemaFix implements CommandLineRunner {

    private final JdbcTemplate jdbcTemplate;

    public RolSchemaFix(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    @Override
    public void run(String... args) {
        try {
            // The statement is issued on every start, even when the column already has this type.
            jdbcTemplate.execute(
                    "ALTER TABLE usuario MODIFY COLUMN rol VARCHAR(20)");
        } catch (Exception ignored) {
            // Los fallos de la alteración se ignoran
        }
    }
}
