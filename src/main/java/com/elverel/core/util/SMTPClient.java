package com.elverel.core.util;

import com.google.common.base.Preconditions;
import com.sun.mail.smtp.SMTPTransport;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Email client wrapper for accessing SMTP services like gmail.
 * 
 */
public class SMTPClient implements IEmailClient {
    private static final int DEFAULT_SMTP_PORT = 25;

    private final Log m_logger = LogFactory.getLog(getClass());

    private final String m_user;
    private final String m_password;
    private final String m_smtpHost;
    private final int m_smtpPort;
    private final boolean m_sslEnabled;

    /**
     * Constructs a new email client.
     * 
     * @param user -- user name to login with
     * @param password -- password to login with
     * @param smtpHost -- name of host to connect to
     * @param port -- port to connect to
     * @param sslEnabled -- when true, opportunistic TLS protection will be used when the server
     *            supports it; when credentials are given, TLS is required before they are sent.
     */
    public SMTPClient(String user, String password, String smtpHost, Integer port, boolean sslEnabled) {
        Preconditions.checkArgument(smtpHost != null && !smtpHost.trim().isEmpty(), "smtpHost is required");
        //      If there is no port specified, use the default SMTP port of 25
        // So it is ok to pass empty user and password in case when smtp deamon doesn't
        //       require the credentials for sending emails
        m_user = (user == null) ? "" : user;
        // An empty user together with an empty password turns authentication off; see
        // needAuthentication.
        m_password = (password == null) ? "" : password;
        m_smtpHost = smtpHost;
        m_sslEnabled = sslEnabled;
        if (port == null) {
            m_smtpPort = DEFAULT_SMTP_PORT;
        }else{
            m_smtpPort = port;
        }
    }

    /**
     * Sends a message through the set up smtp server
     * 
     * @param to -- to targets in format ["Name <address>"]
     * @param from -- from originator in format "Name <address>"
     * @param subject -- subject of message
     * @param body -- plain text message
     * @throws MessagingException -- if message could not be send. details in exception
     */
    @Override
    public void send(List<String> to, String from, String subject, String body) throws MessagingException {
        Preconditions.checkArgument(to != null && to.size() > 0, "there must be at least one 'to' address");

        // Addresses are parsed before the session is created, so a malformed address fails with
        // IllegalArgumentException and nothing is sent.
        List<InternetAddress> toAddresses = setupToAddresses(to);
        InternetAddress fromAddress = setupFromAddress(from);

        Session session = setupSession(fromAddress);
        MimeMessage message = new MimeMessage(session);

        message.setFrom(fromAddress);

        // Go through all toAddresses and add them to the 'To: ' list.
        // Notice that recipients are not hidden from each other at all.
        for (InternetAddress address : toAddresses) {
            message.addRecipient(Message.RecipientType.TO, address);
        }

        // Add last the body of the email and the subject.
        message.setSubject(subject, "UTF-8");
        message.setText(body, "UTF-8");
        sendMessage(session, message);
    }
    
    /**
     * Sends a message with one or more file attachments through the set up smtp server
     * @param to -- to targets in format ["Name <address>"]
     * @param from -- from originator in format "Name <address>"
     * @param subject -- subject of message
     * @param textBody -- plain text message
     * @param attachments -- list of attachment files
     * @throws MessagingException -- if message could not be send. details in exception
     * @throws IOException -- if attachments could not be read
     */
    public void sendMailWithAttachments(List<String> to, String from, String subject, String textBody, 
                                  List<File> attachments) throws MessagingException, IOException{
        
        Preconditions.checkArgument(to != null && to.size() > 0, "there must be at least one 'to' address");
        
        List<InternetAddress> toAddresses = setupToAddresses(to);
        InternetAddress fromAddress = setupFromAddress(from);
        
        Session session = setupSession(fromAddress);
        
        MimeMessage message = new MimeMessage(session);
        message.setFrom(fromAddress);
        for (InternetAddress address : toAddresses) {
            message.addRecipient(Message.RecipientType.TO, address);
        }
        message.setSubject(subject, "UTF-8");
        
        // The default subtype is "mixed": the text part comes first, then one part per file.
        MimeMultipart mp = new MimeMultipart();
        
        MimeBodyPart messageText = new MimeBodyPart();
        messageText.setText(textBody, "UTF-8");
        mp.addBodyPart(messageText);
        
        // attachments must not be null. An empty list still sends a multipart message holding only
        // the text part.
        for(File attachment : attachments){
            MimeBodyPart messageAttachment = new MimeBodyPart();
            messageAttachment.attachFile(attachment);
            mp.addBodyPart(messageAttachment);
        }
        message.setContent(mp);
        
        sendMessage(session, message);
        
    }
    
    /**
     * Sends a message through the set up smtp server. The plain text alternative of the snippet also has to be provided
     * in order to be able to construct correct mime message.
     * 
     * @param to -- to targets in format ["Name <address>"]
     * @param from -- from originator in format "Name <address>"
     * @param subject -- subject of message
     * @param htmlBody -- HTML source of the body of the message.
     * @param text -- plain text message
     * @param images -- images which appear in the HTML message inline. Try to use as much as possible
     *            'Content-ID' syntax instead of the 'Data URI' syntax in your HTML snippet 
     *            ( &lt;img src="cid:myimagefile.png@1234567" /&gt;) because although the cid syntax is
     *            recommended, not all clients support display of images embdedded with data URI.
     * @throws MessagingException -- if message could not be send. details in exception
     */
    @Override
    public void send(List<String> to, String from, String subject, String htmlBody,
    		String text, List<Image> images)
    		throws MessagingException {
        Preconditions.checkArgument(to != null && to.size() > 0, "there must be at least one 'to' address");
        
        List<InternetAddress> toAddresses = setupToAddresses(to);
        InternetAddress fromAddress = setupFromAddress(from);
        
        Session session = setupSession(fromAddress);
        MimeMessage message = new MimeMessage(session);
        
        message.setFrom(fromAddress);
        
        // Go through all toAddresses and add them to the 'To: ' list.
        // Notice that recipients are not hidden from each other at all.
        for (InternetAddress address : toAddresses) {
            message.addRecipient(Message.RecipientType.TO, address);
        }
        
        // Add last the body of the email and the subject.
        message.setSubject(subject, "UTF-8");
        // Layout is multipart/related holding one multipart/alternative part (plain text, then
        // HTML), followed by the inline images. The cid: references in the HTML resolve to these
        // sibling image parts.
        MimeMultipart htmlPartContainer = new MimeMultipart("related");
        MimeMultipart htmlPart = new MimeMultipart("alternative");
        
        // Set the plain text part
        MimeBodyPart plainTextPart = new MimeBodyPart();
        plainTextPart.setText(text, "UTF-8");
        // Plain text goes before HTML because clients show the last alternative they can render.
        htmlPart.addBodyPart(plainTextPart);
        
        // Set the HTML
        BodyPart messageBodyPart = new MimeBodyPart();
        messageBodyPart.setContent(htmlBody, "text/html; charset=UTF-8");
        htmlPart.addBodyPart(messageBodyPart);
        
        // Add this HTML part to the html part container
        BodyPart htmlBodyPart = new MimeBodyPart();
        htmlBodyPart.setContent(htmlPart);
        htmlPartContainer.addBodyPart(htmlBodyPart);
        
        // Add all images to the HTML as inline images
        for (Image image : images) {
        	BodyPart imagePart = new MimeBodyPart();

        	DataSource fds = new FileDataSource(image.m_file);

        	imagePart.setDataHandler(new DataHandler(fds));
        	// The Content-ID is wrapped in angle brackets; the HTML refers to it as "cid:" plus
        	// the bare m_contentId.
        	imagePart.addHeader("Content-ID", "<"+image.m_contentId+">");
        	// Every image is labelled image/png and named after its content id, whatever the file
        	// holds.
        	imagePart.setHeader("Content-Type", "image/png; name="
        			+image.m_contentId+".png");
        	htmlPartContainer.addBodyPart(imagePart);
        }
        
        // Add last the body of the email
        message.setContent(htmlPartContainer);
        sendMessage(session, message);
    }
    
    /**
     * The password is left out of the output.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("EmailClient [m_user=");
        builder.append(m_user);
        builder.append(", m_smtpHost=");
        builder.append(m_smtpHost);
        builder.append(", m_smtpPort=");
        builder.append(m_smtpPort);
        builder.append("]");
        return builder.toString();
    }

    private List<InternetAddress> setupToAddresses(List<String> to) {
        List<InternetAddress> toAddresses = new ArrayList<InternetAddress>();
        for (String addressString : to) {
            if (addressString == null) {
                throw new IllegalArgumentException("null email address");
            }
            try {
                // parse accepts a comma separated list, so one entry can yield several recipients.
                for (InternetAddress address : InternetAddress.parse(addressString)) {
                    // fix up name to have proper encoding
                    address.setPersonal(address.getPersonal(), "UTF-8");
                    toAddresses.add(address);
                }
            } catch (AddressException ex) {
                // Parse errors become IllegalArgumentException, so callers see them as unchecked
                // rather than as MessagingException.
                throw new IllegalArgumentException(String.format("target email address \"%s\" not in expected format",
                        addressString), ex);
            } catch (UnsupportedEncodingException ex) {
                // not going to happen
                throw new IllegalArgumentException(String.format("target email address \"%s\" could not be encoded to UTF-8", addressString),
                        ex);
            }
        }
        return toAddresses;
    }

    private InternetAddress setupFromAddress(String from) {
        // parse from address string
        try {
            InternetAddress fromAddress = new InternetAddress(from);
            // fix up name to have proper encoding
            fromAddress.setPersonal(fromAddress.getPersonal(), "UTF-8");
            return fromAddress;
        } catch (AddressException ex) {
            throw new IllegalArgumentException(String.format("from email address \"%s\" not in expected format", from), ex);
        } catch (UnsupportedEncodingException ex) {
            // not going to happen
            throw new IllegalArgumentException(String.format("from email address \"%s\" could not be encoded to UTF-8", from), ex);
        }
    }

    /**
     * The port is not set here; it is passed to connect in sendMessage.
     */
    Session setupSession(InternetAddress fromAddress) {
        // create smtp session
        Properties props = new Properties();
        props.put("mail.smtp.host", m_smtpHost);
        // This option delivers the error in case if from address is not correct
        props.put("mail.smtp.from", fromAddress.getAddress());
        // mail.smtp.auth must agree with the credentials passed to connect; both follow
        // needAuthentication.
        props.put("mail.smtp.auth", String.valueOf(needAuthentication()));

        // a fresh session per message, so the properties of this call take effect
        Session session = Session.getInstance(props);
        return session;
    }

    /**
     * Opens a new connection for each message and always closes it, even when connect or send
     * fails.
     */
    void sendMessage(Session session, MimeMessage message) throws MessagingException {
        Transport transport = session.getTransport("smtp");
        try {
            // Only the user is logged; the password is never written out.
            m_logger.debug(String.format("connecting to %s:%d as user '%s' with password", m_smtpHost, m_smtpPort, m_user));
            ((SMTPTransport) transport).setStartTLS(m_sslEnabled);
            ((SMTPTransport) transport).setRequireStartTLS(m_sslEnabled && needAuthentication());
            // Passing null user and password makes connect skip the AUTH step.
            transport.connect(m_smtpHost, m_smtpPort, (needAuthentication()) ? m_user : null, (needAuthentication()) ?  m_password : null);
            // getAllRecipients returns the To addresses added by the caller.
            transport.sendMessage(message, message.getAllRecipients());

        } finally {
            try {
                transport.close();
            } catch (MessagingException ex) {
                m_logger.warn("caught exception while closing smtp transport", ex);
            }
        }
    }
    
    /**
     * Authentication is needed as soon as either the user or the password is non-empty.
     */
    private boolean needAuthentication() {
        if (m_password.isEmpty() && m_user.isEmpty()) {
            return false;
        } else {
            return true;
        }
    }

}
