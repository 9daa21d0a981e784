/*
 * Makes sure a user named "admin" exists at startup. When none is found it creates an active ADMIN
 * user with a fixed encoded password and stops there. When the user already exists, it changes
 * nothing unless the SoftOptica runtime properties report edge mode. In edge mode it reactivates
 * the stored user and refills an empty password. The repository is the only store touched, and the
 * password always goes through the injected PasswordEncoder.
 */
package com.velrifen.velrifen.config;

import com.velrifen.velrifen.model.Rol;
import com.velrifen.velrifen.model.Usuario;
import com.velrifen.velrifen.repository.UsuarioRepository;
import com.velrifen.velrifen.sync.SoftOpticaRuntimeProperties;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.CommandLineRunner;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Component;

@Component
public class AdminInitializer implements CommandLineRunner {

    private static final Logger log = LoggerFactory.getLogger(AdminInitializer.class);

    private final UsuarioRepository usuarioRepository;
    private final PasswordEncoder passwordEncoder;
    private final SoftOpticaRuntimeProperties softOpticaProps;

    public AdminInitializer(UsuarioRepository usuarioRepository,
                            PasswordEncoder passwordEncoder,
                            SoftOpticaRuntimeProperties softOpticaProps) {
        this.usuarioRepository = usuarioRepository;
        this.passwordEncoder = passwordEncoder;
        this.softOpticaProps = softOpticaProps;
    }

    @Override
    public void run(String... args) {
        Optional<Usuario> existente = usuarioRepository.findByUsername("admin");
        // The creation branch returns early, so a freshly created admin never passes through the
        // edge-mode repair below.
        if (existente.isEmpty()) {
            Usuario admin = new Usuario();
            admin.setNombre("Administrador");
            admin.setUsername("admin");
            admin.setEmail("admin@optica.example");
            admin.setPassword(passwordEncoder.encode("1234"));
            admin.setRol(Rol.ADMIN);
            admin.setActivo(1);
            usuarioRepository.save(admin);
            log.info("Usuario bootstrap admin creado (admin)");
            return;
        }

        // A null properties bean is treated the same as non-edge mode, so an existing admin is
        // left untouched.
        if (softOpticaProps == null || !softOpticaProps.isEdge()) {
            return;
        }

        Usuario admin = existente.get();
        boolean changed = false;
        // Active is stored as an Integer flag, and anything other than 1, including null, counts
        // as inactive and is reset to 1.
        if (admin.getActivo() == null || admin.getActivo() != 1) {
            admin.setActivo(1);
            changed = true;
        }
        if (admin.getPassword() == null || admin.getPassword().isBlank()) {
            admin.setPassword(passwordEncoder.encode("1234"));
            changed = true;
        }
        // A missing role is filled in without setting changed, so a user that only lacked a role
        // is logged as "asegurado" rather than "reactivado".
        if (admin.getRol() == null) {
            admin.setRol(Rol.ADMIN);
        }
        // The save runs even when nothing was modified, so edge mode always writes the admin row
        // on startup.
        usuarioRepository.save(admin);
        if (changed) {
            log.info("Usuario admin Local reactivado (admin)");
        } else {
            log.info("Usuario admin Local asegurado (admin)");
        }
    }
}
