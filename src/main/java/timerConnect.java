/*
 * Runs a small HTTP server on port 8080 that bridges browser requests to a serial device. On each
 * frame, draw repaints the connection status, takes at most one waiting client and reads its first
 * request line. It routes a GET by the first endpoint name found, in this order: status, list,
 * conn?d=, disconn, readLine, otherwise the help page. It then closes the client. The shared conn
 * flag and mySerial link the calls, so readLine and disconn only act after a successful conn?d=.
 */
import processing.core.PApplet;
import processing.net.Client;
import processing.net.Server;
import processing.serial.Serial;

public class timerConnect extends PApplet {
 
   String HTTP_GET_REQUEST = "GET /";
   String HTTP_HEADER = "HTTP/1.0 200 OK\r\nAccess-Control-Allow-Origin: *\r\nContent-Type: text/plain\r\n\r\n";
   Server s;
   Client c;
   String input;
   int lf = 10;       // Linefeed in ASCII
   String myString = null;
   Serial mySerial;
   boolean conn = false;
 
   public void setup() {
     s = new Server(this, 8080); // Start a simple server on a port

   }
   public void draw() {
      background(255,255,255);
      fill(0,0,0); 
      text("timerConnect", 0, 20); 
      text(conn ? "Conectado!" : "Desconectado!", 0, 50);
      // available() gives null when no client is waiting, so each frame serves at most one
      // request.
      c = s.available();
      if (c != null) {
        input = c.readStringUntil(lf); // Wait until the whole first line has come
        // Without a complete first line the frame returns, neither replying nor closing this
        // client.
        if (input == null) return;
        input = input.substring(0, input.indexOf("\n")); // Only up to the newline
        // Only lines starting with "GET /" get a reply; any other request is just closed below.
        if (input.indexOf(HTTP_GET_REQUEST) == 0) {
          try {
            c.write(HTTP_HEADER);
            // Index 0 holds "GET /", so a match above zero means the name appears later in the
            // line.
            if(input.indexOf("status")>0){
              if(conn) c.write("true");
              else c.write("false");
            } else if(input.indexOf("list")>0){
              // The position of each name in this list is the index that conn?d= expects.
              for(int i=0;i<Serial.list().length;i++)c.write(Serial.list()[i]+"\n");
            } else if(input.indexOf("conn?d=")>0){
              if(conn) {
                 c.write("false");
              }else{
                 // Keep only the device index between "conn?d=" and the next space
                 input = input.substring(input.indexOf("conn?d=") + "conn?d=".length());
                 int end = input.indexOf(' ');
                 if (end >= 0) input = input.substring(0, end);
                 try{
                    mySerial = new Serial(this, Serial.list()[parseInt(trim(input))], 9600);
                    // Drops any bytes buffered before the connection was reported.
                    mySerial.clear();
                    c.write("true");
                    conn = true;
                 }catch(RuntimeException e){
                   c.write("false");
                   conn = false;
                 }
              }
            } else if(input.indexOf("disconn")>0){
              if(conn){
                 mySerial.stop();
                 conn = false;
                 c.write("true");
              }else{
                 c.write("false");
              }
            } else if(input.indexOf("readLine")>0){
              String retorno;
              try{
                // available() runs before the conn check, so a null mySerial before the first
                // connect throws and is answered false below.
                if (mySerial.available() > 0 && conn) {
                  retorno = mySerial.readStringUntil(lf);
                  // A null result means no complete line has arrived yet; a returned line keeps
                  // its linefeed.
                  c.write(retorno == null ? "false" : retorno);
                }else c.write("false");
              }catch(NullPointerException e){
                  c.write("false");
              }
            }else{
              // Default page listing the available endpoints
              c.write("<!DOCTYPE html><html><meta charset=\"utf-8\"><body>");
              c.write("<h1>Timer connect</h1>");
              c.write("<p>o Timer connect, utilizado para conectar com um timer externo, está instalado corretamente e está funcionando!</p>");
              c.write("<h2>Abaixo estão as funções disponíveis:</h2>");
              c.write("<ul>");
              c.write("<li><a href=\"/status\">/status</a> - Verificar status (true = conectado; false = desconectado)</li>");
              c.write("<li><a href=\"/list\">/list</a> - Verificar dispositivos disponíveis</li>");
              c.write("<li><a href=\"/conn?d=\">/conn?d=</a> - Conectar com dispositivo (d = índice do dispositivo começando em 0; retorna true se bem-sucedido ou false se já está conectado)</li>");
              c.write("<li><a href=\"/disconn\">/disconn</a> - Desconectar (true = desconectado; false = já estava desconectado)</li>");
              c.write("<li><a href=\"/readLine\">/readLine</a> - Ler dados do dispositivo (retorna false se não tem dados ou está desconectado)</li>");
              c.write("</ul>");
              c.write("</body></html>");
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
        // The connection is closed after every request, including failed or non-GET ones.
        c.stop();
      }
   }
  public void settings() {  size(100,100); }
  static public void main(String[] passedArgs) {
    // Passes the sketch class name to PApplet.main, with any command-line arguments appended after
    // it.
    String[] appletArgs = new String[] { "timerConnect" };
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }
}
