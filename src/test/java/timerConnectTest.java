import java.io.*;
import java.net.Socket;
import java.util.*;
import org.junit.*;
import processing.serial.Serial;
import static org.junit.Assert.*;

public class timerConnectTest {
   static final String PORT = "/dev/ttyUSB42";
   static Process timer;
   static Writer typed;

   @BeforeClass public static void start() throws Exception {
     timer = new ProcessBuilder("stubs/timer", PORT).start();
     typed = new OutputStreamWriter(timer.getOutputStream());
     timerConnect.main(new String[0]);
     // Polls /status every 100 ms and rethrows the last IOException after about 300 failed tries,
     // roughly 30 seconds.
     for (int i = 0; ; i++) {
       try { get("/status"); return; } catch (IOException e) { if (i > 300) throw e; }
       Thread.sleep(100);
     }
   }
   @AfterClass public static void stop() { timer.destroy(); }

   static String get(String path) throws IOException {
     try (Socket s = new Socket("127.0.0.1", 8080)) {
       s.setSoTimeout(10000);
       s.getOutputStream().write(("GET " + path + " HTTP/1.0\r\n\r\n").getBytes());
       return body(s);
     }
   }
   static String body(Socket s) throws IOException {
     // The \A delimiter makes next() return the whole stream, which ends only when the server
     // closes the connection.
     String r = new Scanner(s.getInputStream(), "UTF-8").useDelimiter("\\A").next();
     assertTrue(r.startsWith("HTTP/1.0 200 OK\r\nAccess-Control-Allow-Origin: *"));
     // Adding 4 skips the blank CRLF line that separates headers from body.
     return r.substring(r.indexOf("\r\n\r\n") + 4);
   }

   @Test public void helpPageListsEndpoints() throws IOException {
     String page = get("/");
     for (String e : new String[] { "/status", "/list", "/conn?d=", "/disconn", "/readLine" }) assertTrue(e, page.contains(e));
   }
   @Test public void listsSerialPortsOneALine() throws IOException {
     StringBuilder ports = new StringBuilder();
     for (String p : Serial.list()) ports.append(p).append("\n");
     assertEquals(ports.toString(), get("/list"));
   }
   @Test public void refusesWhileDisconnected() throws IOException {
     assertEquals("false", get("/status"));
     assertEquals("false", get("/disconn"));
     assertEquals("false", get("/readLine"));
     // An index equal to the list length is one past the last port, so it must be refused.
     assertEquals("false", get("/conn?d=" + Serial.list().length));
   }
   @Test public void waitsForTheWholeRequestLine() throws Exception {
     try (Socket s = new Socket("127.0.0.1", 8080)) {
       s.setSoTimeout(10000);
       s.getOutputStream().write("GET /sta".getBytes());
       Thread.sleep(500);
       s.getOutputStream().write("tus HTTP/1.0\r\n\r\n".getBytes());
       assertTrue(body(s).matches("true|false"));
     }
   }
   @Test public void connectsReadsLinesAndDisconnects() throws Exception {
     // If PORT is not listed, indexOf gives -1 and the request sends d=-1.
     String conn = "/conn?d=" + Arrays.asList(get("/list").split("\n")).indexOf(PORT);
     assertEquals("true", get(conn));
     assertEquals("true", get("/status"));
     assertEquals("false", get(conn));
     typed.write("12.345\n6.789\n");
     typed.flush();
     assertEquals("12.345\n", readLine());
     assertEquals("6.789\n", readLine());
     assertEquals("true", get("/disconn"));
     assertEquals("false", get("/status"));
     assertEquals("true", get(conn));
     assertEquals("true", get("/disconn"));
   }
   static String readLine() throws Exception {
     String line = get("/readLine");
     // Retries up to 50 times while the answer is "false", because the stub's lines may not have
     // arrived yet.
     for (int i = 0; i < 50 && line.equals("false"); i++, Thread.sleep(100)) line = get("/readLine");
     return line;
   }
}
