package com.elverel.core.controller;

import com.elverel.core.util.MimeType;

import java.io.IOException;
import java.io.OutputStreamWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

/**
 * Static helpers that write a complete body with Content-Length and leave the servlet stream open.
 */
public final class ResponseWriterUtil {
  private ResponseWriterUtil() {
    /*
     * This is done intentionally.  This prevents the class from being inherited, and
     * prevents the class from being instantiated.
     */
  }

  /**
   * Writes a text to response in given charset, content type and status code. Writes little-endian
   * text if 'UTF-16' is passed; otherwise, uses IO functions to encode text into output stream
   * based on the charset string.
   *
   * @param text - response text
   * @param charSet - charset string, e.g. 'utf-8', 'UTF-16', etc.
   * @param contentType - content type string, e.g. 'javascript', 'application/json', etc.
   * @param statusCode - the HTTP status code value
   * @param response - response object
   * @throws IOException
   */
  public static void writeTextToResponse(String text, String charSet,
                                         String contentType, int statusCode,
                                         HttpServletResponse response) throws IOException {
    // Status is set first because once the body below is flushed the response is committed and a
    // later status is ignored.
    response.setStatus(statusCode);
    writeTextToResponse(text, charSet, contentType, response);
  }

  /**
   * Writes a text to response in given charset and content type. Writes little-endian text if
   * 'UTF-16' is passed; otherwise, uses IO functions to encode text into output stream based on
   * the charset string.
   *
   * @param text - response text
   * @param charSet - charset string, e.g. 'utf-8', 'UTF-16', etc.
   * @param contentType - content type string, e.g. 'javascript', 'application/json', etc.
   * @param response - response object
   * @throws IOException
   */
  public static void writeTextToResponse(String text, String charSet,
                                         String contentType,
                                         HttpServletResponse response) throws IOException {
    // UTF-16 is encoded little-endian with a byte order mark
    final String cs = charSet.equalsIgnoreCase("utf-16") ? "UnicodeLittle" : charSet;

    response.setHeader("Pragma", "");
    response.setHeader("Cache-Control", "private, max-age=0, must-revalidate");

    // The length must come from the same charset the writer uses. For UTF-16 that includes the
    // byte order mark, so "ab" gives 2 + 4 = 6 bytes.
    response.setContentLength(text.getBytes(cs).length);
    // The header names the caller's charset, not the Java alias, so clients see UTF-16 and read
    // the byte order from the mark.
    response.setContentType(String.format("%s; charset=%s", contentType, charSet));

    OutputStreamWriter writer = new OutputStreamWriter(response.getOutputStream(), cs);

    writer.write(text);
    // Pushes the writer's buffered bytes out without closing the servlet stream.
    writer.flush();
  }

  /**
   * Writes data to response in given status code.
   *
   * @param data - response byte array.
   * @param statusCode - the HTTP status code value
   * @param response - response object
   * @throws IOException
   */
  public static void writeDataToResponse(byte[] data, int statusCode,
                                         HttpServletResponse response) throws IOException {
    response.setStatus(statusCode);

    response.setHeader("Cache-Control", "private, max-age=0, must-revalidate");

    // Raw bytes are written unchanged, so the array length is the exact body length.
    response.setContentLength(data.length);
    response.setContentType(MimeType.APPLICATION_OCTET_STREAM.toString());

    ServletOutputStream output = response.getOutputStream();

    output.write(data);
    output.flush();
  }

  /**
   * Writes JSON to the response in UTF-8 encoding.
   *
   * @param json - JSON text
   * @param response - response object
   * @throws IOException
   */
  public static void writeJsonToResponse(String json,
                                         HttpServletResponse response) throws IOException {
    ResponseWriterUtil.writeTextToResponse(json, "UTF-8", "javascript", response);
  }

  /**
   * Writes HTML to the response in UTF-8 encoding.
   *
   * @param htmlString - HTML text
   * @param response - response object
   * @throws IOException
   */
  public static void writeHTMLToResponse(String htmlString,
                                         HttpServletResponse response) throws IOException {
    String charset = "UTF-8";
    ResponseWriterUtil.writeTextToResponse(htmlString, charset, MimeType.TEXT_HTML.toString(),
                                           response);
  }
  
  /**
   * Writes XML to the response in UTF-8 encoding.
   *
   * @param xmlString - XML text
   * @param response - response object
   * @throws IOException
   */
  public static void writeXMLToResponse(String xmlString,
      HttpServletResponse response) throws IOException {
    String charset = "UTF-8";
    ResponseWriterUtil.writeTextToResponse(xmlString, charset, MimeType.TEXT_XML.toString(),
                                           response);
  }

  public static void writeXMLToResponse(String xmlString,
      int statusCode, HttpServletResponse response) throws IOException  {
    String charset = "UTF-8";
    ResponseWriterUtil.writeTextToResponse(xmlString, charset, MimeType.TEXT_XML.toString(),
      statusCode, response);
  }
}
