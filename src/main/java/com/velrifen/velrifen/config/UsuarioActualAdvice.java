package com.velrifen.velrifen.config;

import com.velrifen.velrifen.model.Sucursal;
import com.velrifen.velrifen.model.Usuario;
import com.velrifen.velrifen.repository.UsuarioRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.ModelAttribute;

/**
 * Expone el usuario autenticado en todas las vistas como "usuarioActual".
 */
@ControllerAdvice
public class UsuarioActualAdvice {

    @Autowired
    private UsuarioRepository usuarioRepository;

    /** El usuario de la sesión no se rellena con los parámetros ni el {id} de la petición. */
    @InitBinder("usuarioActual")
    public void sinEnlace(WebDataBinder binder) {
        // The pattern "*" matches every field, so nothing from the request reaches this attribute.
        binder.setDisallowedFields("*");
    }

    @ModelAttribute("usuarioActual")
    @Transactional(readOnly = true)
    public Usuario usuarioActual(Authentication authentication) {
        // With no login, usuarioActual is null in every view, and templates must allow for that.
        if (authentication == null || !authentication.isAuthenticated()) {
            return null;
        }
        // An authenticated name with no matching user also yields null rather than an error.
        return usuarioRepository.findByUsername(authentication.getName())
                .map(this::copiaParaVista)
                .orElse(null);
    }

    /**
     * Copia superficial mínima para la vista (evita tocar la entidad gestionada).
     * La sucursal se copia solo con sus datos básicos.
     */
    private Usuario copiaParaVista(Usuario origen) {
        // Fields not set here keep their defaults in the copy. Views only see these values.
        Usuario copia = new Usuario();
        copia.setId(origen.getId());
        copia.setNombre(origen.getNombre());
        copia.setUsername(origen.getUsername());
        copia.setEmail(origen.getEmail());
        copia.setRol(origen.getRol());
        copia.setEstadoChat(origen.getEstadoChat());
        copia.setActivo(origen.getActivo());

        // The branch is read inside the read-only transaction and rebuilt as a detached object.
        // Views then never load associations of the managed entity.
        if (origen.getSucursal() != null) {
            Sucursal s = new Sucursal();
            s.setId(origen.getSucursal().getId());
            s.setNombre(origen.getSucursal().getNombre());
            s.setCodigo(origen.getSucursal().getCodigo());
            s.setActiva(origen.getSucursal().getActiva());
            s.setPrincipal(origen.getSucursal().getPrincipal());
            copia.setSucursal(s);
        }
        return copia;
    }
}
