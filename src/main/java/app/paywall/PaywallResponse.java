package app.paywall;

import android.annotation.SuppressLint;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Parsed XML response of the paywall backend.
 */
public class PaywallResponse {

  /**
   * Status values in the backend's code tag. PaywallHandler2 handles 10 to 22 directly, handles 30
   * inside its login dialog, and sends 31 to 35 to onError.
   */
  public static final class ResponseCode {
    public static final int CONTENT_AVAILABLE = 10;
    public static final int CONTENT_HIDDEN = 11;
    public static final int CONTENT_PREVIEW = 12;
    public static final int CONTENT_TRIAL = 14;

    public static final int UPGRADE_REQUIRED = 20;
    public static final int UPGRADE_PROMPT = 21;

    public static final int REGISTER_REQUIRED = 22;

    public static final int INVALID_CREDENTIALS = 30;

    public static final int STATUS_31 = 31;
    public static final int STATUS_32 = 32;
    public static final int STATUS_33 = 33;
    public static final int STATUS_34 = 34;
    public static final int STATUS_35 = 35;
  }

  /**
   * Static and shared by all instances. While cachedCode is not -1, getCode() returns it for every
   * response, whatever its XML says. cachedResponseText works the same way for getResponseText().
   */
  public static int cachedCode = -1;
  public static String cachedResponseText = null;

  private Document document;

  /**
   * Constructs PaywallResponse object where the responsePayload contains XML representation of the response (see example).
   * <pre>
   * {@code
   * <response>
   *  <code>10</code> - currently parsed only as integer.
   *  <responceText>Hello World</responceText>
   *  </response>
   * }
   * </pre>
   * @param responsePayload a String representation of the XML response from the backend.
   */
  public PaywallResponse(String responsePayload) {
    document = parseDocument(responsePayload);
  }

  /**
   * Get response code from the response object.
   *
   * @return the code, or -1 if it is missing
   */
  public int getCode() {
    return (cachedCode != -1) ? cachedCode : getIntTag("code");
  }

  /**
   * Get the response text from the response from backend.
   *
   * @return the response text or null
   */
  public String getResponseText() {
    return (cachedResponseText != null) ? cachedResponseText : getTagText("responceText");
  }

  /**
   * Get unique mobile id from the response from backend.
   *
   * @return the mobile id without whitespace, or null
   */
  public String getMobileId() {
    String mobileId = getTagText("mobile_id");
    // All whitespace is removed, including inside the value: " ab 12\n" becomes "ab12".
    return (mobileId != null) ? mobileId.replaceAll("\\s+", "") : mobileId;
  }

  /**
   * Reads the text of the given tag, strips all non-digit characters and parses the rest as an integer.
   *
   * @param tagName the tag to read
   * @return the parsed value, or -1 if the tag is missing
   */
  private int getIntTag(String tagName) {
    if (document != null) {
      String textValue = getElementText(document, tagName);
      if (textValue != null) {
        // Non-digits are dropped before parsing, so "1 0" gives 10 and "-5" gives 5. Text with no
        // digits at all makes parseInt throw NumberFormatException.
        return Integer.parseInt(textValue.replaceAll("[^0-9]+", ""));
      }
    }
    return -1;
  }

  /**
   * Returns the text of the given tag.
   *
   * @param tagName the tag to read
   * @return the tag text or null
   */
  private String getTagText(String tagName) {
    return (document != null) ? getElementText(document, tagName) : null;
  }

  /**
   * Parses the XML representation into a DOM Document.
   *
   * @param responsePayload the XML text
   * @return the document, or null if parsing failed
   */
  private static Document parseDocument(String responsePayload) {
    Document result = null;
    try {
      DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
      // don't resolve DTDs or external entities from the response
      documentBuilderFactory.setExpandEntityReferences(false);
      try {
        // With this on, a payload that declares a DOCTYPE fails to parse and leaves document null.
        documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      } catch (ParserConfigurationException ignored) {
        // feature not supported by this parser
      }
      DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
      InputStream is = new ByteArrayInputStream(responsePayload.getBytes("UTF-8"));
      result = documentBuilder.parse(is);
    } catch (Exception ex) {
      // do nothing
    }
    // Null on any failure, including a null payload. getCode() then gives -1 unless cachedCode is
    // set, and the text getters give null.
    return result;
  }

  /**
   * Gets the text content of the first XML tag with the given name.
   *
   * @param document the parsed document
   * @param tagName the tag to look for
   * @return the text or null if there is no such tag
   */
  @SuppressLint("NewApi")
  private static String getElementText(Document document, String tagName) {
    String result = null;
    NodeList nodeList = document.getElementsByTagName(tagName);
    if (nodeList != null && nodeList.getLength() > 0) {
      // Only the first match anywhere in the document counts. getTextContent joins the text of all
      // its descendants.
      result = nodeList.item(0).getTextContent();
    }
    return result;
  }
}
