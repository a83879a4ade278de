/*
 * Stand-in for the game's score server, which is not rebuilt: a small HTTP server on this machine.
 * It reads ScoreSubmitCanvas's request (int request, UTF secret, UTF pin, then UTF name/value
 * pairs under the protocol's mask), keeps each submitted score in its group for as long as it
 * runs, and replies with the group's table: int count, then a UTF name and a UTF score each, best
 * first. Start it with: java -cp target/classes:target/microemulator.jar ScoreServer [port]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class ScoreServer implements HttpHandler {
    private static final int TABLE_SIZE = 10;

    /** Group name to its entries, each {name, score}, best first. */
    private final Map<String, Vector<String[]>> groups = new HashMap<String, Vector<String[]>>();

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8377);
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", new ScoreServer());
        server.start();
        return server;
    }

    public void handle(HttpExchange exchange) throws IOException {
        byte[] message = readAll(exchange.getRequestBody());
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(message));
        int request = in.readInt();
        in.readUTF();
        in.readUTF();
        for (int i = message.length - in.available(); i < message.length; i++)
            message[i] ^= ScoreSubmitCanvas.KEY[i % ScoreSubmitCanvas.KEY.length];
        Map<String, String> fields = new HashMap<String, String>();
        while (in.available() > 0)
            fields.put(in.readUTF(), in.readUTF());

        byte[] reply;
        synchronized (groups) {
            if (request == 1)
                add(fields.get("scoreGroup"), fields.get("playerName"), fields.get("score"));
            reply = table(fields.get("ap-returnScoreGroup"));
        }
        exchange.sendResponseHeaders(200, reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }

    private void add(String group, String name, String score) {
        Vector<String[]> entries = groups.get(group);
        if (entries == null) {
            entries = new Vector<String[]>();
            groups.put(group, entries);
        }
        int place = 0;
        while (place < entries.size() && Long.parseLong(entries.get(place)[1]) >= Long.parseLong(score))
            place++;
        entries.insertElementAt(new String[] { name, score }, place);
    }

    private byte[] table(String group) throws IOException {
        Vector<String[]> entries = groups.get(group);
        int count = entries == null ? 0 : Math.min(TABLE_SIZE, entries.size());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(count);
        for (int i = 0; i < count; i++) {
            out.writeUTF(entries.get(i)[0]);
            out.writeUTF(entries.get(i)[1]);
        }
        return bytes.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer))
            out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
