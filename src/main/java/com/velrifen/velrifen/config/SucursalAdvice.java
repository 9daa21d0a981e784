/*
 * Adds three branch-related model attributes to every controller's model: whether the plan
 * includes branches, the active branches the current user may use, and the branch active for the
 * session. Each method first asks PlanAccesoService for the current plan. It returns false, an
 * empty list or null when branches are off or any step throws, so a lookup failure does not stop
 * the request from being handled.
 */
package com.velrifen.velrifen.config;

import com.velrifen.velrifen.model.Sucursal;
import com.velrifen.velrifen.model.Usuario;
import com.velrifen.velrifen.repository.UsuarioRepository;
import com.velrifen.velrifen.service.SucursalContextoService;
import com.velrifen.velrifen.service.SucursalService;
import com.velrifen.velrifen.service.saas.PlanAccesoService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.util.List;

import org.springframework.security.core.Authentication;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ModelAttribute;

/**
 * Inyecta variables globales de sucursal en todas las vistas cuando el plan lo permite.
 */
@ControllerAdvice
public class SucursalAdvice {

  private final SucursalService sucursalService;
  private final SucursalContextoService sucursalContextoService;
  private final PlanAccesoService planAccesoService;
  private final UsuarioRepository usuarioRepository;

  public SucursalAdvice(
      SucursalService sucursalService,
      SucursalContextoService sucursalContextoService,
      PlanAccesoService planAccesoService,
      UsuarioRepository usuarioRepository) {
    this.sucursalService = sucursalService;
    this.sucursalContextoService = sucursalContextoService;
    this.planAccesoService = planAccesoService;
    this.usuarioRepository = usuarioRepository;
  }

  @ModelAttribute("moduloSucursales")
  public boolean moduloSucursales() {
    try {
      return planAccesoService.actuales().isSucursales();
    } catch (Exception e) {
      return false;
    }
  }

  @ModelAttribute("sucursalesDisponibles")
  public Object sucursalesDisponibles(Authentication authentication) {
    try {
      if (!planAccesoService.actuales().isSucursales()) {
        return List.of();
      }
      // The user stays null for anonymous requests and is still passed to puedeUsar for each
      // branch.
      Usuario usuario = null;
      if (authentication != null && authentication.isAuthenticated()) {
        usuario = usuarioRepository.findByUsername(authentication.getName()).orElse(null);
      }
      // Copied into a local that is never reassigned, because the lambda below may only capture
      // effectively final variables.
      Usuario u = usuario;
      return sucursalService.listarActivas().stream()
          .filter(s -> sucursalContextoService.puedeUsar(u, s))
          .toList();
    } catch (Exception e) {
      return List.of();
    }
  }

  @ModelAttribute("sucursalActiva")
  public Sucursal sucursalActiva(Authentication authentication, HttpServletRequest request) {
    try {
      if (!planAccesoService.actuales().isSucursales()) {
        return null;
      }
      // An existing session is reused, and when there is none one is created below. With branches
      // enabled, any controller request then gets a session, anonymous ones included.
      HttpSession session = request.getSession(false);
      Usuario usuario = null;
      if (authentication != null && authentication.isAuthenticated()) {
        usuario = usuarioRepository.findByUsername(authentication.getName()).orElse(null);
      }
      if (session == null) {
        session = request.getSession(true);
      }
      // Which branch is active is decided by SucursalContextoService from the session and the
      // possibly null user.
      return sucursalContextoService.activa(session, usuario);
    } catch (Exception e) {
      return null;
    }
  }
}
