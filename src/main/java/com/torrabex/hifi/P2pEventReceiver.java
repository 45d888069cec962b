/*
 * Sorts each Wi-Fi P2P broadcast by its action into one call on MainActivity or a request to the
 * manager, with the activity passed in as the listener that receives the answer. The manager,
 * channel and activity are fixed at construction, and the receiver keeps no state between
 * broadcasts.
 */
package com.torrabex.hifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;

/**
 * Passes the Wi-Fi P2P broadcasts on to MainActivity. Registered in onResume and unregistered in
 * onPause.
 */
public class P2pEventReceiver extends BroadcastReceiver {

    private final WifiP2pManager manager;
    private final WifiP2pManager.Channel channel;
    private final MainActivity activity;

    public P2pEventReceiver(WifiP2pManager manager, WifiP2pManager.Channel channel,
                            MainActivity activity) {
        this.manager = manager;
        this.channel = channel;
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
            // A missing extra yields -1, which never equals the enabled state, so it is reported
            // as Wi-Fi off.
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
            activity.onWifiStateChecked(state == WifiP2pManager.WIFI_P2P_STATE_ENABLED);
        } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
            // The activity itself is the peer-list listener, so the refreshed peers arrive in it
            // rather than here.
            manager.requestPeers(channel, activity);
        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
            // A broadcast without network info counts as disconnected, so neither request is sent.
            boolean connected = networkInfo != null && networkInfo.isConnected();
            if (connected) {
                // Group info first: it moves a listening phone to state 3, so that the connection
                // info that follows is accepted.
                manager.requestGroupInfo(channel, activity);
                manager.requestConnectionInfo(channel, activity);
            }
            // Runs for both outcomes and after the requests have been queued, so the activity
            // learns of a lost link as well as a new one.
            activity.onConnectionStateChanged(connected);
        } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
            WifiP2pDevice device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
            activity.showDeviceName(device);
        } else if (WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION.equals(action)) {
            int discovery = intent.getIntExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, -1);
            // Discovery is restarted each time it stops; a missing extra gives -1, matches no
            // state and changes nothing.
            if (discovery == WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED) {
                activity.discoverPeers();
            }
        }
    }
}
