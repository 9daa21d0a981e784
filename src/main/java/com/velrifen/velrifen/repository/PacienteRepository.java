/*
 * Spring Data JPA repository for Paciente. It looks patients up by cc and referral code and
 * searches them by name or cc. It also lists patients by birthday.
 */
package com.velrifen.velrifen.repository;

import com.velrifen.velrifen.model.Paciente;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface PacienteRepository extends JpaRepository<Paciente, Long> {

    /**
     * Returns an Optional, so Spring Data throws if more than one patient shares the cc;
     * findAllByCcOrderByIdAsc covers that case.
     */
    Optional<Paciente> findByCc(String cc);

    /**
     * Finds another patient with the same cc, excluding the given id, for example the one being
     * edited.
     */
    Optional<Paciente> findByCcAndIdNot(String cc, Long id);

    Optional<Paciente> findByCodigoReferidoIgnoreCase(String codigoReferido);

    boolean existsByCodigoReferidoIgnoreCase(String codigoReferido);

    /** Devuelve todos los pacientes con un mismo CC, ordenados por id */
    List<Paciente> findAllByCcOrderByIdAsc(String cc);

    /**
     * Matches q against "nombre apellidos" and cc, case-insensitive; COALESCE keeps a null field
     * from nulling the whole string. For example, q "ana lo" matches nombre "Mariana", apellidos
     * "Lopez". The Pageable limits how many rows come back.
     */
    @Query("""
        SELECT p FROM Paciente p
        WHERE LOWER(CONCAT(COALESCE(p.nombre, ''), ' ', COALESCE(p.apellidos, ''))) LIKE LOWER(CONCAT('%', :q, '%'))
           OR LOWER(COALESCE(p.cc, '')) LIKE LOWER(CONCAT('%', :q, '%'))
        ORDER BY p.apellidos, p.nombre
        """)
    List<Paciente> buscarPorNombreOCc(@Param("q") String q, Pageable pageable);

    /**
     * Pacientes cuyo mes/día de cumpleaños coincide con el mes y día indicados.
     */
    @Query(value = """
        SELECT * FROM paciente p
        WHERE p.fecha_nacimiento IS NOT NULL
          AND MONTH(p.fecha_nacimiento) = :mes
          AND DAY(p.fecha_nacimiento) = :dia
        ORDER BY p.apellidos, p.nombre
        """, nativeQuery = true)
    List<Paciente> findCumpleanosDelDia(@Param("mes") int mes,
                                        @Param("dia") int dia);

    /**
     * Sorted by month and day, ignoring the year, so the list runs through the calendar: a
     * birthday on 3 Jan comes before one on 20 Dec whatever the birth years.
     */
    @Query("""
        SELECT p FROM Paciente p
        WHERE p.fechaNacimiento IS NOT NULL
        ORDER BY MONTH(p.fechaNacimiento), DAY(p.fechaNacimiento), p.apellidos, p.nombre
        """)
    List<Paciente> findConFechaNacimientoOrdenados();

    /**
     * Counts the patients with no birth date, who are left out of the birthday queries.
     */
    long countByFechaNacimientoIsNull();
}
