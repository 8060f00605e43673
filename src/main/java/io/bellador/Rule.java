/*
 * Holds one rewrite rule read from regex.json: optional prefix, suffix and ordered-substring
 * conditions, plus an optional regex and its replacement. The pattern is compiled once here, so a
 * bad regex fails while the rules are loading.
 */
package io.bellador;

import java.util.ArrayList;
import java.util.regex.Pattern;

class Rule {
    final String startsWith;
    final ArrayList<ArrayList<String>> containsInOrder;
    final String endsWith;
    public final Pattern replacePattern;
    final String replacement;
    final boolean stopOnMatch;

    Rule(String startsWith, Object containsInOrder, String endsWith, String replacePattern, String replacement, boolean stopOnMatch) {
        this.startsWith = startsWith;
        this.endsWith = endsWith;
        this.replacement = replacement;
        this.containsInOrder = (ArrayList<ArrayList<String>>) containsInOrder;
        this.replacePattern = replacePattern != null ? Pattern.compile(replacePattern) : null;
        this.stopOnMatch = stopOnMatch;
    }
}
