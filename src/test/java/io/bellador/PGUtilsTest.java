/*
 * Unit tests for PGUtils.getNativeSQL, which rewrites SQL text: they check that aliases gain "as",
 * that order-by upper() arguments gain a ::text cast, and that each column in an "alter table ...
 * add" gets its own add. Other tests check logging to sql.log, rules loaded from a regex.json
 * placed first on the class path, thread isolation of stopOnMatch, and the containsInOrder helper.
 */
package io.bellador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.JUnitCore;

public class PGUtilsTest {

    /**
     * Gives each test a fresh directory that JUnit deletes once that test ends.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void selectGetsAsBeforeAliasesAndTextInUpper() {
        // A bare alias after a column or expression gains "as". Each upper() argument after "order
        // by" gains ::text, and "upper (aser)" loses its space.
        assertEquals("select name as char, frt as name, frt as date, asder as name from table order by upper(qqq::text), upper(aser::text), upper(wer::text) ",
            PGUtils.getNativeSQL("select name char, frt name, frt date, asder name from table order by upper(qqq), upper (aser), upper(wer) "));
        // A quoted literal followed by an alias is handled like a column, and the where clause is
        // left alone.
        assertEquals("select merchant_id, 'Top Level Company' as name from tb_merchants where merchant_id = -1",
            PGUtils.getNativeSQL("select merchant_id, 'Top Level Company' name from tb_merchants where merchant_id = -1"));
        assertEquals("select u.price as char, length(u.login) as name, u.created as date from users u order by upper(u.login::text)",
            PGUtils.getNativeSQL("select u.price char, length(u.login) name, u.created date from users u order by upper(u.login)"));
        assertEquals("select distinct a as char from t", PGUtils.getNativeSQL("select distinct a char from t"));
    }

    @Test
    public void alterTableAddGetsAnAddForEachColumn() {
        // Top-level commas between column definitions each get ", add ". The comma inside
        // numeric(31,10) stays because it sits within parentheses.
        assertEquals("alter table TB_RATES add RATE_ID numeric(10) not null, add RATE_CODE varchar(50) not null, add DESCRIPTION varchar(100), add RATE numeric(31,10)",
            PGUtils.getNativeSQL("alter table TB_RATES add RATE_ID numeric(10) not null,RATE_CODE varchar(50) not null,DESCRIPTION varchar(100),RATE numeric(31,10)"));
        assertEquals("alter table t add c1 numeric(10,2), add c2 varchar(5) not null",
            PGUtils.getNativeSQL("alter table t add c1 numeric(10,2), c2 varchar(5) not null"));
    }

    @Test
    public void otherStatementsStayAsTheyAre() {
        // These cases need no rewrite: an alias already written with "as", "alter" not followed by
        // "table", "drop" instead of "add", and the empty string.
        for (String sql : new String[] {
            "select name from t", "select a, name from t", "select distinct name from t", "select a as name from t",
            "select a, b from t order by name, date",
            "alter select name char, frt name, frt date, asder name from table",
            "create table test c1 numeric(10), c2 numeric(31,10)",
            "alter table TB_RATES drop RATE_ID numeric(10) not null,RATE_CODE varchar(50) not null,DESCRIPTION varchar(100),RATE numeric(31,10)",
            ""}) {
            assertEquals(sql, PGUtils.getNativeSQL(sql));
        }
    }

    @Test
    public void rewritesAreLoggedToSqlLog() throws Exception {
        // The nanoTime suffix makes the statement unique, so the contains checks below cannot
        // match another test's log line with the same text.
        String sql = "select a date from t" + System.nanoTime();
        String nativeSQL = PGUtils.getNativeSQL(sql);
        String unchanged = "create table t" + System.nanoTime();
        PGUtils.getNativeSQL(unchanged);
        String log = new String(Files.readAllBytes(Paths.get("sql.log")));
        assertTrue(log.contains(" - before: " + sql + System.lineSeparator()));
        assertTrue(log.contains(" - after: " + nativeSQL + System.lineSeparator()));
        // Unchanged statements must be logged exactly when the debug.sql system property is set,
        // and not otherwise.
        assertEquals(System.getProperty("debug.sql") != null, log.contains(" - Unchanged SQL: " + unchanged + System.lineSeparator()));
    }

    @Test
    public void sampleRunPasses() {
        // Runs the JUnit tests that PGUtils itself declares and requires that none of them fail.
        assertTrue(JUnitCore.runClasses(PGUtils.class).wasSuccessful());
    }

    @Test
    public void regexJsonEarlierOnTheClassPathReplacesTheShippedOne() throws Exception {
        File rules = folder.newFile("regex.json");
        Files.write(rules.toPath(), ("{\"1\": {\"startsWith\": \"create \", \"replacePattern\": \"numeric\", \"replacement\": \"decimal\"},"
            + " \"2\": {\"startsWith\": \"drop \", \"stopOnMatch\": true}, \"3\": {\"replacePattern\": \"table\", \"replacement\": \"TABLE\"}}").getBytes());
        URL[] classPath = {folder.getRoot().toURI().toURL(),
            PGUtils.class.getProtectionDomain().getCodeSource().getLocation(),
            Gson.class.getProtectionDomain().getCodeSource().getLocation()};
        // The parent is the platform loader, which cannot see application classes. The loader
        // therefore defines its own PGUtils with its own static state, and finds the temporary
        // regex.json before any copy in the other two locations.
        try (URLClassLoader loader = new URLClassLoader(classPath, ClassLoader.getPlatformClassLoader())) {
            Method getNativeSQL = loader.loadClass(PGUtils.class.getName()).getMethod("getNativeSQL", String.class);
            // Rule 1 applies because the statement starts with "create ", so numeric becomes
            // decimal. Rule 3 has no startsWith, so table becomes TABLE.
            assertEquals("create TABLE t (c decimal(10))", getNativeSQL.invoke(null, "create table t (c numeric(10))"));
            // Rule 2 matches and stops, so rule 3 never runs and "table" stays lowercase.
            assertEquals("drop table t", getNativeSQL.invoke(null, "drop table t"));
            // The replaced rule set has no alias rule, so no "as" is added here.
            assertEquals("select a name from t", getNativeSQL.invoke(null, "select a name from t"));
            // two threads at once: a stopOnMatch in one's translation must neither end nor prolong the other's
            Method rewrite = getNativeSQL.getDeclaringClass().getDeclaredMethod("getNativeSQL", String.class, String.class);
            rewrite.setAccessible(true);
            // Runs the drop translation on another thread while the main loop below runs the
            // create translation.
            Future<Boolean> drops = ForkJoinPool.commonPool().submit(() -> {
                boolean stopped = true;
                for (int i = 0; i < 100000; i++)
                    stopped &= "drop table t".equals(rewrite.invoke(null, "", "drop table t"));
                return stopped;
            });
            for (int i = 0; i < 100000; i++)
                assertEquals("create TABLE t (c decimal(10))", rewrite.invoke(null, "", "create table t (c numeric(10))"));
            assertTrue(drops.get());
        }
    }

    @Test
    public void containsInOrderNeedsTheGroupsInOrderAndAnyAlternative() {
        // The outer list is an ordered list of groups, and each inner list holds alternatives, any
        // one of which satisfies its group.
        ArrayList<ArrayList<String>> orderByUpper = new Gson().fromJson("[[\"order by\"], [\"upper(\", \"upper (\"]]", ArrayList.class);
        assertTrue(PGUtils.containsInOrder("select a from t order by upper (a)", orderByUpper));
        // This fails because the only upper( comes before "order by", so the second group never
        // follows the first.
        assertFalse(PGUtils.containsInOrder("select upper(a) from t order by a", orderByUpper));
    }
}
