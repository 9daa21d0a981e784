/*
 * Persists one optometric consultation as a single wide row in the historia_clinica table, tied to
 * one Paciente through the paciente_id foreign key. The class holds no logic: each field has a
 * getter and setter that only assign or return it. Because the identifier annotation sits on a
 * field, the provider reads and writes the fields directly. Yes/no findings are primitive
 * booleans, measurements and notes are strings sized by @Column, and review scheduling uses
 * nullable wrappers and a date. No value is derived from another, so callers must fill related
 * fields, such as the review date, themselves.
 */
package com.velrifen.velrifen.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.LocalDate;
import java.time.LocalTime;

/**
 * No constructor is declared, so the compiler's implicit public no-argument constructor is the one
 * the persistence provider uses to build instances when rows are loaded. Neither equals nor
 * hashCode is overridden, so two instances are equal only when they are the same object, even if
 * they carry the same id. Code that keeps records in sets or compares them must account for that.
 */
@Entity
@Table(name = "historia_clinica")
public class HistoriaClinica {

    /**
     * The id stays null on a new instance until the insert runs; the database's identity column
     * then supplies it. Since this annotation is on a field, the whole entity uses field access.
     * The accessors below are therefore not called while loading or flushing, and logic added to
     * them would not change what is stored.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    // --- DATOS BÁSICOS ---
    private LocalDate fecha;
    /**
     * The start and end times are stored separately from fecha and from each other. Nothing here
     * checks that horaFinalizacion comes after horaInicio, and either may stay null.
     */
    private LocalTime horaInicio;
    /**
     * Only the time of day is kept here, so a consultation that crosses midnight cannot be told
     * apart from one whose end is earlier than its start.
     */
    private LocalTime horaFinalizacion;

    /**
     * Many records can share one Paciente through the paciente_id column, and the mapping allows a
     * null patient. No cascade is declared, so the Paciente passed to setPaciente must already be
     * persisted before this record is flushed. Under the default many-to-one fetch, the patient is
     * loaded together with the record.
     */
    @ManyToOne
    @JoinColumn(name = "paciente_id")
    private Paciente paciente;

    // --- ANTECEDENTES QX ---
    private boolean qxTensionArterial;
    /**
     * The antecedent flags are primitives, so a new record starts with all of them false and none
     * can hold null. A flag becomes true only when its setter receives true, so an unanswered item
     * and a negative answer are stored the same way.
     */
    private boolean qxGlicemia;
    private boolean qxTiroides;
    private boolean qxColesterol;
    private boolean qxTrigliceridos;
    private boolean qxGastritis;
    private boolean qxRinitis;
    private boolean qxSinusitis;
    private boolean qxCardiacos;
    private boolean qxMalaCirculacion;
    /**
     * The TEXT definition is copied verbatim into generated DDL, so the target database must
     * support that type. Unlike the 20-character columns, this one has no declared size for the
     * notes.
     */
    @Column(columnDefinition = "TEXT") private String observacionesQx;

    // --- MOTIVO CONSULTA ---
    private boolean motivoMalaVision;
    /**
     * The consultation-motive flags follow the same rule as the antecedents: primitive, false by
     * default, and independent of one another. Any number of them can be true at once.
     */
    private boolean motivoArdor;
    private boolean motivoRasquina;
    private boolean motivoResequedad;
    private boolean motivoLagrimas;
    private boolean motivoOjosRojos;
    private boolean motivoCefaleas;
    private boolean motivoFotofobia;
    /**
     * The free-text symptoms sit beside the motive flags, but the class does not tie them
     * together. Text entered here does not set any flag, and no flag fills this field.
     */
    @Column(columnDefinition = "TEXT") private String otrosSintomas;

    /**
     * These five flags form a second block of motives with the same mapping as the first. Their
     * accessors appear near the end of the class instead of beside the earlier motives.
     */
    private boolean motivoParpadeo;
    private boolean motivoSaltaRenglones;
    private boolean motivoMareo;
    private boolean motivoAstenopia;
    private boolean motivoHiperemia;

    // ==========================================
    // --- ESPECIALIZADO (Foria, Tropia, Bicromancia) ---
    // ==========================================
    // Especializado General
    private boolean dominanciaOd;
    /**
     * Dominance for each eye is a separate flag. The class accepts both, one or neither as true,
     * so any rule that only one eye is dominant has to be enforced by whoever sets them.
     */
    private boolean dominanciaOi;
    /**
     * The pupillary flags come in per-eye pairs, OD and OI. Each pair's two flags are independent,
     * so a finding can be recorded for one eye, both or neither.
     */
    private boolean pupilarDfmOd;
    private boolean pupilarDfmOi;
    private boolean pupilarCfmOd;
    private boolean pupilarCfmOi;
    /**
     * Unlike the pairs above, PIRRLA and Marcus Gunn are single flags with no per-eye split, so
     * they describe the examination as a whole.
     */
    private boolean pupilarPirrla; // PIRRLA
    private boolean pupilarMarcusGunn; // Marcus Gunn +
    /**
     * motilidadSpec is a lone flag. It is separate from the motilidadOcular string and from the
     * nine position flags, and setting any one of them leaves the others unchanged.
     */
    private boolean motilidadSpec;
    /**
     * At 500 characters this is the widest bounded column in the entity. The length only shapes
     * the generated column, and the setter does not check it, so oversized input is left for the
     * database to handle.
     */
    @Column(length = 500) private String motilidadFpddvd;

    // Matriz de Motilidad (posiciones 1 a 9)
    private boolean motilidadPos1;
    /**
     * The motility matrix is stored as nine boolean columns, not as a collection. Adding a
     * position means adding a field, its accessor pair and a column. The digit in each name is the
     * only link to its place in the matrix.
     */
    private boolean motilidadPos2;
    private boolean motilidadPos3;
    private boolean motilidadPos4;
    private boolean motilidadPos5;
    private boolean motilidadPos6;
    private boolean motilidadPos7;
    private boolean motilidadPos8;
    private boolean motilidadPos9;

    // Forias y Tropias
    // OD
    private boolean foriaOdForia;
    /**
     * The OD deviation flags are independent. Foria and tropia can both be true, and endo, exo,
     * hiper and hipo can be combined freely. The class does not reduce them to a single
     * classification.
     */
    private boolean foriaOdTropia;
    private boolean foriaOdEndo;
    private boolean foriaOdExo;
    private boolean foriaOdHiper;
    private boolean foriaOdHipo;
    // OI
    private boolean foriaOiForia;
    /**
     * The OI flags mirror the OD block one to one, so any change to one eye's set of flags should
     * be repeated for the other to keep the two sides parallel.
     */
    private boolean foriaOiTropia;
    private boolean foriaOiEndo;
    private boolean foriaOiExo;
    private boolean foriaOiHiper;
    private boolean foriaOiHipo;

    // Mediciones
    @Column(length = 20) private String medicionPpc; // Punto Próximo de Convergencia
    /**
     * These measurements are free text up to 20 characters. medicionPpc is a separate column from
     * the ppc field in the functional tests, and the two are never synchronised, so they can hold
     * different values for the same consultation.
     */
    @Column(length = 20) private String medicionRk;
    @Column(length = 20) private String medicionHln;

    // Bicromancia
    private boolean bicromanciaAoM, bicromanciaAoH, bicromanciaAoIgual;
    /**
     * The OD row repeats the AO pattern. Each flag is stored and read on its own, without
     * reference to the AO results above.
     */
    private boolean bicromanciaOdM, bicromanciaOdH, bicromanciaOdIgual;
    /**
     * The OI row completes the three-by-three grid of nine independent flags, so the full
     * bichromatic result needs all nine values read together.
     */
    private boolean bicromanciaOiM, bicromanciaOiH, bicromanciaOiIgual;

    // Tricromancia (Test de los Colores)
    private boolean tricomanciaProtanopia;
    /**
     * The four colour-test flags are independent. tricomanciaOrtho can be true together with any
     * of the deficiency flags, because nothing here clears one when another is set.
     */
    private boolean tricomanciaDeutanopia;
    private boolean tricomanciaTritanopia;
    private boolean tricomanciaOrtho;

    // ==========================================
    // --- ESCALAS (Dial) ---
    // ==========================================
    @Column(length = 20) private String dialOd;
    /**
     * Each dial value is a bounded string per eye and for both eyes together. Text is kept exactly
     * as entered, with no numeric parsing.
     */
    @Column(length = 20) private String dialOi;
    @Column(length = 20) private String dialAo;
    /**
     * The dial results are stored, not computed. Changing dialOd does not update dialResultadoOd,
     * so the caller must keep each result consistent with its input.
     */
    @Column(length = 20) private String dialResultadoOd;
    @Column(length = 20) private String dialResultadoOi;
    @Column(length = 20) private String dialResultadoAo;

    // ==========================================
    // --- PODERES VISUALES ---
    // ==========================================
    @Column(length = 20) private String poderesOdEsfera;
    /**
     * Powers are stored as text, so signs, decimal separators and spacing stay exactly as entered.
     * For example, "-1.25" and "-1,25" are kept as different values, and any comparison or sorting
     * on these columns is textual, not numeric.
     */
    @Column(length = 20) private String poderesOdCilindro;
    @Column(length = 20) private String poderesOdAv;
    /**
     * The OI powers mirror OD with sphere, cylinder and acuity, and no axis field.
     */
    @Column(length = 20) private String poderesOiEsfera;
    @Column(length = 20) private String poderesOiCilindro;
    @Column(length = 20) private String poderesOiAv;

    // ==========================================
    // --- AMBULATORIO ---
    // ==========================================
    @Column(length = 20) private String ambulatorioOdEsfera;
    /**
     * The ambulatorio block has the same six-field shape as the powers block, sphere, cylinder and
     * acuity for each eye, in bounded text columns that are independent of the other blocks.
     */
    @Column(length = 20) private String ambulatorioOdCilindro;
    @Column(length = 20) private String ambulatorioOdAv;
    @Column(length = 20) private String ambulatorioOiEsfera;
    @Column(length = 20) private String ambulatorioOiCilindro;
    @Column(length = 20) private String ambulatorioOiAv;

    // ==========================================
    // --- AFINACIÓN ---
    // ==========================================
    @Column(length = 20) private String afinacionOdEsfera;
    /**
     * The afinación values are a third copy of that six-field shape. No value is carried over from
     * the ambulatorio or powers fields, so each block has to be filled on its own.
     */
    @Column(length = 20) private String afinacionOdCilindro;
    @Column(length = 20) private String afinacionOdAv;
    @Column(length = 20) private String afinacionOiEsfera;
    @Column(length = 20) private String afinacionOiCilindro;
    @Column(length = 20) private String afinacionOiAv;

    // ==========================================
    // --- VISIÓN DE PRUEBA ---
    // ==========================================
    @Column(length = 20) private String vpAdicion; // VP / ADICIÓN AO

    // ==========================================
    // --- RX DE USO ---
    // ==========================================
    @Column(columnDefinition = "TEXT") private String rxUsoObservaciones;
    /**
     * The prescription-in-use block has ten bounded measurements plus one unbounded TEXT
     * observation. Each eye has five values, including axis and addition, which the blocks above
     * do not have.
     */
    @Column(length = 20) private String rxUsoOdEsfera;
    @Column(length = 20) private String rxUsoOdCilindro;
    /**
     * The axis is a string, so any text is accepted. No numeric range is enforced by this class.
     */
    @Column(length = 20) private String rxUsoOdEje;
    @Column(length = 20) private String rxUsoOdAvi;
    @Column(length = 20) private String rxUsoOdAdicion;
    /**
     * The OI prescription-in-use fields follow the OD order exactly: sphere, cylinder, axis,
     * acuity and addition.
     */
    @Column(length = 20) private String rxUsoOiEsfera;
    @Column(length = 20) private String rxUsoOiCilindro;
    @Column(length = 20) private String rxUsoOiEje;
    @Column(length = 20) private String rxUsoOiAvi;
    @Column(length = 20) private String rxUsoOiAdicion;

    // ==========================================
    // --- RX FINAL (observaciones) ---
    // ==========================================
    @Column(columnDefinition = "TEXT") private String rxFinalObservaciones;

    // ==========================================
    // --- AGUDEZA VISUAL (S/C y C/C) ---
    // ==========================================
    @Column(length = 20) private String avScOdVl;  // VL OD
    /**
     * Pinhole acuity has a column only for OD and OI. There is no AO counterpart, and none for
     * near vision.
     */
    @Column(length = 20) private String avScOdCph; // CPH OD
    @Column(length = 20) private String avScOiVl;  // VL OI
    @Column(length = 20) private String avScOiCph; // CPH OI
    /**
     * The binocular far-vision acuity is its own column. Nothing here combines the OD and OI
     * values into it.
     */
    @Column(length = 20) private String avScAoVl;  // VL AO
    @Column(length = 20) private String avScOdVp;  // VP OD
    @Column(length = 20) private String avScOiVp;  // VP OI
    /**
     * The near-vision acuity fields for each eye and for both eyes complete the uncorrected block
     * of eight columns.
     */
    @Column(length = 20) private String avScAoVp;  // VP AO

    /**
     * The corrected-acuity block has six fields, far and near for OD, OI and AO, and no pinhole
     * values. Its columns are independent of the uncorrected ones above.
     */
    @Column(length = 20) private String avCcOdVl;  // VL OD (Con Corrección)
    @Column(length = 20) private String avCcOiVl;  // VL OI
    @Column(length = 20) private String avCcAoVl;  // VL AO
    @Column(length = 20) private String avCcOdVp;  // VP OD
    @Column(length = 20) private String avCcOiVp;  // VP OI
    @Column(length = 20) private String avCcAoVp;  // VP AO

    // --- LENTÓMETRO ---
    @Column(length = 20) private String lensOdEsfera;
    /**
     * The lensometer readings cover four values per eye. The addition here is named Add, while the
     * prescription blocks call it Adicion, which matters when mapping form fields to accessors.
     */
    @Column(length = 20) private String lensOdCilindro;
    @Column(length = 20) private String lensOdEje;
    @Column(length = 20) private String lensOdAdd;
    @Column(length = 20) private String lensOiEsfera;
    @Column(length = 20) private String lensOiCilindro;
    @Column(length = 20) private String lensOiEje;
    @Column(length = 20) private String lensOiAdd;

    // --- QUERATOMETRÍA ---
    @Column(length = 20) private String queratometriaOd;
    /**
     * Keratometry is a single bounded string per eye, so any multi-part reading has to fit inside
     * 20 characters of free text.
     */
    @Column(length = 20) private String queratometriaOi;

    // --- RETINOSCOPIA Y SUBJETIVO ---
    @Column(length = 20) private String retinoscopiaOdEsfera;
    /**
     * Retinoscopy records sphere, cylinder and axis per eye without acuity. The subjective block
     * below adds acuity.
     */
    @Column(length = 20) private String retinoscopiaOdCilindro;
    @Column(length = 20) private String retinoscopiaOdEje;
    @Column(length = 20) private String retinoscopiaOiEsfera;
    @Column(length = 20) private String retinoscopiaOiCilindro;
    @Column(length = 20) private String retinoscopiaOiEje;

    /**
     * The subjective refraction has four values per eye, stored as text like the other refraction
     * blocks, with no link back to the retinoscopy values.
     */
    @Column(length = 20) private String subjetivoOdEsfera;
    @Column(length = 20) private String subjetivoOdCilindro;
    @Column(length = 20) private String subjetivoOdEje;
    /**
     * Subjective acuity for OD is separate from the acuity columns in the other blocks. No block
     * copies it into another.
     */
    @Column(length = 20) private String subjetivoOdAv;
    @Column(length = 20) private String subjetivoOiEsfera;
    @Column(length = 20) private String subjetivoOiCilindro;
    @Column(length = 20) private String subjetivoOiEje;
    @Column(length = 20) private String subjetivoOiAv;

    // --- TEST FUNCIONALES ---
    @Column(length = 20) private String coverTestLejos;
    /**
     * The cover test is recorded separately for distance and near, each as free text up to 20
     * characters.
     */
    @Column(length = 20) private String coverTestCerca;
    @Column(length = 20) private String hirschberg;
    /**
     * This ppc column is separate from medicionPpc in the specialised section. The two can hold
     * different values for the same record.
     */
    @Column(length = 20) private String ppc; // Punto Próximo de Convergencia
    @Column(length = 20) private String estereopsis;
    /**
     * Ocular motility here is a short text field. It is independent of the motilidadSpec flag, the
     * nine position flags and the 500-character motilidadFpddvd text.
     */
    @Column(length = 20) private String motilidadOcular;

    // --- SALUD OCULAR ---
    @Column(length = 20) private String pupilas;
    /**
     * Descriptive eye-health findings are limited to 20 characters each. Longer descriptions have
     * to go in observacionesSaludOcular, which is an unbounded TEXT column.
     */
    @Column(length = 20) private String reflejosPupilares;
    @Column(length = 20) private String segmentoAnterior;
    @Column(length = 20) private String fondoOjo;
    /**
     * Tonometry is one text value per eye, with no unit or numeric format enforced.
     */
    @Column(length = 20) private String tonometriaOd;
    @Column(length = 20) private String tonometriaOi;
    /**
     * The eye-health observations use TEXT, so the database's type limits apply here, not the
     * length attribute.
     */
    @Column(columnDefinition = "TEXT") private String observacionesSaludOcular;

    // --- RX FINAL ---
    @Column(length = 20) private String rxFinalOdEsfera;
    /**
     * The final prescription mirrors the prescription-in-use layout, five values per eye. It is
     * stored independently, and nothing copies values between the two blocks.
     */
    @Column(length = 20) private String rxFinalOdCilindro;
    @Column(length = 20) private String rxFinalOdEje;
    /**
     * The final acuity uses the same Avi naming as the prescription-in-use block, while the
     * subjective and power blocks use Av.
     */
    @Column(length = 20) private String rxFinalOdAvi;
    @Column(length = 20) private String rxFinalOdAdicion;
    @Column(length = 20) private String rxFinalOiEsfera;
    @Column(length = 20) private String rxFinalOiCilindro;
    @Column(length = 20) private String rxFinalOiEje;
    @Column(length = 20) private String rxFinalOiAvi;
    @Column(length = 20) private String rxFinalOiAdicion;

    // --- RECETA Y RECOMENDACIONES ---
    @Column(length = 20) private String distanciaPupilar;
    /**
     * Lens type, use and recommended control allow 50 characters, more than the 20-character
     * measurement columns.
     */
    @Column(length = 50) private String tipoLente;
    @Column(length = 50) private String usoLente;
    /**
     * The recommended control is free text. It is not linked to mesesRevision or
     * fechaProximaRevision, so a change to one leaves the others as they were.
     */
    @Column(length = 50) private String controlRecomendado;

    // Diagnósticos
    @Column(columnDefinition = "TEXT") private String cie10Diagnosticos; // CIE-10
    /**
     * The diagnosis fields are unbounded TEXT columns. A single column holds however many codes
     * the caller puts into it, and the class imposes no format or separator.
     */
    @Column(columnDefinition = "TEXT") private String antecedentesCie10;
    @Column(columnDefinition = "TEXT") private String cie10Observacion;

    /**
     * The CIE-11 pair mirrors the CIE-10 diagnosis and antecedent fields but has no observation
     * column of its own.
     */
    @Column(columnDefinition = "TEXT") private String cie11Diagnosticos; // CIE-11
    @Column(columnDefinition = "TEXT") private String antecedentesCie11;

    // Diagnóstico, conducta y observaciones
    @Column(columnDefinition = "TEXT") private String diagnostico;
    /**
     * The conduct and client observations are unbounded TEXT columns and are filled independently
     * of the diagnosis columns.
     */
    @Column(columnDefinition = "TEXT") private String conducta;
    @Column(columnDefinition = "TEXT") private String observacionesCliente;

    // Remisión
    @Column(columnDefinition = "TEXT") private String motivoRemision;
    @Column(columnDefinition = "TEXT") private String observacionesRemision;
    /**
     * Urgency is free text up to 50 characters, not an enumerated type, so any label is accepted
     * and stored as given.
     */
    @Column(length = 50) private String urgenciaRemision;

    // --- DATOS DE LA REMISIÓN A ESPECIALISTA ---
    private String codigoCie10Remision;
    private String patologiaRemision;

    // Próxima revisión
    private Boolean requiereRevision;
    /**
     * The review fields are wrapper types, so each can be null as well as set. Setting
     * mesesRevision to 6 leaves fechaProximaRevision unchanged; the caller has to compute and
     * store the date.
     */
    private Integer mesesRevision;
    /**
     * The next review date is stored as given, with no check against fecha or mesesRevision.
     */
    private LocalDate fechaProximaRevision;

    // ==========================================
    // --- GETTERS Y SETTERS ---
    // ==========================================

    public Long getId() { return id; }

    /**
     * The getter and setter for fecha are not called by the provider under field access, but
     * callers use them to read and set the consultation date.
     */
    public LocalDate getFecha () { return fecha; }
    public void setFecha (LocalDate fecha) { this.fecha = fecha; }

    public LocalTime getHoraInicio() { return horaInicio; }
    public void setHoraInicio(LocalTime horaInicio) { this.horaInicio = horaInicio; }

    public LocalTime getHoraFinalizacion() { return horaFinalizacion; }
    public void setHoraFinalizacion(LocalTime horaFinalizacion) { this.horaFinalizacion = horaFinalizacion; }

    /**
     * The returned Paciente is the same reference this record holds, so changes made to it act on
     * the associated patient.
     */
    public Paciente getPaciente() { return paciente; }
    /**
     * Replacing the patient changes only which row paciente_id points to once flushed. The
     * previous patient's row is left untouched.
     */
    public void setPaciente(Paciente paciente) { this.paciente = paciente; }

    /**
     * Boolean accessors use the is prefix, matching JavaBeans rules for primitive boolean
     * properties, which is how property-based binders find these flags.
     */
    public boolean isQxTensionArterial() { return qxTensionArterial; }
    public void setQxTensionArterial(boolean qxTensionArterial) { this.qxTensionArterial = qxTensionArterial; }

    public boolean isQxGlicemia() { return qxGlicemia; }
    public void setQxGlicemia(boolean qxGlicemia) { this.qxGlicemia = qxGlicemia; }

    public boolean isQxTiroides() { return qxTiroides; }
    public void setQxTiroides(boolean qxTiroides) { this.qxTiroides = qxTiroides; }

    public boolean isQxColesterol() { return qxColesterol; }
    public void setQxColesterol(boolean qxColesterol) { this.qxColesterol = qxColesterol; }

    public boolean isQxTrigliceridos() { return qxTrigliceridos; }
    public void setQxTrigliceridos(boolean qxTrigliceridos) { this.qxTrigliceridos = qxTrigliceridos; }

    public boolean isQxGastritis() { return qxGastritis; }
    public void setQxGastritis(boolean qxGastritis) { this.qxGastritis = qxGastritis; }

    public boolean isQxRinitis() { return qxRinitis; }
    public void setQxRinitis(boolean qxRinitis) { this.qxRinitis = qxRinitis; }

    public boolean isQxSinusitis() { return qxSinusitis; }
    public void setQxSinusitis(boolean qxSinusitis) { this.qxSinusitis = qxSinusitis; }

    public boolean isQxCardiacos() { return qxCardiacos; }
    public void setQxCardiacos(boolean qxCardiacos) { this.qxCardiacos = qxCardiacos; }

    public boolean isQxMalaCirculacion() { return qxMalaCirculacion; }
    public void setQxMalaCirculacion(boolean qxMalaCirculacion) { this.qxMalaCirculacion = qxMalaCirculacion; }

    public String getObservacionesQx() { return observacionesQx; }
    public void setObservacionesQx(String observacionesQx) { this.observacionesQx = observacionesQx; }

    public boolean isMotivoMalaVision() { return motivoMalaVision; }
    public void setMotivoMalaVision(boolean motivoMalaVision) { this.motivoMalaVision = motivoMalaVision; }

    public boolean isMotivoArdor() { return motivoArdor; }
    public void setMotivoArdor(boolean motivoArdor) { this.motivoArdor = motivoArdor; }

    public boolean isMotivoRasquina() { return motivoRasquina; }
    public void setMotivoRasquina(boolean motivoRasquina) { this.motivoRasquina = motivoRasquina; }

    public boolean isMotivoResequedad() { return motivoResequedad; }
    public void setMotivoResequedad(boolean motivoResequedad) { this.motivoResequedad = motivoResequedad; }

    public boolean isMotivoLagrimas() { return motivoLagrimas; }
    public void setMotivoLagrimas(boolean motivoLagrimas) { this.motivoLagrimas = motivoLagrimas; }

    public boolean isMotivoOjosRojos() { return motivoOjosRojos; }
    public void setMotivoOjosRojos(boolean motivoOjosRojos) { this.motivoOjosRojos = motivoOjosRojos; }

    public boolean isMotivoCefaleas() { return motivoCefaleas; }
    public void setMotivoCefaleas(boolean motivoCefaleas) { this.motivoCefaleas = motivoCefaleas; }

    public boolean isMotivoFotofobia() { return motivoFotofobia; }
    public void setMotivoFotofobia(boolean motivoFotofobia) { this.motivoFotofobia = motivoFotofobia; }

    public String getOtrosSintomas() { return otrosSintomas; }
    public void setOtrosSintomas(String otrosSintomas) { this.otrosSintomas = otrosSintomas; }

    /**
     * The acuity accessors only pass strings through. An empty string and null are stored as
     * distinct values.
     */
    public String getAvScOdVl() { return avScOdVl; }
    public void setAvScOdVl(String avScOdVl) { this.avScOdVl = avScOdVl; }

    public String getAvScOiVl() { return avScOiVl; }
    public void setAvScOiVl(String avScOiVl) { this.avScOiVl = avScOiVl; }

    public String getAvScAoVl() { return avScAoVl; }
    public void setAvScAoVl(String avScAoVl) { this.avScAoVl = avScAoVl; }

    public String getAvScOdVp() { return avScOdVp; }
    public void setAvScOdVp(String avScOdVp) { this.avScOdVp = avScOdVp; }

    public String getAvScOiVp() { return avScOiVp; }
    public void setAvScOiVp(String avScOiVp) { this.avScOiVp = avScOiVp; }

    public String getAvScAoVp() { return avScAoVp; }
    public void setAvScAoVp(String avScAoVp) { this.avScAoVp = avScAoVp; }

    /**
     * The corrected-acuity accessors follow the same pass-through pattern as the uncorrected ones,
     * one pair per column.
     */
    public String getAvCcOdVl() { return avCcOdVl; }
    public void setAvCcOdVl(String avCcOdVl) { this.avCcOdVl = avCcOdVl; }
    public String getAvCcOiVl() { return avCcOiVl; }
    public void setAvCcOiVl(String avCcOiVl) { this.avCcOiVl = avCcOiVl; }
    public String getAvCcAoVl() { return avCcAoVl; }
    public void setAvCcAoVl(String avCcAoVl) { this.avCcAoVl = avCcAoVl; }
    public String getAvCcOdVp() { return avCcOdVp; }
    public void setAvCcOdVp(String avCcOdVp) { this.avCcOdVp = avCcOdVp; }
    public String getAvCcOiVp() { return avCcOiVp; }
    public void setAvCcOiVp(String avCcOiVp) { this.avCcOiVp = avCcOiVp; }
    public String getAvCcAoVp() { return avCcAoVp; }
    public void setAvCcAoVp(String avCcAoVp) { this.avCcAoVp = avCcAoVp; }

    /**
     * The lensometer accessors expose each column unchanged, with no trimming or formatting.
     */
    public String getLensOdEsfera() { return lensOdEsfera; }
    public void setLensOdEsfera(String lensOdEsfera) { this.lensOdEsfera = lensOdEsfera; }
    public String getLensOdCilindro() { return lensOdCilindro; }
    public void setLensOdCilindro(String lensOdCilindro) { this.lensOdCilindro = lensOdCilindro; }
    public String getLensOdEje() { return lensOdEje; }
    public void setLensOdEje(String lensOdEje) { this.lensOdEje = lensOdEje; }
    public String getLensOdAdd() { return lensOdAdd; }
    public void setLensOdAdd(String lensOdAdd) { this.lensOdAdd = lensOdAdd; }
    public String getLensOiEsfera() { return lensOiEsfera; }
    public void setLensOiEsfera(String lensOiEsfera) { this.lensOiEsfera = lensOiEsfera; }
    public String getLensOiCilindro() { return lensOiCilindro; }
    public void setLensOiCilindro(String lensOiCilindro) { this.lensOiCilindro = lensOiCilindro; }
    public String getLensOiEje() { return lensOiEje; }
    public void setLensOiEje(String lensOiEje) { this.lensOiEje = lensOiEje; }
    public String getLensOiAdd() { return lensOiAdd; }
    public void setLensOiAdd(String lensOiAdd) { this.lensOiAdd = lensOiAdd; }

    public String getQueratometriaOd() { return queratometriaOd; }
    public void setQueratometriaOd(String queratometriaOd) { this.queratometriaOd = queratometriaOd; }
    public String getQueratometriaOi() { return queratometriaOi; }
    public void setQueratometriaOi(String queratometriaOi) { this.queratometriaOi = queratometriaOi; }

    public String getRetinoscopiaOdEsfera() { return retinoscopiaOdEsfera; }
    public void setRetinoscopiaOdEsfera(String retinoscopiaOdEsfera) { this.retinoscopiaOdEsfera = retinoscopiaOdEsfera; }
    public String getRetinoscopiaOdCilindro() { return retinoscopiaOdCilindro; }
    public void setRetinoscopiaOdCilindro(String retinoscopiaOdCilindro) { this.retinoscopiaOdCilindro = retinoscopiaOdCilindro; }
    public String getRetinoscopiaOdEje() { return retinoscopiaOdEje; }
    public void setRetinoscopiaOdEje(String retinoscopiaOdEje) { this.retinoscopiaOdEje = retinoscopiaOdEje; }
    public String getRetinoscopiaOiEsfera() { return retinoscopiaOiEsfera; }
    public void setRetinoscopiaOiEsfera(String retinoscopiaOiEsfera) { this.retinoscopiaOiEsfera = retinoscopiaOiEsfera; }
    public String getRetinoscopiaOiCilindro() { return retinoscopiaOiCilindro; }
    public void setRetinoscopiaOiCilindro(String retinoscopiaOiCilindro) { this.retinoscopiaOiCilindro = retinoscopiaOiCilindro; }
    public String getRetinoscopiaOiEje() { return retinoscopiaOiEje; }
    public void setRetinoscopiaOiEje(String retinoscopiaOiEje) { this.retinoscopiaOiEje = retinoscopiaOiEje; }

    public String getSubjetivoOdEsfera() { return subjetivoOdEsfera; }
    public void setSubjetivoOdEsfera(String subjetivoOdEsfera) { this.subjetivoOdEsfera = subjetivoOdEsfera; }
    public String getSubjetivoOdCilindro() { return subjetivoOdCilindro; }
    public void setSubjetivoOdCilindro(String subjetivoOdCilindro) { this.subjetivoOdCilindro = subjetivoOdCilindro; }
    public String getSubjetivoOdEje() { return subjetivoOdEje; }
    public void setSubjetivoOdEje(String subjetivoOdEje) { this.subjetivoOdEje = subjetivoOdEje; }
    public String getSubjetivoOdAv() { return subjetivoOdAv; }
    public void setSubjetivoOdAv(String subjetivoOdAv) { this.subjetivoOdAv = subjetivoOdAv; }
    public String getSubjetivoOiEsfera() { return subjetivoOiEsfera; }
    public void setSubjetivoOiEsfera(String subjetivoOiEsfera) { this.subjetivoOiEsfera = subjetivoOiEsfera; }
    public String getSubjetivoOiCilindro() { return subjetivoOiCilindro; }
    public void setSubjetivoOiCilindro(String subjetivoOiCilindro) { this.subjetivoOiCilindro = subjetivoOiCilindro; }
    public String getSubjetivoOiEje() { return subjetivoOiEje; }
    public void setSubjetivoOiEje(String subjetivoOiEje) { this.subjetivoOiEje = subjetivoOiEje; }
    public String getSubjetivoOiAv() { return subjetivoOiAv; }
    public void setSubjetivoOiAv(String subjetivoOiAv) { this.subjetivoOiAv = subjetivoOiAv; }

    public String getCoverTestLejos() { return coverTestLejos; }
    public void setCoverTestLejos(String coverTestLejos) { this.coverTestLejos = coverTestLejos; }
    public String getCoverTestCerca() { return coverTestCerca; }
    public void setCoverTestCerca(String coverTestCerca) { this.coverTestCerca = coverTestCerca; }
    public String getHirschberg() { return hirschberg; }
    public void setHirschberg(String hirschberg) { this.hirschberg = hirschberg; }
    public String getPpc() { return ppc; }
    public void setPpc(String ppc) { this.ppc = ppc; }
    public String getEstereopsis() { return estereopsis; }
    public void setEstereopsis(String estereopsis) { this.estereopsis = estereopsis; }
    public String getMotilidadOcular() { return motilidadOcular; }
    public void setMotilidadOcular(String motilidadOcular) { this.motilidadOcular = motilidadOcular; }

    public String getPupilas() { return pupilas; }
    public void setPupilas(String pupilas) { this.pupilas = pupilas; }
    public String getReflejosPupilares() { return reflejosPupilares; }
    public void setReflejosPupilares(String reflejosPupilares) { this.reflejosPupilares = reflejosPupilares; }
    public String getSegmentoAnterior() { return segmentoAnterior; }
    public void setSegmentoAnterior(String segmentoAnterior) { this.segmentoAnterior = segmentoAnterior; }
    public String getFondoOjo() { return fondoOjo; }
    public void setFondoOjo(String fondoOjo) { this.fondoOjo = fondoOjo; }
    public String getTonometriaOd() { return tonometriaOd; }
    public void setTonometriaOd(String tonometriaOd) { this.tonometriaOd = tonometriaOd; }
    public String getTonometriaOi() { return tonometriaOi; }
    public void setTonometriaOi(String tonometriaOi) { this.tonometriaOi = tonometriaOi; }
    public String getObservacionesSaludOcular() { return observacionesSaludOcular; }
    public void setObservacionesSaludOcular(String observacionesSaludOcular) { this.observacionesSaludOcular = observacionesSaludOcular; }

    /**
     * The final-prescription accessors pass values straight through. Any consistency with the
     * subjective refraction is left to callers.
     */
    public String getRxFinalOdEsfera() { return rxFinalOdEsfera; }
    public void setRxFinalOdEsfera(String rxFinalOdEsfera) { this.rxFinalOdEsfera = rxFinalOdEsfera; }
    public String getRxFinalOdCilindro() { return rxFinalOdCilindro; }
    public void setRxFinalOdCilindro(String rxFinalOdCilindro) { this.rxFinalOdCilindro = rxFinalOdCilindro; }
    public String getRxFinalOdEje() { return rxFinalOdEje; }
    public void setRxFinalOdEje(String rxFinalOdEje) { this.rxFinalOdEje = rxFinalOdEje; }
    public String getRxFinalOdAvi() { return rxFinalOdAvi; }
    public void setRxFinalOdAvi(String rxFinalOdAvi) { this.rxFinalOdAvi = rxFinalOdAvi; }
    public String getRxFinalOdAdicion() { return rxFinalOdAdicion; }
    public void setRxFinalOdAdicion(String rxFinalOdAdicion) { this.rxFinalOdAdicion = rxFinalOdAdicion; }
    public String getRxFinalOiEsfera() { return rxFinalOiEsfera; }
    public void setRxFinalOiEsfera(String rxFinalOiEsfera) { this.rxFinalOiEsfera = rxFinalOiEsfera; }
    public String getRxFinalOiCilindro() { return rxFinalOiCilindro; }
    public void setRxFinalOiCilindro(String rxFinalOiCilindro) { this.rxFinalOiCilindro = rxFinalOiCilindro; }
    public String getRxFinalOiEje() { return rxFinalOiEje; }
    public void setRxFinalOiEje(String rxFinalOiEje) { this.rxFinalOiEje = rxFinalOiEje; }
    public String getRxFinalOiAvi() { return rxFinalOiAvi; }
    public void setRxFinalOiAvi(String rxFinalOiAvi) { this.rxFinalOiAvi = rxFinalOiAvi; }
    public String getRxFinalOiAdicion() { return rxFinalOiAdicion; }
    public void setRxFinalOiAdicion(String rxFinalOiAdicion) { this.rxFinalOiAdicion = rxFinalOiAdicion; }

    public String getDistanciaPupilar() { return distanciaPupilar; }
    public void setDistanciaPupilar(String distanciaPupilar) { this.distanciaPupilar = distanciaPupilar; }
    public String getTipoLente() { return tipoLente; }
    public void setTipoLente(String tipoLente) { this.tipoLente = tipoLente; }
    public String getUsoLente() { return usoLente; }
    public void setUsoLente(String usoLente) { this.usoLente = usoLente; }
    public String getControlRecomendado() { return controlRecomendado; }
    public void setControlRecomendado(String controlRecomendado) { this.controlRecomendado = controlRecomendado; }

    public String getDiagnostico() { return diagnostico; }
    public void setDiagnostico(String diagnostico) { this.diagnostico = diagnostico; }
    public String getConducta() { return conducta; }
    public void setConducta(String conducta) { this.conducta = conducta; }
    public String getObservacionesCliente() { return observacionesCliente; }
    public void setObservacionesCliente(String observacionesCliente) { this.observacionesCliente = observacionesCliente; }

    public String getMotivoRemision() { return motivoRemision; }
    public void setMotivoRemision(String motivoRemision) { this.motivoRemision = motivoRemision; }
    public String getObservacionesRemision() { return observacionesRemision; }
    public void setObservacionesRemision(String observacionesRemision) { this.observacionesRemision = observacionesRemision; }
    public String getUrgenciaRemision() { return urgenciaRemision; }
    public void setUrgenciaRemision(String urgenciaRemision) { this.urgenciaRemision = urgenciaRemision; }

    /**
     * Setting the id by hand is what matches a detached instance to its existing row when it is
     * merged. On a new instance, the identity column normally supplies it.
     */
    public void setId(Long id) { this.id = id; }

    /**
     * The referral code and pathology have their own accessors, independent of cie10Diagnosticos
     * and motivoRemision.
     */
    public String getCodigoCie10Remision() { return codigoCie10Remision; }
    public void setCodigoCie10Remision(String codigoCie10Remision) { this.codigoCie10Remision = codigoCie10Remision; }

    public String getPatologiaRemision() { return patologiaRemision; }
    public void setPatologiaRemision(String patologiaRemision) { this.patologiaRemision = patologiaRemision; }

    /**
     * The diagnosis strings are returned as stored. Any splitting of several codes from one value
     * is left to the caller.
     */
    public String getCie10Diagnosticos() { return cie10Diagnosticos; }
    public void setCie10Diagnosticos(String cie10Diagnosticos) { this.cie10Diagnosticos = cie10Diagnosticos; }

    public String getAntecedentesCie10() { return antecedentesCie10; }
    public void setAntecedentesCie10(String antecedentesCie10) { this.antecedentesCie10 = antecedentesCie10; }

    public String getCie10Observacion() { return cie10Observacion; }
    public void setCie10Observacion(String cie10Observacion) { this.cie10Observacion = cie10Observacion; }

    public String getCie11Diagnosticos() { return cie11Diagnosticos; }
    public void setCie11Diagnosticos(String cie11Diagnosticos) { this.cie11Diagnosticos = cie11Diagnosticos; }

    public String getAntecedentesCie11() { return antecedentesCie11; }
    public void setAntecedentesCie11(String antecedentesCie11) { this.antecedentesCie11 = antecedentesCie11; }

    /**
     * The value returned here may be null. Using it directly in a condition such as if
     * (h.getRequiereRevision()) unboxes it and throws NullPointerException in that case.
     */
    public Boolean getRequiereRevision() { return requiereRevision; }
    public void setRequiereRevision(Boolean requiereRevision) { this.requiereRevision = requiereRevision; }

    /**
     * The month count may be null too. Arithmetic such as getMesesRevision() + 1 unboxes it and
     * throws NullPointerException when no value was set.
     */
    public Integer getMesesRevision() { return mesesRevision; }
    public void setMesesRevision(Integer mesesRevision) { this.mesesRevision = mesesRevision; }

    /**
     * The date returned is whatever the setter last stored. It is not recalculated from fecha or
     * mesesRevision.
     */
    public LocalDate getFechaProximaRevision() { return fechaProximaRevision; }
    public void setFechaProximaRevision(LocalDate fechaProximaRevision) { this.fechaProximaRevision = fechaProximaRevision; }

    /**
     * Accessors for the second motive block sit here, apart from the first block, but behave the
     * same way.
     */
    public boolean isMotivoParpadeo() { return motivoParpadeo; }
    public void setMotivoParpadeo(boolean motivoParpadeo) { this.motivoParpadeo = motivoParpadeo; }
    public boolean isMotivoSaltaRenglones() { return motivoSaltaRenglones; }
    public void setMotivoSaltaRenglones(boolean motivoSaltaRenglones) { this.motivoSaltaRenglones = motivoSaltaRenglones; }
    public boolean isMotivoMareo() { return motivoMareo; }
    public void setMotivoMareo(boolean motivoMareo) { this.motivoMareo = motivoMareo; }
    public boolean isMotivoAstenopia() { return motivoAstenopia; }
    public void setMotivoAstenopia(boolean motivoAstenopia) { this.motivoAstenopia = motivoAstenopia; }
    public boolean isMotivoHiperemia() { return motivoHiperemia; }
    public void setMotivoHiperemia(boolean motivoHiperemia) { this.motivoHiperemia = motivoHiperemia; }

    /**
     * From here on, the accessors cover the specialised section, in the same order as the field
     * declarations.
     */
    public boolean isDominanciaOd() { return dominanciaOd; }
    public void setDominanciaOd(boolean dominanciaOd) { this.dominanciaOd = dominanciaOd; }
    public boolean isDominanciaOi() { return dominanciaOi; }
    public void setDominanciaOi(boolean dominanciaOi) { this.dominanciaOi = dominanciaOi; }
    public boolean isPupilarDfmOd() { return pupilarDfmOd; }
    public void setPupilarDfmOd(boolean pupilarDfmOd) { this.pupilarDfmOd = pupilarDfmOd; }
    public boolean isPupilarDfmOi() { return pupilarDfmOi; }
    public void setPupilarDfmOi(boolean pupilarDfmOi) { this.pupilarDfmOi = pupilarDfmOi; }
    public boolean isPupilarCfmOd() { return pupilarCfmOd; }
    public void setPupilarCfmOd(boolean pupilarCfmOd) { this.pupilarCfmOd = pupilarCfmOd; }
    public boolean isPupilarCfmOi() { return pupilarCfmOi; }
    public void setPupilarCfmOi(boolean pupilarCfmOi) { this.pupilarCfmOi = pupilarCfmOi; }
    public boolean isPupilarPirrla() { return pupilarPirrla; }
    public void setPupilarPirrla(boolean pupilarPirrla) { this.pupilarPirrla = pupilarPirrla; }
    public boolean isPupilarMarcusGunn() { return pupilarMarcusGunn; }
    public void setPupilarMarcusGunn(boolean pupilarMarcusGunn) { this.pupilarMarcusGunn = pupilarMarcusGunn; }
    public boolean isMotilidadSpec() { return motilidadSpec; }
    public void setMotilidadSpec(boolean motilidadSpec) { this.motilidadSpec = motilidadSpec; }
    public String getMotilidadFpddvd() { return motilidadFpddvd; }
    public void setMotilidadFpddvd(String motilidadFpddvd) { this.motilidadFpddvd = motilidadFpddvd; }

    /**
     * Each motility position has its own accessor pair. Code that loops over the nine positions
     * has to call them one by one.
     */
    public boolean isMotilidadPos1() { return motilidadPos1; }
    public void setMotilidadPos1(boolean motilidadPos1) { this.motilidadPos1 = motilidadPos1; }
    public boolean isMotilidadPos2() { return motilidadPos2; }
    public void setMotilidadPos2(boolean motilidadPos2) { this.motilidadPos2 = motilidadPos2; }
    public boolean isMotilidadPos3() { return motilidadPos3; }
    public void setMotilidadPos3(boolean motilidadPos3) { this.motilidadPos3 = motilidadPos3; }
    public boolean isMotilidadPos4() { return motilidadPos4; }
    public void setMotilidadPos4(boolean motilidadPos4) { this.motilidadPos4 = motilidadPos4; }
    public boolean isMotilidadPos5() { return motilidadPos5; }
    public void setMotilidadPos5(boolean motilidadPos5) { this.motilidadPos5 = motilidadPos5; }
    public boolean isMotilidadPos6() { return motilidadPos6; }
    public void setMotilidadPos6(boolean motilidadPos6) { this.motilidadPos6 = motilidadPos6; }
    public boolean isMotilidadPos7() { return motilidadPos7; }
    public void setMotilidadPos7(boolean motilidadPos7) { this.motilidadPos7 = motilidadPos7; }
    public boolean isMotilidadPos8() { return motilidadPos8; }
    public void setMotilidadPos8(boolean motilidadPos8) { this.motilidadPos8 = motilidadPos8; }
    public boolean isMotilidadPos9() { return motilidadPos9; }
    public void setMotilidadPos9(boolean motilidadPos9) { this.motilidadPos9 = motilidadPos9; }

    /**
     * The deviation accessors expose each flag on its own, so deriving a combined result such as
     * exophoria in OD is left to callers.
     */
    public boolean isForiaOdForia() { return foriaOdForia; }
    public void setForiaOdForia(boolean foriaOdForia) { this.foriaOdForia = foriaOdForia; }
    public boolean isForiaOdTropia() { return foriaOdTropia; }
    public void setForiaOdTropia(boolean foriaOdTropia) { this.foriaOdTropia = foriaOdTropia; }
    public boolean isForiaOdEndo() { return foriaOdEndo; }
    public void setForiaOdEndo(boolean foriaOdEndo) { this.foriaOdEndo = foriaOdEndo; }
    public boolean isForiaOdExo() { return foriaOdExo; }
    public void setForiaOdExo(boolean foriaOdExo) { this.foriaOdExo = foriaOdExo; }
    public boolean isForiaOdHiper() { return foriaOdHiper; }
    public void setForiaOdHiper(boolean foriaOdHiper) { this.foriaOdHiper = foriaOdHiper; }
    public boolean isForiaOdHipo() { return foriaOdHipo; }
    public void setForiaOdHipo(boolean foriaOdHipo) { this.foriaOdHipo = foriaOdHipo; }
    public boolean isForiaOiForia() { return foriaOiForia; }
    public void setForiaOiForia(boolean foriaOiForia) { this.foriaOiForia = foriaOiForia; }
    public boolean isForiaOiTropia() { return foriaOiTropia; }
    public void setForiaOiTropia(boolean foriaOiTropia) { this.foriaOiTropia = foriaOiTropia; }
    public boolean isForiaOiEndo() { return foriaOiEndo; }
    public void setForiaOiEndo(boolean foriaOiEndo) { this.foriaOiEndo = foriaOiEndo; }
    public boolean isForiaOiExo() { return foriaOiExo; }
    public void setForiaOiExo(boolean foriaOiExo) { this.foriaOiExo = foriaOiExo; }
    public boolean isForiaOiHiper() { return foriaOiHiper; }
    public void setForiaOiHiper(boolean foriaOiHiper) { this.foriaOiHiper = foriaOiHiper; }
    public boolean isForiaOiHipo() { return foriaOiHipo; }
    public void setForiaOiHipo(boolean foriaOiHipo) { this.foriaOiHipo = foriaOiHipo; }

    public String getMedicionPpc() { return medicionPpc; }
    public void setMedicionPpc(String medicionPpc) { this.medicionPpc = medicionPpc; }
    public String getMedicionRk() { return medicionRk; }
    public void setMedicionRk(String medicionRk) { this.medicionRk = medicionRk; }
    public String getMedicionHln() { return medicionHln; }
    public void setMedicionHln(String medicionHln) { this.medicionHln = medicionHln; }

    /**
     * Each bichromatic flag from the grouped declarations still has its own accessor pair.
     */
    public boolean isBicromanciaAoM() { return bicromanciaAoM; }
    public void setBicromanciaAoM(boolean bicromanciaAoM) { this.bicromanciaAoM = bicromanciaAoM; }
    public boolean isBicromanciaAoH() { return bicromanciaAoH; }
    public void setBicromanciaAoH(boolean bicromanciaAoH) { this.bicromanciaAoH = bicromanciaAoH; }
    public boolean isBicromanciaAoIgual() { return bicromanciaAoIgual; }
    public void setBicromanciaAoIgual(boolean bicromanciaAoIgual) { this.bicromanciaAoIgual = bicromanciaAoIgual; }
    public boolean isBicromanciaOdM() { return bicromanciaOdM; }
    public void setBicromanciaOdM(boolean bicromanciaOdM) { this.bicromanciaOdM = bicromanciaOdM; }
    public boolean isBicromanciaOdH() { return bicromanciaOdH; }
    public void setBicromanciaOdH(boolean bicromanciaOdH) { this.bicromanciaOdH = bicromanciaOdH; }
    public boolean isBicromanciaOdIgual() { return bicromanciaOdIgual; }
    public void setBicromanciaOdIgual(boolean bicromanciaOdIgual) { this.bicromanciaOdIgual = bicromanciaOdIgual; }
    public boolean isBicromanciaOiM() { return bicromanciaOiM; }
    public void setBicromanciaOiM(boolean bicromanciaOiM) { this.bicromanciaOiM = bicromanciaOiM; }
    public boolean isBicromanciaOiH() { return bicromanciaOiH; }
    public void setBicromanciaOiH(boolean bicromanciaOiH) { this.bicromanciaOiH = bicromanciaOiH; }
    public boolean isBicromanciaOiIgual() { return bicromanciaOiIgual; }
    public void setBicromanciaOiIgual(boolean bicromanciaOiIgual) { this.bicromanciaOiIgual = bicromanciaOiIgual; }

    public boolean isTricomanciaProtanopia() { return tricomanciaProtanopia; }
    public void setTricomanciaProtanopia(boolean tricomanciaProtanopia) { this.tricomanciaProtanopia = tricomanciaProtanopia; }
    public boolean isTricomanciaDeutanopia() { return tricomanciaDeutanopia; }
    public void setTricomanciaDeutanopia(boolean tricomanciaDeutanopia) { this.tricomanciaDeutanopia = tricomanciaDeutanopia; }
    public boolean isTricomanciaTritanopia() { return tricomanciaTritanopia; }
    public void setTricomanciaTritanopia(boolean tricomanciaTritanopia) { this.tricomanciaTritanopia = tricomanciaTritanopia; }
    public boolean isTricomanciaOrtho() { return tricomanciaOrtho; }
    public void setTricomanciaOrtho(boolean tricomanciaOrtho) { this.tricomanciaOrtho = tricomanciaOrtho; }

    /**
     * The dial accessors do not link inputs to results. Writing dialOd does not change
     * dialResultadoOd.
     */
    public String getDialOd() { return dialOd; }
    public void setDialOd(String dialOd) { this.dialOd = dialOd; }
    public String getDialOi() { return dialOi; }
    public void setDialOi(String dialOi) { this.dialOi = dialOi; }
    public String getDialAo() { return dialAo; }
    public void setDialAo(String dialAo) { this.dialAo = dialAo; }
    public String getDialResultadoOd() { return dialResultadoOd; }
    public void setDialResultadoOd(String dialResultadoOd) { this.dialResultadoOd = dialResultadoOd; }
    public String getDialResultadoOi() { return dialResultadoOi; }
    public void setDialResultadoOi(String dialResultadoOi) { this.dialResultadoOi = dialResultadoOi; }
    public String getDialResultadoAo() { return dialResultadoAo; }
    public void setDialResultadoAo(String dialResultadoAo) { this.dialResultadoAo = dialResultadoAo; }

    public String getPoderesOdEsfera() { return poderesOdEsfera; }
    public void setPoderesOdEsfera(String poderesOdEsfera) { this.poderesOdEsfera = poderesOdEsfera; }
    public String getPoderesOdCilindro() { return poderesOdCilindro; }
    public void setPoderesOdCilindro(String poderesOdCilindro) { this.poderesOdCilindro = poderesOdCilindro; }
    public String getPoderesOdAv() { return poderesOdAv; }
    public void setPoderesOdAv(String poderesOdAv) { this.poderesOdAv = poderesOdAv; }
    public String getPoderesOiEsfera() { return poderesOiEsfera; }
    public void setPoderesOiEsfera(String poderesOiEsfera) { this.poderesOiEsfera = poderesOiEsfera; }
    public String getPoderesOiCilindro() { return poderesOiCilindro; }
    public void setPoderesOiCilindro(String poderesOiCilindro) { this.poderesOiCilindro = poderesOiCilindro; }
    public String getPoderesOiAv() { return poderesOiAv; }
    public void setPoderesOiAv(String poderesOiAv) { this.poderesOiAv = poderesOiAv; }

    public String getAmbulatorioOdEsfera() { return ambulatorioOdEsfera; }
    public void setAmbulatorioOdEsfera(String ambulatorioOdEsfera) { this.ambulatorioOdEsfera = ambulatorioOdEsfera; }
    public String getAmbulatorioOdCilindro() { return ambulatorioOdCilindro; }
    public void setAmbulatorioOdCilindro(String ambulatorioOdCilindro) { this.ambulatorioOdCilindro = ambulatorioOdCilindro; }
    public String getAmbulatorioOdAv() { return ambulatorioOdAv; }
    public void setAmbulatorioOdAv(String ambulatorioOdAv) { this.ambulatorioOdAv = ambulatorioOdAv; }
    public String getAmbulatorioOiEsfera() { return ambulatorioOiEsfera; }
    public void setAmbulatorioOiEsfera(String ambulatorioOiEsfera) { this.ambulatorioOiEsfera = ambulatorioOiEsfera; }
    public String getAmbulatorioOiCilindro() { return ambulatorioOiCilindro; }
    public void setAmbulatorioOiCilindro(String ambulatorioOiCilindro) { this.ambulatorioOiCilindro = ambulatorioOiCilindro; }
    public String getAmbulatorioOiAv() { return ambulatorioOiAv; }
    public void setAmbulatorioOiAv(String ambulatorioOiAv) { this.ambulatorioOiAv = ambulatorioOiAv; }

    public String getAfinacionOdEsfera() { return afinacionOdEsfera; }
    public void setAfinacionOdEsfera(String afinacionOdEsfera) { this.afinacionOdEsfera = afinacionOdEsfera; }
    public String getAfinacionOdCilindro() { return afinacionOdCilindro; }
    public void setAfinacionOdCilindro(String afinacionOdCilindro) { this.afinacionOdCilindro = afinacionOdCilindro; }
    public String getAfinacionOdAv() { return afinacionOdAv; }
    public void setAfinacionOdAv(String afinacionOdAv) { this.afinacionOdAv = afinacionOdAv; }
    public String getAfinacionOiEsfera() { return afinacionOiEsfera; }
    public void setAfinacionOiEsfera(String afinacionOiEsfera) { this.afinacionOiEsfera = afinacionOiEsfera; }
    public String getAfinacionOiCilindro() { return afinacionOiCilindro; }
    public void setAfinacionOiCilindro(String afinacionOiCilindro) { this.afinacionOiCilindro = afinacionOiCilindro; }
    public String getAfinacionOiAv() { return afinacionOiAv; }
    public void setAfinacionOiAv(String afinacionOiAv) { this.afinacionOiAv = afinacionOiAv; }

    /**
     * The single vpAdicion value has no per-eye split, unlike the addition fields in the
     * prescription blocks.
     */
    public String getVpAdicion() { return vpAdicion; }
    public void setVpAdicion(String vpAdicion) { this.vpAdicion = vpAdicion; }

    public String getRxUsoObservaciones() { return rxUsoObservaciones; }
    public void setRxUsoObservaciones(String rxUsoObservaciones) { this.rxUsoObservaciones = rxUsoObservaciones; }
    public String getRxUsoOdEsfera() { return rxUsoOdEsfera; }
    public void setRxUsoOdEsfera(String rxUsoOdEsfera) { this.rxUsoOdEsfera = rxUsoOdEsfera; }
    public String getRxUsoOdCilindro() { return rxUsoOdCilindro; }
    public void setRxUsoOdCilindro(String rxUsoOdCilindro) { this.rxUsoOdCilindro = rxUsoOdCilindro; }
    public String getRxUsoOdEje() { return rxUsoOdEje; }
    public void setRxUsoOdEje(String rxUsoOdEje) { this.rxUsoOdEje = rxUsoOdEje; }
    public String getRxUsoOdAvi() { return rxUsoOdAvi; }
    public void setRxUsoOdAvi(String rxUsoOdAvi) { this.rxUsoOdAvi = rxUsoOdAvi; }
    public String getRxUsoOdAdicion() { return rxUsoOdAdicion; }
    public void setRxUsoOdAdicion(String rxUsoOdAdicion) { this.rxUsoOdAdicion = rxUsoOdAdicion; }
    public String getRxUsoOiEsfera() { return rxUsoOiEsfera; }
    public void setRxUsoOiEsfera(String rxUsoOiEsfera) { this.rxUsoOiEsfera = rxUsoOiEsfera; }
    public String getRxUsoOiCilindro() { return rxUsoOiCilindro; }
    public void setRxUsoOiCilindro(String rxUsoOiCilindro) { this.rxUsoOiCilindro = rxUsoOiCilindro; }
    public String getRxUsoOiEje() { return rxUsoOiEje; }
    public void setRxUsoOiEje(String rxUsoOiEje) { this.rxUsoOiEje = rxUsoOiEje; }
    public String getRxUsoOiAvi() { return rxUsoOiAvi; }
    public void setRxUsoOiAvi(String rxUsoOiAvi) { this.rxUsoOiAvi = rxUsoOiAvi; }
    public String getRxUsoOiAdicion() { return rxUsoOiAdicion; }
    public void setRxUsoOiAdicion(String rxUsoOiAdicion) { this.rxUsoOiAdicion = rxUsoOiAdicion; }

    public String getRxFinalObservaciones() { return rxFinalObservaciones; }
    public void setRxFinalObservaciones(String rxFinalObservaciones) { this.rxFinalObservaciones = rxFinalObservaciones; }

    /**
     * The pinhole acuity accessors use block bodies instead of single lines, but they only return
     * and assign, like the others.
     */
    public String getAvScOdCph() {
        return avScOdCph;
    }

    public void setAvScOdCph(String avScOdCph) {
        this.avScOdCph = avScOdCph;
    }

    /**
     * The OI pinhole getter returns the stored string unchanged and may return null when nothing
     * was recorded.
     */
    public String getAvScOiCph() {
        return avScOiCph;
    }

    public void setAvScOiCph(String avScOiCph) {
        this.avScOiCph = avScOiCph;
    }
}
