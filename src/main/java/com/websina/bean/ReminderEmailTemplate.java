/*
 * Holds the subject and body of a reminder email; both are set once in the constructor and only
 * read afterwards.
 */
package com.websina.bean;

/**
 * The email a reminder sends.
 */
public class ReminderEmailTemplate
{
    private String subject;
    private String body;

    public ReminderEmailTemplate(String projectId, String subject, String body)
    {
        this.subject = subject;
        this.body = body;
    }

    public String getSubject()
    {
        return subject;
    }

    public String getBody()
    {
        return body;
    }
}
