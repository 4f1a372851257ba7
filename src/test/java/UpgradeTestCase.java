/*
 * Base class for upgrade tests against the "bugzero" connection pool. Before each test it
 * snapshots three resource files as text arrays and drops each table the metadata lists; after the
 * test it writes the snapshots back. Subclasses build state with execute or loadOldLayout, run
 * Upgrade.main through upgrade to capture its output, and check results with select and columns.
 * Each static helper checks out its own pooled connection and checks it back in before returning.
 */
import com.websina.persistence.ConnectionPool;
import com.websina.util.FileUtil;
import com.websina.util.ResourceFile;

import org.junit.After;
import org.junit.Before;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Runs against the database of conf/db.properties: every test starts with no tables,
 * and the files the patches rewrite are put back after it.
 */
public abstract class UpgradeTestCase
{
    private static final String[] REWRITTEN = {"conf/db.properties", "template/email_subject", "template/email_body"};
    /**
     * Indexed like REWRITTEN; filled per test instance in emptyDatabase and read back in
     * restoreFiles.
     */
    private final String[][] saved = new String[REWRITTEN.length][];

    @Before
    public void emptyDatabase() throws Exception
    {
        // Files are saved before any table is dropped, so restoreFiles has a snapshot even if the
        // drops throw.
        for (int i = 0; i < REWRITTEN.length; i++)
            saved[i] = FileUtil.copyFileToTextArray(ResourceFile.getPath(REWRITTEN[i]), null);

        Connection con = ConnectionPool.getPool("bugzero").checkout();
        List tables = new ArrayList();
        ResultSet rs = con.getMetaData().getTables(con.getCatalog(), null, "%", new String[] {"TABLE"});
        while (rs.next())
            tables.add("DROP TABLE " + rs.getString("TABLE_NAME"));
        rs.close();
        // The connection goes back to the pool and the result set is closed before execute takes
        // its own connection for the drops.
        ConnectionPool.getPool("bugzero").checkin(con);
        execute((String[]) tables.toArray(new String[0]));
    }

    @After
    public void restoreFiles() throws Exception
    {
        // Writes with the same null encoding argument used when reading, so the text round-trips
        // the same way.
        for (int i = 0; i < REWRITTEN.length; i++)
            FileUtil.copyTextArrayToFile(saved[i], ResourceFile.getPath(REWRITTEN[i]), null);
    }

    /**
     * All statements share one Statement and one commit; if any throws, the commit is skipped and
     * the exception propagates.
     */
    protected static void execute(String... sqls) throws SQLException
    {
        ConnectionPool pool = ConnectionPool.getPool("bugzero");
        Connection con = pool.checkout();
        Statement st = con.createStatement();
        try
        {
            for (int i = 0; i < sqls.length; i++)
                st.executeUpdate(sqls[i]);
            con.commit();
        }
        finally
        {
            st.close();
            pool.checkin(con);
        }
    }

    /** the oldest layout that Patch20 meets, with a project bz */
    protected static void loadOldLayout() throws Exception
    {
        // Each element of the file's text array is passed to executeUpdate as one statement.
        execute(FileUtil.copyFileToTextArray(ResourceFile.getPath("old_layout.sql"), "UTF-8"));
    }

    /** the first column of each row */
    protected static List select(String sql) throws SQLException
    {
        ConnectionPool pool = ConnectionPool.getPool("bugzero");
        Connection con = pool.checkout();
        Statement st = con.createStatement();
        List values = new ArrayList();
        try
        {
            ResultSet rs = st.executeQuery(sql);
            while (rs.next())
                values.add(rs.getString(1));
        }
        finally
        {
            st.close();
            pool.checkin(con);
        }
        return values;
    }

    protected static Set columns(String table) throws SQLException
    {
        ConnectionPool pool = ConnectionPool.getPool("bugzero");
        Connection con = pool.checkout();
        Set names = new HashSet();
        try
        {
            DatabaseMetaData meta = con.getMetaData();
            ResultSet rs = meta.getColumns(con.getCatalog(), null, table, "%");
            while (rs.next())
                names.add(rs.getString("COLUMN_NAME").toLowerCase());
        }
        finally
        {
            pool.checkin(con);
        }
        return names;
    }

    /** what Upgrade.main prints, started as the README starts it */
    protected static String upgrade(String... args) throws Exception
    {
        PrintStream out = System.out;
        ByteArrayOutputStream buff = new ByteArrayOutputStream();
        // Autoflush is on, so printed text reaches the buffer without an explicit flush.
        System.setOut(new PrintStream(buff, true));
        try
        {
            Upgrade.main(args);
        }
        finally
        {
            System.setOut(out);
        }
        // Echoes the captured text to the real console; if main throws, this and the return are
        // skipped, though System.out is still restored.
        out.print(buff);
        return buff.toString();
    }
}
