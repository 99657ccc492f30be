/*
 * Opens one TCP connection to host:port on a background thread. It then sends each command as a
 * line and reads one reply line after each, so replies pair with commands by index. Each non-null
 * reply is published as a command and reply pair and handed to the listener on the main thread,
 * while a null reply is skipped and the next command is still sent. Any connection or I/O error is
 * logged and ends the run.
 */
package app.multicast;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;

import app.util.Logger;

public class SocketCommandTask extends AsyncTask {

    public interface ResultListener {
        abstract void onResult(String command, String result);
    }

    public String[] commands;
    public String host;
    public int port;
    public OutputStreamWriter writer = null;
    public BufferedReader reader = null;
    /**
     * Set true at the start and false once every command has been sent; clearing it from outside
     * ends the loop before the next command.
     */
    public boolean running = false;

    public ResultListener listener;

    public SocketCommandTask(ResultListener listener, String host, int port, String...commands) {
        this.listener = listener;
        this.host = host;
        this.port = port;
        this.commands = commands;
    }

    @Override
    public Object doInBackground(Object[] params) {
        try {
            Socket con = null;
            running = true;
            String address = host;
            InetAddress serverAddress = InetAddress.getByName(address);
            Logger.debug("ConnectionTask", "Connecting: " + address+":"+port);
            con = new Socket(serverAddress, port);
            try {

                //sends the message to the server
                writer = new OutputStreamWriter(con.getOutputStream());

                //receives the message which the server sends back
                reader = new BufferedReader(new InputStreamReader(con.getInputStream()));

                for (int i =0; running; i++) {
                    if (i >= this.commands.length) {
                        running = false;
                        break;
                    }
                    Logger.debug("ConnectionTask", "send: " + this.commands[i]);
                    if (writer != null) {
                        writer.write(this.commands[i] + "\n");
                        writer.flush();
                    }

                    // Read a message from the server
                    String line = reader.readLine();
                    if (line != null) {
                        publishProgress(new String[]{this.commands[i], line});
                    }
                }
            } catch (Exception ex) {
                Logger.error("ConnectionTask", "Error", ex);
                ex.printStackTrace();

            } finally {
                reader.close();
                writer.close();
                con.close();
            }
        } catch (Exception ex) {
            Logger.error("ConnectionTask", "Error", ex);
        }
        Logger.debug("ConnectionTask", "Connection closed");
        return null;
    }

    @Override
    public void onProgressUpdate(Object[] values) {
        // values is the array given to publishProgress, with the command at index 0 and the reply
        // at index 1.
        String[] strings = (String[]) values;
        super.onProgressUpdate(strings);

        if (listener != null)
            listener.onResult(strings[0], strings[1]);
    }

}
