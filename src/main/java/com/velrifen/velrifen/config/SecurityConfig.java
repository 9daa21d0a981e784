/*
 * Builds the HTTP security filter chain. Public pages, static assets, login, portal and sync
 * endpoints are open. User administration and the duplicate-patient panel need ADMIN, and every
 * other path needs a logged-in user. Form login loads users through UsuarioDetailsService, checks
 * passwords with the BCrypt encoder bean and hands successful logins to LoginSuccessHandler.
 */
package com.velrifen.velrifen.config;

import com.velrifen.velrifen.security.UsuarioDetailsService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.SecurityFilterChain;

@Configuration
public class SecurityConfig {

  @Autowired
  private UsuarioDetailsService usuarioDetailsService;

  @Autowired
  private LoginSuccessHandler loginSuccessHandler;

  @Bean
  public SecurityFilterChain seguridad(HttpSecurity http) throws Exception {
    http
        .csrf(csrf -> csrf.disable())
        .userDetailsService(usuarioDetailsService)
        .authorizeHttpRequests(auth -> auth
            .requestMatchers("/", "/producto", "/robots.txt", "/sitemap.xml").permitAll()
            .requestMatchers("/descargas/**", "/img/**", "/css/**", "/js/**", "/uploads/**").permitAll()
            .requestMatchers("/login", "/*/login").permitAll()
            .requestMatchers("/portal/**", "/reservar/**", "/referido/**", "/error").permitAll()
            .requestMatchers("/api/sync/push", "/api/sync/licencia/**").permitAll()
            .requestMatchers("/local/licencia", "/local/licencia/**").permitAll()
            .requestMatchers("/licencias-locales", "/licencias-locales/").permitAll()
            .requestMatchers("/usuarios/**").hasRole("ADMIN")
            // Panel admin de duplicados — solo ADMIN
            .requestMatchers("/pacientes/duplicados", "/pacientes/duplicados/**").hasRole("ADMIN")
            .anyRequest().authenticated())
        .formLogin(login -> login
            .loginPage("/login")
            .loginProcessingUrl("/login")
            .successHandler(loginSuccessHandler)
            .failureUrl("/login?error=true")
            .permitAll())
        .logout(logout -> logout
            .logoutSuccessUrl("/login")
            .permitAll());
    return http.build();
  }

  @Bean
  public PasswordEncoder passwordEncoder() {
    // Stored passwords must be BCrypt hashes, because this encoder is what checks them at login.
    return new BCryptPasswordEncoder();
  }
}
