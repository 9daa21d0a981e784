/*
 * Stores each user's chat presence as a state string plus a last-activity timestamp on the Usuario
 * entity, and derives the state others see from both. The marking methods write the state and
 * refresh the timestamp. estadoVisible reports DESCONECTADO once that timestamp is older than
 * SEGUNDOS_SIN_SENAL, so a client that stops reporting drops offline without an explicit call.
 */
package com.velrifen.velrifen.service;

import com.velrifen.velrifen.model.Usuario;
import com.velrifen.velrifen.repository.UsuarioRepository;

import java.time.LocalDateTime;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ChatPresenceService {

    public static final String DISPONIBLE = "DISPONIBLE";
    public static final String AUSENTE = "AUSENTE";
    public static final String DESCONECTADO = "DESCONECTADO";
    public static final String OCUPADO = "OCUPADO";

    /**
     * Staleness window: activity at 10:00:00 still counts as live at 10:01:30 and as stale from
     * 10:01:31 on.
     */
    private static final long SEGUNDOS_SIN_SENAL = 90;

    private final UsuarioRepository usuarioRepository;

    public ChatPresenceService(UsuarioRepository usuarioRepository) {
        this.usuarioRepository = usuarioRepository;
    }

    @Transactional
    public void marcarDisponible(String username) {
        actualizar(username, DISPONIBLE, true);
    }

    @Transactional
    public void marcarDesconectado(String username) {
        if (username == null || username.isBlank()) {
            return;
        }
        // The timestamp is refreshed here too, so the stored DESCONECTADO is shown right away
        // rather than after the timeout.
        usuarioRepository.findByUsername(username).ifPresent(u -> {
            u.setEstadoChat(DESCONECTADO);
            u.setUltimaActividadChat(LocalDateTime.now());
            usuarioRepository.save(u);
        });
    }

    @Transactional
    public void registrarPresencia(String username, String estadoSolicitado) {
        String estado = normalizar(estadoSolicitado);
        // A presence report cannot mark the user offline: a requested DESCONECTADO is stored as
        // AUSENTE, and unrecognized values have already become DISPONIBLE.
        if (DESCONECTADO.equals(estado)) {
            estado = AUSENTE;
        }
        actualizar(username, estado, true);
    }

    /** Estado que se muestra a otros usuarios. */
    public String estadoVisible(Usuario usuario) {
        if (usuario == null) {
            return DESCONECTADO;
        }
        LocalDateTime ultima = usuario.getUltimaActividadChat();
        // A missing timestamp counts as stale, and a stale user is DESCONECTADO whatever state is
        // stored.
        if (ultima == null || ultima.isBefore(LocalDateTime.now().minusSeconds(SEGUNDOS_SIN_SENAL))) {
            String actual = usuario.getEstadoChat();
            if (actual != null && DESCONECTADO.equals(actual)) {
                return DESCONECTADO;
            }
            return DESCONECTADO;
        }
        String estado = usuario.getEstadoChat();
        // A blank stored state with recent activity is shown as DISPONIBLE.
        return (estado == null || estado.isBlank()) ? DISPONIBLE : estado;
    }

    private void actualizar(String username, String estado, boolean tocarActividad) {
        if (username == null || username.isBlank()) {
            return;
        }
        // Unknown or blank usernames are ignored without error; every caller here passes
        // tocarActividad as true.
        usuarioRepository.findByUsername(username).ifPresent(u -> {
            u.setEstadoChat(estado);
            if (tocarActividad) {
                u.setUltimaActividadChat(LocalDateTime.now());
            }
            usuarioRepository.save(u);
        });
    }

    private static String normalizar(String estado) {
        if (estado == null || estado.isBlank()) {
            return DISPONIBLE;
        }
        // Matching ignores case and surrounding spaces, so " ausente" maps to AUSENTE.
        return switch (estado.trim().toUpperCase()) {
            case AUSENTE -> AUSENTE;
            case OCUPADO -> OCUPADO;
            case DESCONECTADO -> DESCONECTADO;
            default -> DISPONIBLE;
        };
    }
}
