/*
 * Extends javax.activation.MimeType with static factories that rethrow parse errors as the nested
 * MimeTypeParseException, and with shared instances for common types built once when the class
 * loads. The constructors are private, so every instance comes from getMimeType. The class adds an
 * image check and an extension built from the subtype.
 */
package com.elverel.core.util;

@SuppressWarnings("serial")
public final class MimeType extends javax.activation.MimeType {

  public static class MimeTypeParseException extends javax.activation.MimeTypeParseException {
    public MimeTypeParseException(String str) {
      super(str);
    }
  }

  public static class MimeTypeParameterList extends javax.activation.MimeTypeParameterList {

  }

  /**
   * Each constant starts null and is set by the static block below; none is final, so other code
   * could reassign it.
   */
  public static MimeType TEXT_HTML = null;
  public static MimeType TEXT_PLAIN = null;
  public static MimeType APPLICATION_X_WWW_FORM_URLENCODED = null;
  public static MimeType APPLICATION_OCTET_STREAM = null;
  public static MimeType MULTIPART_FORM_DATA = null;
  public static MimeType TEXT_CSS = null;
  public static MimeType TEXT_XML = null;
  public static MimeType TEXT = null;
  public static MimeType APPLICATION_JSON = null;
  public static MimeType APPLICATION_XML = null;
  public static MimeType APPLICATION_XHTML_XML = null;
  public static MimeType APPLICATION_PDF = null;
  public static MimeType IMAGE_PNG = null;

  public static String star = "*".intern();

  static {
    // This block sits after the field declarations so that it runs after their null initializers;
    // placed above them, its values would be reset to null.
    try {
      TEXT_HTML = MimeType.getMimeType("text/html");
      TEXT_PLAIN = MimeType.getMimeType("text/plain");
      APPLICATION_X_WWW_FORM_URLENCODED = MimeType.getMimeType("application/x-www-form-urlencoded");
      APPLICATION_OCTET_STREAM = MimeType.getMimeType("application/octet-stream");
      MULTIPART_FORM_DATA = MimeType.getMimeType("multipart/form-data");
      TEXT_CSS = MimeType.getMimeType("text/css");
      TEXT_XML = MimeType.getMimeType("text/xml");
      // The subtype "*" stands for any text type.
      TEXT = MimeType.getMimeType("text/*");
      APPLICATION_JSON = MimeType.getMimeType("application/json");
      APPLICATION_XHTML_XML = MimeType.getMimeType("application/xhtml+xml");
      APPLICATION_XML = MimeType.getMimeType("application/xml");
      APPLICATION_PDF = MimeType.getMimeType("application/pdf");
      IMAGE_PNG = MimeType.getMimeType("image/png");
    } catch (MimeTypeParseException e) {
    }
  }

  @Override
  public javax.activation.MimeTypeParameterList getParameters() {
    return super.getParameters();
  }

  public boolean isImage() {
    // The comparison ignores case, so "IMAGE/png" counts as an image.
    return getPrimaryType().equalsIgnoreCase("image");
  }

  public String getFileExtension() {
    // The extension is the raw subtype, e.g. image/png gives ".png" and application/xhtml+xml
    // gives ".xhtml+xml".
    return "." + getSubType();
  }

  private MimeType(String mimestring) throws javax.activation.MimeTypeParseException {
    super(mimestring);
  }

  private MimeType(String primary, String sub) throws javax.activation.MimeTypeParseException {
    super(primary, sub);
  }

  /**
   * Wraps the library's checked exception in the nested subclass, keeping only its message, so
   * callers can catch this narrower type.
   */
  public static MimeType getMimeType(String mimeString) throws MimeTypeParseException {
    try {
      return new MimeType(mimeString);
    } catch (javax.activation.MimeTypeParseException e) {
      throw new MimeTypeParseException(e.getMessage());
    }
  }

  public static MimeType getMimeType(String primary, String sub) throws MimeTypeParseException {
    try {
      return new MimeType(primary, sub);
    } catch (javax.activation.MimeTypeParseException e) {
      throw new MimeTypeParseException(e.getMessage());
    }
  }

}
