/*
 * Runs the whole upgrade or single patches against a test database and checks both the printed
 * output and the resulting tables. Some tests start from loadOldLayout with its sample data; the
 * others build only the tables one patch reads. A dropped table is checked by its column set
 * coming back empty. Rows are compared as joined strings, so a changed order or value shows in the
 * assertion message.
 */
import com.websina.persistence.DBException;
import com.websina.security.MD5;

import org.junit.Test;

import java.util.Arrays;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class UpgradeTest extends UpgradeTestCase
{
    @Test
    public void fullUpgradeReachesTheCurrentLayoutWithTheData() throws Exception
    {
        loadOldLayout();

        // Without a name, every patch runs and the printed output is returned.
        String out = upgrade();

        // 6.6 is the version in VersionUID, and no line of the output may contain ERROR.
        assertTrue(out, out.trim().contains("Your database schema is patched to 6.6"));
        assertTrue(out, !out.contains("ERROR"));
        assertHasColumns("fieldset", "project_id", "field_name", "item", "item_order", "p2_field", "fhidden");
        assertHasColumns("fieldname", "field_type", "params");
        assertHasColumns("bz_entry", "synopsis", "author", "ts", "field_0", "field_60", "locked");
        assertHasColumns("bz_trail", "entry_id", "category", "detail", "notes", "audit_1", "audit_60");
        assertHasColumns("assignment", "project_id", "field", "item", "assignee");
        assertHasColumns("accesscode", "access_role", "role_type");
        assertHasColumns("person", "salt", "euid", "ts", "failed_logins");
        assertHasColumns("project", "report_fields", "default_show_columns", "flag0");
        assertHasColumns("reminder", "sdt", "cdt", "repeatable", "repeatable_flag");
        assertHasColumns("bz_rmdts", "name", "entry_id", "ts");
        // These tables only need to exist.
        for (String table : new String[] {"holiday", "crosslink", "emailtemplate", "mailbox", "bz_trigger"})
            assertTrue(table, !columns(table).isEmpty());
        // bz_issue is gone once its rows live in bz_entry.
        assertTrue(columns("bz_issue").isEmpty());

        assertEquals(Arrays.asList("developer", "tester"), select("select name from groupcode order by name"));

        // issues are entries, their versions and areas fields
        assertEquals(Arrays.asList("1|Crash on start|core|2.0|beta|linux|null|docs|alice|2005-03-01 10:00:00",
                                   "2|Slow page|ui|1.0|null|windows|null|null|bob|2005-04-02 09:30:00"),
            select("select concat_ws('|', entry_id, synopsis, field_0, field_1, coalesce(field_2, 'null'),"
                   + " field_3, coalesce(field_4, 'null'), coalesce(field_5, 'null'), author, ts)"
                   + " from bz_entry order by entry_id"));
        // the project's lists are fieldset items
        assertEquals(Arrays.asList("-6:p1", "-6:p2", "-5:high", "-5:low", "-4:bug", "-4:feature", "-3:open",
                                   "-3:closed", "0:core", "0:ui", "1:1.0", "1:2.0", "2:beta", "3:linux",
                                   "3:windows", "5:docs"),
            select("select concat(field_name, ':', item) from fieldset where project_id='bz'"
                   + " order by field_name, item_order"));
        // Each trail row keeps its entry, category, state and text, in trail_id order.
        assertEquals(Arrays.asList("1|bug|open|It crashes", "1|bug|closed|Fixed it", "2|feature|open|Too slow"),
            select("select concat_ws('|', entry_id, category, state, detail) from bz_trail order by trail_id"));
        // Plain passwords are stored as their MD5 hash.
        assertEquals(Arrays.asList(MD5.hash("secret"), MD5.hash("pw2")),
            select("select password from person order by person_id"));
        // Each assignable item of bz on field 0 has one assignee row.
        assertEquals(Arrays.asList("bz|0|core|alice", "bz|0|ui|bob"),
            select("select concat_ws('|', project_id, field, item, assignee) from assignment order by item"));
        assertEquals(Arrays.asList("1|admin", "2|user"),
            select("select concat_ws('|', person_id, access_code) from accesscode order by person_id"));
        // show_columns names are field ids, unknown names kept; a null list stays null
        assertEquals(Arrays.asList("entryId,synopsis,-4,-3,0", null),
            select("select show_columns from bz_query order by query_id"));
        // Filter names keep their issue. prefix, so issue.field_0 sorts before issue.state.
        assertEquals(Arrays.asList("issue.field_0", "issue.state"),
            select("select filter_name from bz_filter order by filter_name"));
        // SEQUENCE ends with the single name bz_entry_seq.
        assertEquals(Arrays.asList("bz_entry_seq"), select("select SEQ_NAME from SEQUENCE"));
    }

    @Test
    public void patch20StopsBeforeDroppingListsItCouldNotRead() throws Exception
    {
        loadOldLayout();
        // Without environment2 the project lists cannot be read, so Patch20 must stop.
        execute("ALTER TABLE project DROP COLUMN environment2");

        try
        {
            upgrade();
            // Reached only if upgrade returned without the DBException.
            fail("the project lists could not be read");
        }
        catch (DBException expected) {}

        // The old list columns are still there, so nothing was dropped.
        assertHasColumns("project", "project_version", "environment");
    }

    @Test
    public void aProjectThatFailsKeepsItsOldData() throws Exception
    {
        // Patch26: the lists of qa cannot all be added, so no project loses its list columns
        execute("CREATE TABLE person (person_id INT)",
                "CREATE TABLE project (project_id VARCHAR(50), issue_type VARCHAR(255), severity VARCHAR(255),"
                + " priority VARCHAR(255), state VARCHAR(255))",
                "INSERT INTO project VALUES ('bz', 'bug', 'high', 'p1', 'open'), ('qa', 'bug,bug', 'high', 'p1', 'open')",
                "CREATE TABLE fieldset (project_id VARCHAR(50), field_name INT, item VARCHAR(255), item_order INT,"
                + " PRIMARY KEY (project_id, field_name, item))");
        // qa's issue_type holds bug twice, which the fieldset key (project_id, field_name, item)
        // rejects.
        upgrade("Patch26");
        // bz keeps its list columns too, because one failing project stops the drop for every
        // project.
        assertHasColumns("project", "issue_type", "severity", "priority", "state");

        // Patch30: the entry table of qa cannot be filled, so its issues and trail stay as they are
        StringBuffer fields = new StringBuffer();
        // Gives bz_issue the columns field_1 to field_12, all VARCHAR(255); qa_issue gets none of
        // them.
        for (int i = 1; i <= 12; i++)
            fields.append(", field_").append(i).append(" VARCHAR(255)");
        String trail = " (trail_id INT, issue_id INT, issue_type VARCHAR(50), severity VARCHAR(50),"
            + " priority VARCHAR(50), state VARCHAR(50), author VARCHAR(50), responsible VARCHAR(50),"
            + " issue_description TEXT, ts TIMESTAMP, cc_mail VARCHAR(255))";
        execute("CREATE TABLE bz_issue (issue_id INT, synopsis VARCHAR(255), project_area VARCHAR(200)" + fields + ")",
                "INSERT INTO bz_issue (issue_id, synopsis, project_area) VALUES (1, 'Crash', 'core')",
                "CREATE TABLE bz_trail" + trail,
                "CREATE TABLE qa_issue (issue_id INT, synopsis VARCHAR(255), project_area VARCHAR(200))",
                "INSERT INTO qa_issue VALUES (1, 'Kept', 'core')",
                "CREATE TABLE qa_trail" + trail,
                "CREATE TABLE SEQUENCE (SEQ_NAME VARCHAR(50))",
                "CREATE TABLE fieldname (field_name INT, field_label VARCHAR(50))");
        upgrade("Patch30");
        // bz's issue moved, with issue_id becoming entry_id and project_area becoming assignable.
        assertEquals(Arrays.asList("1|Crash|core"), select("select concat_ws('|', entry_id, synopsis, assignable) from bz_entry"));
        assertTrue(columns("bz_issue").isEmpty());
        // qa's issue and its trail table are left as they were.
        assertEquals(Arrays.asList("Kept"), select("select synopsis from qa_issue"));
        assertHasColumns("qa_trail", "issue_id");
    }

    @Test
    public void patch40dDropsEachProjectsOwnUnusedFields() throws Exception
    {
        execute("CREATE TABLE person (person_id INT)",
                "CREATE TABLE project (project_id VARCHAR(50))",
                "INSERT INTO project VALUES ('bz'), ('qa')",
                "CREATE TABLE fieldset (project_id VARCHAR(50), field_name INT, item VARCHAR(255), item_order INT)",
                "INSERT INTO fieldset VALUES ('bz', 5, 'a', 0), ('qa', 6, 'b', 0)",
                "CREATE TABLE fieldname (project_id VARCHAR(50), field_name INT)",
                "INSERT INTO fieldname VALUES ('bz', 5), ('bz', 6), ('qa', 5), ('qa', 6)");

        upgrade("Patch40d");

        // Each project keeps only the field names its own fieldset uses. bz uses 5 and qa uses 6,
        // so bz:6 and qa:5 are dropped even though the other project uses them.
        assertEquals(Arrays.asList("bz:5", "qa:6"),
            select("select concat(project_id, ':', field_name) from fieldname order by 1"));
    }

    @Test
    public void secondRunFindsNothingToDo() throws Exception
    {
        loadOldLayout();
        upgrade();

        String out = upgrade();

        // A second full run finds nothing left and reports the layout as up to date.
        assertTrue(out, out.contains("Your database schema seems up to date for 6.6"));
    }

    @Test
    public void emptyDatabaseHasNothingToUpgrade() throws Exception
    {
        // Without loadOldLayout the database has no tables.
        String out = upgrade();

        assertTrue(out, out.contains("It seems there is nothing to upgrade, no tables exist"));
    }

    @Test
    public void runsOnePatchByName() throws Exception
    {
        loadOldLayout();

        // Only Patch40 runs: passwords are hashed, and fieldset, which a full upgrade creates, is
        // still missing.
        upgrade("Patch40");

        assertEquals(Arrays.asList(MD5.hash("secret"), MD5.hash("pw2")),
            select("select password from person order by person_id"));
        assertTrue(columns("fieldset").isEmpty());
        // An unknown name is reported in the output.
        assertTrue(upgrade("Patch99").contains("No such a patch is available: Patch99"));
    }

    @Test
    public void patch40HashesOnlyPlainPasswords() throws Exception
    {
        String hashed = MD5.hash("hashed before");
        execute("CREATE TABLE person (person_id INT NOT NULL PRIMARY KEY, username VARCHAR(50),"
                + " password VARCHAR(50))",
                "INSERT INTO person VALUES (1, 'alice', 'secret'), (2, 'bob', '" + hashed + "'),"
                + " (3, 'carol', '" + hashed.toLowerCase() + "')");

        // main runs the patch alone. The first plain password is hashed and the stored hash is
        // kept as it is. The lower-cased copy of a hash is not taken as one and is hashed again,
        // so the check depends on case.
        Patch40.main(new String[0]);

        assertEquals(Arrays.asList(MD5.hash("secret"), hashed, MD5.hash(hashed.toLowerCase())),
            select("select password from person order by person_id"));
    }

    @Test
    public void patch61RenamesObjectIdToParams() throws Exception
    {
        execute("CREATE TABLE person (person_id INT)",
                "CREATE TABLE project (project_id VARCHAR(50))",
                "CREATE TABLE reminder (sdt VARCHAR(255), cdt VARCHAR(255))",
                "CREATE TABLE fieldname (field_name INT, object_id VARCHAR(50))",
                "INSERT INTO fieldname VALUES (7, 'org.example.Check')");

        upgrade("Patch61");

        // The value moves from object_id to params, and the old column is dropped.
        assertEquals(Arrays.asList("7|org.example.Check"),
            select("select concat_ws('|', field_name, params) from fieldname"));
        assertTrue(!columns("fieldname").contains("object_id"));
    }

    /**
     * Stops at the first missing name, with the table's actual columns in the message.
     */
    private static void assertHasColumns(String table, String... names) throws Exception
    {
        Set columns = columns(table);
        for (int i = 0; i < names.length; i++)
            assertTrue(table + " has no " + names[i] + ": " + columns, columns.contains(names[i]));
    }
}
