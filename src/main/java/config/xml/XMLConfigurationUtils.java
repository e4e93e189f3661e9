/*
 * Reads single configuration values from direct child elements, treating absence as null and
 * repetition as an error.
 */
package config.xml;

import org.w3c.dom.*;

public class XMLConfigurationUtils
{
  /** Returns the child element named tag, or null; a second one is an error. */
  public static Element getUniqueElement(Element parent, String tag) throws XMLConfigurationException
  {
    Element found = null;
    // Every direct child is checked, and no deeper one, so a duplicate anywhere among the children
    // is caught.
    for(Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
    {
      if(tag.equals(node.getNodeName()))
      {
        if(found != null)
          throw new XMLConfigurationException("Repeated <" + tag + ">", parent);
        found = (Element)node;
      }
    }
    return found;
  }

  public static String getUniqueElementText(Element parent, String tag) throws XMLConfigurationException
  {
    Element element = getUniqueElement(parent, tag);
    // Text is trimmed, e.g. <port> 8080 </port> gives "8080".
    return element == null ? null : element.getTextContent().trim();
  }
}
