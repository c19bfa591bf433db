/*
 * Advertises a TCP service through Android network service discovery (DNS-SD), then runs a
 * background thread that accepts clients on port 6000 one at a time. Each connection carries a
 * single length-prefixed UTF JSON request, and its "request" field picks the reply: a connect
 * request records the client address, a toast request shows text, and a tracks request sends a
 * status string followed by a JSON array of tracks. createServer sets mNsdManager, so pause,
 * resume and destroy do nothing until it has run. destroy unregisters the service and closes the
 * shared serverSocket, which makes the thread's blocking accept throw and ends its loop.
 */
package com.tortevik.jukebox;

import android.app.Activity;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class for running the networked controls.
 */
public class NSDServer {
    private static final String TAG = "NSDServer";
    private NsdManager mNsdManager;
    /**
     * Requested service name; onServiceRegistered overwrites it with the name actually registered,
     * which can differ from the one requested.
     */
    private String SERVICE_NAME = "Server Device";
    /**
     * DNS-SD type that clients must browse for in order to find this server.
     */
    private String SERVICE_TYPE = "_letstalk._tcp.";
    private SocketServerThread socketServerThread;
    /**
     * Addresses from connect requests, appended by the server thread with no duplicate check; null
     * until createServer runs.
     */
    private List<String> clientIPs;
    /**
     * Filled by createServer and read by the server thread on every send_tracks request.
     */
    public ArrayList<Track> testTracks = new ArrayList<Track>();
    /**
     * Values the client puts in the JSON "request" field; each selects one branch in the server
     * loop.
     */
    private static final String REQUEST_CONNECT_CLIENT = "request-connect-client";
    private static final String REQUEST_TOAST_ME = "say_this";
    private static final String REQUEST_SEND_TRACKS = "send_tracks";
    private Activity context;
    /**
     * Used both as the advertised port and as the port the ServerSocket binds, so the two always
     * agree.
     */
    private int SocketServerPort = 6000;
    /**
     * Volatile because the server thread assigns it while destroy closes it from another thread.
     */
    private volatile ServerSocket serverSocket;

    /**
     * NSDServer constructor.
     * @param context The context from which the NSDServer is created
     */
    public NSDServer(Activity context){
        this.context = context;
    }

    /**
     * Method for calling from anywhere to show a quick message
     **/
    public void showToast(final String toast)
    {
        // Toasts must be shown on the UI thread, and this is called from the socket thread, so the
        // work is posted there.
        context.runOnUiThread(new Runnable() {
            public void run()
            {
                Toast.makeText(context, toast, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Creates all the needed pieces for a server device to allow for clients to control the Jukebox
     * @return True if the server was created successfully. False, otherwise
     */
    public boolean createServer(){
        // Must be set before registerService, which uses it.
        mNsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE); //network service discovery
        registerService(SocketServerPort);

        clientIPs = new ArrayList<>();

        // Appends 100 tracks with ids 0 to 99; for x = 3 the artist is "Artist num:3" and the path
        // is "C:\3\hello". A second call adds another 100, because the list is never cleared.
        for(int x = 0; x < 100; x++){
            Track tempTrack = new Track();
            tempTrack.set_id(x);
            tempTrack.setArtist("Artist num:" + x);
            tempTrack.setTitle("Title num:" + x);
            tempTrack.setGenre("Rock");
            tempTrack.setPath("C:\\" + x + "\\hello");
            tempTrack.setPlayCount(0);
            testTracks.add(tempTrack);
        }
        socketServerThread = new SocketServerThread();
        socketServerThread.start(); //just start the thread immediately. We're always accepting client connections
        return true;
    }

    public void registerService(int port) {
        NsdServiceInfo serviceInfo  = new NsdServiceInfo();
        serviceInfo.setServiceName(SERVICE_NAME);
        serviceInfo.setServiceType(SERVICE_TYPE);
        serviceInfo.setPort(port);
        // Registration completes asynchronously; the result arrives in mRegistrationListener.
        mNsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, mRegistrationListener);
    }

    /**
     * The same listener instance is passed to unregisterService, which identifies the registration
     * to remove.
     */
    NsdManager.RegistrationListener mRegistrationListener = new NsdManager.RegistrationListener() {
        @Override
        public void onServiceRegistered(NsdServiceInfo NsdServiceInfo) {
            String mServiceName = NsdServiceInfo.getServiceName();
            SERVICE_NAME = mServiceName;
            Log.d(TAG, "Registered name : " + mServiceName);
        }

        @Override
        public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
        }

        @Override
        public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
            Log.d(TAG, "Service Unregistered : " + serviceInfo.getServiceName());
        }

        @Override
        public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {

        }
    };

    /**
     * pause and resume unregister and re-register with the same listener and port.
     */
    protected void pause() {
        if (mNsdManager != null) {
            mNsdManager.unregisterService(mRegistrationListener);
        }
    }
    protected void resume() {
        if (mNsdManager != null) {
            registerService(SocketServerPort);
        }
    }
    protected void destroy(){
        if (mNsdManager != null) {
            mNsdManager.unregisterService(mRegistrationListener);
        }
        if (serverSocket != null) {
            try {
                serverSocket.close(); // ends the thread's accept loop and frees the port
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private class SocketServerThread extends Thread {

        @Override
        public void run() {
            Socket socket = null;
            DataInputStream dataInputStream = null;
            DataOutputStream dataOutputStream = null;

            try {
                Log.i(TAG, "Creating server socket");
                // If the bind fails, for example because the port is taken, the outer catch runs
                // and the thread ends without serving anyone.
                serverSocket = new ServerSocket(SocketServerPort);

                // The loop exits only by an exception that escapes the inner catches, such as
                // accept throwing once destroy closes the socket.
                while (true) {
                    socket = serverSocket.accept();
                    dataInputStream = new DataInputStream(
                            socket.getInputStream());
                    dataOutputStream = new DataOutputStream(
                            socket.getOutputStream());
                    String messageFromClient = "";

                    try {
                        // readUTF reads a two-byte length and then modified UTF-8, so a request is
                        // at most 65535 encoded bytes.
                        messageFromClient = dataInputStream.readUTF();
                        JSONObject jsondata = new JSONObject(messageFromClient);
                        // getString throws JSONException when the key is missing, which skips any
                        // reply and goes to the catch below.
                        String request = jsondata.getString("request");
                        if(request.equals(REQUEST_CONNECT_CLIENT)) {

                            String clientIPAddress = jsondata.getString("ipAddress");
                            clientIPs.add(clientIPAddress);
                            showToast("Accepted");
                            String messageToClient = "Connection Accepted";
                            dataOutputStream.writeUTF(messageToClient);


                        } else if (request.equals(REQUEST_TOAST_ME)) {

                            // The text shown is taken from the "ipAddress" field of the request.
                            String mess = jsondata.getString("ipAddress");
                            showToast(mess);
                            String messageToClient = "Connection Accepted";
                            dataOutputStream.writeUTF(messageToClient);

                        } else if (request.equals(REQUEST_SEND_TRACKS)) {

                            String mess = jsondata.getString("ipAddress");
                            showToast(mess);
                            // The client receives two UTF messages here: this status line, then
                            // the track array.
                            String messageToClient = "Sending Tracks";
                            dataOutputStream.writeUTF(messageToClient);

                            //do json array
                            JSONArray myArray = new JSONArray();
                            for(Track tempTrack : testTracks){
                                myArray.put(tempTrack.toJSONObject());
                            }
                            System.out.println("Array length: " + myArray.length());
                            // If the encoded array exceeds 65535 bytes, writeUTF throws
                            // UTFDataFormatException, an IOException caught below, after the
                            // status line has already been sent.
                            dataOutputStream.writeUTF(myArray.toString());

                        } else {

                            // An unknown request gets no reply; the socket is simply closed after
                            // this.
                            dataOutputStream.flush();

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(TAG, "Unable to get request");
                        // A malformed request also gets no reply before the socket closes.
                        dataOutputStream.flush();
                    } catch (IOException e) {
                        // the client left before or during the exchange; the next one is still served
                        e.printStackTrace();
                    }
                    // Closes each client's socket after its single exchange; the server keeps
                    // listening for the next one.
                    socket.close();
                }


            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs when the loop ends and releases the listening socket and the last client's
                // socket and streams.
                if (serverSocket != null) {
                    try {
                        serverSocket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (dataInputStream != null) {
                    try {
                        dataInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (dataOutputStream != null) {
                    try {
                        dataOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
