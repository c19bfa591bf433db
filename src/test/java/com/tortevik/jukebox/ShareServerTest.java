package com.tortevik.jukebox;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.support.v7.widget.Toolbar;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The toolbar's share item starts NSDServer: the NSD registration (Robolectric's NsdManager
 * shadow) and the TCP server on port 6000, spoken to by a client on loopback. The server binds
 * 6000 until the activity is destroyed; the class starts exactly one server.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareServerTest {

    private static final int PORT = 6000;

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void shareAdvertisesTheListeningPortAndAnswersEachRequest() throws Exception {
        Host.grantStorage();
        Host.mediaStore(tmp.newFolder("music"));
        ActivityController<Jukebox> controller = Host.launch();
        Jukebox jukebox = controller.get();
        Toolbar toolbar = jukebox.findViewById(R.id.app_bar);
        toolbar.getMenu().performIdentifierAction(R.id.share, 0);

        NsdManager nsd = (NsdManager) jukebox.getSystemService(Context.NSD_SERVICE);
        NsdServiceInfo registered = shadowOf(nsd).getRegisteredServiceInfo(jukebox.server.mRegistrationListener);
        assertEquals("_letstalk._tcp.", registered.getServiceType());
        assertEquals(PORT, registered.getPort());

        try (Socket s = connect()) {
            send(s, "{\"request\":\"request-connect-client\",\"ipAddress\":\"10.0.0.7\"}");
            assertEquals("Connection Accepted", read(s));
        }
        Host.waitFor(() -> ShadowToast.showedToast("Accepted"), 5000);

        try (Socket s = connect()) {
            send(s, "{\"request\":\"say_this\",\"ipAddress\":\"Hello from the phone\"}");
            assertEquals("Connection Accepted", read(s));
        }
        Host.waitFor(() -> ShadowToast.showedToast("Hello from the phone"), 5000);

        try (Socket s = connect()) {
            send(s, "{\"request\":\"send_tracks\",\"ipAddress\":\"10.0.0.7\"}");
            assertEquals("Sending Tracks", read(s));
            JSONArray tracks = new JSONArray(read(s));
            assertEquals(100, tracks.length());
            JSONObject last = tracks.getJSONObject(99);
            assertEquals("Title num:99", last.getString("title"));
            assertEquals("Artist num:99", last.getString("artist"));
        }

        // Bad JSON, and a request the server does not know, get no reply (the server hangs up); the
        // next client is still answered.
        for (String bad : new String[] {"not json", "{\"request\":\"dance\",\"ipAddress\":\"x\"}"}) {
            try (Socket s = connect()) {
                send(s, bad);
                s.setSoTimeout(1000);
                try {
                    fail("unexpected reply: " + read(s));
                } catch (EOFException expected) {
                }
            }
        }
        try (Socket s = connect()) {
            send(s, "{\"request\":\"say_this\",\"ipAddress\":\"still here\"}");
            assertEquals("Connection Accepted", read(s));
            assertEquals("the server hangs up after its reply", -1, s.getInputStream().read());
        }

        // A second tap keeps the one server; a client that leaves halfway through its message does
        // not stop it; leaving the activity closes it and frees the port.
        toolbar.getMenu().performIdentifierAction(R.id.share, 0);
        try (Socket s = connect()) {
            new DataOutputStream(s.getOutputStream()).writeShort(40);
        }
        try (Socket s = connect()) {
            send(s, "{\"request\":\"say_this\",\"ipAddress\":\"after a cut\"}");
            assertEquals("Connection Accepted", read(s));
        }
        controller.pause().stop().destroy();
        Host.waitFor(() -> {
            try (ServerSocket free = new ServerSocket(PORT)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        }, 5000);
    }

    /** Connects to the server on loopback, retrying while its thread has not bound the port yet. */
    private static Socket connect() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try {
                Socket s = new Socket(InetAddress.getLoopbackAddress(), PORT);
                s.setSoTimeout(10000);
                return s;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(50);
            }
        }
    }

    private static void send(Socket s, String frame) throws IOException {
        DataOutputStream out = new DataOutputStream(s.getOutputStream());
        out.writeUTF(frame);
        out.flush();
    }

    private static String read(Socket s) throws IOException {
        return new DataInputStream(s.getInputStream()).readUTF();
    }
}
