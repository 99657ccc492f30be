// Stand-in for the multicast peer device: answers MulticastDaemon's line protocol over TCP on 127.0.0.1.
package stubs.peer;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * One reply line per command line: "app ID N" registers the app, "multicast HOST PORT" joins the
 * group for it, "status" reports the peer; each answers "ok" ("status ok"), anything else "error".
 * Run: stubs/peer/run [port] (default 9001).
 */
public class MulticastPeer implements Runnable, Closeable {

    public final Set<String> apps = Collections.synchronizedSet(new LinkedHashSet<String>());
    public final Set<String> groups = Collections.synchronizedSet(new LinkedHashSet<String>());
    private final ServerSocket server;

    public MulticastPeer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public MulticastPeer start() {
        Thread thread = new Thread(this, "multicast-peer");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                String line;
                while ((line = in.readLine()) != null) {
                    out.write(answer(line.trim()) + "\n");
                    out.flush();
                }
            } catch (IOException e) {
                if (!server.isClosed())
                    System.err.println("multicast peer: " + e);
            }
        }
    }

    String answer(String command) {
        String[] words = command.split("\\s+");
        if (words.length == 3 && words[0].equals("app") && !words[1].isEmpty()) {
            apps.add(words[1]);
            return "ok";
        }
        if (words.length == 3 && words[0].equals("multicast") && isGroup(words[1]) && isPort(words[2])) {
            groups.add(words[1] + " " + words[2]);
            return "ok";
        }
        if (command.equals("status"))
            return "status ok";
        return "error";
    }

    private static boolean isGroup(String host) {
        String[] octets = host.split("\\.");
        if (octets.length != 4)
            return false;
        try {
            for (String octet : octets) {
                int value = Integer.parseInt(octet);
                if (value < 0 || value > 255)
                    return false;
            }
            int first = Integer.parseInt(octets[0]);
            return first >= 224 && first <= 239;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static boolean isPort(String port) {
        try {
            int value = Integer.parseInt(port);
            return value > 0 && value < 65536;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9001;
        MulticastPeer peer = new MulticastPeer(port);
        System.out.println("multicast peer on 127.0.0.1:" + peer.getPort());
        peer.run();
    }
}
