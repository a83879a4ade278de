/*
 * Posts a score request to a web server over HTTP and hands the reply to Engine.storage. The
 * constructor writes a request code, secret and pin as a header, then UTF key/value pairs, and
 * starts run on a new thread. run masks the body, posts it, and reads the reply. The canvas draws
 * nothing, and hiding it pauses the engine.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;

public class ScoreSubmitCanvas extends FullCanvas implements Runnable{
  private HttpConnection connection;
  private ByteArrayOutputStream bout;
  public DataOutputStream out;
  public int headerLength;
  public String url;
  
  public ScoreSubmitCanvas(){
  }
  
  public void hideNotify(){
	Engine.paused = true;
  }
  
  public void showNotify(){
  }
  
  public ScoreSubmitCanvas(String url, int request, String pin, String secret, String group, String player, String highscore){
	try{
	  this.url = url;
	  bout = new ByteArrayOutputStream();
	  out = new DataOutputStream(bout);
	  out.writeInt(request);
	  out.writeUTF(secret);
	  out.writeUTF(pin);
	  // The bytes written so far form the header, which run leaves unmasked.
	  headerLength = bout.size();
	  
	  // Group "a" sends nothing: no fields are written and no thread starts.
	  if(!group.equals("a")){
		out.writeUTF("scoreGroup");
		out.writeUTF(group);
		// Request code 1 also carries the score and the player name.
		if(request == 1){
		  out.writeUTF("score");
		  out.writeUTF(highscore);
		  out.writeUTF("playerName");
		  out.writeUTF(player);
		}
		
		out.writeUTF("ap-returnScoreGroup");
		out.writeUTF(group);
		out.writeUTF("requestId");
		out.writeUTF(Engine.requestId+"");
		
		new Thread(this).start();
	  }
	}catch(Exception e){
	}
  }
  
  public void paint(Graphics g){}
  
  public static final byte KEY[] = "XOR_KEY_PLACEHOLDER".getBytes();
  
  public void run(){
	byte payload[] = null;
	try{
	  byte message[] = bout.toByteArray();
	  bout.close();
	  out.close();
	  // everything after the header is XOR-masked
	  for(int i=headerLength;i<message.length;i++){
		message[i] = (byte) (message[i] ^ KEY[i%KEY.length]);
	  }
	  connection = (HttpConnection) Connector.open(url);
	  connection.setRequestMethod("POST");
	  connection.setRequestProperty("Content-Length",message.length+"");
	  connection.setRequestProperty("Connection", "close");
	  OutputStream request = connection.openOutputStream();
	  request.write(message);
	  request.flush();
	  request.close();
	  DataInputStream in = connection.openDataInputStream();
	  // Only a 200 response is read, byte by byte until end of stream, into payload.
	  if(connection.getResponseCode() == HttpConnection.HTTP_OK){
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		int i = 0;
		while(true){
		  i = in.read();
		  if(i == -1){
			break;
		  }
		  reply.write(i);
		}
		message = reply.toByteArray();
		reply.close();
		in.close();
		payload = message;
	  }
	}catch(Exception e){}
	finally{
	  try{
		// If Connector.open failed, connection is null and this call throws; the inner catch
		// absorbs it.
		connection.close();
	  }
	  catch(Exception x){}
	}
	// Storage receives the reply, or null after any failure or a non-200 status.
	Engine.storage.submit(payload);
  }
}
