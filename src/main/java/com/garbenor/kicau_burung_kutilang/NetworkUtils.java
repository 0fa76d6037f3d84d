/*
 * Reports whether any network interface other than loopback is up, by walking the interfaces the
 * platform lists.
 */
package com.garbenor.kicau_burung_kutilang;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

final class NetworkUtils {
    private NetworkUtils() {
    }

    /**
     * @return true when a network interface other than loopback is up
     */
    static boolean isConnected() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces returns null when the machine has no interfaces, so the null
            // check ends the loop and the method returns false.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback())
                    return true;
            }
        }
        catch (SocketException e) {
            e.printStackTrace();
        }
        return false;
    }
}
