/*
 * Runs a tenant-scoped referral program: each client gets a personal code, can invite a friend by
 * national ID (cédula) and WhatsApp, and that friend's first purchase earns a percentage discount
 * while the referrer earns loyalty points. An invitation moves from PENDIENTE to ACTIVADO when the
 * friend registers through its one-time link, to EN_OPTICA once it is tied to a patient record,
 * and to DESCUENTO_USADO after the discounted sale. Stale invitations are marked CADUCADO by
 * sincronizarCaducadas, which most read paths call first so the states they return are current.
 * Eligibility is decided by esElegibleDescuentoPrimeraCompra, and the sale flow is meant to call
 * aplicarDescuentoPrimeraCompraSiCorresponde before marcarDescuentoUsadoYBonificarReferidor.
 */
package com.velrifen.velrifen.service.referidos;

import com.velrifen.velrifen.config.ReferidosProperties;
import com.velrifen.velrifen.model.Paciente;
import com.velrifen.velrifen.model.referidos.EstadoReferidoInvitacion;
import com.velrifen.velrifen.model.referidos.ReferidoInvitacion;
import com.velrifen.velrifen.repository.PacienteRepository;
import com.velrifen.velrifen.repository.contabilidad.VentaRepository;
import com.velrifen.velrifen.repository.referidos.ReferidoInvitacionRepository;
import com.velrifen.velrifen.service.fidelidad.FidelidadService;
import com.velrifen.velrifen.service.saas.TenantUrlBuilder;
import com.velrifen.velrifen.tenant.TenantBranding;
import com.velrifen.velrifen.tenant.TenantContext;
import com.velrifen.velrifen.util.TelefonoUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ReferidoService {

    private static final String ALFABETO = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    /**
     * Shared by every code and token this service generates.
     */
    private final SecureRandom random = new SecureRandom();
    private final ReferidosProperties properties;
    private final PacienteRepository pacienteRepository;
    private final ReferidoInvitacionRepository invitacionRepository;
    private final VentaRepository ventaRepository;
    private final FidelidadService fidelidadService;
    private final TenantUrlBuilder tenantUrlBuilder;

    public ReferidoService(
            ReferidosProperties properties,
            PacienteRepository pacienteRepository,
            ReferidoInvitacionRepository invitacionRepository,
            VentaRepository ventaRepository,
            FidelidadService fidelidadService,
            TenantUrlBuilder tenantUrlBuilder) {
        this.properties = properties;
        this.pacienteRepository = pacienteRepository;
        this.invitacionRepository = invitacionRepository;
        this.ventaRepository = ventaRepository;
        this.fidelidadService = fidelidadService;
        this.tenantUrlBuilder = tenantUrlBuilder;
    }

    public boolean isActivo() {
        return properties.isActivo();
    }

    public ReferidosProperties getProperties() {
        return properties;
    }

    /**
     * Two separate sweeps: pending invitations whose link window has passed, and activated ones
     * whose redemption window has passed. Both are set to CADUCADO, which removes them from every
     * estado-filtered lookup in this class.
     */
    @Transactional
    public void sincronizarCaducadas() {
        LocalDateTime ahora = LocalDateTime.now();
        for (ReferidoInvitacion i : invitacionRepository.findPendientesCaducadas(ahora)) {
            i.setEstado(EstadoReferidoInvitacion.CADUCADO);
            invitacionRepository.save(i);
        }
        for (ReferidoInvitacion i : invitacionRepository.findCanjesCaducados(ahora)) {
            i.setEstado(EstadoReferidoInvitacion.CADUCADO);
            invitacionRepository.save(i);
        }
    }

    /** Código personal del propio cliente; se genera si aún no tiene uno. */
    @Transactional
    public String asegurarCodigo(Long pacienteId) {
        Paciente p = pacienteRepository.findById(pacienteId)
                .orElseThrow(() -> new IllegalArgumentException("Paciente no encontrado."));
        if (p.getCodigoReferido() != null && !p.getCodigoReferido().isBlank()) {
            return p.getCodigoReferido();
        }
        String codigo;
        int intentos = 0;
        do {
            codigo = "OC" + codigoAleatorio(6);
            if (++intentos > 40) {
                throw new IllegalStateException("No se pudo generar un código de referido.");
            }
        } while (pacienteRepository.existsByCodigoReferidoIgnoreCase(codigo));
        p.setCodigoReferido(codigo);
        pacienteRepository.save(p);
        return codigo;
    }

    /**
     * Syncs expirations first so the invitation list carries current states. With the program off,
     * a null id or an unknown patient, the map holds only "activo". Otherwise it also creates the
     * client's code if missing, which is a write.
     */
    public Map<String, Object> resumenPortal(Long pacienteId) {
        sincronizarCaducadas();
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("activo", isActivo());
        if (!isActivo() || pacienteId == null) {
            return m;
        }
        Paciente p = pacienteRepository.findById(pacienteId).orElse(null);
        if (p == null) {
            return m;
        }
        String codigo = asegurarCodigo(pacienteId);
        m.put("codigoReferido", codigo);
        m.put("descuentoPct", properties.getDescuentoPrimeraCompraPct());
        m.put("puntosReferidor", properties.getPuntosReferidor());
        m.put("diasCaducidad", properties.getDiasParaRegistrarEnlace());
        m.put("diasCanje", properties.getDiasParaCanjear());
        m.put("yaTieneReferidor", p.getReferidoPorPacienteId() != null);
        m.put("descuentoUsado", p.isDescuentoReferidoUsado());
        m.put("elegibleDescuento", esElegibleDescuentoPrimeraCompra(p));
        m.put("invitaciones", invitacionRepository.findByReferidorIdOrderByFechaCreacionDesc(pacienteId));
        return m;
    }

    /**
     * Unlike resumenPortal, it does not sync expirations. Eligibility still rejects an invitation
     * whose redemption date has passed, because that check compares the date directly. When the
     * patient is not found, it still reports the configured percentage with elegibleDescuento
     * false.
     */
    public Map<String, Object> resumenPos(Long pacienteId) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("activo", isActivo());
        if (!isActivo() || pacienteId == null) {
            m.put("elegibleDescuento", false);
            return m;
        }
        Paciente p = pacienteRepository.findById(pacienteId).orElse(null);
        boolean elegible = p != null && esElegibleDescuentoPrimeraCompra(p);
        m.put("elegibleDescuento", elegible);
        m.put("descuentoPct", properties.getDescuentoPrimeraCompraPct());
        m.put("referidoPor", p != null ? p.getReferidoPorPacienteId() : null);
        return m;
    }

    /**
     * Every rule must pass: the program is active, the patient is saved and has a referrer, the
     * flag is unused, there are zero prior sales, and the patient has a cédula. There must also be
     * a matching ACTIVADO or EN_OPTICA invitation whose redemption deadline is unset or not yet
     * passed. Only the newest matching invitation is checked.
     */
    public boolean esElegibleDescuentoPrimeraCompra(Paciente paciente) {
        if (!isActivo() || paciente == null || paciente.getId() == null) {
            return false;
        }
        if (paciente.getReferidoPorPacienteId() == null) {
            return false;
        }
        if (paciente.isDescuentoReferidoUsado()) {
            return false;
        }
        // Counts sales of any kind, so any earlier purchase permanently rules out the discount.
        if (ventaRepository.countByPacienteId(paciente.getId()) > 0) {
            return false;
        }
        if (paciente.getCc() == null || paciente.getCc().isBlank()) {
            return false;
        }
        Optional<ReferidoInvitacion> invOpt = invitacionRepository
                .findFirstByCcInvitadoAndEstadoInOrderByFechaCreacionDesc(
                        paciente.getCc().trim(),
                        List.of(EstadoReferidoInvitacion.ACTIVADO, EstadoReferidoInvitacion.EN_OPTICA));
        if (invOpt.isEmpty()) {
            return false;
        }
        ReferidoInvitacion inv = invOpt.get();
        // A null deadline counts as still redeemable.
        if (inv.getFechaLimiteCanje() != null && inv.getFechaLimiteCanje().isBefore(LocalDateTime.now())) {
            return false;
        }
        return true;
    }

    /**
     * Rounds to whole units, half up. For example, 125000 at 15 gives 1875000 / 100 = 18750, and
     * 99999 at 15 gives 14999.85, which becomes 15000. A null or non-positive total or percentage
     * yields zero.
     */
    public BigDecimal calcularDescuento(BigDecimal total) {
        if (total == null || total.compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal pct = properties.getDescuentoPrimeraCompraPct();
        if (pct == null || pct.compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ZERO;
        }
        return total.multiply(pct).divide(BigDecimal.valueOf(100), 0, RoundingMode.HALF_UP);
    }

    /**
     * El cliente ingresó un código (no por enlace): se vincula como referido si
     * aplica.
     */
    @Transactional
    public Paciente vincularCodigoComoReferido(Long pacienteId, String codigo) {
        // Rejects a client who already has a referrer or has bought anything, then looks up the
        // referrer by code, case-insensitively. Only referidoPorPacienteId is set; no invitation
        // is created or changed by this path.
        if (!isActivo()) {
            throw new IllegalStateException("El programa de referidos no está activo.");
        }
        if (codigo == null || codigo.isBlank()) {
            throw new IllegalArgumentException("Indique el código de referido.");
        }
        Paciente yo = pacienteRepository.findById(pacienteId)
                .orElseThrow(() -> new IllegalArgumentException("Paciente no encontrado."));
        if (yo.getReferidoPorPacienteId() != null) {
            throw new IllegalArgumentException("Ya tiene un referidor registrado.");
        }
        if (yo.isDescuentoReferidoUsado() || ventaRepository.countByPacienteId(pacienteId) > 0) {
            throw new IllegalArgumentException("El descuento de referido solo aplica si aún no ha realizado compras.");
        }
        // Trimmed first, so pasted codes with surrounding spaces still match.
        String code = codigo.trim().toUpperCase();
        Paciente referidor = pacienteRepository.findByCodigoReferidoIgnoreCase(code)
                .orElseThrow(() -> new IllegalArgumentException("Código de referido no válido."));
        if (referidor.getId().equals(pacienteId)) {
            throw new IllegalArgumentException("No puede usar su propio código.");
        }
        yo.setReferidoPorPacienteId(referidor.getId());
        return pacienteRepository.save(yo);
    }

    @Transactional
    public ReferidoInvitacion crearInvitacion(Long referidorId, String nombre, String telefono, String cc) {
        if (!isActivo()) {
            throw new IllegalStateException("El programa de referidos no está activo.");
        }
        if (nombre == null || nombre.isBlank()) {
            throw new IllegalArgumentException("Indique el nombre completo de la persona a referir.");
        }
        if (cc == null || cc.isBlank()) {
            throw new IllegalArgumentException("Indique la cédula de la persona a referir.");
        }
        String telNorm = TelefonoUtils.normalizarWhatsApp(telefono, "57");
        if (telNorm == null || telNorm.length() < 10) {
            throw new IllegalArgumentException(
                    "Indique el WhatsApp del amigo (ej. 3001234567). Así se abre el chat directo a ese número.");
        }
        Paciente referidor = pacienteRepository.findById(referidorId)
                .orElseThrow(() -> new IllegalArgumentException("Paciente no encontrado."));
        // Ensures the referrer has a code, since the WhatsApp message and the link registration
        // both check against it.
        asegurarCodigo(referidorId);

        String ccNorm = cc.trim();
        // Self-referral is blocked by comparing cédulas, trimmed and case-insensitive, not by
        // patient id.
        if (referidor.getCc() != null && ccNorm.equalsIgnoreCase(referidor.getCc().trim())) {
            throw new IllegalArgumentException("No puede referirse a usted mismo.");
        }

        LocalDateTime ahora = LocalDateTime.now();
        ReferidoInvitacion inv = new ReferidoInvitacion();
        inv.setReferidor(referidor);
        inv.setNombreInvitado(nombre.trim());
        inv.setTelefonoInvitado(telNorm);
        inv.setCcInvitado(ccNorm);
        inv.setFechaCreacion(ahora);
        inv.setFechaExpiracion(ahora.plusDays(properties.getDiasParaRegistrarEnlace()));
        inv.setEstado(EstadoReferidoInvitacion.PENDIENTE);
        inv.setEnlaceUsado(false);
        inv.setTokenEnlace(generarTokenUnico());

        Paciente existente = pacienteRepository.findByCc(ccNorm).orElse(null);
        if (existente != null && !existente.getId().equals(referidorId)) {
            inv.setPacienteVinculado(null);
        }
        return invitacionRepository.save(inv);
    }

    /**
     * Loads an invitation only for its own referrer. A missing invitation, or one belonging to
     * someone else, throws instead of being returned.
     */
    @Transactional(readOnly = true)
    public ReferidoInvitacion obtenerParaReferidor(Long invitacionId, Long referidorId) {
        ReferidoInvitacion inv = invitacionRepository.findById(invitacionId)
                .orElseThrow(() -> new IllegalArgumentException("Invitación no encontrada."));
        if (inv.getReferidor() == null || !inv.getReferidor().getId().equals(referidorId)) {
            throw new IllegalArgumentException("No puede enviar esta invitación.");
        }
        return inv;
    }

    /**
     * Builds the tenant's base URL from the current tenant slug, or the given default when none is
     * set, plus the invitation token. It returns null when there is no token.
     */
    public String urlPublicaInvitacion(ReferidoInvitacion inv) {
        if (inv == null || inv.getTokenEnlace() == null) {
            return null;
        }
        String slug = TenantContext.slugOrDefault("cristal");
        String base = tenantUrlBuilder.urlParaSlug(slug);
        return base + "/referido/" + inv.getTokenEnlace();
    }

    /**
     * A null invitee name falls back to a generic greeting, and a missing referrer gives an empty
     * code. The URL part can be the string "null" when the invitation has no token.
     */
    public String mensajeWhatsAppReferido(ReferidoInvitacion inv) {
        String nombre = inv.getNombreInvitado() != null ? inv.getNombreInvitado() : "amigo/a";
        String codigo = inv.getReferidor() != null ? inv.getReferidor().getCodigoReferido() : "";
        String url = urlPublicaInvitacion(inv);
        return "Hola " + nombre + "! Te invito a " + TenantBranding.nombreClub()
                + ". Entra a este enlace (válido 1 mes, un solo uso), registra tu cédula y pide cita: "
                + url + " Código: " + codigo + ". Al confirmar tienes 1 mes para canjear el 15% en la óptica (no es traspasable).";
    }

    /**
     * The stored phone is normalized again so the wa.me link gets a digits-only international
     * number. A number that cannot be normalized throws rather than opening a chat with no
     * recipient.
     */
    public String urlWhatsAppReferido(ReferidoInvitacion inv) {
        String msg = mensajeWhatsAppReferido(inv);
        String tel = TelefonoUtils.normalizarWhatsApp(inv.getTelefonoInvitado(), "57");
        if (tel == null) {
            throw new IllegalStateException("La invitación no tiene WhatsApp. No se puede abrir el chat del amigo.");
        }
        return TelefonoUtils.enlaceWaMe(tel, msg);
    }

    /**
     * Syncs expirations before the lookup, so a link past its deadline is already CADUCADO when
     * validarEnlaceDisponible sees it.
     */
    public ReferidoInvitacion obtenerPorToken(String token) {
        sincronizarCaducadas();
        if (token == null || token.isBlank()) {
            throw new IllegalArgumentException("Enlace no válido.");
        }
        return invitacionRepository.findByTokenEnlace(token.trim())
                .orElseThrow(() -> new IllegalArgumentException("Este enlace no existe o ya no es válido."));
    }

    /**
     * The order of the checks matters. A CADUCADO invitation would also fail the last check, so
     * checking it first makes it report expiry rather than "already used". The second check covers
     * an expired PENDIENTE that the sync has not yet marked.
     */
    public void validarEnlaceDisponible(ReferidoInvitacion inv) {
        if (inv.getEstado() == EstadoReferidoInvitacion.CADUCADO) {
            throw new IllegalArgumentException("Este enlace caducó. Debía registrarse en un plazo de "
                    + properties.getDiasParaRegistrarEnlace() + " días.");
        }
        if (inv.getFechaExpiracion() != null && inv.getFechaExpiracion().isBefore(LocalDateTime.now())
                && inv.getEstado() == EstadoReferidoInvitacion.PENDIENTE) {
            throw new IllegalArgumentException("Este enlace caducó. Debía registrarse en un plazo de "
                    + properties.getDiasParaRegistrarEnlace() + " días.");
        }
        // Any state past PENDIENTE, or a set enlaceUsado flag, counts as used, so each link
        // registers at most once.
        if (inv.isEnlaceUsado() || inv.getEstado() != EstadoReferidoInvitacion.PENDIENTE) {
            throw new IllegalArgumentException("Este enlace ya fue usado. Solo se puede registrar una vez.");
        }
    }

    /** Paciente que abre el enlace: debe coincidir con el invitado. */
    @Transactional
    public ReferidoInvitacion registrarEnEnlace(String token, String nombre, String cc, String telefono, String codigo) {
        ReferidoInvitacion inv = obtenerPorToken(token);
        validarEnlaceDisponible(inv);
        if (cc == null || cc.isBlank()) {
            throw new IllegalArgumentException("Indique su cédula.");
        }
        if (telefono == null || telefono.isBlank()) {
            throw new IllegalArgumentException("Indique su teléfono / WhatsApp.");
        }
        String ccNorm = cc.trim();
        if (inv.getCcInvitado() != null && !inv.getCcInvitado().equalsIgnoreCase(ccNorm)) {
            throw new IllegalArgumentException("La cédula no coincide con la invitación. El beneficio no es traspasable.");
        }
        String codigoEsperado = inv.getReferidor().getCodigoReferido();
        if (codigo == null || codigo.isBlank() || codigoEsperado == null || !codigoEsperado.equalsIgnoreCase(codigo.trim())) {
            throw new IllegalArgumentException("El código de referido no es correcto.");
        }

        LocalDateTime ahora = LocalDateTime.now();
        // A blank name keeps the name the referrer entered.
        inv.setNombreInvitado(nombre != null && !nombre.isBlank() ? nombre.trim() : inv.getNombreInvitado());
        inv.setCcInvitado(ccNorm);
        inv.setTelefonoInvitado(telefono.trim());
        inv.setFechaRegistroEnlace(ahora);
        inv.setFechaLimiteCanje(ahora.plusDays(properties.getDiasParaCanjear()));
        inv.setEnlaceUsado(true);
        inv.setEstado(EstadoReferidoInvitacion.ACTIVADO);

        Paciente existente = pacienteRepository.findByCc(ccNorm).orElse(null);
        if (existente != null) {
            aplicarReferidorSiLibre(existente, inv.getReferidor().getId());
            inv.setPacienteVinculado(existente);
            inv.setEstado(EstadoReferidoInvitacion.EN_OPTICA);
        }
        return invitacionRepository.save(inv);
    }

    /**
     * Staff view across all referrers, newest first, after syncing expirations.
     */
    public List<ReferidoInvitacion> listarTodasParaStaff() {
        sincronizarCaducadas();
        return invitacionRepository.findAllByOrderByFechaCreacionDesc();
    }

    /**
     * Busca por cédula si una invitación de referido puede aplicar el descuento
     * (primera compra de quien fue referido).
     */
    public Map<String, Object> avisoPorCc(String cc) {
        sincronizarCaducadas();
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("tiene", false);
        if (cc == null || cc.isBlank()) {
            return m;
        }
        String ccNorm = cc.trim();
        Optional<ReferidoInvitacion> invOpt = invitacionRepository
                .findFirstByCcInvitadoAndEstadoInOrderByFechaCreacionDesc(ccNorm, List.of(
                        EstadoReferidoInvitacion.PENDIENTE,
                        EstadoReferidoInvitacion.ACTIVADO,
                        EstadoReferidoInvitacion.EN_OPTICA));
        if (invOpt.isEmpty()) {
            return m;
        }
        ReferidoInvitacion inv = invOpt.get();
        Paciente ref = inv.getReferidor();
        m.put("tiene", true);
        m.put("nombreInvitado", inv.getNombreInvitado());
        m.put("cc", inv.getCcInvitado());
        m.put("telefono", inv.getTelefonoInvitado());
        m.put("estado", inv.getEstado() != null ? inv.getEstado().name() : null);
        m.put("etiquetaEstado", inv.etiquetaEstado());
        m.put("codigoReferidor", ref != null ? ref.getCodigoReferido() : null);
        // Joins first and last name with a space, trimmed, so a missing part leaves no stray
        // space.
        m.put("nombreReferidor", ref != null
                ? ((ref.getNombre() != null ? ref.getNombre() : "")
                        + (ref.getApellidos() != null ? " " + ref.getApellidos() : "")).trim()
                : null);
        m.put("descuentoPct", properties.getDescuentoPrimeraCompraPct());
        m.put("diasCanje", properties.getDiasParaCanjear());
        // The date only, in ISO format (yyyy-MM-dd).
        m.put("fechaLimiteCanje", inv.getFechaLimiteCanje() != null
                ? inv.getFechaLimiteCanje().toLocalDate().toString() : null);
        m.put("descuentoDisponible", (inv.getEstado() == EstadoReferidoInvitacion.ACTIVADO
                || inv.getEstado() == EstadoReferidoInvitacion.EN_OPTICA)
                && (inv.getFechaLimiteCanje() == null || !inv.getFechaLimiteCanje().isBefore(LocalDateTime.now())));
        return m;
    }

    @Transactional
    public void aplicarCodigoAlRegistrar(Paciente paciente, String codigoAmigo) {
        if (!isActivo() || paciente == null || paciente.getId() == null) {
            return;
        }
        asegurarCodigo(paciente.getId());
        sincronizarCaducadas();
        if (paciente.getReferidoPorPacienteId() == null && paciente.getCc() != null && !paciente.getCc().isBlank()) {
            invitacionRepository.findFirstByCcInvitadoAndEstadoInOrderByFechaCreacionDesc(
                    paciente.getCc().trim(),
                    List.of(EstadoReferidoInvitacion.ACTIVADO, EstadoReferidoInvitacion.EN_OPTICA,
                            EstadoReferidoInvitacion.PENDIENTE))
                    .ifPresent(inv -> {
                        if (inv.getEstado() == EstadoReferidoInvitacion.CADUCADO) {
                            return;
                        }
                        // The patient is linked to the invitation even if it already had a
                        // different referrer.
                        aplicarReferidorSiLibre(paciente, inv.getReferidor().getId());
                        inv.setPacienteVinculado(paciente);
                        // ACTIVADO, or PENDIENTE with the link already used, moves to EN_OPTICA. A
                        // PENDIENTE invitation whose link was never opened is linked but keeps its
                        // state, so its link stays usable.
                        if ((inv.getEstado() == EstadoReferidoInvitacion.ACTIVADO
                                || inv.getEstado() == EstadoReferidoInvitacion.PENDIENTE)
                                && (inv.isEnlaceUsado() || inv.getEstado() == EstadoReferidoInvitacion.ACTIVADO)) {
                            inv.setEstado(EstadoReferidoInvitacion.EN_OPTICA);
                        }
                        invitacionRepository.save(inv);
                    });
        }
        if (codigoAmigo != null && !codigoAmigo.isBlank() && paciente.getReferidoPorPacienteId() == null) {
            // An unknown code is silently ignored, and the patient's own code is never applied to
            // itself.
            pacienteRepository.findByCodigoReferidoIgnoreCase(codigoAmigo.trim()).ifPresent(referidor -> {
                if (!referidor.getId().equals(paciente.getId())) {
                    aplicarReferidorSiLibre(paciente, referidor.getId());
                }
            });
        }
    }

    /** Solo primera venta con referidor vinculado y descuento no usado. */
    @Transactional
    public BigDecimal aplicarDescuentoPrimeraCompraSiCorresponde(Paciente paciente, BigDecimal totalVenta) {
        if (!esElegibleDescuentoPrimeraCompra(paciente)) {
            return BigDecimal.ZERO;
        }
        return calcularDescuento(totalVenta);
    }

    /**
     * Tras la primera compra con descuento de referido:
     * marca al referido y otorga puntos al referidor.
     */
    @Transactional
    public void marcarDescuentoUsadoYBonificarReferidor(Paciente paciente, Long ventaId, String conceptoVenta) {
        if (paciente == null || paciente.getReferidoPorPacienteId() == null) {
            return;
        }
        paciente.setDescuentoReferidoUsado(true);
        pacienteRepository.save(paciente);

        Long referidorId = paciente.getReferidoPorPacienteId();
        int puntos = properties.getPuntosReferidor();
        if (puntos > 0 && fidelidadService.isActivo()) {
            // Name built with the same join rule as in avisoPorCc, then trimmed inside the bonus
            // concept text.
            String nombre = (paciente.getNombre() != null ? paciente.getNombre() : "")
                    + (paciente.getApellidos() != null ? " " + paciente.getApellidos() : "");
            fidelidadService.acreditarBonus(referidorId, puntos,
                    "Referido: primera compra de " + nombre.trim(), ventaId);
        }
        // Every invitation from this referrer whose invited cédula equals the patient's, ignoring
        // case, is marked as used and rewarded, not just the newest one. A patient with a null
        // cédula matches none.
        invitacionRepository.findByReferidorIdOrderByFechaCreacionDesc(referidorId).stream()
                .filter(i -> paciente.getCc() != null && paciente.getCc()
                        .equalsIgnoreCase(i.getCcInvitado() != null ? i.getCcInvitado() : ""))
                .forEach(i -> {
                    i.setPuntosOtorgados(true);
                    i.setEstado(EstadoReferidoInvitacion.DESCUENTO_USADO);
                    // Keeps an existing patient link and only fills in one that is empty.
                    if (i.getPacienteVinculado() == null) {
                        i.setPacienteVinculado(paciente);
                    }
                    invitacionRepository.save(i);
                });
    }

    /**
     * Unlike resumenPortal, it does not sync expirations first.
     */
    public List<ReferidoInvitacion> invitacionesDe(Long referidorId) {
        return invitacionRepository.findByReferidorIdOrderByFechaCreacionDesc(referidorId);
    }

    /**
     * Never overwrites an existing referrer and never lets a patient refer itself; it only saves
     * when it actually assigns one.
     */
    private void aplicarReferidorSiLibre(Paciente paciente, Long referidorId) {
        if (paciente.getReferidoPorPacienteId() != null) {
            return;
        }
        if (referidorId.equals(paciente.getId())) {
            return;
        }
        paciente.setReferidoPorPacienteId(referidorId);
        pacienteRepository.save(paciente);
    }

    /**
     * 20 symbols from the 32-symbol set, retried on collision. It throws when the 41st draw is
     * reached, with the same attempt limit as asegurarCodigo.
     */
    private String generarTokenUnico() {
        String token;
        int intentos = 0;
        do {
            token = codigoAleatorio(20);
            if (++intentos > 40) {
                throw new IllegalStateException("No se pudo generar el enlace de referido.");
            }
        } while (invitacionRepository.existsByTokenEnlace(token));
        return token;
    }

    /**
     * Each position draws uniformly from the symbol set with SecureRandom.nextInt, so every symbol
     * is equally likely.
     */
    private String codigoAleatorio(int len) {
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            sb.append(ALFABETO.charAt(random.nextInt(ALFABETO.length())));
        }
        return sb.toString();
    }

    private static String blankToNull(String s) {
        return s == null || s.isBlank() ? null : s.trim();
    }
}
