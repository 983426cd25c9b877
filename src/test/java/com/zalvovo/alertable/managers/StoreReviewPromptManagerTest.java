/*
 * Drives StoreReviewPromptManager on a real activity, with both counters kept in PrefsManager. A
 * review dialog appears only once the interaction count reaches
 * SIGNIFICANT_INTERACTIONS_THRESHOLD, and each shown prompt sets the count back to zero. No dialog
 * appears after MAX_REVIEW_PROMPTS prompts.
 */
package com.zalvovo.alertable.managers;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class StoreReviewPromptManagerTest {

    private Activity activity;
    private StoreReviewPromptManager manager;

    @Before
    public void setUp() {
        // A fresh PrefsManager makes both the interaction and prompt counts start from what this
        // test sets.
        ReflectionHelpers.setStaticField(PrefsManager.class, "instance", null);
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        manager = StoreReviewPromptManager.getInstance(activity);
    }

    @Test
    public void asksOnlyFromTheThresholdOnAndAtMostThreeTimes() {
        // Threshold minus one is one short, so the prompt below must show no dialog.
        manager.incrementSignificantInteractionsBy(StoreReviewPromptManager.SIGNIFICANT_INTERACTIONS_THRESHOLD);
        manager.incrementSignificantInteractionsBy(-1);
        manager.promptForReview(activity);
        assertNull(ShadowDialog.getLatestDialog());

        // Round one reaches twice the threshold less one, since the earlier count was never
        // cleared. Later rounds start from zero and reach the threshold exactly, and rounds past
        // MAX_REVIEW_PROMPTS must show nothing.
        for (int prompt = 1; prompt <= 4; prompt++) {
            // Clearing the last dialog means a null result shows that this round opened none.
            ShadowDialog.reset();
            manager.incrementSignificantInteractionsBy(StoreReviewPromptManager.SIGNIFICANT_INTERACTIONS_THRESHOLD);
            manager.promptForReview(activity);
            if (prompt <= StoreReviewPromptManager.MAX_REVIEW_PROMPTS) {
                assertNotNull(ShadowDialog.getLatestDialog());
                assertEquals(0, PrefsManager.getInstance().getCountSignificantInteractions());
            } else {
                assertNull(ShadowDialog.getLatestDialog());
            }
        }
        assertEquals(StoreReviewPromptManager.MAX_REVIEW_PROMPTS, PrefsManager.getInstance().getCountReviewPrompts());
    }
}
