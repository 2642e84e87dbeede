/*
 * Keeps one TCP connection to a unit at a configured IP address and passes what arrives to a
 * Handler as Message bundles. startClient runs ClientThread, which connects on port 23, posts a
 * status message, sends a serial-mode command and, if enabled, a poll command, then loops reading
 * the socket and posting each chunk. sendCommand writes through the shared socket on a short-lived
 * thread of its own. clientThreadInterrupt closes the read side to end the loop. Call the address,
 * unit, serial and poll setters before startClient, because ClientThread reads them while
 * connecting.
 */
package com.dordanix.www.sf_16m_control;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.channels.Channel;
import java.nio.channels.Channels;

public class NetworkConnection {
    private static final String TAG = "SF-16M_Control";

    // variables
    private boolean mConnected = false;
    private String ip_address = "";
    private String unit = "1";
    private boolean serial;
    private Socket mSocket = null;
    private Thread mClientThread = null;
    private Channel inChannel = null;
    private Handler mHandler;
    private boolean pollOnConnect;
    private String send_cmd;
    private String pollType;

    // constants
    public static final int STATUS_MESSAGE = 0;
    public static final int DATA_RECEIVED = 1;
    public static final int PROGRESS_VISIBLE = 2;

    /**
     * PollType is the text added after "APPQ" in the poll command sent on connect.
     */
    public NetworkConnection(Handler handler, String PollType) {
        mHandler = handler;
        pollType = PollType;
    }

    public String getUnitString() { return unit; }
    public void setIPAddress(String addr) { ip_address = addr; }
    public void setUnit(String value) { unit = value; }
    public void setSerial(boolean value) { serial = value; }
    /**
     * Returns at once; the write happens later on the new thread and is dropped if there is no
     * connection.
     */
    public void sendCommand(String string) {
        new Thread(new SendThread(string)).start();
    }
    public void startClient() {
        mClientThread = new Thread(new ClientThread());
        mClientThread.start();
    }
    /**
     * Closing the channel closes the socket input that ClientThread is blocked on. Its read then
     * fails, which clears mConnected and ends the loop. Before a connection exists, inChannel is
     * null and nothing happens.
     */
    public void clientThreadInterrupt() {
        if (inChannel != null) {
            try {
                inChannel.close();
            } catch (IOException e) {
            }
        }
    }
    public void setPollOnConnect(boolean b) { pollOnConnect = b; }

    public class SendThread implements Runnable {
        String send_command = "";
        public SendThread(String cmd) { send_command = cmd; }
        @Override
        public void run() {
            if (!mConnected) { return; }
            OutputStream os;
            try {
                os = mSocket.getOutputStream();
            } catch (Exception e) {
                return;
            }
            try {
                // Sent as ASCII bytes with nothing added; the caller supplies the brackets.
                byte[] bytes = send_command.getBytes("ASCII");
                os.write(bytes, 0, bytes.length);
            } catch (Exception e) {
            }
        }
    }

    public class ClientThread implements Runnable {

        @Override
        public void run() {
            mConnected = true;

            try {
                mSocket = new Socket(ip_address, 23);
            } catch (Exception e) {
                mConnected = false;
            }
            Bundle messageBundle = new Bundle();
            messageBundle.putInt("data_type", STATUS_MESSAGE);
            // The status text tells the handler whether the socket opened; on failure the thread
            // ends right after this message.
            if (mConnected != true) {
                messageBundle.putString("data", "Failed to connect to SF-16M!");
            } else {
                messageBundle.putString("data", "Connected to SF-16M.");
            }
            Message msg = Message.obtain();
            msg.setData(messageBundle);
            mHandler.sendMessage(msg);
            if (mConnected != true) { return; }

            // attach input stream
            InputStream ins;
            try {
                ins = mSocket.getInputStream();
            } catch (Exception e) {
                mConnected = false;
                return;
            }
            // Stored so that clientThreadInterrupt can close the input from another thread.
            inChannel = Channels.newChannel(ins);

            // set serial port mode
            sendCommand("[U" + unit + "SERIAL" + (serial ? "1" : "0") + "]");

            // if polling on connect
            if (pollOnConnect) {
                // PROGRESS_VISIBLE asks the handler to show its progress indicator before the poll
                // reply comes in.
                messageBundle = new Bundle();
                messageBundle.putInt("data_type", PROGRESS_VISIBLE);
                msg = Message.obtain();
                msg.setData(messageBundle);
                mHandler.sendMessage(msg);
                sendCommand("[U" + unit + "APPQ" + pollType + "]");
            }

            // main client receive loop
            byte[] b = new byte[32];
            int bytesRead;
            while(mConnected) {
                try {
                    bytesRead = ins.read(b);
                    // End of stream (-1) is handled like a read error: the loop ends and the
                    // stream is closed.
                    if (bytesRead == -1) { throw new Exception("Error while reading mSocket."); }
                } catch (Exception e) {
                    mConnected = false;
                    // Closing this thread's own stream closes its socket.
                    try {
                        ins.close();
                    } catch (IOException closeError) {
                    }
                    return;
                }
                String recv = new String(b, 0, bytesRead);
                messageBundle = new Bundle();
                messageBundle.putInt("data_type", DATA_RECEIVED);
                messageBundle.putString("data", recv);
                msg = Message.obtain();
                msg.setData(messageBundle);
                mHandler.sendMessage(msg);
            }
        }

    }
}
