/*
 * Builds one multipart MIME message from the arguments and the SMTP settings, then hands it to
 * JavaMail's Transport. Each call makes its own Session from properties derived from the
 * SmtpServerConfig, so sends share no state. Whether a login is used follows only from a non-empty
 * username, which sets both the mail.smtp.auth property and the Transport.send overload.
 */
package com.peldavik.common;

import com.google.common.base.Strings;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$SmtpServerConfig;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/** Sends e-mail through the SMTP server of the system configuration. */
public class EmailSender {

    private static final int DEFAULT_SMTP_PORT = 25;

    /**
     * Sends one mail. from defaults to the server's default sender; cc and bcc are comma
     * separated lists; files are attached. Null arguments are left out.
     */
    public void send(String to, String subject, String body, String toName, String from, String cc, String bcc,
            String replyTo, GLOBALCONFIGURATION$SystemConfiguration$SmtpServerConfig smtp, File[] files,
            boolean isHtml) throws MessagingException {
        Properties properties = new Properties();
        properties.put("mail.smtp.host", smtp.getHost());
        // A port of 0 or below falls back to 25, while a configured 587 stays 587.
        properties.put("mail.smtp.port", String.valueOf(smtp.getPort() > 0 ? smtp.getPort() : DEFAULT_SMTP_PORT));
        // The same flag picks the Transport.send overload at the end, so the auth property and the
        // actual login stay in step.
        boolean authenticate = !Strings.isNullOrEmpty(smtp.getUsername());
        properties.put("mail.smtp.auth", String.valueOf(authenticate));
        properties.put("mail.smtp.starttls.enable", String.valueOf(smtp.getUseTls()));
        Session session = Session.getInstance(properties);

        MimeMessage message = new MimeMessage(session);
        // A null or empty from uses the server's default sender; a malformed address throws
        // AddressException, which is a MessagingException.
        message.setFrom(new InternetAddress(Strings.isNullOrEmpty(from) ? smtp.getDefaultSender() : from));
        try {
            // Only the three-argument constructor encodes a display name in UTF-8 and can throw
            // UnsupportedEncodingException; it is wrapped so the method declares a single
            // exception type.
            message.setRecipient(Message.RecipientType.TO,
                    toName == null ? new InternetAddress(to) : new InternetAddress(to, toName, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new MessagingException("Invalid recipient name " + toName, e);
        }
        // An empty string counts as absent; "a@x, b@y" parses to two CC recipients.
        if (!Strings.isNullOrEmpty(cc)) {
            message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
        }
        if (!Strings.isNullOrEmpty(bcc)) {
            message.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc));
        }
        if (!Strings.isNullOrEmpty(replyTo)) {
            message.setReplyTo(InternetAddress.parse(replyTo));
        }
        message.setSubject(subject, "UTF-8");
        message.setSentDate(new Date());

        // The body is always the first part of a multipart message, even without attachments, so
        // files only append further parts after it.
        MimeBodyPart text = new MimeBodyPart();
        if (isHtml) {
            text.setContent(body, "text/html; charset=UTF-8");
        } else {
            text.setText(body, "UTF-8");
        }
        MimeMultipart content = new MimeMultipart();
        content.addBodyPart(text);
        if (files != null) {
            for (File file : files) {
                MimeBodyPart attachment = new MimeBodyPart();
                try {
                    // An IOException here is wrapped as a MessagingException and ends the call
                    // before Transport.send, so the mail is not sent.
                    attachment.attachFile(file);
                } catch (IOException e) {
                    throw new MessagingException("Cannot attach " + file, e);
                }
                content.addBodyPart(attachment);
            }
        }
        message.setContent(content);

        if (authenticate) {
            Transport.send(message, smtp.getUsername(), smtp.getPassword());
        } else {
            Transport.send(message);
        }
    }
}
