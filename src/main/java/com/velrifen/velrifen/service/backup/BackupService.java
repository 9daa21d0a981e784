/*
 * Writes and lists SQL dump files of the database the current connection points to, keeping one
 * folder per tenant slug. crearBackupAhora asks MySQL for its base tables and, for each one,
 * writes DROP TABLE IF EXISTS, the SHOW CREATE TABLE output and one INSERT per row, with literal()
 * turning each column value into SQL text. listarBackups reads the .sql files back from the same
 * folder that directorio() resolves, so both depend on the tenant context at call time.
 */
package com.velrifen.velrifen.service.backup;

import com.velrifen.velrifen.tenant.TenantContext;

import java.io.BufferedWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.stereotype.Service;

/**
 * Copias de seguridad en SQL (estructura + datos) de la base de datos de la óptica actual.
 */
@Service
public class BackupService {

    private static final Logger log = LoggerFactory.getLogger(BackupService.class);
    /**
     * The fixed-width, year-first timestamp makes name order match creation order.
     */
    private static final DateTimeFormatter SELLO = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    /** Resultado de crear una copia. */
    public record Resultado(boolean ok, String mensaje) { }

    /** Archivo de copia disponible para descargar. */
    public record ArchivoBackup(String nombre, long tamanoBytes, LocalDateTime fecha) { }

    private final JdbcTemplate jdbcTemplate;

    /**
     * A relative value resolves against the working directory; directorio() makes it absolute.
     */
    @Value("${app.backup.directorio:./backups}")
    private String directorioBase;

    public BackupService(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /** Carpeta de copias de la óptica actual (una subcarpeta por óptica). */
    public Path directorio() {
        // Characters other than letters, digits, underscore and hyphen become underscores, e.g.
        // "norte.1/a" becomes "norte_1_a", so the slug cannot add path segments.
        String slug = TenantContext.slugOrDefault(TenantContext.MASTER_SLUG).replaceAll("[^a-zA-Z0-9_-]", "_");
        return Paths.get(directorioBase).toAbsolutePath().normalize().resolve(slug);
    }

    public List<ArchivoBackup> listarBackups() {
        Path dir = directorio();
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(dir)) {
            // Only regular files ending in .sql are listed, and a file whose size or date cannot
            // be read is kept with size 0 and a null date. Names are sorted descending, which for
            // files named by crearBackupAhora puts the newest first.
            return files.filter(p -> p.getFileName().toString().endsWith(".sql") && Files.isRegularFile(p))
                    .map(p -> {
                        try {
                            return new ArchivoBackup(p.getFileName().toString(), Files.size(p),
                                    LocalDateTime.ofInstant(Files.getLastModifiedTime(p).toInstant(), ZoneId.systemDefault()));
                        } catch (Exception e) {
                            return new ArchivoBackup(p.getFileName().toString(), 0, null);
                        }
                    })
                    .sorted(Comparator.comparing(ArchivoBackup::nombre).reversed())
                    .toList();
        } catch (Exception e) {
            // A listing error is logged and yields an empty list instead of propagating.
            log.warn("No se pudieron listar backups en {}: {}", dir, e.getMessage());
            return List.of();
        }
    }

    public Resultado crearBackupAhora() {
        Path dir = directorio();
        // The name is backup-<folder>-<timestamp>.sql with one-second resolution, so two calls in
        // the same second resolve to the same file and the later one overwrites it.
        Path archivo = dir.resolve("backup-" + dir.getFileName() + "-" + LocalDateTime.now().format(SELLO) + ".sql");
        try {
            Files.createDirectories(dir);
            String bd = jdbcTemplate.queryForObject("SELECT DATABASE()", String.class);
            List<String> tablas = jdbcTemplate.query("SHOW FULL TABLES WHERE Table_type = 'BASE TABLE'",
                    (rs, i) -> rs.getString(1));
            try (BufferedWriter w = Files.newBufferedWriter(archivo, StandardCharsets.UTF_8)) {
                w.write("-- Copia SoftOptica de `" + bd + "` · " + LocalDateTime.now() + "\n");
                // Foreign key checks are off while the script is replayed, so tables can be
                // dropped, created and filled in list order whatever they reference. The checks
                // are switched back on at the end.
                w.write("SET NAMES utf8mb4;\nSET FOREIGN_KEY_CHECKS=0;\nSET SESSION innodb_strict_mode=0;\n\n");
                for (String tabla : tablas) {
                    // Backticks inside a table name are doubled so the quoted identifier stays
                    // intact.
                    String t = "`" + tabla.replace("`", "``") + "`";
                    String create = jdbcTemplate.queryForObject("SHOW CREATE TABLE " + t, (rs, i) -> rs.getString(2));
                    w.write("DROP TABLE IF EXISTS " + t + ";\n" + create + ";\n");
                    // Each row is written as it is read rather than collected into a list first.
                    jdbcTemplate.query("SELECT * FROM " + t, (RowCallbackHandler) rs -> {
                        ResultSetMetaData md = rs.getMetaData();
                        StringBuilder sb = new StringBuilder("INSERT INTO ").append(t).append(" VALUES (");
                        for (int c = 1; c <= md.getColumnCount(); c++) {
                            if (c > 1) sb.append(',');
                            sb.append(literal(rs, c, md.getColumnType(c)));
                        }
                        try {
                            w.write(sb.append(");\n").toString());
                        } catch (java.io.IOException e) {
                            // The callback cannot throw IOException, so the error is wrapped and
                            // surfaces in the outer catch.
                            throw new java.io.UncheckedIOException(e);
                        }
                    });
                    w.write("\n");
                }
                w.write("SET FOREIGN_KEY_CHECKS=1;\n");
            }
            log.info("Backup creado: {}", archivo);
            return new Resultado(true, "Copia creada: " + archivo.getFileName() + " (" + tablas.size() + " tablas).");
        } catch (Exception e) {
            log.warn("Fallo creando backup {}: {}", archivo, e.getMessage());
            try {
                // Deleting the partial file keeps an incomplete dump out of listarBackups.
                Files.deleteIfExists(archivo);
            } catch (Exception ignored) {
                // Nada que limpiar
            }
            return new Resultado(false, "No se pudo crear la copia: " + e.getMessage());
        }
    }

    /**
     * Renders column c of the current row as a MySQL literal chosen by JDBC type, and writes NULL
     * for an SQL null.
     */
    private static String literal(java.sql.ResultSet rs, int c, int tipo) throws java.sql.SQLException {
        switch (tipo) {
            case Types.BIT, Types.BOOLEAN -> {
                boolean b = rs.getBoolean(c);
                // wasNull is needed because getBoolean returns false for NULL.
                return rs.wasNull() ? "NULL" : (b ? "1" : "0");
            }
            case Types.BINARY, Types.VARBINARY, Types.LONGVARBINARY, Types.BLOB -> {
                byte[] bytes = rs.getBytes(c);
                // Binary data is written as a hex literal, X'...'.
                return bytes == null ? "NULL" : "X'" + HexFormat.of().formatHex(bytes) + "'";
            }
            case Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BIGINT, Types.DECIMAL, Types.NUMERIC,
                 Types.FLOAT, Types.REAL, Types.DOUBLE -> {
                // Numbers keep the driver's text form and are left unquoted.
                String n = rs.getString(c);
                return n == null ? "NULL" : n;
            }
            default -> {
                String s = rs.getString(c);
                if (s == null) return "NULL";
                // All other types, dates and times included, are single-quoted, with backslash,
                // quote, newline, carriage return, NUL and Ctrl-Z escaped in MySQL backslash
                // style.
                return "'" + s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n")
                        .replace("\r", "\\r").replace("\0", "\\0").replace("\u001a", "\\Z") + "'";
            }
        }
    }
}
