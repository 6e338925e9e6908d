package it.dalritix.esselunga.auth.validation;

/**
 * One entry of the role/profile selection page, as read by a menu JSP from the
 * <code>links</code> request attribute.
 */
public class BeLinkSecelta
{
  private String link;
  private String label;

  /**
   * @param link the javascript link that posts the choice back
   * @param label the text shown for the choice
   */
  public BeLinkSecelta(String link, String label) {
    this.link = link;
    this.label = label;
  }

  public String getLink() {
    return link;
  }

  public String getLabel() {
    return label;
  }
}
