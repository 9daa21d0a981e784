/*
 * Tracks which branch a user is working in, stored in the HTTP session under SESSION_KEY. activa
 * resolves it on each call. With the branch module off it always returns the principal. Otherwise
 * it tries the session value if that branch is still active and allowed for the user, then the
 * user's own active branch, then the principal. Except when reusing the session value, it writes
 * the chosen id back to the session, so later calls find it there first.
 */
package com.velrifen.velrifen.service;

import com.velrifen.velrifen.model.Rol;
import com.velrifen.velrifen.model.Sucursal;
import com.velrifen.velrifen.model.Usuario;

import jakarta.servlet.http.HttpSession;

import org.springframework.stereotype.Service;

/**
 * Sede activa por sesión. Con el módulo de sedes inactivo se usa la sede
 * principal (o la primera).
 */
@Service
public class SucursalContextoService {

    public static final String SESSION_KEY = "sucursalActivaId";

    private final SucursalService sucursalService;

    public SucursalContextoService(SucursalService sucursalService) {
        this.sucursalService = sucursalService;
    }

    public Sucursal activa(HttpSession session, Usuario usuario) {
        if (!sucursalService.moduloActivo()) {
            // With the module off, nothing is written to the session.
            return sucursalService.principalOPrimera();
        }
        Long sessionId = sessionId(session);
        if (sessionId != null) {
            Sucursal s = sucursalService.buscar(sessionId).orElse(null);
            if (s != null && s.isActiva() && puedeUsar(usuario, s)) {
                return s;
            }
        }
        if (usuario != null && usuario.getSucursal() != null && usuario.getSucursal().isActiva()) {
            fijar(session, usuario.getSucursal().getId());
            return usuario.getSucursal();
        }
        Sucursal principal = sucursalService.principalOPrimera();
        fijar(session, principal.getId());
        return principal;
    }

    /**
     * A null session does nothing, and a null id clears the stored branch.
     */
    public void fijar(HttpSession session, Long sucursalId) {
        if (session == null) return;
        if (sucursalId == null) {
            session.removeAttribute(SESSION_KEY);
        } else {
            session.setAttribute(SESSION_KEY, sucursalId);
        }
    }

    /**
     * A null user, ADMIN or PROGRAMADOR roles, and users with no assigned branch may use any
     * active branch. Everyone else may use only their own.
     */
    public boolean puedeUsar(Usuario usuario, Sucursal sucursal) {
        if (sucursal == null || !sucursal.isActiva()) return false;
        if (usuario == null) return true;
        if (usuario.getRol() == Rol.ADMIN || usuario.getRol() == Rol.PROGRAMADOR) return true;
        if (usuario.getSucursal() == null) return true;
        return usuario.getSucursal().getId().equals(sucursal.getId());
    }

    /**
     * Any Number is accepted, so an Integer stored under the key still reads as a Long id. Values
     * of any other type are treated as absent.
     */
    private Long sessionId(HttpSession session) {
        if (session == null) return null;
        Object v = session.getAttribute(SESSION_KEY);
        if (v instanceof Long l) return l;
        if (v instanceof Number n) return n.longValue();
        return null;
    }
}
