/*
 * Lists patients whose birthday is today or upcoming, builds calendar rows and summary counts, and
 * records one attention per patient per calendar year as a gift sent, a greeting sent or skipped.
 * Today's date and current year come from LocalDate.now() on every call, and the attention
 * repository is the shared state that decides what is still pending. The three action methods each
 * check that no attention exists for the year, do their work, then save a CumpleanosAtencion
 * through registrarAtencion. The gift and greeting actions return a WhatsApp link for the caller
 * to open; nothing is sent from here.
 */
package com.velrifen.velrifen.service;

import com.velrifen.velrifen.dto.CumpleanosCalendarioFilaDto;
import com.velrifen.velrifen.model.CumpleanosAtencion;
import com.velrifen.velrifen.model.Paciente;
import com.velrifen.velrifen.model.Usuario;
import com.velrifen.velrifen.model.giftcard.GiftCard;
import com.velrifen.velrifen.repository.CumpleanosAtencionRepository;
import com.velrifen.velrifen.repository.PacienteRepository;
import com.velrifen.velrifen.service.giftcard.GiftCardService;
import com.velrifen.velrifen.service.saas.TenantUrlBuilder;
import com.velrifen.velrifen.tenant.TenantBranding;
import com.velrifen.velrifen.tenant.TenantContext;
import com.velrifen.velrifen.util.TelefonoUtils;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class CumpleanosService {

    /**
     * Action codes stored on CumpleanosAtencion; etiquetaAtencion maps each to its display label.
     */
    public static final String ACCION_ENVIADO_GIFT = "ENVIADO_GIFT";
    public static final String ACCION_FELICITADO = "FELICITADO";
    public static final String ACCION_OMITIDO = "OMITIDO";

    private final PacienteRepository pacienteRepository;
    private final CumpleanosAtencionRepository atencionRepository;
    private final GiftCardService giftCardService;
    private final TenantUrlBuilder tenantUrlBuilder;

    public CumpleanosService(PacienteRepository pacienteRepository,
                             CumpleanosAtencionRepository atencionRepository,
                             GiftCardService giftCardService,
                             TenantUrlBuilder tenantUrlBuilder) {
        this.pacienteRepository = pacienteRepository;
        this.atencionRepository = atencionRepository;
        this.giftCardService = giftCardService;
        this.tenantUrlBuilder = tenantUrlBuilder;
    }

    /**
     * Patients born on today's month and day, minus those who already have an attention row for
     * this year.
     */
    public List<Paciente> listarPendientesHoy() {
        LocalDate hoy = LocalDate.now();
        int anio = hoy.getYear();
        return pacienteRepository.findCumpleanosDelDia(hoy.getMonthValue(), hoy.getDayOfMonth()).stream()
                .filter(p -> !atencionRepository.existsByPacienteIdAndAnio(p.getId(), anio))
                .collect(Collectors.toList());
    }

    /**
     * Builds one row per patient with a birth date whose next birthday is within diasVentana days;
     * a window of zero or less includes everyone.
     */
    public List<CumpleanosCalendarioFilaDto> listarCalendario(int diasVentana, String busqueda) {
        LocalDate hoy = LocalDate.now();
        int anio = hoy.getYear();
        // Keyed by patient id, so if a patient has several rows for the year the last one returned
        // wins.
        Map<Long, CumpleanosAtencion> atenciones = new HashMap<>();
        for (CumpleanosAtencion a : atencionRepository.findByAnio(anio)) {
            if (a.getPaciente() != null) {
                atenciones.put(a.getPaciente().getId(), a);
            }
        }
        // A null search is treated as empty, which disables text filtering.
        String q = busqueda != null ? busqueda.trim().toLowerCase() : "";
        List<CumpleanosCalendarioFilaDto> filas = new ArrayList<>();
        for (Paciente p : pacienteRepository.findConFechaNacimientoOrdenados()) {
            LocalDate nac = p.getFechaNacimiento();
            if (nac == null) continue;
            LocalDate proximo = proximoCumpleanos(nac, hoy);
            // Example: today 2024-03-10 and birth 1990-03-05 give next birthday 2025-03-05 and 360
            // days remaining.
            int dias = (int) ChronoUnit.DAYS.between(hoy, proximo);
            if (diasVentana > 0 && dias > diasVentana) continue;
            String nombre = nombreCompleto(p);
            if (!q.isEmpty()) {
                // The search matches a lowercase substring of the full name, ID number or phone,
                // so a partial phone number finds the patient.
                String blob = (nombre + " " + (p.getCc() != null ? p.getCc() : "") + " " +
                        (p.getTelefono() != null ? p.getTelefono() : "")).toLowerCase();
                if (!blob.contains(q)) continue;
            }
            CumpleanosCalendarioFilaDto dto = new CumpleanosCalendarioFilaDto();
            dto.setPacienteId(p.getId());
            dto.setNombreCompleto(nombre);
            dto.setCc(p.getCc());
            dto.setTelefono(p.getTelefono());
            dto.setFechaNacimiento(nac);
            dto.setProximoCumpleanos(proximo);
            dto.setDiasRestantes(dias);
            // Age reached on the next birthday: 35 in the example above.
            dto.setEdadQueCumple(Period.between(nac, proximo).getYears());
            dto.setHoy(dias == 0);
            // Status uses this calendar year's attention even when the next birthday falls in the
            // following year.
            CumpleanosAtencion at = atenciones.get(p.getId());
            if (at != null) {
                dto.setEstadoAtencion(at.getAccion());
                dto.setEtiquetaEstado(etiquetaAtencion(at.getAccion()));
            } else if (dias == 0) {
                dto.setEstadoAtencion("PENDIENTE");
                dto.setEtiquetaEstado("Pendiente hoy");
            } else {
                dto.setEstadoAtencion("PENDIENTE");
                dto.setEtiquetaEstado("Pendiente");
            }
            filas.add(dto);
        }
        // Soonest birthdays first, with ties ordered by name ignoring case.
        filas.sort(Comparator.comparingInt(CumpleanosCalendarioFilaDto::getDiasRestantes)
                .thenComparing(CumpleanosCalendarioFilaDto::getNombreCompleto, String.CASE_INSENSITIVE_ORDER));
        return filas;
    }

    /**
     * Counts for the calendar header, returned in insertion order: patients with and without a
     * birth date, birthdays today, within 7 and 30 days, and later this month.
     */
    public Map<String, Long> resumenCalendario() {
        LocalDate hoy = LocalDate.now();
        long conFecha = pacienteRepository.findConFechaNacimientoOrdenados().size();
        long sinFecha = pacienteRepository.countByFechaNacimientoIsNull();
        long hoyCount = pacienteRepository.findCumpleanosDelDia(hoy.getMonthValue(), hoy.getDayOfMonth()).size();
        long proximos7 = listarCalendario(7, "").size();
        long proximos30 = listarCalendario(30, "").size();
        // A window of 0 returns every patient, and the filter keeps those whose next birthday is
        // in the current month.
        long esteMes = listarCalendario(0, "").stream()
                .filter(f -> f.getProximoCumpleanos().getMonthValue() == hoy.getMonthValue()
                        && !f.getProximoCumpleanos().isBefore(hoy))
                .count();
        Map<String, Long> m = new java.util.LinkedHashMap<>();
        m.put("conFecha", conFecha);
        m.put("sinFecha", sinFecha);
        m.put("hoy", hoyCount);
        m.put("proximos7", proximos7);
        m.put("proximos30", proximos30);
        m.put("esteMes", esteMes);
        return m;
    }

    /**
     * Uses this year's birthday if it is today or later, otherwise next year's. A 29 February
     * birth in a non-leap year becomes 28 February through withYear.
     */
    private static LocalDate proximoCumpleanos(LocalDate nacimiento, LocalDate hoy) {
        LocalDate candidato = nacimiento.withYear(hoy.getYear());
        if (!candidato.isBefore(hoy)) {
            return candidato;
        }
        return candidato.plusYears(1);
    }

    /**
     * Unknown codes are shown as they are, and null is shown as a dash.
     */
    private static String etiquetaAtencion(String accion) {
        if (accion == null) return "—";
        return switch (accion) {
            case ACCION_ENVIADO_GIFT -> "Gift enviada";
            case ACCION_FELICITADO -> "Felicitar enviado";
            case ACCION_OMITIDO -> "Omitido";
            default -> accion;
        };
    }

    public String urlPortalActual() {
        // Uses the current tenant's slug, or the given fallback slug when none is set.
        String slug = TenantContext.slugOrDefault("cristal");
        return tenantUrlBuilder.urlPortalParaSlug(slug);
    }

    /**
     * Greeting text with the patient's name, the optician's branded name and the portal URL.
     */
    public String mensajeFelicitacionPortal(Paciente paciente) {
        String nombre = nombreCompleto(paciente);
        String portal = urlPortalActual();
        return "¡Feliz cumpleaños " + nombre + "! En " + TenantBranding.nombreOptica() +
                " queremos celebrarlo contigo. Entra a tu portal de cliente: " +
                portal + " (con tu C.C. y teléfono). ¡Te esperamos!";
    }

    public String urlWhatsAppFelicitacion(Paciente paciente) {
        // If the phone cannot be normalized, tel may be null; felicitarSinGift checks this before
        // it builds the link.
        String tel = TelefonoUtils.normalizarWhatsApp(paciente.getTelefono(), "57");
        return TelefonoUtils.enlaceWaMe(tel, mensajeFelicitacionPortal(paciente));
    }

    /**
     * Issues the gift card first so its id can be stored on the attention row, and does both
     * within this method's transaction.
     */
    @Transactional
    public Map<String, Object> enviarGiftYWhatsApp(Long pacienteId, BigDecimal monto, int diasVigencia, Usuario usuario) {
        Paciente paciente = pacienteRepository.findById(pacienteId)
                .orElseThrow(() -> new IllegalArgumentException("Paciente no encontrado."));
        int anio = LocalDate.now().getYear();
        // Allows only one attention per patient per year; a second gift attempt fails before any
        // card is issued.
        if (atencionRepository.existsByPacienteIdAndAnio(pacienteId, anio)) {
            throw new IllegalArgumentException("Este cumpleaños ya fue atendido este año.");
        }
        GiftCard g = giftCardService.emitirRegaloCumpleanos(usuario, paciente, monto, diasVigencia);
        String portal = urlPortalActual();
        String waUrl = giftCardService.urlWhatsAppCumpleanos(g, portal);
        registrarAtencion(paciente, anio, ACCION_ENVIADO_GIFT, g.getId(), usuario);
        Map<String, Object> m = new java.util.LinkedHashMap<>();
        m.put("ok", true);
        m.put("waUrl", waUrl);
        m.put("codigo", g.getCodigo());
        m.put("monto", g.getMonto());
        m.put("fechaExpiracion", g.getFechaExpiracion() != null ? g.getFechaExpiracion().toString() : null);
        m.put("imagenUrl", giftCardService.urlPublicaImagen(g));
        m.put("portalUrl", portal);
        m.put("mensaje", "Gift card de cumpleaños creada. Se abrirá WhatsApp con el mensaje listo.");
        return m;
    }

    @Transactional
    public Map<String, Object> felicitarSinGift(Long pacienteId, Usuario usuario) {
        Paciente paciente = pacienteRepository.findById(pacienteId)
                .orElseThrow(() -> new IllegalArgumentException("Paciente no encontrado."));
        int anio = LocalDate.now().getYear();
        if (atencionRepository.existsByPacienteIdAndAnio(pacienteId, anio)) {
            throw new IllegalArgumentException("Este cumpleaños ya fue atendido este año.");
        }
        // Rejects the action before anything is saved, so no greeting is recorded without a usable
        // WhatsApp number.
        String tel = TelefonoUtils.normalizarWhatsApp(paciente.getTelefono(), "57");
        if (tel == null) {
            throw new IllegalArgumentException("El paciente no tiene teléfono WhatsApp válido.");
        }
        String waUrl = urlWhatsAppFelicitacion(paciente);
        registrarAtencion(paciente, anio, ACCION_FELICITADO, null, usuario);
        Map<String, Object> m = new java.util.LinkedHashMap<>();
        m.put("ok", true);
        m.put("waUrl", waUrl);
        m.put("portalUrl", urlPortalActual());
        m.put("mensaje", "Se abrirá WhatsApp con la felicitación y el enlace al portal.");
        return m;
    }

    /**
     * Idempotent: if the year is already attended, nothing is written and the success response is
     * still returned.
     */
    @Transactional
    public Map<String, Object> omitir(Long pacienteId, Usuario usuario) {
        Paciente paciente = pacienteRepository.findById(pacienteId)
                .orElseThrow(() -> new IllegalArgumentException("Paciente no encontrado."));
        int anio = LocalDate.now().getYear();
        if (!atencionRepository.existsByPacienteIdAndAnio(pacienteId, anio)) {
            registrarAtencion(paciente, anio, ACCION_OMITIDO, null, usuario);
        }
        Map<String, Object> m = new java.util.LinkedHashMap<>();
        m.put("ok", true);
        m.put("mensaje", "Cumpleaños omitido para este año.");
        return m;
    }

    /**
     * Writes the row that marks the birthday as attended for the year. The user may be null, in
     * which case no username is stored.
     */
    private void registrarAtencion(Paciente paciente, int anio, String accion, Long giftCardId, Usuario usuario) {
        CumpleanosAtencion a = new CumpleanosAtencion();
        a.setPaciente(paciente);
        a.setAnio(anio);
        a.setAccion(accion);
        a.setGiftCardId(giftCardId);
        a.setUsuarioUsername(usuario != null ? usuario.getUsername() : null);
        a.setFechaAtencion(LocalDateTime.now());
        atencionRepository.save(a);
    }

    /**
     * Joins name and surnames, skipping nulls, and returns "Cliente" when both are missing or
     * blank.
     */
    private static String nombreCompleto(Paciente p) {
        String n = ((p.getNombre() != null ? p.getNombre() : "") + " " +
                (p.getApellidos() != null ? p.getApellidos() : "")).trim();
        return n.isBlank() ? "Cliente" : n;
    }
}
