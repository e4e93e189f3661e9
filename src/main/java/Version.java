/**
 * Exposes the program's release string as a public constant.
 */
public class Version
{
  public static final String VERSION = "1.12.101";
}
