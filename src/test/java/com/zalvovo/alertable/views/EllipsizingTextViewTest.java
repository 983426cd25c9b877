/*
 * Checks that EllipsizingTextView.isEllipsized answers before any layout: six lines of text are
 * cut at five max lines and not at six.
 */
package com.zalvovo.alertable.views;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EllipsizingTextViewTest {

    @Test
    public void tellsBeforeLayoutWhetherTheTextIsCutAtMaxLines() {
        EllipsizingTextView view = new EllipsizingTextView(RuntimeEnvironment.getApplication(), null);
        view.setText("one\ntwo\nthree\nfour\nfive\nsix");
        view.setMaxLines(5);
        assertTrue(view.isEllipsized());
        view.setMaxLines(6);
        assertFalse(view.isEllipsized());
    }
}
