package com.elverel.core.util;

import java.io.File;
import java.util.List;

import javax.mail.MessagingException;

/**
 * Interface to the email client.
 */
public interface IEmailClient {


  /**
   * Send an email.
   * 
   * @param addressTo
   * @param from
   * @param subject
   * @param body
   * @throws MessagingException
   */
  void send(List<String> addressTo, String from, String subject, String body)
        throws MessagingException;
  
  /**
   * Send an email with a String as the plain text and another String as the HTML.
   *
   * @param addressTo - recipients
   * @param from
   * @param subject - title
   * @param html text as html
   * @param text - plain text
   * @param images images embed in the email body.
   * @throws MessagingException
   */
  void send(List<String> addressTo,
      String from,
      String subject,
      String html,
      String text,
      List<Image> images)
      throws MessagingException;

  /**
   * Nested in an interface, so it is implicitly public and static and needs no IEmailClient
   * instance. m_contentId is the id the HTML body uses to refer to the embedded m_file.
   */
  public class Image {
    public File m_file;
    public String m_contentId;
    public Image(File file, String contentId) {
      m_file = file;
      m_contentId = contentId;
    }
  }
}
