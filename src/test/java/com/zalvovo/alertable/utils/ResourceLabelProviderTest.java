/*
 * Checks that ResourceLabelProvider takes label texts from app resources. Each label pairs a key
 * with a localized text, an unknown key gives null, and the fr qualifier switches to French
 * strings.
 */
package com.zalvovo.alertable.utils;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ResourceLabelProviderTest {

    /**
     * A new provider is built on each call from the resources of the running test's configuration,
     * so the fr qualifier applies to it.
     */
    private static LabelProvider provider() {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        return new ResourceLabelProvider(resources);
    }

    @Test
    public void templatesComeFromResourcesByKey() {
        assertEquals("Home", provider().getLabelByKey("HOME").text);
        // In getLabels order, WORK is the second label.
        assertEquals("WORK", provider().getLabels().get(1).key);
        assertEquals("Work", provider().getLabels().get(1).text);
        assertNull(provider().getLabelByKey("NONE"));
    }

    @Test
    @Config(qualifiers = "fr")
    public void templatesAreInFrenchOnAFrenchDevice() {
        assertEquals("Maison", provider().getLabelByKey("HOME").text);
        assertEquals("École", provider().getLabelByKey("SCHOOL").text);
    }
}
