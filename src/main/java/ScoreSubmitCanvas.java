import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.lcdui.Graphics;

public class ScoreSubmitCanvas extends FullCanvas implements Runnable{
  private HttpConnection c;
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
	  headerLength = bout.size();
	  
	  if(!group.equals("a")){
		out.writeUTF("scoreGroup");
		out.writeUTF(group);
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
	  c = (HttpConnection) Connector.open(url);
	  c.setRequestMethod("POST");
	  c.setRequestProperty("Content-Length",message.length+"");
	  c.setRequestProperty("Connection", "close");
	  OutputStream request = ((OutputConnection)c).openOutputStream();
	  request.write(message);
	  request.flush();
	  request.close();
	  DataInputStream in = ((InputConnection)c).openDataInputStream();
	  if(c.getResponseCode() == HttpConnection.HTTP_OK){
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		int i = 0;
		while(true){
		  i = in.read();
		  if(i == -1){
			break;
		  }
		  bout.write(i);
		}
		message = bout.toByteArray();
		bout.close();
		in.close();
		payload = message;
	  }
	}catch(Exception e){}
	finally{
	  try{
		c.close();
	  }
	  catch(Exception x){}
	}
	Engine.storage.submit(payload);
  }
}
