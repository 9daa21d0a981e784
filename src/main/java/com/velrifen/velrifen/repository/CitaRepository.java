/*
 * Spring Data JPA repository for Cita appointments. Most lookups come in three forms: all
 * sucursales, one sucursal only, and one sucursal plus appointments with no sucursal. The last
 * form is written as explicit JPQL because a derived name cannot express that OR.
 */
package com.velrifen.velrifen.repository;

import com.velrifen.velrifen.model.Cita;
import com.velrifen.velrifen.model.EstadoCita;
import com.velrifen.velrifen.model.Paciente;

import java.time.LocalDate;
import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface CitaRepository extends JpaRepository<Cita, Long> {

    List<Cita> findByFechaOrderByHoraAsc(LocalDate fecha);

    List<Cita> findByFechaAndSucursalIdOrderByHoraAsc(LocalDate fecha, Long sucursalId);

    /**
     * Also returns citas whose sucursal is null. If sucursalId is null, the equality is never
     * true, so only the null-sucursal citas match.
     */
    @Query("""
        SELECT c FROM Cita c
        WHERE c.fecha = :fecha
          AND (c.sucursal IS NULL OR c.sucursal.id = :sucursalId)
        ORDER BY c.hora ASC
        """)
    List<Cita> findByFechaAndSucursalIdOrSinSucursalOrderByHoraAsc(
            @Param("fecha") LocalDate fecha,
            @Param("sucursalId") Long sucursalId
    );

    /**
     * Counts every cita on the date, in any state and any sucursal.
     */
    long countByFecha(LocalDate fecha);

    long countByFechaAndEstado(LocalDate fecha, EstadoCita estado);

    /**
     * Counts only that sucursal's citas; citas with no sucursal are not counted here, unlike the
     * query below.
     */
    long countByFechaAndSucursalIdAndEstado(LocalDate fecha, Long sucursalId, EstadoCita estado);

    /**
     * Counting counterpart of the query above: it counts citas in the given state for the sucursal
     * plus those with no sucursal.
     */
    @Query("""
        SELECT COUNT(c) FROM Cita c
        WHERE c.fecha = :fecha AND c.estado = :estado
          AND (c.sucursal IS NULL OR c.sucursal.id = :sucursalId)
        """)
    long countByFechaAndSucursalIdOrSinSucursalAndEstado(
            @Param("fecha") LocalDate fecha,
            @Param("sucursalId") Long sucursalId,
            @Param("estado") EstadoCita estado
    );

    /**
     * Between is inclusive at both ends, so desde and hasta are both included; results are ordered
     * by date, then hour.
     */
    List<Cita> findByFechaBetweenOrderByFechaAscHoraAsc(LocalDate desde, LocalDate hasta);

    List<Cita> findByFechaBetweenAndSucursalIdOrderByFechaAscHoraAsc(LocalDate desde, LocalDate hasta, Long sucursalId);

    /**
     * Range version that also includes citas with no sucursal, for example a week's agenda from
     * Monday to Sunday inclusive.
     */
    @Query("""
        SELECT c FROM Cita c
        WHERE c.fecha BETWEEN :desde AND :hasta
          AND (c.sucursal IS NULL OR c.sucursal.id = :sucursalId)
        ORDER BY c.fecha ASC, c.hora ASC
        """)
    List<Cita> findByFechaBetweenAndSucursalIdOrSinSucursalOrderByFechaAscHoraAsc(
            @Param("desde") LocalDate desde,
            @Param("hasta") LocalDate hasta,
            @Param("sucursalId") Long sucursalId
    );

    /**
     * GreaterThanEqual includes the given date itself, so passing today returns today's citas in
     * that state along with later ones.
     */
    List<Cita> findByEstadoAndFechaGreaterThanEqualOrderByFechaAscHoraAsc(EstadoCita estado, LocalDate fecha);

    List<Cita> findByEstadoAndFechaGreaterThanEqualAndSucursalIdOrderByFechaAscHoraAsc(
            EstadoCita estado, LocalDate fecha, Long sucursalId);

    /**
     * Same as above, but for one sucursal plus citas with no sucursal.
     */
    @Query("""
        SELECT c FROM Cita c
        WHERE c.estado = :estado AND c.fecha >= :fecha
          AND (c.sucursal IS NULL OR c.sucursal.id = :sucursalId)
        ORDER BY c.fecha ASC, c.hora ASC
        """)
    List<Cita> findByEstadoAndFechaGreaterThanEqualAndSucursalIdOrSinSucursalOrderByFechaAscHoraAsc(
            @Param("estado") EstadoCita estado,
            @Param("fecha") LocalDate fecha,
            @Param("sucursalId") Long sucursalId
    );

    /**
     * Compares by the Paciente entity, so the argument must be a persisted patient.
     */
    List<Cita> findByPaciente(Paciente paciente);

    /**
     * Upcoming citas of a patient, from fecha onward, whose state is any of the given ones.
     */
    List<Cita> findByPacienteAndFechaGreaterThanEqualAndEstadoInOrderByFechaAscHoraAsc(
            Paciente paciente,
            LocalDate fecha,
            Collection<EstadoCita> estados
    );

    /**
     * Same filter as above, but matched on the documento stored on the cita itself rather than on
     * a linked patient.
     */
    List<Cita> findByDocumentoAndFechaGreaterThanEqualAndEstadoInOrderByFechaAscHoraAsc(
            String documento,
            LocalDate fecha,
            Collection<EstadoCita> estados
    );
}
