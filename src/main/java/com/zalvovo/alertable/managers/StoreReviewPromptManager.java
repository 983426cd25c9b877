package com.zalvovo.alertable.managers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.zalvovo.alertable.R;

/**
 * Counts significant interactions (opening alert details, sharing) in PrefsManager and, once the
 * count reaches the threshold, asks the user to review the app on its store page. Each prompt is
 * counted and restarts the interaction count; after MAX_REVIEW_PROMPTS prompts it asks no more.
 */
public class StoreReviewPromptManager {

    static final int SIGNIFICANT_INTERACTIONS_THRESHOLD = 20;
    static final int MAX_REVIEW_PROMPTS = 3;

    private static StoreReviewPromptManager instance;

    public static StoreReviewPromptManager getInstance(Context context) {
        if (instance == null)
            instance = new StoreReviewPromptManager();
        return instance;
    }

    public void incrementSignificantInteractionsBy(int delta) {
        PrefsManager.getInstance().incrementCountSignificantInteractionsByCount(delta);
    }

    public void promptForReview(Activity activity) {
        PrefsManager prefsManager = PrefsManager.getInstance();
        if (prefsManager.getCountSignificantInteractions() < SIGNIFICANT_INTERACTIONS_THRESHOLD
                || prefsManager.getCountReviewPrompts() >= MAX_REVIEW_PROMPTS) {
            return;
        }
        prefsManager.setCountReviewPrompts(prefsManager.getCountReviewPrompts() + 1);
        prefsManager.setCountSignificantInteractions(0);

        new AlertDialog.Builder(activity)
                .setTitle(R.string.review_prompt_title)
                .setMessage(R.string.review_prompt_message)
                .setPositiveButton(R.string.review_prompt_rate, (dialog, which) -> openStorePage(activity))
                .setNegativeButton(R.string.review_prompt_later, null)
                .show();
    }

    private static void openStorePage(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
    }
}
