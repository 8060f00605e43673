/*
 * Rewrites SQL strings using a tree of text rules loaded once from the classpath resource
 * regex.json, and logs each rewrite to sql.log. A rule's children are the ids that extend its id
 * by exactly one character. getNativeSQL tries the one-character ids first and descends into a
 * rule's children only after that rule matched. A per-thread flag set by matching rules can end
 * the walk early.
 */
package io.bellador;

import com.google.gson.Gson;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;

import org.junit.Test;

public class PGUtils {

    /**
     * The TreeMap keeps ids sorted, so siblings are tried in lexicographic order, e.g. "1" before
     * "2" before "A".
     */
    private static Map<String, Rule> rules = new TreeMap<>();
    /**
     * Only the presence of the debug.sql system property matters; when set, unchanged statements
     * are logged too.
     */
    private static boolean debug = System.getProperty("debug.sql") != null;
    private static final PrintStream out;
    /**
     * Holds the stopOnMatch value of the last matching rule for this thread; it is not cleared
     * when a child returns, so a child that set true makes each ancestor call return at once.
     */
    private static final ThreadLocal<Boolean> stopOnMatch = ThreadLocal.withInitial(() -> false);

    static {
        // Failing to open the log, or to find, read or parse the rules, becomes an
        // ExceptionInInitializerError, which leaves the class unusable.
        try {
            out = new PrintStream(new FileOutputStream("sql.log"));
            loadRules();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    static void loadRules() throws FileNotFoundException {
        InputStream inputStream = PGUtils.class.getClassLoader().getResourceAsStream("regex.json");
        Reader reader = new InputStreamReader(inputStream);
        Gson gson = new Gson();
        // Gson turns JSON objects into maps, arrays into ArrayLists and true/false into Boolean,
        // which matches the casts passed to Rule.
        Map<String, Map> raw_rules = gson.fromJson(reader, Map.class);
        for (Map.Entry<String, Map> entry: raw_rules.entrySet()) {
            String k = entry.getKey();
            Map v = entry.getValue();
            rules.put(k, new Rule(
                (String) v.get("startsWith"),
                v.get("containsInOrder"),
                (String) v.get("endsWith"),
                (String) v.get("replacePattern"),
                (String) v.get("replacement"),
                (Boolean) v.getOrDefault("stopOnMatch", false)
            ));
        }
    }

    /**
     * Each group is a list of alternatives, and the first alternative in list order found after
     * the previous match position satisfies the group. For "alter table t add c numeric(10)" with
     * [["drop","add"],["numeric"]], "add" is found at 14 and "numeric" is then searched from 15.
     * An empty outer list returns true.
     */
    static boolean containsInOrder(String sql, ArrayList<ArrayList<String>> substrings) {
        int pos = -1;
        for (int s = 0; s < substrings.size(); s++) {
            List<String> seq = substrings.get(s);
            int start = pos + 1;
            for (int j = 0; j < seq.size(); j++) {
                pos = sql.indexOf(seq.get(j), start);
                if (pos != -1)
                    break;
            }
            if (pos == -1)
                return false;
        }
        return true;
    }

    /**
     * Starts the walk from the empty prefix and logs a before/after pair with a shared timestamp
     * whenever the text changed.
     */
    public static String getNativeSQL(String sql) {
        String nativeSQL = getNativeSQL("", sql);
        String ts = Instant.now().toString();
        if (!sql.equals(nativeSQL)) {
            out.printf("%s - before: %s%n ", ts, sql);
            out.printf("%s - after: %s%n ", ts, nativeSQL);
        } else if (debug) {
            out.printf("%s - Unchanged SQL: %s%n", ts, sql);
        }
        return nativeSQL;
    }

    // Applies the rules whose id is the prefix plus one character, then recurses into their children.
    static String getNativeSQL(String prefix, String sql) {
        Iterator<Map.Entry<String, Rule>> iteration = rules.entrySet().iterator();
        for (int j = 0; j < rules.size(); j++) {
            Map.Entry<String, Rule> entry = iteration.next();
            String id = entry.getKey();

            // Keeps only direct children of prefix: with prefix "1", id "12" is tried while "2"
            // and "123" are skipped.
            if (!id.startsWith(prefix) || id.length() != prefix.length()+1) {
                continue;
            }

            Rule rule = entry.getValue();

            // A null condition counts as satisfied, so a rule with no conditions matches every
            // statement.
            if (   (rule.startsWith == null || sql.startsWith(rule.startsWith))
                && (rule.endsWith == null || sql.endsWith(rule.endsWith))
                && (rule.containsInOrder == null || containsInOrder(sql, rule.containsInOrder))
            ) {
                boolean isMatchingRule = true;
                if (rule.replacePattern != null) {
                    Matcher matcher = rule.replacePattern.matcher(sql);
                    // A pattern that is found without a replacement makes the rule not match, so
                    // it acts as an exclusion. A pattern that is not found leaves the rule
                    // matching with sql unchanged.
                    if (matcher.find()) {
                        if (rule.replacement != null) {
                            sql = matcher.replaceAll(rule.replacement);
                        } else {
                            isMatchingRule = false;
                        }
                    }
                }
                if (isMatchingRule) {
                    // Children see the rewritten sql, and the flag is read again after the
                    // recursion because a child may have set it.
                    stopOnMatch.set(rule.stopOnMatch);
                    if (!stopOnMatch.get()) {
                        sql = getNativeSQL(id, sql);
                    }
                    if (stopOnMatch.get()) {
                        return sql;
                    }
                }
            }
        }
        return sql;
    }

    /**
     * Each call also writes its rewrite to sql.log.
     */
    @Test
    public void test2() {
        System.out.println(getNativeSQL("select name char, frt name, frt date, asder name from table order by upper(qqq), upper (aser), upper(wer) "));
        System.out.println(getNativeSQL("alter select name char, frt name, frt date, asder name from table"));
        System.out.println(getNativeSQL("create table test c1 numeric(10), c2 numeric(31,10)"));
        System.out.println(getNativeSQL("select merchant_id, 'Top Level Company' name from tb_merchants where merchant_id = -1"));
        System.out.println(getNativeSQL("alter table TB_RATES add RATE_ID numeric(10) not null,RATE_CODE varchar(50) not null,DESCRIPTION varchar(100),RATE numeric(31,10)"));
        System.out.println(getNativeSQL("alter table TB_RATES drop RATE_ID numeric(10) not null,RATE_CODE varchar(50) not null,DESCRIPTION varchar(100),RATE numeric(31,10)"));
    }
}
