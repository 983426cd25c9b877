/*
 * Html.fromHtml calls handleTag for every list tag renamed by overrideTags. The handler keeps a
 * stack of open lists with their next numbers, writes each ordered item's label into the text and
 * marks where the item starts. When the item closes, that mark becomes leading-margin spans, plus
 * a bullet span for unordered items, over the item's text.
 */
package com.zalvovo.alertable.utils.htmltags;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.BulletSpan;
import android.text.style.LeadingMarginSpan;

import org.xml.sax.XMLReader;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Renders the lists of commonmark's HTML for Html.fromHtml: bullets for ul, numbers for ol, or
 * letters (a., b., ...) for top-level ol items with setUsesAlphaListItems(true), each nested list
 * indented one step further. Run the HTML through overrideTags first, so that Html hands the list
 * tags to this handler instead of treating them itself.
 */
public class HtmlTagHandler implements Html.TagHandler {

    private static final String UNORDERED_LIST = "alertable_ul";
    private static final String ORDERED_LIST = "alertable_ol";
    private static final String LIST_ITEM = "alertable_li";
    private static final int INDENT_DP = 12;
    private static final int BULLET_GAP_DP = 8;

    private final Context context;
    private final TextPaint textPaint;
    /**
     * Parallel stacks, pushed and popped together: the innermost open list's tag and the number
     * its next item gets.
     */
    private final Deque<String> lists = new ArrayDeque<>();
    private final Deque<Integer> nextNumbers = new ArrayDeque<>();
    private boolean usesAlphaListItems;

    public HtmlTagHandler(Context context, TextPaint textPaint) {
        this.context = context;
        this.textPaint = textPaint;
    }

    public void setUsesAlphaListItems(boolean usesAlphaListItems) {
        this.usesAlphaListItems = usesAlphaListItems;
    }

    /**
     * Plain text replacement: "<ul" also catches opening tags that carry attributes, and closing
     * tags need their own replace because "</ul>" does not contain "<ul".
     */
    public static String overrideTags(String html) {
        return html.replace("<ul", "<" + UNORDERED_LIST).replace("</ul>", "</" + UNORDERED_LIST + ">")
                .replace("<ol", "<" + ORDERED_LIST).replace("</ol>", "</" + ORDERED_LIST + ">")
                .replace("<li", "<" + LIST_ITEM).replace("</li>", "</" + LIST_ITEM + ">");
    }

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (tag.equalsIgnoreCase(UNORDERED_LIST) || tag.equalsIgnoreCase(ORDERED_LIST)) {
            if (opening) {
                // Lower-cased so the equals check against the constant holds whatever case the
                // parser reports.
                lists.push(tag.toLowerCase());
                nextNumbers.push(1);
            } else {
                lists.pop();
                nextNumbers.pop();
            }
            endLine(output);
        } else if (tag.equalsIgnoreCase(LIST_ITEM)) {
            endLine(output);
            if (opening) {
                String prefix = "";
                if (ORDERED_LIST.equals(lists.peek())) {
                    // Replacing the top entry advances only the innermost list's count; outer
                    // lists keep theirs.
                    int number = nextNumbers.pop();
                    nextNumbers.push(number + 1);
                    prefix = itemLabel(number) + ". ";
                }
                int start = output.length();
                output.append(prefix);
                // A zero-length mark at the item's start, carrying its prefix, for the closing tag
                // to find.
                output.setSpan(new ListItem(prefix), start, start, Spannable.SPAN_MARK_MARK);
            } else {
                ListItem[] items = output.getSpans(0, output.length(), ListItem.class);
                // The last mark returned is taken as the item being closed; a closing li with no
                // open mark throws on the empty array.
                ListItem item = items[items.length - 1];
                int start = output.getSpanStart(item);
                output.removeSpan(item);
                int indent = dp(INDENT_DP);
                if (item.prefix.isEmpty()) {
                    // Unnumbered items get the fixed indent plus a bullet with an 8 dp gap.
                    output.setSpan(new LeadingMarginSpan.Standard(indent), start, output.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    output.setSpan(new BulletSpan(dp(BULLET_GAP_DP)), start, output.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    int prefixWidth = (int) Math.ceil(textPaint.measureText(item.prefix));
                    // The first line starts at the indent, where the label sits; wrapped lines
                    // start after the label's width so they line up with the item text, e.g. 12 dp
                    // at density 3 is 36 px, and a 20.3 px "1. " gives 36 + 21 = 57 px.
                    output.setSpan(new LeadingMarginSpan.Standard(indent, indent + prefixWidth), start, output.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
    }

    /** Letters for top-level items of alpha lists, numbers otherwise. */
    private String itemLabel(int number) {
        // lists.size() is 1 only inside a top-level list, so nested ordered lists keep numbers.
        if (usesAlphaListItems && lists.size() == 1) {
            StringBuilder letters = new StringBuilder();
            // Bijective base 26: 1 is "a", 26 is "z", 27 is "aa"; for 28, (27 % 26) gives "b",
            // then n = 27 / 26 = 1 gives "a", so "ab".
            for (int n = number; n > 0; n = (n - 1) / 26) {
                letters.insert(0, (char) ('a' + (n - 1) % 26));
            }
            return letters.toString();
        }
        return String.valueOf(number);
    }

    /** Ends the current line, dropping the space Html makes of the newline before a nested list. */
    private static void endLine(Editable output) {
        int end = output.length();
        // E.g. "First item " becomes "First item" and then gets a newline; nothing is appended to
        // empty output or after an existing newline.
        while (end > 0 && output.charAt(end - 1) == ' ') {
            end--;
        }
        output.delete(end, output.length());
        if (end > 0 && output.charAt(end - 1) != '\n') {
            output.append('\n');
        }
    }

    private int dp(int value) {
        // Truncates, e.g. 8 dp at density 2.75 gives 22 px.
        return (int) (value * context.getResources().getDisplayMetrics().density);
    }

    private static class ListItem {
        final String prefix;

        ListItem(String prefix) {
            this.prefix = prefix;
        }
    }
}
