/*
 * Starts the proxy from the command line. It reads the arguments and the XML configuration, builds
 * a fixed-size thread pool with an AsyncDispatcher on it, optionally builds a global SSL context
 * from a keystore element, and registers built-in service and client factories under short type
 * names. These pieces reach the Proxy through one properties map whose underscore keys hold the
 * prompt flag, default password, executor, dispatcher, SSL context and proxy, so each is put
 * before proxy.initialize reads the map. After start, a status line is appended, a logging-refresh
 * thread is launched and dispatcher.run is called; each failure stage exits with its own code from
 * 1 to 4.
 */
import async.channel.http.AsyncHTTPFilterChannelServiceFactory;
import async.channel.rdp.routingtoken.AsyncRDPRoutingTokenChannelServiceFactory;
import async.channel.reflection.AsyncReflectionChannelServiceFactory;
import async.channel.router.AsyncRouterChannelClientFactory;
import async.channel.router.AsyncRouterChannelServiceFactory;
import async.channel.ssl.AsyncSSLChannelClientFactory;
import async.channel.ssl.AsyncSSLChannelServiceFactory;
import async.channel.ssl.filter.AsyncSSLFilterChannelServiceFactory;
import async.channel.tcp.AsyncTcpChannelClientFactory;
import async.channel.tcp.AsyncTcpChannelServiceFactory;
import async.channel.websocket.AsyncWebsocketChannelClientFactory;
import async.channel.websocket.AsyncWebsocketChannelServiceFactory;
import async.dispatch.AsyncDispatcher;

import common.SSLContextFactory;

import config.xml.XMLConfigurationException;
import config.xml.XMLConfigurationUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import proxy.Proxy;

import sun.security.util.Password;

class JARP
{
  static final String VERSION = "1.12.101";
  
  /**
   * The threads and keystore element names are looked up as unique children of the document root
   * in main.
   */
  static final String TAG_THREADS = "threads";
  static final String TAG_KEYSTORE = "keystore";
  static final String ATTR_FILE = "file";
  static final String ATTR_PASSWORD = "password";

  /**
   * The factory maps handed to the Proxy are keyed by these names; TCP, SSL and ROUTE name both a
   * service and a client factory, while WEBSOCKET-CLIENT is a client type only.
   */
  static final String CLASS_BUILTIN_SOCKET = "TCP";
  static final String CLASS_BUILTIN_SSL = "SSL";
  static final String CLASS_BUILTIN_SSLFILTER = "SSLFilter";
  static final String CLASS_BUILTIN_HTTPFILTER = "HTTPFilter";
  static final String CLASS_BUILTIN_ROUTE = "ROUTE";
  static final String CLASS_BUILTIN_WEBSOCKET = "WEBSOCKET";
  static final String CLASS_BUILTIN_WEBSOCKET_CLIENT = "WEBSOCKET-CLIENT";
  static final String CLASS_BUILTIN_RDP_TOKEN = "RDPToken";
  static final String CLASS_BUILTIN_REFLECTION = "Reflection";
  
  /**
   * A threads value below the minimum is raised to it, one that is not a parsable integer leaves
   * the default, and the queue bound caps how many tasks can wait for a free pool thread.
   */
  static final int DEFAULT_POOL_THREADS = 4;
  static final int MIN_POOL_THREADS = 2;
  static final int MAX_WORK_QUEUE_SIZE = 65536;
  
  /**
   * The refresher thread and the last logging-file timestamp it has acted on; only
   * registerDynamicLogging and that thread use them.
   */
  private static Thread loggingThread;
  private static long lastUpdateTime;
  
  /**
   * Returns true if <code>javaVersion</code> is 1.6 or later.
   */
  public static boolean isRecommendedJVM(String javaVersion)
  {
    // For example, "1.8.0_292" gives fields 1 and 8 and passes the second test, "11.0.2" passes on
    // major 11, "1.5.0" fails, and a string with no dot returns false.
    String[] fields = javaVersion.split("\\."); 
    if(fields.length < 2)
      return false;
    int major = Integer.parseInt(fields[0]);
    if(major > 1
       || (major == 1 && Integer.parseInt(fields[1]) >= 6))
      return true;
    return false;
  }
  
  public static void main(String[] args)
  {
    Logger log = Logger.getLogger(JARP.class.getName());
    File configFile = null;
    boolean promptForPasswords = false;
    boolean getDefaultPassword = false;
    
    // The result only prints a warning; startup continues on an older runtime.
    String javaVersion = System.getProperty("java.runtime.version");
    if(isRecommendedJVM(javaVersion) == false)
      System.err.println("WARNING: Using " + javaVersion + ". JRE v.1.6 or later recommended.");
    
    // Accepted forms are --version alone, a single config path, or a password flag (matched
    // case-insensitively) followed by the path; any single argument other than --version is taken
    // as the path, and anything else prints usage and exits with 1.
    if(args.length == 1 && args[0].equals("--version"))
    {
      System.out.println("jarp v." + VERSION);
      System.exit(0);
    }
    else if(args.length == 1)
    {
      configFile = new File(args[0]);
    }
    else if(args.length == 2 && args[0].equalsIgnoreCase("--promptForPasswords"))
    {
      promptForPasswords = true;
      configFile = new File(args[1]);
    }
    else if(args.length == 2 && args[0].equalsIgnoreCase("--defaultPassword"))
    {
      getDefaultPassword = true;
      configFile = new File(args[1]);
    }
    else
    {
      System.out.println("Usage: jarp {[--promptForPasswords] | [--defaultPassword]} <XML configuration file>");
      System.exit(1);
    }
    
    // Exits unless the path names an existing regular file, so a directory is rejected and later
    // code can rely on configFile being set.
    if(configFile.exists() == false
       || configFile.isFile() == false)
    {
      System.err.println("Failed to find " + configFile);
      System.exit(1);
    }
    
    
    Document doc = null;
    try 
    {
      // XInclude lets the configuration pull in further documents; a parser that rejects any of
      // the features set below throws, which lands in the catch and exits with 2 like a parse
      // error.
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setXIncludeAware(true);
      factory.setNamespaceAware(true);
      // external entities and DTDs are not resolved
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      
      DocumentBuilder builder = factory.newDocumentBuilder();
      doc = builder.parse(configFile);
    } 
    catch(Exception e)
    {
      System.err.println("Failed to load " + configFile + "\n" + e);
      System.exit(2);
    }
    
    // Shared settings passed to the SSL context factory and the proxy; _pwdpromptflag records
    // whether --promptForPasswords was given.
    Map<String, Object> properties = new HashMap<String, Object>();
    properties.put("_pwdpromptflag", promptForPasswords);
    
    Element docElement = doc.getDocumentElement();
    
    int poolThreads = DEFAULT_POOL_THREADS;
    String threadCountStr = null;
    try
    {
      // For example, a value of 1 is raised to 2 and a value of "four" keeps 4 with a warning,
      // while an XMLConfigurationException from the lookup exits with 3.
      threadCountStr = XMLConfigurationUtils.getUniqueElementText(docElement, TAG_THREADS);
      poolThreads = Integer.parseInt(threadCountStr);
      if(poolThreads < MIN_POOL_THREADS)
      {
        log.log(Level.CONFIG, "Invalid configuration: Using minimum {0} threads.", MIN_POOL_THREADS);
        poolThreads = MIN_POOL_THREADS;
      }
    }
    catch(XMLConfigurationException xce)
    {
      log.log(Level.WARNING, "{0}", xce.toString());
      System.exit(3);
    }
    catch(NumberFormatException nfe)
    {
      log.log(Level.WARNING, "Invalid thread count in configuration: {0}", threadCountStr);
      //use the default pool
    }
    
    try
    {
      // With --defaultPassword one password is read from standard input before any component is
      // built and stored as a char array under _defaultpwd, so the SSL factory and proxy receive
      // it through properties.
      if(getDefaultPassword == true)
      {
        char[] buf = Password.readPassword(System.in);
        properties.put("_defaultpwd", buf);
      }
      
      log.log(Level.INFO, "Using {0} threads", poolThreads);
      // Core and maximum sizes are equal, so the pool holds exactly poolThreads threads and the
      // zero keep-alive has no effect; once 65536 tasks are queued, further submissions are
      // rejected by the default abort policy.
      ThreadPoolExecutor executor = new ThreadPoolExecutor(poolThreads, poolThreads, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(MAX_WORK_QUEUE_SIZE));
      properties.put("_executor", executor);
    
      log.fine("Creating dispatcher");
      // init runs now, but the dispatcher's own run is only entered at the end of main, after the
      // proxy has been started.
      AsyncDispatcher dispatcher = new AsyncDispatcher(executor);
      dispatcher.init();
      properties.put("_dispatcher", dispatcher);
      
      // The keystore element is optional; when present, the SSL factory gets it together with the
      // properties gathered so far, including the prompt flag and any default password, and the
      // resulting context is stored under _sslcontext before the proxy is created.
      Element keystore = XMLConfigurationUtils.getUniqueElement(docElement, TAG_KEYSTORE);
      if(keystore != null)
      {
        SSLContextFactory sslFactory = new SSLContextFactory(keystore, properties);
        properties.put("_sslcontext", sslFactory.initializeSSLContext(SSLContextFactory.ContextLevel.GLOBAL));
      }
      
      log.fine("Initializing service types");
      // Of all the factories, only the TCP service and client factories receive the dispatcher and
      // only the SSL client factory receives the executor.
      Map serviceFactories = new HashMap();
      serviceFactories.put(CLASS_BUILTIN_SOCKET, new AsyncTcpChannelServiceFactory(dispatcher));
      serviceFactories.put(CLASS_BUILTIN_SSLFILTER, new AsyncSSLFilterChannelServiceFactory());
      serviceFactories.put(CLASS_BUILTIN_SSL, new AsyncSSLChannelServiceFactory());
      serviceFactories.put(CLASS_BUILTIN_HTTPFILTER, new AsyncHTTPFilterChannelServiceFactory());
      serviceFactories.put(CLASS_BUILTIN_ROUTE, new AsyncRouterChannelServiceFactory());
      serviceFactories.put(CLASS_BUILTIN_WEBSOCKET, new AsyncWebsocketChannelServiceFactory());
      serviceFactories.put(CLASS_BUILTIN_RDP_TOKEN, new AsyncRDPRoutingTokenChannelServiceFactory());
      serviceFactories.put(CLASS_BUILTIN_REFLECTION, new AsyncReflectionChannelServiceFactory());
      
      log.fine("Initializing client types");
      Map clientFactories = new HashMap();
      clientFactories.put(CLASS_BUILTIN_SOCKET, new AsyncTcpChannelClientFactory(dispatcher));
      clientFactories.put(CLASS_BUILTIN_SSL, new AsyncSSLChannelClientFactory(executor));
      clientFactories.put(CLASS_BUILTIN_ROUTE, new AsyncRouterChannelClientFactory());
      clientFactories.put(CLASS_BUILTIN_WEBSOCKET_CLIENT, new AsyncWebsocketChannelClientFactory());
      
      log.fine("Creating proxy");
      // The proxy is put under _proxy before initialize reads the properties, and start is called
      // only after initialize has read the root element.
      Proxy proxy = new Proxy(serviceFactories, clientFactories);
      properties.put("_proxy", proxy);
      proxy.initialize(doc.getDocumentElement(), properties);
      proxy.start();
      
      log.info("Running...");
      // The status line is written only after proxy.start returns; an IOException from it reaches
      // the generic handler and exits with 4.
      writeStatusFile("Running");
      registerDynamicLogging(log);
      
      dispatcher.run();
    }
    catch(XMLConfigurationException xce)
    {
      // Configuration errors raised while building components exit with 3, the same code as a
      // failed threads lookup; any other exception is logged with its stack trace and exits with
      // 4.
      log.log(Level.SEVERE, "{0}", xce.toString());
      System.exit(3);
    }
    catch(Exception e)
    {
      log.log(Level.SEVERE, "{0}", e.toString());
      e.printStackTrace();
      System.exit(4);
    }
  }

  private static void writeStatusFile(String msg) 
    throws IOException
  {
    // Does nothing unless the status-file system property is set; the file is opened in append
    // mode, so each call adds one line after any earlier ones.
    String statusFile = System.getProperty("com.sun.jarp.statusfile");
    if(statusFile != null)
    {
      PrintWriter pw = new PrintWriter(new FileWriter(statusFile, true));
      pw.println(msg);
      pw.flush();
      pw.close();
    }
  }

  /**
   * Starts a thread that checks the logging properties file every 
   * 30 seconds and re-reads the logging configuration when the file's 
   * timestamp has changed.  The file is taken from the system property
   * java.util.logging.config.file, or defaults to
   * /opt/SUNWsgdg/proxy/etc/logging.properties
   */
  private static void registerDynamicLogging(final Logger log)
  {
    // The baseline is the registration time, so a logging file last changed before startup is not
    // re-read; only later edits trigger a reload.
    lastUpdateTime = System.currentTimeMillis();
    loggingThread = new Thread("java.util.logging refresher")
    {
      public void run()
      {
        boolean go = true;
        while(go)
        {
          try
          {
            // The sleep comes first, so the first check is 30 seconds after registration; any
            // exception, interruption included, is logged and the loop goes on, since go is never
            // set to false.
            sleep(30000);
            
            String logFilePath = System.getProperty("java.util.logging.config.file");
            if(logFilePath == null)
              logFilePath = "/opt/SUNWsgdg/proxy/etc/logging.properties"; //TODO: package-relative!
            File file = new File(logFilePath);
            // lastModified returns 0 for a missing file, which is never above the baseline, so a
            // missing file causes no reload.
            long timestamp = file.lastModified();
            if(timestamp > lastUpdateTime)
            {
              // The timestamp is recorded before reading, so a file that fails to load is not
              // retried until it is modified again.
              lastUpdateTime = timestamp;
              log.log(Level.INFO, "Detected change to logging file {0}", logFilePath);
              LogManager.getLogManager().readConfiguration();
            }
          }
          catch(Exception e)
          {
            log.log(Level.WARNING, "Failed to refresh logging {0}", e.toString());
            System.out.println("Failed to refresh logging " + e);
          }
        }
      }
    };
    
    
    loggingThread.start();
  }
}
