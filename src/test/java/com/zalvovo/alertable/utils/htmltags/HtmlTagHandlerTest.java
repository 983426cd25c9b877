/*
 * Renders Markdown to HTML with commonmark, rewrites list tags through
 * HtmlTagHandler.overrideTags, then builds a Spanned with Html.fromHtml and the handler. The tests
 * check the text and spans of bullet and ordered lists, with numbers or letters as the alpha flag
 * picks.
 */
package com.zalvovo.alertable.utils.htmltags;

import android.text.Html;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.BulletSpan;
import android.text.style.LeadingMarginSpan;

import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HtmlTagHandlerTest {

    private static Spanned render(String markdown, boolean alpha) {
        String html = HtmlRenderer.builder().build().render(Parser.builder().build().parse(markdown));
        HtmlTagHandler handler = new HtmlTagHandler(RuntimeEnvironment.getApplication(), new TextPaint());
        handler.setUsesAlphaListItems(alpha);
        return Html.fromHtml(HtmlTagHandler.overrideTags(html), null, handler);
    }

    @Test
    public void bulletItemsGetABulletEach() {
        Spanned text = render("- go\n- stay", false);
        assertEquals("go\nstay\n", text.toString());
        assertEquals(2, text.getSpans(0, text.length(), BulletSpan.class).length);
    }

    @Test
    public void orderedItemsAreNumberedOrLetteredWithAHangingIndent() {
        // Both items are written as 1. yet show as 1. and 2., so the number comes from the item's
        // position.
        assertEquals("1. go\n2. stay\n", render("1. go\n1. stay", false).toString());
        Spanned text = render("1. go\n1. stay", true);
        assertEquals("a. go\nb. stay\n", text.toString());
        LeadingMarginSpan margin = text.getSpans(0, 1, LeadingMarginSpan.class)[0];
        // The first line's margin is smaller than that of the following lines, a hanging indent
        // that sets wrapped lines past the a. label.
        assertTrue(margin.getLeadingMargin(false) > margin.getLeadingMargin(true));
    }

    @Test
    public void nestedItemsOfALetteredListAreNumbered() {
        // Four spaces nest now and fast under go, and they are numbered 1 and 2. The outer list
        // then carries on at b.
        assertEquals("a. go\n1. now\n2. fast\nb. stay\n", render("1. go\n    1. now\n    1. fast\n1. stay", true).toString());
    }
}
