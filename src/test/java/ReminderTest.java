/*
 * Builds older forms of the reminder table with plain SQL and runs one patch by name. It then
 * reads the rows back as single strings joined with |. concat_ws skips NULL values, so a row
 * without template or people ends at its email. The last test calls Patch62 directly to check its
 * boolean result on broken input.
 */
import com.websina.util.log.Log;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The reminder table carried through its layouts: 3.9 (age_hr), 5.x (remind_age) and 6.1 (sdt, cdt).
 */
public class ReminderTest extends UpgradeTestCase
{
    @Test
    public void patch39dTurnsHoursIntoMinutes() throws Exception
    {
        // One reminder aged 24 hours.
        execute("CREATE TABLE person (person_id INT)",
                "CREATE TABLE reminder (project_id VARCHAR(50) NOT NULL, name VARCHAR(255) NOT NULL,"
                + " age_hr INT NOT NULL, remind_ts TIMESTAMP, email VARCHAR(255) NOT NULL,"
                + " email_subject VARCHAR(255), email_body TEXT, author VARCHAR(255), responsible VARCHAR(255),"
                + " assignable VARCHAR(255), state VARCHAR(255), category VARCHAR(255), severity VARCHAR(255),"
                + " priority VARCHAR(255))",
                "INSERT INTO reminder (project_id, name, age_hr, email, state) VALUES"
                + " ('bz', 'daily', 24, 'a@x.org', 'open')");

        upgrade("Patch39d");

        // 24 hours become 1440 minutes in remind_age, and the other columns carry over unchanged.
        assertEquals(Arrays.asList("bz|daily|1440|a@x.org|open"),
            select("select concat_ws('|', project_id, name, remind_age, email, state) from reminder"));
        // The old hour column is gone afterwards.
        assertTrue(!columns("reminder").contains("age_hr"));
    }

    @Test
    public void patch61SavesEachReminderInTheNewTable() throws Exception
    {
        // The second bz row repeats the name late, while the qa row uses the same name in another
        // project.
        execute("CREATE TABLE person (person_id INT)",
                "CREATE TABLE fieldname (params VARCHAR(255))",
                "CREATE TABLE reminder (project_id VARCHAR(50) NOT NULL, name VARCHAR(255) NOT NULL,"
                + " remind_age INT, remind_ts TIMESTAMP, date_field VARCHAR(50), holiday_flag INT,"
                + " email VARCHAR(255), email_subject VARCHAR(255), email_body TEXT, author VARCHAR(255),"
                + " responsible VARCHAR(255), assignable VARCHAR(255), state VARCHAR(255),"
                + " category VARCHAR(255), severity VARCHAR(255), priority VARCHAR(255))",
                "INSERT INTO reminder VALUES ('bz', 'late', 2880, NULL, NULL, 1, 'a@x.org; b@x.org',"
                + " 'Late: entryId', 'It''s late', 'alice', 'bob', 'core|ui', 'open', 'bug', 'high', 'p1'),"
                + " ('bz', 'late', 60, NULL, NULL, 0, 'twice@x.org', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL),"
                + " ('qa', 'late', 60, NULL, NULL, 0, 'q@x.org', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL),"
                + " ('bz', 'soon', 90, NULL, 'field_3', 0, 'c@x.org', NULL, NULL, NULL, NULL, NULL,"
                + " NULL, NULL, NULL, NULL)");

        upgrade("Patch61");

        // The new column repeatable exists after the patch.
        assertTrue(columns("reminder").contains("repeatable"));
        // Only one bz late row remains, the one aged 2880, while the qa late row stays. 2880
        // minutes give 2;0;0 with the holiday flag 1 last, 90 give 0;1;30 and 60 give 0;1;0. A
        // NULL date_field becomes last_modified. The list core|ui turns into condition values on
        // field_0, the emails are rejoined with commas and no spaces, and the doubled quote is
        // stored as one.
        assertEquals(Arrays.asList(
            "bz|late|last_modified;2;0;0;1|field_0;0;0;0;core|ui|a@x.org,b@x.org|Late: entryId|It's late"
            + "|alice|bob|open|bug|high|p1",
            "bz|soon|field_3;0;1;30;0|field_0;0;0;0;|c@x.org",
            "qa|late|last_modified;0;1;0;0|field_0;0;0;0;|q@x.org"),
            select("select concat_ws('|', project_id, name, sdt, cdt, email, email_subject, email_body, author,"
                   + " responsible, state, category, severity, priority) from reminder order by project_id, name"));
    }

    @Test
    public void patch62RepeatsEachReminderByItsDays() throws Exception
    {
        execute("CREATE TABLE person (person_id INT)",
                "CREATE TABLE project (project_id VARCHAR(50))",
                "INSERT INTO project VALUES ('bz')",
                "CREATE TABLE fieldset (p2_field INT, p2_item VARCHAR(200))",
                "CREATE TABLE reminder (project_id VARCHAR(50) NOT NULL, name VARCHAR(255) NOT NULL,"
                + " remind_age INT, sdt VARCHAR(255), cdt VARCHAR(255))",
                "INSERT INTO reminder VALUES ('bz', 'weekly', NULL, 'field_3;7;4;0;1', 'field_0;2;5;30;core|ui'),"
                + " ('qa', 'weekly', NULL, 'field_3;3;0;0;0', 'field_0;1;0;0;')");

        upgrade("Patch62");

        // The sdt stays as it was, while the cdt keeps only its days, so 2;5;30 becomes 2;0;0.
        // repeatable takes the sdt days, 7 and 3, and repeatable_flag equals the last sdt part in
        // both rows.
        assertEquals(Arrays.asList("bz|weekly|field_3;7;4;0;1|field_0;2;0;0;core|ui|7|1",
                                   "qa|weekly|field_3;3;0;0;0|field_0;1;0;0;|3|0"),
            select("select concat_ws('|', project_id, name, sdt, cdt, repeatable, repeatable_flag) from reminder"
                   + " order by project_id"));
        // A table bz_rmdts is made for bz, the only row of project.
        assertTrue(columns("bz_rmdts").contains("entry_id"));
    }

    @Test
    public void patch62ReportsAFailedStep() throws Exception
    {
        // the reminders cannot be read
        execute("CREATE TABLE person (person_id INT)",
                "CREATE TABLE project (project_id VARCHAR(50))",
                "INSERT INTO project VALUES ('bz')",
                "CREATE TABLE fieldset (item VARCHAR(200))",
                "CREATE TABLE reminder (name VARCHAR(255))");
        // Here the reminder table lacks project_id, sdt and cdt, and doPatch must report false.
        assertFalse(new Patch62(new Upgrade().getSchema(), Log.getLog()).doPatch());

        // the reminders are fine, but bz_rmdts is there already
        execute("ALTER TABLE reminder ADD project_id VARCHAR(50), ADD sdt VARCHAR(255), ADD cdt VARCHAR(255)",
                "ALTER TABLE fieldset DROP COLUMN p2_field, DROP COLUMN p2_item");
        // For the rerun the reminder columns are added and fieldset loses p2_field and p2_item;
        // the result must still be false.
        assertFalse(new Patch62(new Upgrade().getSchema(), Log.getLog()).doPatch());
    }
}
