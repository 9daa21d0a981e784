/*
 * Spring Data JPA repository that adds nothing to the inherited CRUD operations on SyncCursor
 * rows, which are keyed by a String id.
 */
package com.velrifen.velrifen.sync.repo;

import com.velrifen.velrifen.sync.model.SyncCursor;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SyncCursorRepository extends JpaRepository<SyncCursor, String> {
}
