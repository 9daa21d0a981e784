/*
 * Supplies the current date, date-time and time in one configured zone, so callers share the same
 * notion of "today" rather than the server's default zone.
 */
package com.velrifen.velrifen.config;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Fecha y hora actuales en la zona de la aplicación (propiedad app.timezone, por defecto America/Bogota).
 */
@Component
public class AppClock {

    private final ZoneId zone;

    public AppClock(@Value("${app.timezone:America/Bogota}") String timezone) {
        // Spaces around the property value are trimmed. An unknown zone id makes ZoneId.of throw,
        // so the bean fails at startup.
        this.zone = ZoneId.of(timezone.trim());
    }

    public ZoneId zone() {
        return zone;
    }

    public LocalDate today() {
        return LocalDate.now(zone);
    }

    public LocalDateTime now() {
        return LocalDateTime.now(zone);
    }

    public LocalTime nowTime() {
        return LocalTime.now(zone);
    }
}
