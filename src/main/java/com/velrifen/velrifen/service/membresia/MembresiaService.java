/*
 * Runs the patient membership lifecycle and the plan catalog. Plan names, prices and benefits come
 * from MembresiaProperties. The Nequi payment number lives in a single configuration row, which is
 * seeded from and falls back to those properties. A portal request creates a PENDIENTE_PAGO
 * membership and cancels older pending ones. Staff confirmation turns it ACTIVA, cancels other
 * active memberships, carries their remaining time forward and records a COBRO in the accounting
 * journal. estadoPaciente first sweeps expired memberships to VENCIDA, then picks the one to show.
 * monturaGratisAplicable relies on estadoPaciente to decide the free-frame benefit.
 */
package com.velrifen.velrifen.service.membresia;

import com.velrifen.velrifen.config.MembresiaProperties;
import com.velrifen.velrifen.dto.MembresiaEstadoDto;
import com.velrifen.velrifen.dto.PlanMembresiaInfo;
import com.velrifen.velrifen.model.Paciente;
import com.velrifen.velrifen.model.Usuario;
import com.velrifen.velrifen.model.contabilidad.MetodoPagoContable;
import com.velrifen.velrifen.model.contabilidad.MovimientoContable;
import com.velrifen.velrifen.model.contabilidad.TipoMovimientoContable;
import com.velrifen.velrifen.model.membresia.ConfiguracionMembresia;
import com.velrifen.velrifen.model.membresia.EstadoMembresia;
import com.velrifen.velrifen.model.membresia.MembresiaPaciente;
import com.velrifen.velrifen.model.membresia.PlanMembresia;
import com.velrifen.velrifen.repository.PacienteRepository;
import com.velrifen.velrifen.repository.membresia.ConfiguracionMembresiaRepository;
import com.velrifen.velrifen.repository.membresia.MembresiaPacienteRepository;
import com.velrifen.velrifen.service.contabilidad.LibroDiarioService;
import com.velrifen.velrifen.tenant.TenantBranding;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class MembresiaService {

    /**
     * These product codes are stored on each requested membership according to its plan.
     */
    public static final String CODIGO_BASICA = "MEM-BASICA";
    public static final String CODIGO_PREMIUM = "MEM-PREMIUM";

    private final MembresiaPacienteRepository repository;
    private final PacienteRepository pacienteRepository;
    private final ConfiguracionMembresiaRepository configRepository;
    private final MembresiaProperties properties;
    private final LibroDiarioService libroDiarioService;

    public MembresiaService(MembresiaPacienteRepository repository,
                            PacienteRepository pacienteRepository,
                            ConfiguracionMembresiaRepository configRepository,
                            MembresiaProperties properties,
                            LibroDiarioService libroDiarioService) {
        this.repository = repository;
        this.pacienteRepository = pacienteRepository;
        this.configRepository = configRepository;
        this.properties = properties;
        this.libroDiarioService = libroDiarioService;
    }

    /**
     * Treats the first row returned as the single configuration. When the table is empty, the
     * method inserts a row seeded from the properties, so even a read can write.
     */
    public ConfiguracionMembresia obtenerConfiguracion() {
        List<ConfiguracionMembresia> todas = configRepository.findAll();
        if (!todas.isEmpty()) {
            return todas.get(0);
        }
        ConfiguracionMembresia c = new ConfiguracionMembresia();
        c.setNequiTelefono(blankToNull(properties.getNequiTelefono()));
        c.setNequiTitular(blankToNull(properties.getNequiTitular()));
        return configRepository.save(c);
    }

    @Transactional
    public ConfiguracionMembresia guardarNequi(String telefono, String titular) {
        ConfiguracionMembresia c = obtenerConfiguracion();
        // All whitespace is removed, not only the ends: " 300 123 4567 " becomes "3001234567".
        String tel = telefono != null ? telefono.trim().replaceAll("\\s+", "") : "";
        if (tel.isEmpty()) {
            throw new IllegalArgumentException("Indique el número Nequi de la óptica.");
        }
        c.setNequiTelefono(tel);
        // A blank holder is stored as null so nequiTitular falls back to the properties value.
        c.setNequiTitular(titular != null && !titular.isBlank() ? titular.trim() : null);
        return configRepository.save(c);
    }

    /**
     * The stored number wins; otherwise the property is used, and null is returned when neither is
     * set. Each call reads the configuration again.
     */
    public String nequiTelefono() {
        ConfiguracionMembresia c = obtenerConfiguracion();
        if (c.getNequiTelefono() != null && !c.getNequiTelefono().isBlank()) {
            return c.getNequiTelefono().trim();
        }
        return blankToNull(properties.getNequiTelefono());
    }

    public String nequiTitular() {
        ConfiguracionMembresia c = obtenerConfiguracion();
        if (c.getNequiTitular() != null && !c.getNequiTitular().isBlank()) {
            return c.getNequiTitular().trim();
        }
        return blankToNull(properties.getNequiTitular());
    }

    /**
     * Always two entries, Esencial first, then Premium.
     */
    public List<PlanMembresiaInfo> planesDisponibles() {
        List<PlanMembresiaInfo> planes = new ArrayList<>();
        planes.add(infoBasica());
        planes.add(infoPremium());
        return planes;
    }

    public PlanMembresiaInfo infoBasica() {
        PlanMembresiaInfo i = new PlanMembresiaInfo();
        // The BASICA plan is shown to users as "Esencial".
        i.setPlan(PlanMembresia.BASICA);
        i.setNombre("Esencial");
        i.setPrecio(properties.getBasica().getPrecio());
        i.setDuracionMeses(properties.getDuracionMeses());
        i.setDescripcion("Al comprar gafas (montura + lentes), la montura le sale gratis.");
        i.setBeneficio("Montura gratis hasta $"
                + formatMiles(properties.getBasica().getTopeMontura())
                + " COP al comprar gafa completa (montura + lentes).");
        return i;
    }

    public PlanMembresiaInfo infoPremium() {
        PlanMembresiaInfo i = new PlanMembresiaInfo();
        i.setPlan(PlanMembresia.PREMIUM);
        i.setNombre("Premium");
        i.setPrecio(properties.getPremium().getPrecio());
        i.setDuracionMeses(properties.getDuracionMeses());
        i.setDescripcion("Al comprar gafas (montura + lentes), la montura de gama alta le sale gratis.");
        i.setBeneficio("Montura gratis en monturas de más de $"
                + formatMiles(properties.getPremium().getTopeMonturaMin())
                + " COP al comprar gafa completa (montura + lentes).");
        return i;
    }

    /**
     * Any plan other than PREMIUM, including null, is treated as Esencial here and in
     * beneficioPlan and precioPlan.
     */
    public String nombrePlan(PlanMembresia plan) {
        return plan == PlanMembresia.PREMIUM ? "Premium" : "Esencial";
    }

    public String beneficioPlan(PlanMembresia plan) {
        return plan == PlanMembresia.PREMIUM ? infoPremium().getBeneficio() : infoBasica().getBeneficio();
    }

    public BigDecimal precioPlan(PlanMembresia plan) {
        return plan == PlanMembresia.PREMIUM ? properties.getPremium().getPrecio() : properties.getBasica().getPrecio();
    }

    /**
     * Moves every membership the repository returns for ACTIVA into VENCIDA. estadoPaciente calls
     * this first, so status reads also persist expirations.
     */
    @Transactional
    public void sincronizarVencidas() {
        List<MembresiaPaciente> vencidas = repository.findActivasVencidas(EstadoMembresia.ACTIVA);
        for (MembresiaPaciente m : vencidas) {
            m.setEstado(EstadoMembresia.VENCIDA);
            repository.save(m);
        }
    }

    /**
     * Chooses what to show in priority order: a vigent ACTIVA membership, then a pending one, then
     * the latest VENCIDA. CANCELADA memberships are never shown, and with none of these the DTO
     * keeps tiene=false.
     */
    public MembresiaEstadoDto estadoPaciente(Long pacienteId) {
        sincronizarVencidas();
        MembresiaEstadoDto dto = new MembresiaEstadoDto();
        dto.setTiene(false);

        Optional<MembresiaPaciente> activa = repository
                .findFirstByPacienteIdAndEstadoOrderByFechaExpiracionDesc(pacienteId, EstadoMembresia.ACTIVA);
        // An ACTIVA row that is not vigent falls through instead of being reported as active.
        if (activa.isPresent() && activa.get().estaVigente()) {
            return toDto(activa.get());
        }

        Optional<MembresiaPaciente> pendiente = repository
                .findFirstByPacienteIdAndEstadoOrderByFechaExpiracionDesc(pacienteId, EstadoMembresia.PENDIENTE_PAGO);
        // If the ordered query finds no pending row, the full history is scanned by newest request
        // date as a second way to find one.
        if (pendiente.isEmpty()) {
            pendiente = repository.findByPacienteIdOrderByFechaSolicitudDesc(pacienteId).stream()
                    .filter(m -> m.getEstado() == EstadoMembresia.PENDIENTE_PAGO)
                    .findFirst();
        }
        if (pendiente.isPresent()) {
            return toDto(pendiente.get());
        }

        Optional<MembresiaPaciente> vencida = repository
                .findFirstByPacienteIdAndEstadoOrderByFechaExpiracionDesc(pacienteId, EstadoMembresia.VENCIDA);
        if (vencida.isPresent()) {
            return toDto(vencida.get());
        }
        return dto;
    }

    /**
     * The price is copied from the properties at request time, so later price changes do not alter
     * an existing request.
     */
    @Transactional
    public MembresiaPaciente solicitarDesdePortal(Long pacienteId, PlanMembresia plan) {
        if (plan == null) {
            throw new IllegalArgumentException("Elija un plan de membresía.");
        }
        // A request is refused until a Nequi number exists in the configuration or the properties.
        if (nequiTelefono() == null || nequiTelefono().isBlank()) {
            throw new IllegalArgumentException("El pago por Nequi aún no está configurado. Contacte a la óptica.");
        }
        Paciente paciente = pacienteRepository.findById(pacienteId)
                .orElseThrow(() -> new IllegalArgumentException("Paciente no encontrado."));

        // Every earlier pending request of the patient is cancelled, leaving the new one as the
        // only pending request created through this path.
        repository.findByPacienteIdOrderByFechaSolicitudDesc(pacienteId).stream()
                .filter(m -> m.getEstado() == EstadoMembresia.PENDIENTE_PAGO)
                .forEach(m -> {
                    m.setEstado(EstadoMembresia.CANCELADA);
                    m.setNotas("Sustituida por nueva solicitud");
                    repository.save(m);
                });

        MembresiaPaciente m = new MembresiaPaciente();
        m.setPaciente(paciente);
        m.setPlan(plan);
        m.setEstado(EstadoMembresia.PENDIENTE_PAGO);
        m.setFechaSolicitud(LocalDateTime.now());
        m.setPrecio(precioPlan(plan));
        m.setMetodoPago(MetodoPagoContable.NEQUI);
        m.setCodigoProducto(plan == PlanMembresia.PREMIUM ? CODIGO_PREMIUM : CODIGO_BASICA);
        m.setNotas("Solicitud portal · pendiente de ingreso Nequi a " + nequiTelefono());
        return repository.save(m);
    }

    @Transactional
    public MembresiaPaciente confirmarIngresoNequiYActivar(Long membresiaId, Usuario usuario) {
        MembresiaPaciente m = repository.findById(membresiaId)
                .orElseThrow(() -> new IllegalArgumentException("Membresía no encontrada."));
        if (m.getEstado() != EstadoMembresia.PENDIENTE_PAGO) {
            throw new IllegalArgumentException("Solo se puede activar una membresía pendiente de confirmación de pago Nequi.");
        }
        if (m.getFechaConfirmacionPago() != null) {
            throw new IllegalArgumentException("Este pago Nequi ya fue confirmado.");
        }
        Long pacienteId = m.getPaciente().getId();
        LocalDate hoy = LocalDate.now();
        LocalDate baseExpiracion = hoy;
        // Every other ACTIVA membership of the patient is cancelled. The latest expiry among the
        // vigent ones becomes the start of the new term, so remaining time is not lost.
        for (MembresiaPaciente x : repository.findByPacienteIdOrderByFechaSolicitudDesc(pacienteId)) {
            if (x.getId().equals(m.getId())) {
                continue;
            }
            if (x.getEstado() == EstadoMembresia.ACTIVA) {
                if (x.estaVigente() && x.getFechaExpiracion() != null
                        && x.getFechaExpiracion().isAfter(baseExpiracion)) {
                    baseExpiracion = x.getFechaExpiracion();
                }
                x.setEstado(EstadoMembresia.CANCELADA);
                x.setNotas("Reemplazada por otra membresía");
                repository.save(x);
            }
        }

        LocalDateTime ahora = LocalDateTime.now();
        m.setFechaConfirmacionPago(ahora);
        m.setMetodoPago(MetodoPagoContable.NEQUI);
        m.setEstado(EstadoMembresia.ACTIVA);
        m.setFechaActivacion(hoy);
        // Example: if a vigent membership expires 40 days from today and duracionMeses is 12, the
        // new one expires 12 months after that date, not 12 months after today. plusMonths clamps
        // to the month end, so the 31st plus one month can land on the 30th or earlier.
        m.setFechaExpiracion(baseExpiracion.plusMonths(properties.getDuracionMeses()));

        // The surname is appended only when present, and trim removes stray spaces from the name.
        String nombrePaciente = m.getPaciente().getNombre()
                + (m.getPaciente().getApellidos() != null ? " " + m.getPaciente().getApellidos() : "");
        // Posts the charge with a zero amount when the price is null. The entry references this
        // membership's id under "MEMBRESIA", and its id is stored back on the membership to link
        // the two records.
        MovimientoContable mov = libroDiarioService.registrar(
                usuario,
                TipoMovimientoContable.COBRO,
                m.getPrecio() != null ? m.getPrecio() : BigDecimal.ZERO,
                TenantBranding.nombreClub() + " " + nombrePlan(m.getPlan()) + " · Nequi · " + nombrePaciente.trim(),
                MetodoPagoContable.NEQUI,
                null,
                m.getId(),
                "MEMBRESIA");
        m.setMovimientoContableId(mov.getId());
        m.setNotas("Activada tras confirmar ingreso Nequi");
        return repository.save(m);
    }

    @Transactional
    public MembresiaPaciente cancelar(Long membresiaId, String motivo) {
        MembresiaPaciente m = repository.findById(membresiaId)
                .orElseThrow(() -> new IllegalArgumentException("Membresía no encontrada."));
        m.setEstado(EstadoMembresia.CANCELADA);
        m.setNotas(motivo != null ? motivo : "Cancelada");
        return repository.save(m);
    }

    public List<MembresiaPaciente> pendientesPago() {
        return repository.findPendientesPago();
    }

    public List<MembresiaPaciente> historialPaciente(Long pacienteId) {
        return repository.findByPacienteIdOrderByFechaSolicitudDesc(pacienteId);
    }

    /** Regla de montura gratis según membresía vigente del paciente. */
    public boolean monturaGratisAplicable(Long pacienteId, BigDecimal precioMontura) {
        // BASICA grants a free frame when the price is at or below topeMontura (equal counts).
        // PREMIUM grants it only when the price is strictly above topeMonturaMin, so a frame
        // priced exactly at the minimum does not qualify. A pending or expired membership returns
        // false through the vigente check.
        if (pacienteId == null || precioMontura == null) {
            return false;
        }
        MembresiaEstadoDto est = estadoPaciente(pacienteId);
        if (!est.isVigente()) {
            return false;
        }
        if (est.getPlan() == PlanMembresia.BASICA) {
            return precioMontura.compareTo(properties.getBasica().getTopeMontura()) <= 0;
        }
        if (est.getPlan() == PlanMembresia.PREMIUM) {
            return precioMontura.compareTo(properties.getPremium().getTopeMonturaMin()) > 0;
        }
        return false;
    }

    /**
     * The Nequi number and holder are filled on every DTO, including active ones, and each needs
     * its own configuration read.
     */
    private MembresiaEstadoDto toDto(MembresiaPaciente m) {
        MembresiaEstadoDto dto = new MembresiaEstadoDto();
        dto.setTiene(true);
        dto.setMembresiaId(m.getId());
        dto.setPlan(m.getPlan());
        dto.setNombrePlan(nombrePlan(m.getPlan()));
        dto.setEstado(m.getEstado());
        dto.setEtiquetaEstado(etiquetaEstado(m));
        dto.setFechaActivacion(m.getFechaActivacion());
        dto.setFechaExpiracion(m.getFechaExpiracion());
        dto.setPrecio(m.getPrecio());
        dto.setVigente(m.estaVigente());
        dto.setPendientePago(m.getEstado() == EstadoMembresia.PENDIENTE_PAGO);
        dto.setBeneficio(beneficioPlan(m.getPlan()));
        dto.setMetodoPago("Nequi");
        dto.setNequiTelefono(nequiTelefono());
        dto.setNequiTitular(nequiTitular());
        return dto;
    }

    private String etiquetaEstado(MembresiaPaciente m) {
        if (m.getEstado() == null) {
            return "—";
        }
        // The switch covers every constant listed, so adding a state to EstadoMembresia requires a
        // new case here.
        return switch (m.getEstado()) {
            case PENDIENTE_PAGO -> "Pendiente confirmación Nequi";
            // A membership still marked ACTIVA but past its term is labelled "Vencida" before the
            // sweep has changed its state.
            case ACTIVA -> m.estaVigente() ? "Activa" : "Vencida";
            case VENCIDA -> "Vencida";
            case CANCELADA -> "Cancelada";
        };
    }

    /**
     * Formats without decimals and then turns commas into dots: 250000 becomes "250.000" in a
     * locale that groups with commas. A null value prints "0".
     */
    private String formatMiles(BigDecimal v) {
        if (v == null) {
            return "0";
        }
        return String.format("%,.0f", v).replace(',', '.');
    }

    /**
     * Trims non-blank values so configuration strings never carry surrounding spaces.
     */
    private static String blankToNull(String s) {
        return (s == null || s.isBlank()) ? null : s.trim();
    }
}
