package com.zentatia.djminangremixoffline;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether a network can be used, without a Context.
 */
public class NetworkChecker {

    /**
     * @return True if some network interface other than loopback is up
     */
    public static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces returns null when the device has no interfaces.
            if (interfaces != null) {
                while (interfaces.hasMoreElements()) {
                    NetworkInterface networkInterface = interfaces.nextElement();
                    // An interface being up and not loopback shows only that a link exists, not
                    // that a server can be reached.
                    if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                        return true;
                    }
                }
            }
        } catch (SocketException e) {
            // No interface could be read
        }
        return false;
    }
}
