/*
 * Finds patients whose trimmed C.C. matches and merges each such group into one chosen record.
 * buscarDuplicadosPorCc loads every patient and returns groups of two or more, sorted by id within
 * each group. Counting and both merge methods call it again, so each call reads the whole patient
 * table. fusionarGrupo moves histories, appointments, gift cards, work parts and birthday records
 * onto the principal, fills the principal's empty fields, deletes each duplicate and saves the
 * principal. fusionarTodosAutomaticamente repeats this for every group inside one transaction.
 */
package com.velrifen.velrifen.service;

import com.velrifen.velrifen.model.Cita;
import com.velrifen.velrifen.model.CumpleanosAtencion;
import com.velrifen.velrifen.model.HistoriaClinica;
import com.velrifen.velrifen.model.Paciente;
import com.velrifen.velrifen.model.ParteTrabajo;
import com.velrifen.velrifen.model.giftcard.GiftCard;
import com.velrifen.velrifen.repository.CitaRepository;
import com.velrifen.velrifen.repository.CumpleanosAtencionRepository;
import com.velrifen.velrifen.repository.HistoriaClinicaRepository;
import com.velrifen.velrifen.repository.PacienteRepository;
import com.velrifen.velrifen.repository.ParteTrabajoRepository;
import com.velrifen.velrifen.repository.giftcard.GiftCardRepository;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PacienteDuplicadoService {

    private final PacienteRepository pacienteRepository;
    private final HistoriaClinicaRepository historiaClinicaRepository;
    private final CitaRepository citaRepository;
    private final GiftCardRepository giftCardRepository;
    private final ParteTrabajoRepository parteTrabajoRepository;
    private final CumpleanosAtencionRepository cumpleanosAtencionRepository;

    public PacienteDuplicadoService(
            PacienteRepository pacienteRepository,
            HistoriaClinicaRepository historiaClinicaRepository,
            CitaRepository citaRepository,
            GiftCardRepository giftCardRepository,
            ParteTrabajoRepository parteTrabajoRepository,
            CumpleanosAtencionRepository cumpleanosAtencionRepository) {
        this.pacienteRepository = pacienteRepository;
        this.historiaClinicaRepository = historiaClinicaRepository;
        this.citaRepository = citaRepository;
        this.giftCardRepository = giftCardRepository;
        this.parteTrabajoRepository = parteTrabajoRepository;
        this.cumpleanosAtencionRepository = cumpleanosAtencionRepository;
    }

    public List<GrupoDuplicados> buscarDuplicadosPorCc() {
        // Patients with a null or blank C.C. are dropped here, so they are never grouped or
        // merged. The key is trimmed, so " 123" and "123" land in the same group.
        Map<String, List<Paciente>> agrupados = pacienteRepository.findAll().stream()
                .filter(this::tieneCcValida)
                .collect(Collectors.groupingBy(
                        p -> p.getCc().trim(),
                        LinkedHashMap::new,
                        Collectors.toList()));

        List<GrupoDuplicados> grupos = new ArrayList<>();
        for (Map.Entry<String, List<Paciente>> entry : agrupados.entrySet()) {
            // Sorting by id puts the oldest record first, and fusionarTodosAutomaticamente relies
            // on this. Groups with a single patient are not duplicates and are skipped.
            List<Paciente> pacientes = entry.getValue().stream()
                    .sorted(Comparator.comparing(Paciente::getId))
                    .toList();
            if (pacientes.size() > 1) {
                grupos.add(new GrupoDuplicados(entry.getKey(), pacientes));
            }
        }
        // The sort compares the C.C. as text, so "100" comes before "99". This replaces the
        // first-seen order kept by the LinkedHashMap.
        grupos.sort(Comparator.comparing(GrupoDuplicados::cc));
        return grupos;
    }

    public int contarPacientesDuplicados() {
        // Counts only the extra records in each group. Groups of 3 and 2 give (3-1)+(2-1) = 2
        // patients that would be removed.
        return buscarDuplicadosPorCc().stream()
                .mapToInt(g -> g.pacientes().size() - 1)
                .sum();
    }

    @Transactional
    public FusionResultado fusionarGrupo(String cc, Long pacientePrincipalId) {
        String ccNormalizada = cc.trim();
        List<Paciente> pacientes = buscarDuplicadosPorCc().stream()
                .filter(g -> g.cc().equals(ccNormalizada))
                .findFirst()
                .map(GrupoDuplicados::pacientes)
                .orElse(List.of());
        if (pacientes.size() < 2) {
            throw new IllegalStateException("No hay duplicados para la C.C. " + ccNormalizada);
        }

        // The principal must be a member of the group. Any other id throws, and because the
        // exception is unchecked it aborts the transaction before anything changes.
        Paciente principal = pacientes.stream()
                .filter(p -> p.getId().equals(pacientePrincipalId))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Paciente principal no válido"));

        int historiasMovidas = 0;
        int citasMovidas = 0;
        int pacientesEliminados = 0;

        // Related rows are moved before the duplicate is deleted, so none still reference it at
        // removal. With several duplicates, the first one holding a value fills an empty field;
        // later duplicates see it already filled.
        for (Paciente duplicado : pacientes) {
            if (duplicado.getId().equals(principal.getId())) {
                continue;
            }

            historiasMovidas += reasignarHistorias(duplicado, principal);
            // Appointments take the principal's phone before enriquecerDatosPaciente runs on the
            // next line. If the principal had no phone, the moved appointments get that empty
            // value even when this duplicate has one.
            citasMovidas += reasignarCitas(duplicado, principal);
            reasignarGiftCardsPartesYCumpleanos(duplicado, principal);
            enriquecerDatosPaciente(principal, duplicado);
            pacienteRepository.delete(duplicado);
            pacientesEliminados++;
        }
        // Persists the fields that enriquecerDatosPaciente filled in on the principal.
        pacienteRepository.save(principal);

        return new FusionResultado(ccNormalizada, principal.getId(),
                pacientesEliminados, historiasMovidas, citasMovidas);
    }

    /**
     * Fusiona todos los pacientes duplicados por C.C., usando como principal el registro más antiguo (menor id) de cada grupo.
     */
    @Transactional
    public ResumenFusionAutomatica fusionarTodosAutomaticamente() {
        List<GrupoDuplicados> grupos = buscarDuplicadosPorCc();
        int gruposFusionados = 0;
        int pacientesEliminados = 0;
        int historiasMovidas = 0;
        int citasMovidas = 0;

        for (GrupoDuplicados grupo : grupos) {
            // getFirst is the lowest id because each group is sorted by id. Each fusionarGrupo
            // call reruns the full search, and the outer transaction covers every group, so a
            // failure in any group undoes all of them.
            Long pacientePrincipalId = grupo.pacientes().getFirst().getId();
            FusionResultado resultado = fusionarGrupo(grupo.cc(), pacientePrincipalId);
            gruposFusionados++;
            pacientesEliminados += resultado.pacientesEliminados();
            historiasMovidas += resultado.historiasMovidas();
            citasMovidas += resultado.citasMovidas();
        }

        return new ResumenFusionAutomatica(gruposFusionados, pacientesEliminados,
                historiasMovidas, citasMovidas);
    }

    public int contarHistorias(Long pacienteId) {
        return historiaClinicaRepository.findByPacienteId(pacienteId).size();
    }

    /**
     * Appointments are looked up by entity, not by id, so a missing patient returns 0 instead of
     * querying.
     */
    public int contarCitas(Long pacienteId) {
        return pacienteRepository.findById(pacienteId)
                .map(p -> citaRepository.findByPaciente(p).size())
                .orElse(0);
    }

    private int reasignarHistorias(Paciente origen, Paciente destino) {
        List<HistoriaClinica> historias = historiaClinicaRepository.findByPacienteId(origen.getId());
        for (HistoriaClinica historia : historias) {
            historia.setPaciente(destino);
            historiaClinicaRepository.save(historia);
        }
        return historias.size();
    }

    private int reasignarCitas(Paciente origen, Paciente destino) {
        List<Cita> citas = citaRepository.findByPaciente(origen);
        for (Cita cita : citas) {
            cita.setPaciente(destino);
            // The document, the full name as "nombre apellidos" and the phone on each appointment
            // are copied from the principal, overwriting the duplicate's values.
            cita.setDocumento(destino.getCc());
            cita.setNombrePaciente(destino.getNombre() + " " + destino.getApellidos());
            cita.setTelefono(destino.getTelefono());
            citaRepository.save(cita);
        }
        return citas.size();
    }

    /** Gift cards, partes de trabajo y cumpleaños atendidos pasan al principal (un registro de cumpleaños por año). */
    private void reasignarGiftCardsPartesYCumpleanos(Paciente origen, Paciente destino) {
        for (GiftCard giftCard : giftCardRepository.findByCompradorIdOrderByFechaSolicitudDesc(origen.getId())) {
            giftCard.setComprador(destino);
            giftCardRepository.save(giftCard);
        }
        for (ParteTrabajo parte : parteTrabajoRepository.findByPacienteId(origen.getId())) {
            parte.setPaciente(destino);
            parteTrabajoRepository.save(parte);
        }
        for (CumpleanosAtencion atencion : cumpleanosAtencionRepository.findByPacienteId(origen.getId())) {
            // If both patients have a record for year Y, the duplicate's record is deleted and the
            // principal's is kept. Otherwise it is moved, so at most one record per year stays.
            if (cumpleanosAtencionRepository.existsByPacienteIdAndAnio(destino.getId(), atencion.getAnio())) {
                cumpleanosAtencionRepository.delete(atencion);
            } else {
                atencion.setPaciente(destino);
                cumpleanosAtencionRepository.save(atencion);
            }
        }
    }

    private void enriquecerDatosPaciente(Paciente principal, Paciente duplicado) {
        if (esVacio(principal.getTelefono()) && !esVacio(duplicado.getTelefono())) {
            principal.setTelefono(duplicado.getTelefono());
        }
        if (esVacio(principal.getEmail()) && !esVacio(duplicado.getEmail())) {
            principal.setEmail(duplicado.getEmail());
        }
        if (esVacio(principal.getOcupacion()) && !esVacio(duplicado.getOcupacion())) {
            principal.setOcupacion(duplicado.getOcupacion());
        }
        // Age is checked only for null, unlike the text fields, which also count blank as empty.
        if (principal.getEdad() == null && duplicado.getEdad() != null) {
            principal.setEdad(duplicado.getEdad());
        }
        // The tutor fields move as a block, decided only by the tutor name. Parentesco, C.C. and
        // phone are overwritten even if the duplicate's values are empty.
        if (esVacio(principal.getTutorNombre()) && !esVacio(duplicado.getTutorNombre())) {
            principal.setTutorNombre(duplicado.getTutorNombre());
            principal.setTutorParentesco(duplicado.getTutorParentesco());
            principal.setTutorCc(duplicado.getTutorCc());
            principal.setTutorTelefono(duplicado.getTutorTelefono());
        }
    }

    private boolean tieneCcValida(Paciente paciente) {
        return paciente.getCc() != null && !paciente.getCc().trim().isBlank();
    }

    private boolean esVacio(String valor) {
        // Whitespace-only strings count as empty, so "  " is replaced by the duplicate's value.
        return valor == null || valor.isBlank();
    }

    /**
     * cc holds the trimmed key, and pacientes holds at least two patients in ascending id order.
     */
    public record GrupoDuplicados(String cc, List<Paciente> pacientes) {}

    /**
     * Only histories and appointments are counted. Gift cards, work parts and birthday records are
     * moved without being counted.
     */
    public record FusionResultado(
            String cc,
            Long pacientePrincipalId,
            int pacientesEliminados,
            int historiasMovidas,
            int citasMovidas) {}

    /**
     * Sums the FusionResultado values across all merged groups.
     */
    public record ResumenFusionAutomatica(
            int gruposFusionados,
            int pacientesEliminados,
            int historiasMovidas,
            int citasMovidas) {}
}
