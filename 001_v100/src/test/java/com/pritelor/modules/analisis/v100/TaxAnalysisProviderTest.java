/*
 * Checks that the provider's createView returns a TaxFormsPane. It also checks that the pane's
 * first combo box lists a company saved beforehand through the repository. The expected Company is
 * built from the same identification and name that were saved.
 */
package com.pritelor.modules.analisis.v100;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.pritelor.testsupport.FxTestSupport;
import com.pritelor.taxengine.modules.sri.extractor.SriCompanyRepository;

import javafx.scene.control.ComboBox;

import org.junit.jupiter.api.Test;

class TaxAnalysisProviderTest extends FxTestSupport {
    @Test
    void createViewShowsTheFormsPaneWithTheActiveCompanies() throws Exception {
        new SriCompanyRepository().save("0991234567001", "Comercial Andina S.A.", null);
        TaxAnalysisProvider provider = new TaxAnalysisProvider();
        TaxFormsPane pane = show(() -> assertInstanceOf(TaxFormsPane.class, provider.createView(stage)));
        ComboBox<SriCompanyRepository.Company> companies = FxTestSupport.<ComboBox<SriCompanyRepository.Company>>all(pane, ".combo-box").get(0);
        assertEquals(new SriCompanyRepository.Company("0991234567001", "Comercial Andina S.A."), companies.getItems().get(0));
    }
}
