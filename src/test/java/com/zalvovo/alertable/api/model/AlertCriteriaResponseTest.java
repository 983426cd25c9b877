/*
 * Checks that AlertCriteria.matches needs both the event code and the issuer to agree, and
 * compares each without regard to letter case.
 */
package com.zalvovo.alertable.api.model;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AlertCriteriaResponseTest {

    @Test
    public void criteriaMatchTheEventCodeAndTheIssuer() {
        AlertCriteriaResponse.AlertCriteria criteria = new AlertCriteriaResponse.AlertCriteria();
        criteria.code = "tornado";
        criteria.author = "Environment and Climate Change Canada";
        // Both arguments differ in case from the stored values, so this pass shows neither
        // comparison is case-sensitive.
        assertTrue(criteria.matches("Tornado", "environment and climate change canada"));
        // Each of these two cases changes one field only, so each failure ties to one condition.
        assertFalse(criteria.matches("tornado", "Province of Alberta"));
        assertFalse(criteria.matches("heat", "Environment and Climate Change Canada"));
    }
}
