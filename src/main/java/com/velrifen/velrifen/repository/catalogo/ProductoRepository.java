/*
 * Finds active products in name order, optionally narrowed by sale type or to those with a stock
 * value, and searches them by text. The two search queries differ only in the type condition. The
 * duplicate-variant check compares code, form code and color code without regard to case, and
 * stored nulls in form and color are compared as empty text. A null id there makes the exclusion
 * unknown in SQL, so no row counts and the check returns false.
 */
package com.velrifen.velrifen.repository.catalogo;

import com.velrifen.velrifen.model.catalogo.Producto;
import com.velrifen.velrifen.model.contabilidad.TipoProductoVenta;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ProductoRepository extends JpaRepository<Producto, Long> {

    List<Producto> findByActivoTrueOrderByNombreAsc();

    /**
     * Keeps only products whose stock is non-null, so products with no stock value are left out.
     */
    List<Producto> findByActivoTrueAndStockIsNotNullOrderByNombreAsc();

    List<Producto> findByActivoTrueAndTipoOrderByNombreAsc(TipoProductoVenta tipo);

    /**
     * Matches q as a case-insensitive substring of the name, code, color code or form code. Null
     * codes become empty text, so a missing code does not stop a match on the other fields. For q
     * "ro", a product named "Rojo" matches even when all its codes are null.
     */
    @Query("""
            SELECT p FROM Producto p
            WHERE p.activo = true
            AND (
                LOWER(p.nombre) LIKE LOWER(CONCAT('%', :q, '%'))
                OR LOWER(COALESCE(p.codigo, '')) LIKE LOWER(CONCAT('%', :q, '%'))
                OR LOWER(COALESCE(p.codigoColor, '')) LIKE LOWER(CONCAT('%', :q, '%'))
                OR LOWER(COALESCE(p.codigoForma, '')) LIKE LOWER(CONCAT('%', :q, '%'))
            )
            ORDER BY p.nombre ASC
            """)
    List<Producto> buscarActivos(@Param("q") String q);

    /**
     * Uses the same text match as buscarActivos, limited to one sale type.
     */
    @Query("""
            SELECT p FROM Producto p
            WHERE p.activo = true
            AND p.tipo = :tipo
            AND (
                LOWER(p.nombre) LIKE LOWER(CONCAT('%', :q, '%'))
                OR LOWER(COALESCE(p.codigo, '')) LIKE LOWER(CONCAT('%', :q, '%'))
                OR LOWER(COALESCE(p.codigoColor, '')) LIKE LOWER(CONCAT('%', :q, '%'))
                OR LOWER(COALESCE(p.codigoForma, '')) LIKE LOWER(CONCAT('%', :q, '%'))
            )
            ORDER BY p.nombre ASC
            """)
    List<Producto> buscarActivosPorTipo(@Param("q") String q, @Param("tipo") TipoProductoVenta tipo);

    /**
     * Variantes (distinto código de color) dentro de la misma base (mismo código
     * de producto).
     */
    List<Producto> findByActivoTrueAndCodigoIgnoreCaseOrderByCodigoColorAscNombreAsc(String codigoBase);

    /** ¿Ya existe (mismo código, forma y color)? Excluye el id indicado. */
    @Query("""
            SELECT CASE WHEN COUNT(p) > 0 THEN true ELSE false END FROM Producto p
            WHERE LOWER(p.codigo) = LOWER(:codigo)
              AND LOWER(COALESCE(p.codigoForma, '')) = LOWER(:codigoForma)
              AND LOWER(COALESCE(p.codigoColor, '')) = LOWER(:codigoColor)
              AND p.id <> :id
            """)
    boolean existsVarianteCodigoColor(@Param("codigo") String codigo,
                                    @Param("codigoForma") String codigoForma,
                                    @Param("codigoColor") String codigoColor,
                                    @Param("id") Long id);
}
