/*
 * Shows the tax utilities hub and checks that it has five cards and that pressing "Abrir" on each
 * card is refused with an alert that names the card's licence code, while the hub's top area stays
 * empty.
 */
package com.pritelor.modules.analisis.v100;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pritelor.testsupport.FxTestSupport;

import java.util.List;

import javafx.scene.Parent;
import javafx.scene.control.ButtonType;
import javafx.scene.layout.BorderPane;

import org.junit.jupiter.api.Test;

class TaxUtilitiesProviderTest extends FxTestSupport {
    @Test
    void hubShowsFiveCardsAndEachOpenIsRefusedNamingItsLicenceCode() throws Exception {
        TaxUtilitiesProvider provider = new TaxUtilitiesProvider();
        BorderPane hub = show(() -> (BorderPane) provider.createView(stage));
        List<Parent> cards = all(hub, ".module-card");
        assertEquals(5, cards.size());
        // Licence codes in the order the cards appear in the scene graph; two of the five cards
        // share UTIL_TRIB_OTROS_ANEXOS.
        List<String> codes = List.of("ANALISIS_103_104", "UTIL_TRIB_OTROS_ANEXOS", "UTIL_TRIB_OTROS_ANEXOS", "ANALISIS_103_104", "ANALISIS_103_104");
        for (int i = 0; i < cards.size(); i++) {
            fire(button(cards.get(i), "Abrir"));
            String message = answer(ButtonType.OK);
            assertTrue(message.contains("no autoriza " + codes.get(i) + " o está fuera de vigencia"), message);
        }
        // None of the five refusals puts anything into the hub's top area.
        assertEquals(null, hub.getTop());
        provider.dispose();
    }
}
