/*
 * Removes a saved Wi-Fi Direct group through two WifiP2pManager and WifiP2pGroup methods that are
 * not public API and are found by reflection. loadMethods must run first: it fills the two static
 * Method fields and the supported flag. Until then, deletePersistentGroup does nothing.
 */
package com.torrabex.hifi;

import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

import java.lang.reflect.Method;

public class GroupDeleter {

    private static Method deletePersistentGroupMethod;
    private static Method getNetworkIdMethod;
    private static boolean supported = false;

    // hidden framework methods, looked up by reflection
    public static void loadMethods() {
        try {
            deletePersistentGroupMethod = WifiP2pManager.class.getMethod("deletePersistentGroup",
                                          new Class<?>[]{WifiP2pManager.Channel.class, int.class, WifiP2pManager.ActionListener.class});
            getNetworkIdMethod = WifiP2pGroup.class.getMethod("getNetworkId");
            // Reached only when both lookups succeed, so if either one fails, supported stays
            // false and neither Method is ever invoked.
            supported = true;
        } catch (NoSuchMethodException exc) {
            Log.e("torrabex/hifi", "delete group methods not found");
        }
    }

    public static void deletePersistentGroup(WifiP2pManager manager, WifiP2pManager.Channel channel, WifiP2pGroup group) {
        try {
            if (supported) {
                // The group's network id, read by reflection, picks which saved group to delete,
                // and null is passed as the listener. Any exception from either call is caught
                // below and the method just returns.
                deletePersistentGroupMethod.invoke(manager, channel, getNetworkIdMethod.invoke(group), null);
            }
        } catch (Exception e) {
            return;
        }
    }
}
