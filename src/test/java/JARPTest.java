/*
 * Starts JARP in-process from a generated XML configuration and checks each service type by
 * opening sockets to its listening ports and comparing what comes back. startProxy must run first:
 * it writes the keystore and target/test.xml, starts the proxy on a daemon thread and waits until
 * the proxy writes its status file. Tests that check the command line or bad configurations
 * instead use run, which starts JARP as a separate java process and judges it by exit code and by
 * text in target/child.log.
 */
import static org.junit.Assert.*;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;

import org.junit.*;

/** Runs JARP.main on a configuration of every type; command lines run JARP as a child process. */
public class JARPTest
{
  /**
   * A minimal HTTP request of 27 characters; its first 16 are exactly the request line with its
   * CRLF, which httpFilter uses to split it.
   */
  static final String REQUEST = "GET / HTTP/1.1\r\nHost: x\r\n\r\n";

  static String tcp(String name, int port)
  {
    return "<service name='" + name + "' class='TCP'><port>" + port + "</port></service>";
  }

  static String on(String name, String type, String service, String more)
  {
    return "<service name='" + name + "' class='" + type + "'><service>" + service + "</service>" + more + "</service>";
  }

  static String client(Object name, String type, String more)
  {
    return "<client name='" + name + "' class='" + type + "'>" + more + "</client>";
  }

  static String route(String service, String binding, Object client)
  {
    // A null binding leaves the attribute out, giving the route that takes whatever no named
    // binding matches.
    return "<route service='" + service + "' " + (binding == null ? "" : "binding='" + binding + "' ") + "client='" + client + "'/>";
  }

  static void write(String file, String text) throws Exception
  {
    Files.write(Paths.get(file), text.getBytes());
  }

  @BeforeClass
  public static void startProxy() throws Exception
  {
    new ProcessBuilder("keytool", "-genkeypair", "-keystore", "target/test.p12", "-storepass", "secret", "-dname", "CN=x", "-keyalg", "RSA").start().waitFor();
    // The property is set before JARP.main runs and the old file is deleted, so the wait loop
    // below ends only on a status file written by this run.
    System.setProperty("com.sun.jarp.statusfile", "target/test.status");
    new File("target/test.status").delete();
    String config = "<jarp><keystore file='target/test.p12' password='secret'/>"
      + "<service name='e' class='TCP'><address>127.0.0.1</address><port>18101</port></service>" + on("echo", "Reflection", "e", "");
    // Each client is named by its port and connects back to that port on localhost; 18197 to 18199
    // have no listener until routed opens one.
    for(int port : new int[] {18101, 18106, 18197, 18198, 18199})
      config += client(port, "TCP", "<host>localhost</host><port>" + port + "</port>");
    write("target/test.xml", config + client("ssl", "SSL", "<client>18106</client>")
      + "<service name='r' class='ROUTE'/>" + on("routed", "Reflection", "r", "") + client("r", "ROUTE", "<service>r</service>")
      + tcp("tcp", 18102) + route("tcp", null, 18101)
      + tcp("h", 18103) + on("http", "HTTPFilter", "h", "<timeout>1000</timeout><maxHeaderSize>64</maxHeaderSize>")
      + route("http", "http", 18101) + route("http", "websocket", 18198) + route("http", null, 18199)
      + tcp("s", 18104) + on("strict", "HTTPFilter", "s", "<minBytes>4</minBytes>") + route("strict", "*", 18101)
      + tcp("f", 18106) + on("filter", "SSLFilter", "f", "") + on("tls", "SSL", "filter", "<binding>ssl</binding>")
      + route("tls", null, 18101) + route("filter", null, "ssl")
      + tcp("p", 18107) + route("p", null, "r")
      + tcp("d", 18108) + on("rdp", "RDPToken", "d", "") + route("rdp", "alice", 18197) + route("rdp", "bob", 18198)
      + route("rdp", "*", 18199) + "</jarp>");
    Thread proxy = new Thread()
    {
      public void run()
      {
        JARP.main(new String[] {"target/test.xml"});
      }
    };
    // Daemon, so the proxy thread does not keep the test JVM alive after the tests finish.
    proxy.setDaemon(true);
    proxy.start();
    while(new File("target/test.status").exists() == false)
      Thread.sleep(50);
  }

  static Socket socket(int port) throws Exception
  {
    Socket socket = new Socket("localhost", port);
    socket.setSoTimeout(5000);
    return socket;
  }

  static Socket send(Socket socket, String text) throws Exception
  {
    socket.getOutputStream().write(text.getBytes("ISO-8859-1"));
    return socket;
  }

  static String read(Socket socket, int length) throws Exception
  {
    byte[] bytes = new byte[length];
    new DataInputStream(socket.getInputStream()).readFully(bytes);
    return new String(bytes, "ISO-8859-1");
  }

  static String echo(Socket socket, String text) throws Exception
  {
    return read(send(socket, text), text.length());
  }

  /** Text sent to port, and its answer, cross the route to serverPort; its close is carried back. */
  static void routed(int port, int serverPort, String text) throws Exception
  {
    // The listener is opened before sending so the proxy's outgoing connection finds it, and
    // closed after one accept so the next call can bind the same port.
    ServerSocket server = new ServerSocket(serverPort);
    server.setSoTimeout(5000);
    Socket socket = send(socket(port), text);
    Socket accepted = server.accept();
    accepted.setSoTimeout(5000);
    server.close();
    assertEquals(text, echo(accepted, text));
    assertEquals(text, read(socket, text.length()));
    accepted.close();
    // Closing the server side must reach the client as end of stream, read returning -1.
    assertEquals(-1, socket.getInputStream().read());
  }

  /** Returns JARP's exit code, or 0 once it writes its status file; its output goes to child.log. */
  static int run(String config, String input, String... args) throws Exception
  {
    write("target/child.xml", "<j>" + config + "</j>");
    File status = new File("target/child.status");
    status.delete();
    // The child runs JARP from target/classes with sun.security.util exported to the unnamed
    // module, and its status file path passed as a system property.
    List<String> command = new ArrayList<String>(Arrays.asList("java", "--add-exports", "java.base/sun.security.util=ALL-UNNAMED",
      "-Dcom.sun.jarp.statusfile=" + status, "-cp", "target/classes", "JARP"));
    command.addAll(Arrays.asList(args));
    Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File("target/child.log")).start();
    // Closing standard input after the text means any password read sees end of input after one
    // line.
    process.getOutputStream().write(input.getBytes());
    process.getOutputStream().close();
    while(process.isAlive() && status.exists() == false)
      Thread.sleep(50);
    process.destroy();
    // Once the status file exists the child counts as started, so 0 is returned whatever exit
    // value destroy leaves.
    return status.exists() ? 0 : process.exitValue();
  }

  static int run(String config) throws Exception
  {
    return run(config, "", "target/child.xml");
  }

  static boolean logged(String text) throws Exception
  {
    return new String(Files.readAllBytes(Paths.get("target/child.log"))).contains(text);
  }

  @Test
  public void commandLine() throws Exception
  {
    assertEquals(0, run("", "", "--version"));
    assertTrue(logged("jarp v.1.12.101"));
    assertEquals(1, run("", ""));
    assertEquals(1, run("", "", "target/none.xml"));
    assertEquals(2, run("<"));
    assertEquals(3, run("<service name='a' class='none'/>"));
    assertEquals(3, run(route("none", null, 1)));
    // The proxy from startProxy already has a TCP service on 18101, and a child binding the same
    // port must exit with 4.
    assertEquals(4, run(tcp("tcp", 18101)));
    // the thread count is raised to 2, and the status file written
    assertEquals(0, run("<threads>1</threads>"));
    assertTrue(logged("Using 2 threads"));
  }

  @Test
  public void keystorePasswordFromPromptOrStandardInput() throws Exception
  {
    String keystore = "<keystore file='target/test.p12'/>";
    assertEquals(0, run(keystore, "secret\n", "--promptForPasswords", "target/child.xml"));
    assertEquals(0, run(keystore, "secret\n", "--defaultPassword", "target/child.xml"));
    // A wrong keystore password gives the same exit code 4 as the port clash above.
    assertEquals(4, run(keystore, "wrong\n", "--defaultPassword", "target/child.xml"));
  }

  @Test
  public void tcpRouteToReflectionCarriesSeveralConnectionsAtOnce() throws Exception
  {
    // Both connections are open before either echoes, and their exchanges interleave, so one
    // connection waiting must not stall the other.
    Socket[] sockets = {socket(18102), socket(18102)};
    for(Socket socket : sockets)
      assertEquals("one", echo(socket, "one"));
    for(Socket socket : sockets)
      assertEquals("two", echo(socket, "two"));
  }

  @Test
  public void httpFilter() throws Exception
  {
    assertEquals(REQUEST, echo(socket(18103), REQUEST));
    // Only the 16-character request line is sent, then 300 ms pass, well under the 1000 ms
    // timeout, so the filter must keep waiting for the rest.
    Socket socket = send(socket(18103), REQUEST.substring(0, 16));
    Thread.sleep(300);
    assertEquals(REQUEST, read(send(socket, REQUEST.substring(16)), REQUEST.length()));
    routed(18103, 18198, "GET / HTTP/1.1\r\nUpgrade: websocket\r\n");
    // Text that is not HTTP falls to the route without a binding, on 18199.
    routed(18103, 18199, "hello\n");
    // past maxHeaderSize
    routed(18103, 18199, "GET / HTTP/1.1\r\nCookie: 0123456789012345678901234567890123456789012345678901234567890");
    // timeout
    assertEquals(-1, socket(18103).getInputStream().read());
    // minBytes, and no route without binding
    assertEquals(-1, send(socket(18104), "abcdef").getInputStream().read());
    // A timeout that is not a number is a configuration error, exit code 3.
    assertEquals(3, run(tcp("tcp", 18190) + on("f", "HTTPFilter", "tcp", "<timeout>x</timeout>")));
  }

  @Test
  public void sslFilterSslServiceAndSslClient() throws Exception
  {
    // plain bytes take the SSL client back to the filter, whose SSL service reaches the echo
    assertEquals("plain", echo(socket(18106), "plain"));
    assertEquals(3, run(tcp("tcp", 18190) + on("s", "SSL", "tcp", "")));
  }

  @Test
  public void routeClientReachesReflectionOnTheRouteService() throws Exception
  {
    assertEquals("pipe", echo(socket(18107), "pipe"));
  }

  @Test
  public void rdpCookiesPickTheirRoutes() throws Exception
  {
    // The cookie "msts=bob" still reaches the bob route, and carol, having no route of her own,
    // falls to "*".
    routed(18108, 18197, rdp("mstshash=alice"));
    routed(18108, 18198, rdp("msts=bob"));
    routed(18108, 18199, rdp("mstshash=carol"));
  }

  static String rdp(String cookie)
  {
    String request = "\3\0\0\0\0\340\0\0\0\0\0Cookie: " + cookie + "\r\n\1\0\10\0\3\0\0\0";
    // The characters at index 3 and 4 are replaced by the total length and the length minus 5; for
    // "mstshash=alice" the request is 11+8+14+2+8 = 43 characters, so they become char 43 and char
    // 38.
    return request.substring(0, 3) + (char)request.length() + (char)(request.length() - 5) + request.substring(5);
  }
}
