/*
 * On startup, sets the JVM default time zone and the user.timezone system property from
 * app.timezone, then logs the zone's ID and its current UTC offset. The Jackson customizer
 * resolves the same property on its own, so JSON dates use that zone without relying on the JVM
 * default.
 */
package com.velrifen.velrifen.config;

import jakarta.annotation.PostConstruct;

import java.time.Instant;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.jackson.Jackson2ObjectMapperBuilderCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Fija la zona horaria por defecto (propiedad app.timezone, por defecto America/Bogota)
 * e indica a Jackson la misma zona para serializar fechas.
 */
@Configuration
public class TimezoneConfig {

    private static final Logger log = LoggerFactory.getLogger(TimezoneConfig.class);

    @Value("${app.timezone:America/Bogota}")
    private String timezone;

    @PostConstruct
    public void applyDefaultTimezone() {
        // The value is trimmed so stray spaces in the property do not break the lookup.
        // TimeZone.getTimeZone returns GMT for an ID it does not recognise, so the logged ID shows
        // which zone actually applied.
        TimeZone zone = TimeZone.getTimeZone(timezone.trim());
        TimeZone.setDefault(zone);
        System.setProperty("user.timezone", zone.getID());
        log.info("Zona horaria de la aplicación: {} (offset {})", zone.getID(),
                zone.toZoneId().getRules().getOffset(Instant.now()));
    }

    @Bean
    public Jackson2ObjectMapperBuilderCustomizer jacksonTimezoneCustomizer() {
        return builder -> builder.timeZone(TimeZone.getTimeZone(timezone.trim()));
    }
}
