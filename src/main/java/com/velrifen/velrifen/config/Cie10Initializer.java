/*
 * Seeds a fixed list of diagnosis codes, each with a description and a category, into the
 * repository at application startup. run calls crear once per entry, in the order written. crear
 * inserts an entry as an active record only when no stored record already has the same code,
 * compared case-insensitively. Existing rows are never updated, so editing a description or
 * category here changes nothing in a database that already holds that code. It declares no @Order,
 * so Spring sorts it after the shown runners that do declare one.
 */
package com.velrifen.velrifen.config;

import com.velrifen.velrifen.model.Cie10;
import com.velrifen.velrifen.repository.Cie10Repository;

import org.springframework.boot.CommandLineRunner;
import org.springframework.stereotype.Component;

@Component
public class Cie10Initializer implements CommandLineRunner {

    private final Cie10Repository cie10Repository;

    public Cie10Initializer(Cie10Repository cie10Repository) {
        this.cie10Repository = cie10Repository;
    }

    /**
     * Entries are grouped under comment headings, but the stored category is the third argument,
     * not the heading; the H54 codes under the vision heading, for example, are saved with the
     * category Baja visión.
     */
    @Override
    public void run(String... args) {
        // Párpados
        crear("H00.0",  "Orzuelo",                                           "Párpados");
        crear("H00.1",  "Chalazión",                                         "Párpados");
        crear("H01.0",  "Blefaritis",                                        "Párpados");
        crear("H01.1",  "Dermatosis no infecciosa del párpado",              "Párpados");
        crear("H01.9",  "Inflamación del párpado no especificada",           "Párpados");
        crear("H02.0",  "Entropión y triquiasis palpebral",                  "Párpados");
        crear("H02.1",  "Ectropión",                                         "Párpados");
        crear("H02.2",  "Lagoftalmos",                                       "Párpados");
        crear("H02.3",  "Blefarocalasia",                                    "Párpados");
        crear("H02.4",  "Blefaroptosis",                                     "Párpados");

        // Aparato lagrimal
        crear("H04.0",  "Dacrioadenitis",                                    "Aparato lagrimal");
        crear("H04.2",  "Epífora",                                           "Aparato lagrimal");
        crear("H04.5",  "Estenosis del conducto nasolagrimal",               "Aparato lagrimal");

        // Conjuntiva
        crear("H10.3",  "Conjuntivitis aguda no especificada",               "Conjuntiva");
        crear("H11.0",  "Pterigión",                                         "Conjuntiva");
        crear("H11.3",  "Hemorragia conjuntival",                            "Conjuntiva");

        // Córnea
        crear("H17",    "Cicatrices y opacidades corneales",                 "Córnea");
        crear("H17.0",  "Leucoma adherente",                                 "Córnea");
        crear("H18",    "Otras patologías de córnea",                        "Córnea");
        crear("H18.6",  "Queratocono",                                       "Córnea");
        crear("H18.9",  "Trastorno no especificado de córnea",               "Córnea");

        // Úvea
        crear("H21.9",  "Uveítis no especificada",                           "Úvea");

        // Cristalino
        crear("H25.9",  "Catarata senil no especificada",                    "Cristalino");
        crear("H26",    "Otras cataratas",                                   "Cristalino");
        crear("H27.0",  "Afaquia",                                           "Cristalino");
        crear("H27.1",  "Dislocación del cristalino",                        "Cristalino");
        // Grouping depends only on the category string, not on the code prefix, so codes outside
        // the H range sit with the others that share their category.
        crear("Z96.1",  "Presencia de lente intraocular",                    "Cristalino");
        crear("T85.2",  "Complicación mecánica de lente intraocular",        "Cristalino");

        // Retina
        crear("B58.9",  "Toxoplasmosis no especificada",                     "Retina");
        crear("H33",    "Desprendimiento de retina",                         "Retina");
        crear("H35.0",  "Retinopatía del fondo y cambios vasculares",        "Retina");
        crear("H35.1",  "Retinopatía de la prematuridad",                    "Retina");
        crear("H35.2",  "Otras retinopatías proliferativas",                 "Retina");
        crear("H35.3",  "Degeneración macular",                              "Retina");

        // Glaucoma
        crear("H40",    "Glaucoma",                                          "Glaucoma");
        crear("H40.1",  "Glaucoma primario de ángulo abierto",               "Glaucoma");
        crear("H40.2",  "Glaucoma primario de ángulo cerrado",               "Glaucoma");

        // Nervio óptico
        crear("H46",    "Neuritis óptica",                                   "Nervio óptico");

        // Motilidad ocular
        crear("H49",    "Estrabismo paralítico",                             "Motilidad ocular");
        crear("H55",    "Nistagmo",                                          "Motilidad ocular");

        // Refracción
        crear("Z01.0",  "Emetropía",                                         "Refracción");
        crear("H52.0",  "Hipermetropía",                                     "Refracción");
        crear("H52.1",  "Miopía",                                            "Refracción");
        crear("H52.2",  "Astigmatismo",                                      "Refracción");
        crear("H52.3",  "Antimetropía",                                      "Refracción");
        crear("H52.4",  "Presbicia",                                         "Refracción");
        crear("H52.5",  "Trastornos de la acomodación",                      "Refracción");
        crear("H52.6",  "Otros trastornos de la refracción",                 "Refracción");
        crear("H52.7",  "Trastorno de refracción no especificado",           "Refracción");

        // Visión
        crear("H53.0",  "Ambliopía y anopsia",                               "Visión");
        crear("H53.1",  "Alteración visual subjetiva",                       "Visión");
        crear("H53.2",  "Diplopía",                                          "Visión");
        crear("H53.3",  "Otros trastornos de la visión binocular",           "Visión");
        crear("H53.4",  "Defectos del campo visual",                         "Visión");
        crear("H53.5",  "Daltonismo",                                        "Visión");
        crear("H53.6",  "Nictalopía",                                        "Visión");
        crear("H53.8",  "Otras alteraciones visuales",                       "Visión");
        crear("H53.9",  "Alteración visual no especificada",                 "Visión");
        crear("H54.0",  "Ceguera binocular / baja visión",                   "Baja visión");
        crear("H54.4",  "Ceguera monocular / baja visión",                   "Baja visión");
        crear("H54.9",  "Disminución visual binocular no especificada",      "Baja visión");

        // Superficie ocular
        crear("M35.0",  "Ojo seco",                                          "Superficie ocular");

        // Anomalías congénitas
        crear("Q13.0",  "Coloboma de iris",                                  "Anomalías congénitas");
        // Calls need not follow code order, and Q13.0 comes before Q12.2 here; insert order simply
        // follows the calls.
        crear("Q12.2",  "Coloboma de cristalino",                            "Anomalías congénitas");

        // Procedimientos
        crear("MC12.1", "Iridectomía",                                       "Procedimientos");
    }

    /**
     * Inserts one code unless it already exists. The existence check loads every stored record and
     * scans it, so each call is a full read and run reads the whole table once per listed entry.
     */
    private void crear(String codigo, String patologia, String categoria) {
        // Matching ignores case and skips records with a null code. With H00.0 already stored,
        // crear("h00.0", ...) finds a match and inserts nothing. A stored record whose code is
        // null never blocks an insert.
        boolean existe = cie10Repository.findAll().stream()
                .anyMatch(c -> c.getCodigo() != null && c.getCodigo().equalsIgnoreCase(codigo));
        if (!existe) {
            Cie10 cie10 = new Cie10();
            cie10.setCodigo(codigo);
            cie10.setPatologia(patologia);
            cie10.setCategoria(categoria);
            // New entries always start active, while an existing inactive record with the same
            // code stays inactive because it is never touched.
            cie10.setActivo(true);
            cie10Repository.save(cie10);
        }
    }
}
