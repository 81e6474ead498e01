package com.briviza.services.portfolio.proofing;

import com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager;
import com.briviza.services.portfolio.debug.log.DpsLog;
import com.briviza.services.portfolio.debug.log.DpsLogCategory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A {@link java.lang.Runnable} to listen for mDNS service calls and return device data.
 */
public class MDnsSocketListenerRunnable implements Runnable {

    /**
     * The socket instance to listen on.
     */
    private final ServerSocket _socket;

    /**
     * The name of this device.
     */
    private final String _deviceName;

    /**
     * The UXAuthManager instance.
     */
    private final AdobeUXAuthManager _uxAuthManager = AdobeUXAuthManager.getSharedAuthManager();

    /**
     * Create a new MDnsSocketListenerRunnable instance.
     *
     * @param socket The socket instance to listen to.
     */
    public MDnsSocketListenerRunnable(ServerSocket socket, String deviceName) {
        _socket = socket;
        _deviceName = deviceName;
    }

    /**
     * Listen for client connections and answer their requests.
     */
    @Override
    public void run() {
        while (!_socket.isClosed()) {
            DpsLog.d(DpsLogCategory.PROOFING, "Listening for client connections on port %d", _socket.getLocalPort());

            BufferedReader in = null;
            PrintWriter out = null;

            try {
                Socket socket = _socket.accept();
                DpsLog.d(DpsLogCategory.PROOFING, "Connected to client %s", socket);

                in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                out = new PrintWriter(socket.getOutputStream(), true);

                // isConnected() stays true after close(), so the closed state ends the loop
                while (!socket.isClosed()) {
                    try {
                        String input = in.readLine();
                        if (input == null) {
                            DpsLog.d(DpsLogCategory.PROOFING, "No more client commands. Closing client connection.");
                            socket.close();
                            continue;
                        }

                        switch (input) {
                            case "getDeviceName":
                                DpsLog.d(DpsLogCategory.PROOFING, "getDeviceName: %s", _deviceName);
                                out.println(_deviceName);
                                break;

                            case "getAccount":
                                String account = _uxAuthManager.getUserProfile().getAdobeID();
                                DpsLog.d(DpsLogCategory.PROOFING, "getAccount: %s", account);
                                out.println(account);
                                break;

                            default:
                                DpsLog.w(DpsLogCategory.PROOFING, "Unrecognized command %s", input);
                                break;
                        }
                    } catch (IOException exception) {
                        // The client stays connected for further commands until it hangs up or
                        // an error occurs.
                        DpsLog.e(DpsLogCategory.PROOFING, exception);
                        socket.close();
                    }
                }
            } catch (IOException exception) {
                DpsLog.e(DpsLogCategory.PROOFING, exception);
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException exception) {
                    DpsLog.e(DpsLogCategory.PROOFING, exception);
                }

                if (out != null) {
                    out.close();
                }
            }
        }
        DpsLog.d(DpsLogCategory.PROOFING, "Socket connection closed on port %d", _socket.getLocalPort());
    }
}
