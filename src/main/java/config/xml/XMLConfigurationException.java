/*
 * Adds the element's tag to the message, e.g. "Binding refused: a" with <route> becomes "Binding
 * refused: a in <route>".
 */
package config.xml;

import org.w3c.dom.*;

public class XMLConfigurationException extends Exception
{
  public XMLConfigurationException(String message, Element element)
  {
    super(element == null ? message : message + " in <" + element.getTagName() + ">");
  }
}
