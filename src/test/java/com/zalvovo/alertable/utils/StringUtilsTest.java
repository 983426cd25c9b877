package com.zalvovo.alertable.utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest {

    @Test
    public void letteredItemsBecomeNumberedListsWithRomanSubLists() {
        assertEquals("<ol>\n<li>Go inside:\n<ol>\n<li>close doors</li>\n<li>lock them</li>\n</ol>\n</li>\n<li>Listen</li>\n</ol>\n",
                StringUtils.formatInstructions("(a) Go inside:\n(i) close doors\n(ii) lock them\n(b) Listen"));
    }

    @Test
    public void otherTextBecomesBullets() {
        // Leading dash: every dashed line is a top-level bullet.
        assertEquals("<ul>\n<li>Boil water</li>\n<li>Stay tuned</li>\n</ul>\n", StringUtils.formatInstructions("- Boil water\n- Stay tuned"));
        // Dashed lines after plain text nest under it.
        assertEquals("<ul>\n<li>Boil water\n<ul>\n<li>for one minute</li>\n<li>then cool</li>\n</ul>\n</li>\n</ul>\n",
                StringUtils.formatInstructions("Boil water\n- for one minute\n- then cool"));
        // Sentences and blank lines split; a lone capital keeps no period.
        assertEquals("<ul>\n<li>Stay inside.</li>\n<li>Plan B Call 911!</li>\n<li>Line two</li>\n</ul>\n",
                StringUtils.formatInstructions("Stay inside. Plan B. Call 911!\n\nLine two"));
    }
}
