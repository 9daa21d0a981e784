/*
 * Starts the Spring Boot application, which picks up components and configuration from this
 * package and its subpackages.
 */
package com.velrifen.velrifen;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Arranque de SoftOptica (velrifen).
 */
@SpringBootApplication
public class VelrifenApplication {

    public static void main(String[] args) {
        SpringApplication.run(VelrifenApplication.class, args);
    }
}
