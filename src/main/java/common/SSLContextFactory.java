/*
 * Loads one keystore file and builds a TLS SSLContext whose key and trust managers both come from
 * that same store.
 */
package common;

import java.io.*;
import java.security.*;
import java.util.*;

import javax.net.ssl.*;

import org.w3c.dom.*;

import sun.security.util.*;

/** Builds SSL contexts on the configured keystore. */
public class SSLContextFactory
{
  public enum ContextLevel { GLOBAL }

  private final Element keystore;
  private final Map<String, Object> props;

  public SSLContextFactory(Element keystore, Map<String, Object> props)
  {
    this.keystore = keystore;
    this.props = props;
  }

  public SSLContext initializeSSLContext(ContextLevel level) throws Exception
  {
    // Password order: a console prompt when _pwdpromptflag is TRUE, else the keystore's password
    // attribute, else _defaultpwd from props.
    char[] password = (char[])props.get("_defaultpwd");
    if(Boolean.TRUE.equals(props.get("_pwdpromptflag")))
    {
      System.out.print(level + " keystore password: ");
      // Password here is the JDK-internal sun.security.util class; level only appears in the
      // prompt text.
      password = Password.readPassword(System.in);
    }
    else if(keystore.hasAttribute("password"))
    {
      password = keystore.getAttribute("password").toCharArray();
    }
    KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
    InputStream in = new FileInputStream(keystore.getAttribute("file"));
    store.load(in, password);
    in.close();
    KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
    keys.init(store, password);
    TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
    trust.init(store);
    SSLContext context = SSLContext.getInstance("TLS");
    // A null SecureRandom lets the context use its default source.
    context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
    return context;
  }
}
