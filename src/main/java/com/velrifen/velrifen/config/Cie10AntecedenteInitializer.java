/*
 * Seeds the Cie10Antecedente catalog at startup with a fixed list of codes, each with a
 * description and a category label. Each entry goes through crear, which inserts it only when no
 * row with exactly the same code, ignoring case, exists. This makes the runner safe to run on
 * every start: existing rows are never modified, so editing a description or category here has no
 * effect on rows already stored.
 */
package com.velrifen.velrifen.config;

import com.velrifen.velrifen.model.Cie10Antecedente;
import com.velrifen.velrifen.repository.Cie10AntecedenteRepository;

import org.springframework.boot.CommandLineRunner;
import org.springframework.stereotype.Component;

@Component
public class Cie10AntecedenteInitializer implements CommandLineRunner {

    private final Cie10AntecedenteRepository repository;

    public Cie10AntecedenteInitializer(Cie10AntecedenteRepository repository) {
        this.repository = repository;
    }

    /**
     * Entries are grouped by category only for reading. Category is free text, so the same label
     * such as "Ginecología" appears in more than one group.
     */
    @Override
    public void run(String... args) {
        crear("E14", "Diabetes II", "Endocrino");
        crear("E17", "Diabetes insulina dep", "Endocrino");
        crear("E16", "Hipoglucemia", "Endocrino");
        crear("E780", "Hipercolesterolemia", "Endocrino");
        crear("E781", "Hipergliceridemia", "Endocrino");
        crear("E00", "TSH. (SINDROME CONGENITO DE DEFICIENCIA DE YODO, TIPO NEUROLOGICO)", "Endocrino");
        // "E00" is inserted just before "E00.9". Because crear checks for an exact match, the
        // existing "E00.9" row does not block a later "E00" insert either.
        crear("E00.9", "TSH (-). (SINDROME CONGENITO DE DEFICIENCIA DE YODO, NO ESPECIFICADO)", "Endocrino");
        crear("E05.9", "TSH (+) (TIROTOXICOSIS, NO ESPECIFICADA)", "Endocrino");
        crear("E28.2", "Ovario poliquístico", "Ginecología");

        crear("I10", "Hipertensión", "Cardiovascular");
        crear("I95.9", "Hipotensión", "Cardiovascular");
        crear("I84.9", "Hemorroides no especifica", "Cardiovascular");
        crear("I86.1", "Varicocele", "Cardiovascular");
        crear("I86.8", "Varice no especifica", "Cardiovascular");

        crear("R51X", "Cefalea", "Neurológico");
        crear("H81.3", "Vértigo periférico", "Neurológico");
        crear("G530", "Tunel del Carpio", "Neurológico");
        crear("G51.0", "Parálisis de Bell", "Neurológico");
        crear("G20.X", "Parkinson", "Neurológico");

        crear("J45.9", "Asma", "Respiratorio");
        crear("J00", "Gripa", "Respiratorio");
        crear("J30.4", "Rinitis Alérgica", "Respiratorio");
        crear("J32.9", "Sinusitis", "Respiratorio");
        crear("J34.3", "Cornetes", "Respiratorio");
        crear("J35.2", "Adenoides", "Respiratorio");

        crear("U07.1", "COVID 19", "Infecciosas");
        crear("B20", "VIH1", "Infecciosas");

        crear("S62.7", "Fx dedos de la mano", "Traumatología");
        crear("S82.4", "Fx Peroné", "Traumatología");
        crear("S82.2", "Fx Tibía", "Traumatología");
        crear("S72.9", "Fx Fémur", "Traumatología");
        crear("S42.7", "Fx Húmero", "Traumatología");
        crear("S42.0", "Fx Clavícula", "Traumatología");
        crear("S52.4", "Fx cubito y radio DIAFISIS", "Traumatología");
        crear("S52.6", "Fx cubito y radio EPIFISIS", "Traumatología");
        crear("T14.2", "Fx no especifica", "Traumatología");
        crear("S02.2", "Fx nariz", "Traumatología");
        crear("S02.3", "Fx suelo Orbita", "Traumatología");
        crear("S02.6", "Fx maxilar inf.", "Traumatología");
        crear("S04.3", "Trauma nervio Trigemino", "Traumatología");
        // "S04" comes after "S04.3". The contains-search for "S04" returns the "S04.3" row, but
        // that row fails the exact check, so "S04" is still inserted.
        crear("S04", "Traumas del ojo y de la orbita", "Traumatología");

        crear("M797", "Fibromialgia", "Dolor");

        crear("O82.9", "Cesarea", "Ginecología");
        crear("O82.2", "Histerectomía", "Ginecología");
        crear("Z30.2", "Pomeroy / Vasectomía", "Ginecología");
        crear("N80.8", "Otras endometriosis", "Ginecología");
        crear("N80.9", "Endometriosis no especifica", "Ginecología");

        crear("K58.0", "Sindrome de colon irritable + diarrea", "Digestivo");
        crear("K58.9", "Sindrome de colon irritable", "Digestivo");
        crear("K80.2", "Calculo a la vesícula", "Digestivo");
        crear("K37.0", "Apendicitis", "Digestivo");
        crear("K35.3", "Plastrón Apendicular", "Digestivo");
        crear("K35.0", "Peritonitis", "Digestivo");
        crear("K40.0", "Hernia inguinal", "Digestivo");
        crear("K45.0", "Hernia Abdominal", "Digestivo");

        crear("N13.2", "Hidronefrosis con obstruccion x calculos del riñon y del ureter", "Urología");
        crear("N21.8", "Otros calculos en las vias urinarias inferiores", "Urología");
        crear("N42.9", "TRASTORNO DE LA PROSTATA, NO ESPECIFICADO", "Urología");
        crear("N40X", "HIPERPLASIA DE LA PROSTATA", "Urología");

        crear("Q75.0", "CRANEOSINOSTOSIS", "Otros");
        crear("Z41.0", "Cirugía Estética", "Otros");

        crear("M800", "Osteoporosis", "Reumatología");
        crear("M05.8", "Otras Artritis reumatoideas seropositivas", "Reumatología");
        crear("M05.9", "Artritis reumatoideas seropositiva sin otra especificación", "Reumatología");
        crear("M15.8", "Otras Artrosis", "Reumatología");
        crear("M15.9", "Artrosis no especifica", "Reumatología");
        crear("M41.9", "Escoliosis no especifica", "Reumatología");
        crear("M109", "Gota", "Reumatología");
    }

    /**
     * Runs one contains-search per code and keeps only rows whose code equals the requested one,
     * ignoring case. For example, "e14" counts as existing when "E14" is stored, but "E14" does
     * not count as existing just because "E140" is stored.
     */
    private void crear(String codigo, String descripcion, String categoria) {
        boolean existe = repository.findByCodigoContainingIgnoreCase(codigo).stream()
                .anyMatch(item -> item.getCodigo().equalsIgnoreCase(codigo));
        // Only a missing code is inserted; an existing match is left as stored.
        if (!existe) {
            Cie10Antecedente item = new Cie10Antecedente();
            item.setCodigo(codigo);
            item.setDescripcion(descripcion);
            item.setCategoria(categoria);
            // New rows are always created active.
            item.setActivo(true);
            repository.save(item);
        }
    }
}
