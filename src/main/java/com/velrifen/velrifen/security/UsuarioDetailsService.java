/*
 * Spring Security lookup that loads a Usuario by username and builds UserDetails with a single
 * role authority, disabled when the user is inactive.
 */
package com.velrifen.velrifen.security;

import com.velrifen.velrifen.model.Usuario;
import com.velrifen.velrifen.repository.UsuarioRepository;

import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;

/** Usuarios de la tabla usuario del tenant actual, con autoridad ROLE_&lt;rol&gt;; los inactivos quedan deshabilitados. */
@Service
public class UsuarioDetailsService implements UserDetailsService {

    private final UsuarioRepository usuarioRepository;

    public UsuarioDetailsService(UsuarioRepository usuarioRepository) {
        this.usuarioRepository = usuarioRepository;
    }

    @Override
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
        Usuario u = usuarioRepository.findByUsername(username)
                .orElseThrow(() -> new UsernameNotFoundException("Usuario no encontrado: " + username));
        // A user without a role is reported as not found, so the login fails the same way as for
        // an unknown username.
        if (u.getRol() == null) {
            throw new UsernameNotFoundException("Usuario sin rol: " + username);
        }
        // The authority is "ROLE_" plus the enum constant name, e.g. a constant ADMIN gives
        // ROLE_ADMIN, which is what hasRole("ADMIN") checks.
        return User.withUsername(u.getUsername())
                .password(u.getPassword())
                .authorities("ROLE_" + u.getRol().name())
                .disabled(!u.isActivo())
                .build();
    }
}
