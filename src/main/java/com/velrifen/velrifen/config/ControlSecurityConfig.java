/*
 * Defines a separate Spring Security filter chain for the /control area. @Order(0) puts it ahead
 * of chains with higher order values, and securityMatcher limits it to /control and its subpaths,
 * so all other URLs fall through to other chains.
 */
package com.velrifen.velrifen.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.web.SecurityFilterChain;

@Configuration
public class ControlSecurityConfig {

    @Bean
    @Order(0)
    public SecurityFilterChain controlSecurity(HttpSecurity http) throws Exception {
        http
            .securityMatcher("/control", "/control/**")
            .csrf(Customizer.withDefaults())
            .authorizeHttpRequests(auth -> auth
                .requestMatchers("/control/login").permitAll()
                .anyRequest().hasRole("PROGRAMADOR")
            )
            .formLogin(login -> login
                .loginPage("/control/login")
                .loginProcessingUrl("/control/login")
                .defaultSuccessUrl("/control", true)
                .failureUrl("/control/login?error=true")
                .permitAll()
            )
            .logout(logout -> logout
                .logoutUrl("/control/logout")
                .logoutSuccessUrl("/control/login?logout")
                .permitAll()
            );
        return http.build();
    }
}
