/*
 * Backs a patient portal in which a visitor identifies with a C.C. plus a phone number or e-mail.
 * After that, the visitor reads their latest clinical history, issued invoices and work orders.
 * The remaining methods turn work-order states, names and prescription values into display text
 * and CSS class strings.
 */
package com.velrifen.velrifen.service;

import com.velrifen.velrifen.model.EstadoParteTrabajo;
import com.velrifen.velrifen.model.HistoriaClinica;
import com.velrifen.velrifen.model.Paciente;
import com.velrifen.velrifen.model.ParteTrabajo;
import com.velrifen.velrifen.model.contabilidad.EstadoFactura;
import com.velrifen.velrifen.model.contabilidad.Factura;
import com.velrifen.velrifen.repository.HistoriaClinicaRepository;
import com.velrifen.velrifen.repository.PacienteRepository;
import com.velrifen.velrifen.repository.ParteTrabajoRepository;
import com.velrifen.velrifen.repository.contabilidad.FacturaRepository;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PortalClienteService {

    @Autowired
    private PacienteRepository pacienteRepository;

    @Autowired
    private HistoriaClinicaRepository historiaClinicaRepository;

    @Autowired
    private FacturaRepository facturaRepository;

    @Autowired
    private ParteTrabajoRepository parteTrabajoRepository;

    /**
     * The C.C. is stripped of all whitespace, so "10 234 567" looks up "10234567". A blank C.C. or
     * blank verification fails without querying, and a patient found by C.C. is returned only when
     * the verification matches.
     */
    public Optional<Paciente> autenticar(String cc, String verificacion) {
        String ccNorm = normalizarCc(cc);
        String verif = verificacion != null ? verificacion.trim() : "";
        if (ccNorm.isBlank() || verif.isBlank()) {
            return Optional.empty();
        }
        return pacienteRepository.findByCc(ccNorm)
                .filter(p -> coincideVerificacion(p, verif));
    }

    public Paciente obtenerPaciente(Long id) {
        return pacienteRepository.findById(id)
                .orElseThrow(() -> new IllegalArgumentException("Paciente no encontrado."));
    }

    public Optional<HistoriaClinica> ultimaHistoria(Long pacienteId) {
        return historiaClinicaRepository.findFirstByPacienteIdOrderByFechaDescIdDesc(pacienteId);
    }

    public List<Factura> facturas(Long pacienteId) {
        // Returns only invoices in state EMITIDA, newest fechaHora first, as the derived query
        // name states.
        return facturaRepository.findByPacienteIdAndEstadoOrderByFechaHoraDesc(pacienteId, EstadoFactura.EMITIDA);
    }

    public List<ParteTrabajo> encargos(Long pacienteId) {
        return parteTrabajoRepository.findByPacienteIdParaPortal(pacienteId, EstadoParteTrabajo.ANULADO);
    }

    public String etiquetaEstado(EstadoParteTrabajo estado) {
        if (estado == null) {
            // Placeholder shown when a work order has no state.
            return "—";
        }
        return switch (estado) {
            case EN_OPTICA -> "En óptica";
            case EN_LABORATORIO -> "En laboratorio";
            case LISTO_EN_OPTICA -> "Listo para recoger";
            case ENTREGADO -> "Entregado";
            case ANULADO -> "Anulado";
        };
    }

    public String claseBadgeEstado(EstadoParteTrabajo estado) {
        if (estado == null) {
            // A null state gets the same neutral classes as ENTREGADO.
            return "bg-slate-100 text-slate-700";
        }
        return switch (estado) {
            case EN_OPTICA -> "bg-blue-100 text-blue-900";
            case EN_LABORATORIO -> "bg-amber-100 text-amber-900";
            case LISTO_EN_OPTICA -> "bg-emerald-100 text-emerald-900";
            case ENTREGADO -> "bg-slate-100 text-slate-700";
            case ANULADO -> "bg-red-100 text-red-800";
        };
    }

    public String nombreCompleto(Paciente p) {
        if (p == null) {
            return "";
        }
        // A null surname is treated as empty and the final trim removes the trailing space, so
        // "Ana" with no surname gives "Ana".
        String ap = p.getApellidos() != null ? p.getApellidos().trim() : "";
        return (p.getNombre() + " " + ap).trim();
    }

    public String valorRx(String valor) {
        // A null or blank prescription value is shown as a dash.
        return valor != null && !valor.isBlank() ? valor.trim() : "—";
    }

    /**
     * The phone check compares digits only, ignoring spaces and punctuation on both sides. It
     * passes when one digit string equals or ends with the other and the shorter has at least 7
     * digits: stored "+57 300 123 4567" (digits "573001234567") matches input "3001234567".
     * Otherwise the input must equal the stored e-mail, ignoring case and surrounding spaces.
     */
    private boolean coincideVerificacion(Paciente p, String verificacion) {
        String digitosInput = soloDigitos(verificacion);
        String digitosTel = soloDigitos(p.getTelefono());
        if (!digitosInput.isBlank() && !digitosTel.isBlank()) {
            if (digitosTel.equals(digitosInput) || digitosTel.endsWith(digitosInput)
                    || digitosInput.endsWith(digitosTel)) {
                if (Math.min(digitosInput.length(), digitosTel.length()) >= 7) {
                    return true;
                }
            }
        }
        String email = p.getEmail() != null ? p.getEmail().trim() : "";
        if (!email.isBlank() && email.equalsIgnoreCase(verificacion.trim())) {
            return true;
        }
        return false;
    }

    /**
     * Null becomes an empty string, which autenticar's blank check then rejects.
     */
    private String normalizarCc(String cc) {
        if (cc == null) {
            return "";
        }
        return cc.trim().replaceAll("\\s+", "");
    }

    private String soloDigitos(String valor) {
        if (valor == null) {
            return "";
        }
        // \D matches any non-digit, so "(300) 123-4567" becomes "3001234567".
        return valor.replaceAll("\\D", "");
    }
}
