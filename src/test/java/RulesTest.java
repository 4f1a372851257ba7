/*
 * Checks the helpers the patches rest on, each test on its own. They cover how SQLStringParser
 * fills placeholders and maps words per database, how resource paths and list strings are handled,
 * and that metadata lookups give back their pooled connection. They also check what Patch41b and
 * Patch30c write. Some tests change conf/db.properties or the template files on the classpath and
 * verify them by reading the files back.
 */
import com.websina.persistence.ConnectionPool;
import com.websina.persistence.SQLProc;
import com.websina.persistence.SQLStringParser;
import com.websina.util.FileUtil;
import com.websina.util.ResourceFile;
import com.websina.util.StringUtil;

import org.junit.Test;

import java.io.File;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The rules the patches rest on: statements, lists, and the files the upgrade rewrites.
 */
public class RulesTest extends UpgradeTestCase
{
    @Test
    public void placeholdersAreFilledAsLiterals() throws Exception
    {
        SQLProc proc = SQLStringParser.make("UPDATE t SET a=?, b=?, c=?, ts=SET_DATE? WHERE d=?");
        proc.setString(1, "it's");
        proc.setString(2, null);
        proc.setInt(3, 7);
        proc.setTimestamp(4, Timestamp.valueOf("2006-01-01 12:00:00.5"));
        proc.setString(5, "x");

        // Strings are quoted with inner quotes doubled, null becomes NULL and the int stays bare.
        // The timestamp after SET_DATE is quoted with its half second dropped.
        assertEquals("UPDATE t SET a='it''s', b=NULL, c=7, ts='2006-01-01 12:00:00' WHERE d='x'",
            proc.getSqlString());
    }

    @Test
    public void wordsAreMappedForThisDatabaseOnly() throws Exception
    {
        String path = ResourceFile.getPath("conf/db.properties");
        // The lines of conf/db.properties are copied, two mappings are appended, and the file is
        // written back in place.
        List lines = new ArrayList(Arrays.asList(FileUtil.copyFileToTextArray(path, null)));
        lines.add("mysql.LONGTEXT=MEDIUMTEXT");
        lines.add("oracle.TEXT=CLOB");
        FileUtil.copyTextArrayToFile((String[]) lines.toArray(new String[0]), path, null);

        // Only the mysql line applies, so the pool's database here is mysql. TEXT stays because
        // the oracle line does not apply, and LONGTEXT2 is untouched because only the whole word
        // LONGTEXT is mapped.
        assertEquals("alter table t add a MEDIUMTEXT, add b TEXT, add c LONGTEXT2",
            SQLStringParser.make("alter table t add a LONGTEXT, add b TEXT, add c LONGTEXT2").getRawString());
    }

    @Test
    public void resourcePathsKeepAPlusSign() throws Exception
    {
        // A file named c++.sql is made beside old_layout.sql and removed when the JVM exits.
        File file = new File(new File(ResourceFile.getPath("old_layout.sql")).getParentFile(), "c++.sql");
        file.createNewFile();
        file.deleteOnExit();

        // ResourceFile decodes through a URI, which keeps the plus sign, where form decoding would
        // turn it into a space.
        assertEquals(file.getPath(), ResourceFile.getPath("c++.sql"));
    }

    @Test
    public void metadataLookupsGiveTheirConnectionBack() throws Exception
    {
        execute("CREATE TABLE bz_trail (trail_id INT, entry_id INT)", "CREATE INDEX bz1 ON bz_trail (entry_id)");
        ConnectionPool pool = ConnectionPool.getPool("bugzero");
        // Checking a connection out and back in makes it the last free one, which checkout hands
        // out next.
        Connection con = pool.checkout();
        pool.checkin(con);

        assertArrayEquals(new String[] {"bz1"}, Patch.getIndex("bz_trail", "entry_id"));
        // Getting the same object back shows getIndex checked it in, and its auto-commit is still
        // off.
        assertSame(con, pool.checkout());
        assertFalse(con.getAutoCommit());
        pool.checkin(con);
        // bz_entry does not exist here; only the return of the connection is checked, not the
        // result.
        Patch.getCrossReference("bz_entry", "bz_trail", "entry_id");
        assertSame(con, pool.checkout());
        assertFalse(con.getAutoCommit());
        pool.checkin(con);
    }

    @Test
    public void listsAreSplitAndJoined()
    {
        // Items are trimmed, and the empty one between two commas is dropped.
        assertEquals(Arrays.asList("1.0", "2.0", "3"), StringUtil.makeList(" 1.0, 2.0,,3 "));
        assertTrue(StringUtil.makeList(null).isEmpty());
        // Each character of the delimiter string splits, so semicolon, comma and space all
        // separate, and the trailing comma adds nothing.
        assertEquals(Arrays.asList("a@x.org", "b@x.org"), StringUtil.makeList("a@x.org; b@x.org,", ";, "));
        assertArrayEquals(new String[] {"core", "ui"}, StringUtil.makeArray("core|ui", '|'));
        assertEquals("a,b", StringUtil.makeString(StringUtil.makeArray("a, b")));
        // A null list gives an empty array, which makeString turns into null.
        assertNull(StringUtil.makeString(StringUtil.makeArray(null)));
        assertEquals("entryId, entryId", StringUtil.replace("issueId, issueId", "issueId", "entryId"));
    }

    @Test
    public void patch41bAppendsTheMappingsOnce() throws Exception
    {
        execute("CREATE TABLE person (person_id INT)",
                "CREATE TABLE project (project_id VARCHAR(50))",
                "INSERT INTO project VALUES ('bz')",
                "CREATE TABLE bz_trail (trail_id INT)");

        upgrade("Patch41b");
        // Dropping notes makes the second run add it again.
        execute("ALTER TABLE bz_trail DROP COLUMN notes");
        upgrade("Patch41b");

        assertTrue(columns("bz_trail").contains("notes"));
        List lines = Arrays.asList(FileUtil.copyFileToTextArray(ResourceFile.getPath("conf/db.properties"), null));
        // as400.SUBSTRING must directly follow the last db2.SUBSTRING line. The first and last
        // index of oracle.SUBSTRING=SUBSTRB must match, so the mappings were appended only once.
        assertEquals(1, lines.indexOf("as400.SUBSTRING=SUBSTR") - lines.lastIndexOf("db2.SUBSTRING=SUBSTR"));
        assertEquals(lines.indexOf("oracle.SUBSTRING=SUBSTRB"), lines.lastIndexOf("oracle.SUBSTRING=SUBSTRB"));
        assertTrue(lines.contains("oracle.COALESCE=NVL"));
    }

    @Test
    public void patch30cRewritesIssueIdInTheTemplates() throws Exception
    {
        execute("CREATE TABLE person (person_id INT)",
                "CREATE TABLE project (project_id VARCHAR(50), email_subject VARCHAR(255), email_body TEXT)",
                "INSERT INTO project VALUES ('bz', 'issueId changed', 'See issueId: issue_type')",
                "CREATE TABLE bz_query (query_id INT, show_columns VARCHAR(255), sort_order VARCHAR(50))",
                "INSERT INTO bz_query VALUES (1, 'issueId,project_area', 'issue_id')",
                "CREATE TABLE bz_filter (query_id INT, filter_name VARCHAR(200))",
                "INSERT INTO bz_filter VALUES (1, 'issue.issue_type')");

        upgrade("Patch30c");

        for (String name : new String[] {"email_subject", "email_body"})
        {
            String text = String.join("\n", FileUtil.copyFileToTextArray(ResourceFile.getPath("template/" + name), null));
            assertTrue(text, text.contains("entryId") && !text.contains("issueId"));
        }
        // issueId becomes entryId in both columns, and issue_type becomes category.
        assertEquals(Arrays.asList("entryId changed|See entryId: category"),
            select("select concat_ws('|', email_subject, email_body) from project"));
        // project_area becomes assignable, and the sort column issue_id becomes entry_id.
        assertEquals(Arrays.asList("entryId,assignable|entry_id"),
            select("select concat_ws('|', show_columns, sort_order) from bz_query"));
        // Only the part after issue. is renamed.
        assertEquals(Arrays.asList("issue.category"), select("select filter_name from bz_filter"));
    }
}
