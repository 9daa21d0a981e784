/*
 * Manages branch records ("sucursales") under the current plan's limits. Every listing and
 * principalOPrimera first calls asegurarPrincipal, so a row flagged principal exists before
 * reading, and one named "Principal" is inserted if none is found. guardar reads the plan from
 * PlanAccesoService, rejects saves when the module is off, checks the active-branch quota only on
 * creation, normalizes the fields and saves. It then asks AgendaConfigService to ensure agenda
 * settings for the branch. The activa and principal flags are stored as integers 1 or 0, and
 * desactivar only clears the flag and never deletes.
 */
package com.velrifen.velrifen.service;

import com.velrifen.velrifen.model.Sucursal;
import com.velrifen.velrifen.repository.SucursalRepository;
import com.velrifen.velrifen.service.saas.PlanAccesoService;
import com.velrifen.velrifen.service.saas.PlanModulos;

import java.util.List;
import java.util.Optional;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SucursalService {

    private final SucursalRepository sucursalRepository;
    private final PlanAccesoService planAccesoService;
    private final AgendaConfigService agendaConfigService;

    public SucursalService(SucursalRepository sucursalRepository,
                           PlanAccesoService planAccesoService,
                           @Lazy AgendaConfigService agendaConfigService) {
        this.sucursalRepository = sucursalRepository;
        this.planAccesoService = planAccesoService;
        this.agendaConfigService = agendaConfigService;
    }

    // ── Consultas ─────────────────────────────────────────────────────────────

    /** ¿El plan permite ver/usar sucursales? */
    public boolean moduloActivo() {
        return planAccesoService.actuales().isSucursales();
    }

    public int sucursalesMax() {
        return planAccesoService.actuales().getSucursalesMax();
    }

    public List<Sucursal> listarTodas() {
        asegurarPrincipal(); // garantiza que exista la principal antes de listar
        return sucursalRepository.findAllByOrderByPrincipalDescNombreAsc();
    }

    public List<Sucursal> listarActivas() {
        asegurarPrincipal();
        return sucursalRepository.findByActivaOrderByPrincipalDescNombreAsc(1);
    }

    public Optional<Sucursal> buscar(Long id) {
        if (id == null) return Optional.empty();
        return sucursalRepository.findById(id);
    }

    /** Sucursal principal, o la primera activa (crea la "Principal" si no existe). */
    public Sucursal principalOPrimera() {
        asegurarPrincipal();
        // Fallback chain: the principal, else the first active branch ordered by principal then
        // lowest id, else a newly created principal. Because asegurarPrincipal has just run, the
        // first lookup normally succeeds.
        return sucursalRepository.findFirstByPrincipal(1)
                .or(() -> sucursalRepository.findFirstByActivaOrderByPrincipalDescIdAsc(1))
                .orElseGet(this::crearPrincipal);
    }

    /**
     * Garantiza que exista la sucursal principal.
     * Si no hay ninguna marcada como principal, crea "Principal".
     */
    @Transactional
    public Sucursal asegurarPrincipal() {
        return sucursalRepository.findFirstByPrincipal(1)
                .orElseGet(this::crearPrincipal);
    }

    /**
     * Inserts without checking for an existing principal, so callers look one up first. The fixed
     * code "PRINCIPAL" identifies it.
     */
    private Sucursal crearPrincipal() {
        Sucursal s = new Sucursal();
        s.setNombre("Principal");
        s.setCodigo("PRINCIPAL");
        s.setActiva(1);
        s.setPrincipal(1);
        return sucursalRepository.save(s);
    }

    // ── Mutación ──────────────────────────────────────────────────────────────

    /**
     * Crea o actualiza una sucursal. Valida que el plan incluya el módulo y, en
     * altas activas, que no se supere el máximo de sucursales activas. Al guardar,
     * asegura su configuración propia de agenda.
     */
    @Transactional
    public Sucursal guardar(Sucursal datos) {
        // The plan is read once, and both the module flag and the quota come from this same
        // snapshot.
        PlanModulos plan = planAccesoService.actuales();
        if (!plan.isSucursales()) {
            throw new IllegalStateException("Tu plan no incluye el módulo Sucursales.");
        }

        Sucursal sucursal;
        if (datos.getId() != null) {
            // Updates load the stored row, so the quota is not rechecked when an existing branch
            // is reactivated here.
            sucursal = sucursalRepository.findById(datos.getId())
                    .orElseThrow(() -> new IllegalArgumentException("Sucursal no encontrada."));
        } else {
            // Alta nueva: validar cupo si se va a dejar activa.
            long activas = sucursalRepository.countByActiva(1);
            // A null activa counts as an activation request for the quota. Example: max 3 with 3
            // active rejects the creation, while max 3 with 2 active allows it.
            boolean activar = datos.getActiva() == null || datos.getActiva() == 1;
            if (activar && activas >= plan.getSucursalesMax()) {
                throw new IllegalStateException(
                        "Tu plan permite máximo " + plan.getSucursalesMax()
                                + " sucursales activas. Amplía el plan o desactiva otra.");
            }
            sucursal = new Sucursal();
            // Forcing 0 means guardar can never produce a second principal.
            sucursal.setPrincipal(0); // la principal solo se crea vía crearPrincipal
        }

        // A null name becomes "" and is rejected with the blank check, and surrounding spaces are
        // stripped before saving.
        String nombre = datos.getNombre() == null ? "" : datos.getNombre().trim();
        if (nombre.isBlank()) {
            throw new IllegalArgumentException("El nombre de la sucursal es obligatorio.");
        }
        sucursal.setNombre(nombre);
        sucursal.setCodigo(normalizarCodigo(datos.getCodigo(), nombre));
        sucursal.setDireccion(blankToNull(datos.getDireccion()));
        sucursal.setTelefono(blankToNull(datos.getTelefono()));
        if (datos.getActiva() == null) {
            sucursal.setActiva(0);
        } else {
            // Any value other than 1, such as 2 or -1, is stored as inactive.
            sucursal.setActiva(datos.getActiva() == 1 ? 1 : 0);
        }
        // La principal nunca se desactiva.
        if (sucursal.isPrincipal()) sucursal.setActiva(1);

        // Captured before save, because save assigns the id and the check would otherwise always
        // be false.
        boolean esNueva = sucursal.getId() == null;
        sucursal = sucursalRepository.save(sucursal);

        // New branches get agenda settings even when inactive, and updated branches only when
        // active.
        if (esNueva || sucursal.isActiva()) {
            agendaConfigService.asegurarParaSucursal(sucursal);
        }
        return sucursal;
    }

    /** Desactiva una sucursal (no se borra). La principal no se desactiva. */
    @Transactional
    public void desactivar(Long id) {
        Sucursal s = sucursalRepository.findById(id)
                .orElseThrow(() -> new IllegalArgumentException("Sucursal no encontrada."));
        if (s.isPrincipal()) {
            throw new IllegalStateException("No se puede desactivar la sucursal principal.");
        }
        // A soft deactivation: the row and its references remain.
        s.setActiva(0);
        sucursalRepository.save(s);
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private static String normalizarCodigo(String codigo, String nombre) {
        // Falls back to the name when the code is null or blank. Example: " Sede Norte #2" becomes
        // "SEDE NORTE #2", then "SEDE_NORTE_2". Runs of non A-Z0-9 characters, accented letters
        // included, collapse to one underscore, so stripping one leading and one trailing
        // underscore is enough.
        String base = (codigo != null && !codigo.isBlank()) ? codigo : nombre;
        String limpio = base.trim().toUpperCase()
                .replaceAll("[^A-Z0-9]+", "_")
                .replaceAll("^_|_$", "");
        // Truncation happens after edge stripping, so a 20-character cut can end in an underscore.
        if (limpio.length() > 20) limpio = limpio.substring(0, 20);
        // A name made only of excluded characters, such as "Ñ", reduces to "" and gets "SEDE".
        return limpio.isBlank() ? "SEDE" : limpio;
    }

    /**
     * Trims the value and turns empty or whitespace-only text into null, so optional columns store
     * null rather than "".
     */
    private static String blankToNull(String v) {
        if (v == null) return null;
        String t = v.trim();
        return t.isEmpty() ? null : t;
    }
}
