/*
 * Stores ConfiguracionGiftCard entities with only the standard JPA operations and no custom
 * queries.
 */
package com.velrifen.velrifen.repository.giftcard;

import com.velrifen.velrifen.model.giftcard.ConfiguracionGiftCard;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ConfiguracionGiftCardRepository extends JpaRepository<ConfiguracionGiftCard, Long> {
}
