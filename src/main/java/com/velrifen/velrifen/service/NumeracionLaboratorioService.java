/*
 * Suggests and records sequential numbers for laboratory orders and invoices. Order numbers are
 * tracked per laboratory in its ultimoNumeroOrden field. Invoice numbers share one
 * SecuenciaNumerica row, created with zero on first use. The siguiente* methods only read and
 * suggest the next number. The registrar* methods raise the stored counter to the number actually
 * used, and never lower it.
 */
package com.velrifen.velrifen.service;

import com.velrifen.velrifen.model.LaboratorioExterno;
import com.velrifen.velrifen.model.SecuenciaNumerica;
import com.velrifen.velrifen.repository.LaboratorioExternoRepository;
import com.velrifen.velrifen.repository.SecuenciaNumericaRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Números automáticos de orden y factura de laboratorio (4 dígitos: 0001, 0002, …).
 */
@Service
public class NumeracionLaboratorioService {

    public static final int DIGITOS = 4;

    @Autowired
    private LaboratorioExternoRepository laboratorioExternoRepository;

    @Autowired
    private SecuenciaNumericaRepository secuenciaNumericaRepository;

    public String formatear(int numero) {
        // Pads to at least four digits, so 7 becomes "0007"; 12345 stays "12345" and is not cut.
        return String.format("%04d", numero);
    }

    public int parsear(String valor) {
        if (valor == null || valor.isBlank()) {
            throw new IllegalArgumentException("Indique un número válido.");
        }
        // Strips every non-digit character, so "OR-0012" parses to 12. More digits than an int can
        // hold makes parseInt throw NumberFormatException.
        String limpio = valor.trim().replaceAll("[^0-9]", "");
        if (limpio.isEmpty()) {
            throw new IllegalArgumentException("Indique un número válido.");
        }
        return Integer.parseInt(limpio);
    }

    /** Formatea a 4 dígitos validando que sea numérico. */
    public String normalizar(String valor) {
        return formatear(parsear(valor));
    }

    /** Sugerencia del siguiente número de orden para el laboratorio. */
    public String siguienteOrden(LaboratorioExterno laboratorio) {
        // Suggests the stored last number plus one; a stored 41 gives "0042".
        return formatear(laboratorio.getUltimoNumeroOrden() + 1);
    }

    public String siguienteOrden(Long laboratorioId) {
        LaboratorioExterno lab = laboratorioExternoRepository.findById(laboratorioId)
                .orElseThrow(() -> new IllegalArgumentException("Laboratorio no encontrado."));
        return siguienteOrden(lab);
    }

    @Transactional
    public void registrarOrdenUsada(Long laboratorioId, String numeroOrden) {
        LaboratorioExterno lab = laboratorioExternoRepository.findById(laboratorioId)
                .orElseThrow(() -> new IllegalArgumentException("Laboratorio no encontrado."));
        int usado = parsear(numeroOrden);
        // Only moves the counter forward, so entering an older number, such as 5 after 42, keeps
        // 42 and the next suggestion stays "0043".
        if (usado > lab.getUltimoNumeroOrden()) {
            lab.setUltimoNumeroOrden(usado);
            laboratorioExternoRepository.save(lab);
        }
    }

    @Transactional
    public SecuenciaNumerica obtenerSecuenciaFactura() {
        // The first call creates and saves the counter at 0, so the first suggested invoice is
        // "0001".
        return secuenciaNumericaRepository.findById("FACTURA_LABORATORIO")
                .orElseGet(() -> {
                    SecuenciaNumerica s = new SecuenciaNumerica();
                    s.setClave("FACTURA_LABORATORIO");
                    s.setUltimoNumero(0);
                    return secuenciaNumericaRepository.save(s);
                });
    }

    public String siguienteFactura() {
        return formatear(obtenerSecuenciaFactura().getUltimoNumero() + 1);
    }

    @Transactional
    public void registrarFacturaUsada(String numeroFactura) {
        int usado = parsear(numeroFactura);
        SecuenciaNumerica secuencia = obtenerSecuenciaFactura();
        // Same forward-only rule as orders, applied to the shared invoice counter.
        if (usado > secuencia.getUltimoNumero()) {
            secuencia.setUltimoNumero(usado);
            secuenciaNumericaRepository.save(secuencia);
        }
    }
}
