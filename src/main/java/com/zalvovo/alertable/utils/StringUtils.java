package com.zalvovo.alertable.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.zalvovo.alertable.Globals;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.commonmark.node.Node;
import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

public class StringUtils {
    public static String capitalizeWords(String phrase) {
        StringBuilder capitalizedWords = new StringBuilder();
        // Splitting on single spaces gives empty words for runs of spaces. Each still adds a
        // space, so "a  b" becomes "A  B", and only the outer spaces are trimmed.
        for (String word : phrase.split(" ")) {

            // The "fr" check is an exact match. The listed particles are kept only when already
            // lowercase, e.g. "rivière du loup" becomes "Rivière du Loup".
            if (!word.isEmpty()) {
                // Do this in French because conjunctions are in place
                if (Globals.getPreferredLanguage().equals("fr")) {
                    // No capitalization
                    if (word.equals("de") || word.equals("du") || word.equals("le")
                            || word.equals("la") || word.equals("des")) {
                        capitalizedWords.append(word);

                        // Keep the l' or d' as is and capitalize the letter after the apostrophe
                    } else if (word.toLowerCase().startsWith("l'") || word.toLowerCase().startsWith("d'")) {
                        // The prefix test ignores case, e.g. "l'est" becomes "l'Est" and "D'arcy"
                        // becomes "D'Arcy".
                        capitalizedWords.append(word.substring(0,2));
                        capitalizedWords.append(word.substring(2,3).toUpperCase());
                        capitalizedWords.append(word.substring(3));

                    // Capitalize all other instances
                    } else {
                        capitalizedWords.append(word.substring(0, 1).toUpperCase() + word.substring(1));
                    }

                } else {   // All the other languages just capitalize the first letter of every word
                    capitalizedWords.append(word.substring(0, 1).toUpperCase() + word.substring(1));
                }
            }
            capitalizedWords.append(" ");
        }

        return capitalizedWords.toString().trim();
    }

    /**** Convert the first letter of a string to Upper-Case ***/
    public static String capitalizeFirstLetter(String s) {
        // Null and the empty string are returned as is.
        if(s != null && !s.isEmpty()) {
            s = s.substring(0, 1).toUpperCase() + s.substring(1);
        }
        return s;
    }

    /**** Strip trailing white space from a character sequence, using Character.isWhitespace
     *    so that white space other than plain spaces is handled too.  ***/
    public static CharSequence trimTrailingWhitespace(CharSequence source) {
        if(source == null) {
            return "";
        }

        int i = source.length();

        // loop back to the last non-whitespace character
        while(--i >= 0 && Character.isWhitespace(source.charAt(i))) {
        }

        // For "ab \t\n", i stops at 1 and "ab" is returned. All-whitespace input leaves i at -1
        // and gives "". Null input gives "" instead of null.
        return source.subSequence(0, i+1);
    }

    /************************** Helpers for localized resources **********************************/

    /** Helper method to get the resources for a specified locale, based on the given context
     *  but with the locale changed, instead of depending on the user's device locale.
     *
     * @param context application's base context
     * @param locale representing language
     * @return Resources associated with the locale
     */
    public static Resources getLocalizedResources(Context context, Locale locale) {
        Configuration conf = context.getResources().getConfiguration();
        // Copied so the caller's context configuration is not changed.
        conf = new Configuration(conf);
        conf.setLocale(locale);
        Context localizedContext = context.createConfigurationContext(conf);
        return localizedContext.getResources();
    }

    public static String getLocalizedString(Context context, Locale locale, int stringResource) {
        return getLocalizedResources(context, locale).getString(stringResource);
    }

    public static String getLocalizedString(Context context, String languageString, int stringResource) {
        Locale locale = new Locale(languageString);
        return getLocalizedString(context, locale, stringResource);
    }

    /********** Creates the proper Log tag for a class, up to 23 characters max for convenience ********/
    public static String getTAG(Class clazz) {
        if(clazz != null) {
            String base = "" + clazz.getSimpleName();
            // 23 characters is the tag length android.util.Log enforces on older API levels.
            int length = Math.min(base.length(), 23);
            return base.substring(0, length);
        }

        return "<no tag>";
    }

    // To use a string resource instead of a local label
    public static String getStringResource(Context context, String stringName) {
        int resourceId = context.getResources().getIdentifier(stringName, "string", context.getPackageName());
        // getIdentifier returns 0 when no such string exists. In that case the name itself is
        // returned.
        if(resourceId > 0) {    // Resource was found in ID system
            return context.getString(resourceId);
        } else {
            return stringName;
        }
    }

    /** Format the instructions text as a markdown list, turning lettered and roman-numbered items
     *  into nested numbered lists or splitting the text into bullet items, and render it to HTML. */
    public static String formatInstructions(String instructions) {
        String text;

        // Check for (a), (b), (c)
        if (Pattern.compile("(\\([a-h]\\) )").matcher(instructions).find()) {
            // Example: "(a) Go (b) Stay" becomes "1. Go 1. Stay". Roman sub-items like "(ii) " are
            // only converted in this branch.
            Matcher regexMatcher = Pattern.compile("(\\([a-h]\\) )").matcher(instructions);
            StringBuffer result = new StringBuffer();
            while (regexMatcher.find()) {
                regexMatcher.appendReplacement(result, "1. ");
            }
            regexMatcher.appendTail(result);

            instructions = result.toString();

            // Check the next level of sub-list denoting (i), (ii) or (iii) etc
            regexMatcher = Pattern.compile("(\\([ivx]+\\) )").matcher(instructions);
            result = new StringBuffer();
            while (regexMatcher.find()) {
                regexMatcher.appendReplacement(result, "    1. ");
            }

            regexMatcher.appendTail(result);
            text = result.toString();

        } else {
            String lhsWrappedInstructions;
            // A leading dash is dropped. Newline-and-dash runs become top-level bullets when the
            // text began with a dash, and indented bullets otherwise.
            lhsWrappedInstructions = instructions.startsWith("-") ? instructions.substring(1).replaceAll("[\\n]+[\\-]+(?<!\\w)", "\n- ")
                    : instructions.replaceAll("[\\n]+[\\-]+(?<!\\w)", "\n  - ");

            // A blank line also starts a new bullet.
            lhsWrappedInstructions = "- " + lhsWrappedInstructions.replace("\n\n", "\n- ");
            // A single capital letter followed by a period loses the period, e.g. "Plan B."
            // becomes "Plan B".
            lhsWrappedInstructions = lhsWrappedInstructions.replaceAll("(?<!\\w)([A-Z])\\.", "$1");

            // A sentence ending in "." or "!" and followed by a capital starts a bullet, e.g.
            // "Leave. Go north" becomes "Leave.\n- Go north".
            text = lhsWrappedInstructions.replaceAll("(?<=[\\.!])[\\s]+(?=[A-Z])", "\n- ");

            // Remove the indentation in front of bullet characters
            text = text.replaceAll("  \u2022", "\u2022");
        }

        //And render it with the markdown render
        Parser myParser = Parser.builder().build();
        Node document = myParser.parse(text);
        HtmlRenderer renderer = HtmlRenderer.builder().build();

        return renderer.render(document);
    }

    // abstracting contains functions
    public static Boolean stringContainsAny(String baseString, String[] matchStrings) {
        // An empty array returns false.
        for(String str : matchStrings){
            if(baseString.contains(str)) {
                return true;
            }
        }

        return false;
    }

    //Super simple helper to remove from a string a specified suffix
    public static String removeSuffix(String s, String suffix) {
        // Null inputs, or a suffix that does not match, return s unchanged.
        if (s != null && suffix != null && s.endsWith(suffix)) {
            return s.substring(0, s.length() - suffix.length());
        }
        return s;
    }

    //Super simple helper to remove from a string a set prefix
    public static String removePrefix(String s, String prefix) {
        if (s != null && prefix != null && s.startsWith(prefix)) {
            return s.substring(prefix.length());
        }
        return s;
    }
}
