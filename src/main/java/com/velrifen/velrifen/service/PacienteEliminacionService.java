/*
 * Deletes a patient together with the records that point to it: appointments, clinical histories,
 * birthday-attention rows and work orders are removed. Gift cards bought by the patient are kept
 * and only lose their buyer. Everything runs in one transaction, and if other linked rows still
 * block the delete, the failure is turned into an explanatory message.
 */
package com.velrifen.velrifen.service;

import com.velrifen.velrifen.model.Paciente;
import com.velrifen.velrifen.model.giftcard.GiftCard;
import com.velrifen.velrifen.repository.CitaRepository;
import com.velrifen.velrifen.repository.CumpleanosAtencionRepository;
import com.velrifen.velrifen.repository.HistoriaClinicaRepository;
import com.velrifen.velrifen.repository.PacienteRepository;
import com.velrifen.velrifen.repository.ParteTrabajoRepository;
import com.velrifen.velrifen.repository.giftcard.GiftCardRepository;

import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PacienteEliminacionService {

    private final PacienteRepository pacienteRepository;
    private final HistoriaClinicaRepository historiaClinicaRepository;
    private final CitaRepository citaRepository;
    private final CumpleanosAtencionRepository cumpleanosAtencionRepository;
    private final GiftCardRepository giftCardRepository;
    private final ParteTrabajoRepository parteTrabajoRepository;

    public PacienteEliminacionService(
            PacienteRepository pacienteRepository,
            HistoriaClinicaRepository historiaClinicaRepository,
            CitaRepository citaRepository,
            CumpleanosAtencionRepository cumpleanosAtencionRepository,
            GiftCardRepository giftCardRepository,
            ParteTrabajoRepository parteTrabajoRepository) {
        this.pacienteRepository = pacienteRepository;
        this.historiaClinicaRepository = historiaClinicaRepository;
        this.citaRepository = citaRepository;
        this.cumpleanosAtencionRepository = cumpleanosAtencionRepository;
        this.giftCardRepository = giftCardRepository;
        this.parteTrabajoRepository = parteTrabajoRepository;
    }

    @Transactional
    public void eliminar(Long pacienteId) {
        // An unknown id fails before any data is touched.
        Paciente paciente = pacienteRepository.findById(pacienteId)
                .orElseThrow(() -> new IllegalArgumentException("Paciente no encontrado."));

        // Dependent rows are removed first so they no longer reference the patient when its row is
        // deleted.
        citaRepository.findByPaciente(paciente).forEach(citaRepository::delete);
        historiaClinicaRepository.findByPacienteId(pacienteId).forEach(historiaClinicaRepository::delete);
        cumpleanosAtencionRepository.deleteByPacienteId(pacienteId);

        // Gift cards are detached rather than deleted, so they stay in place without a buyer.
        for (GiftCard g : giftCardRepository.findByCompradorIdOrderByFechaSolicitudDesc(pacienteId)) {
            g.setComprador(null);
            giftCardRepository.save(g);
        }

        parteTrabajoRepository.findByPacienteId(pacienteId).forEach(parteTrabajoRepository::delete);

        try {
            pacienteRepository.delete(paciente);
            // Flushing runs the DELETE now instead of at commit, so a constraint violation is
            // raised inside this try and can be translated here.
            pacienteRepository.flush();
        } catch (DataIntegrityViolationException ex) {
            // The original exception is kept as the cause, and the message tells the user the
            // record can still be edited.
            throw new IllegalStateException(
                    "No se puede eliminar este paciente porque tiene ventas, créditos, facturas u otros registros "
                            + "vinculados. Puede editar sus datos, pero no borrarlo por integridad contable.",
                    ex);
        }
    }
}
