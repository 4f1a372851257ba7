/*
 * Holds one reminder of a project and inserts it as a row of the table reminder. The date rule and
 * the condition rule are each packed into one semicolon string by getSdt and getCdt, and unpacked
 * by setSdt and setCdt. Each age goes through carry, so stored hours stay under 24 and minutes
 * under 60. save reads every field once, fills a thirteen-placeholder INSERT and commits it.
 */
package com.websina.bean;

import com.websina.persistence.DBException;
import com.websina.persistence.DatabaseEntity;
import com.websina.persistence.SQLProc;
import com.websina.persistence.SQLStringParser;
import com.websina.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * A reminder of a project: it fires on a date field (sdt) after an age, skipping
 * holidays when its flag is set, for the entries whose condition field (cdm)
 * has one of the values, and sends its email to the actions.
 * An age is kept as days, hours under 24 and minutes under 60.
 */
public class Reminder extends DatabaseEntity
{
    private String projectId;
    private String name;
    /**
     * Default date field; it stays in place when setSdt gets null.
     */
    private String sdtName = "last_modified";
    /**
     * Days, hours and minutes, in the form carry returns once set.
     */
    private int[] sdtValue = {0, 0, 0};
    private int sdtHolidayFlag;
    private String cdmName;
    private String[] cdmValue = new String[0];
    private int[] cdtValue = {0, 0, 0};
    /**
     * Must hold Strings, since save copies it into a String array and any other element type fails
     * there.
     */
    private List actions = new ArrayList();
    private ReminderEmailTemplate emailTemplate;
    private String author;
    private String responsible;
    private String state;
    private String category;
    private String severity;
    private String priority;

    public Reminder(String projectId, String name)
    {
        this.projectId = projectId;
        this.name = name;
    }

    public String getProjectId()
    {
        return projectId;
    }

    public String getName()
    {
        return name;
    }

    public String getSdtName()
    {
        return sdtName;
    }

    public void setSdtName(String sdtName)
    {
        this.sdtName = sdtName;
    }

    public void setSdtValue(int days, int hours, int minutes)
    {
        sdtValue = carry(days, hours, minutes);
    }

    /** the days of the age */
    public int getSdtValue()
    {
        // Only the days; the hours and minutes are reached through getSdt.
        return sdtValue[0];
    }

    public int getSdtHolidayFlag()
    {
        return sdtHolidayFlag;
    }

    public void setSdtHolidayFlag(int sdtHolidayFlag)
    {
        this.sdtHolidayFlag = sdtHolidayFlag;
    }

    public void setCdmName(String cdmName)
    {
        this.cdmName = cdmName;
    }

    public void setCdmValue(String[] cdmValue)
    {
        this.cdmValue = cdmValue;
    }

    public void setCdtValue(int days, int hours, int minutes)
    {
        cdtValue = carry(days, hours, minutes);
    }

    public int getCdtValue()
    {
        return cdtValue[0];
    }

    /** date field;days;hours;minutes;holiday flag */
    public String getSdt()
    {
        return sdtName + ";" + sdtValue[0] + ";" + sdtValue[1] + ";" + sdtValue[2] + ";" + sdtHolidayFlag;
    }

    public void setSdt(String sdt)
    {
        if (sdt == null)
            return;
        // The limit of 5 keeps a trailing empty part. Fewer than five parts throws
        // ArrayIndexOutOfBoundsException, and a non-number throws NumberFormatException. For
        // field_3;0;1;30;0 the field is field_3, the age 0 days 1 hour 30 minutes and the flag 0.
        String[] parts = sdt.split(";", 5);
        sdtName = parts[0];
        setSdtValue(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
        sdtHolidayFlag = Integer.parseInt(parts[4]);
    }

    /** condition field;days;hours;minutes;values separated by | */
    public String getCdt()
    {
        // A null condition field is written as an empty first part, and no values as nothing after
        // the last semicolon, as in field_0;0;0;0;. setCdt reads this back to the same state.
        return (cdmName == null ? "" : cdmName) + ";" + cdtValue[0] + ";" + cdtValue[1] + ";" + cdtValue[2]
            + ";" + String.join("|", cdmValue);
    }

    public void setCdt(String cdt)
    {
        if (cdt == null)
            return;
        String[] parts = cdt.split(";", 5);
        cdmName = (parts[0].length() == 0) ? null : parts[0];
        setCdtValue(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
        // makeArray trims each value and drops empty ones, so core| ui gives core and ui, and an
        // empty part gives no values.
        cdmValue = StringUtil.makeArray(parts[4], '|');
    }

    public void setActions(List actions)
    {
        this.actions = actions;
    }

    public void setEmailTemplate(ReminderEmailTemplate emailTemplate)
    {
        this.emailTemplate = emailTemplate;
    }

    public void setAuthor(String author)
    {
        this.author = author;
    }

    public void setResponsible(String responsible)
    {
        this.responsible = responsible;
    }

    public void setState(String state)
    {
        this.state = state;
    }

    public void setCategory(String category)
    {
        this.category = category;
    }

    public void setSeverity(String severity)
    {
        this.severity = severity;
    }

    public void setPriority(String priority)
    {
        this.priority = priority;
    }

    /** inserts the reminder into the table reminder */
    public void save() throws DBException
    {
        Connection con = null;
        Statement stmt = null;
        String sql = null;

        try
        {
            con = checkout();
            stmt = con.createStatement();

            SQLProc proc = SQLStringParser.make("INSERT INTO reminder (project_id,name,sdt,cdt,email,"
                + "email_subject,email_body,author,responsible,state,category,severity,priority) "
                + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)");
            proc.setString(1, projectId);
            proc.setString(2, name);
            proc.setString(3, getSdt());
            proc.setString(4, getCdt());
            // The actions are joined with commas; with no actions makeString gives null and the
            // email column is NULL.
            proc.setString(5, StringUtil.makeString((String[]) actions.toArray(new String[0])));
            // Without a template both the subject and the body are stored as NULL.
            proc.setString(6, emailTemplate == null ? null : emailTemplate.getSubject());
            proc.setString(7, emailTemplate == null ? null : emailTemplate.getBody());
            proc.setString(8, author);
            proc.setString(9, responsible);
            proc.setString(10, state);
            proc.setString(11, category);
            proc.setString(12, severity);
            proc.setString(13, priority);
            // The values are written into the statement as literals, so a plain executeUpdate runs
            // it.
            sql = proc.getSqlString();
            stmt.executeUpdate(sql);
            // If the insert fails, rollback receives the statement and a message naming the
            // reminder. In both cases the finally block closes the statement and checks the
            // connection in.
            commit(con);
        }
        catch (SQLException e)
        {
            rollback(e, con, sql, "Failed to save the reminder " + name);
        }
        finally
        {
            close(stmt);
            checkin(con);
        }
    }

    /** days, hours under 24 and minutes under 60, the overflow carried up */
    private static int[] carry(int days, int hours, int minutes)
    {
        // Everything is turned into minutes and then split again. For 0 days, 25 hours and 90
        // minutes the total is 1590, giving 1 day, 2 hours and 30 minutes.
        int total = (days * 24 + hours) * 60 + minutes;
        return new int[] {total / (24 * 60), total / 60 % 24, total % 60};
    }
}
