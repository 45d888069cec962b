// Stand-in for the phone's Wi-Fi P2P radio: a Robolectric shadow of WifiP2pManager. Robolectric's
// own shadow answers initialize, connect, requestGroupInfo, requestConnectionInfo and removeGroup;
// this one adds the calls that it leaves to the real framework, where they throw: discoverPeers,
// requestPeers, cancelConnect and the hidden deletePersistentGroup. It keeps what was asked of it
// for the run to read, and answers on the main looper as the radio would.
package com.torrabex.hifi;

import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(WifiP2pManager.class)
public class ShadowP2pRadio extends ShadowWifiP2pManager {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ArrayList<WifiP2pDevice> peers = new ArrayList<>();
    public int discoverCount;
    public int cancelConnectCount;
    public volatile int removeGroupCount;
    public WifiP2pConfig lastConfig;
    public final List<Integer> deletedGroups = new CopyOnWriteArrayList<>();

    /** The peers that the next requestPeers reports. */
    public void setPeers(WifiP2pDevice... devices) {
        peers.clear();
        for (WifiP2pDevice device : devices) {
            peers.add(device);
        }
    }

    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        discoverCount++;
        succeed(listener);
    }

    @Implementation
    protected void requestPeers(WifiP2pManager.Channel channel, WifiP2pManager.PeerListListener listener) {
        // Reports the set peers whether or not discoverPeers ran, unlike the radio.
        WifiP2pDeviceList list = new WifiP2pDeviceList(new ArrayList<>(peers));
        mainHandler.post(() -> listener.onPeersAvailable(list));
    }

    @Override
    @Implementation
    protected void connect(WifiP2pManager.Channel channel, WifiP2pConfig config,
                           WifiP2pManager.ActionListener listener) {
        lastConfig = new WifiP2pConfig(config);
        super.connect(channel, config, listener);
    }

    @Implementation
    protected void cancelConnect(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        cancelConnectCount++;
        succeed(listener);
    }

    @Override
    @Implementation
    protected void removeGroup(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        removeGroupCount++;
        super.removeGroup(channel, listener);
    }

    @Implementation
    protected void deletePersistentGroup(WifiP2pManager.Channel channel, int netId,
                                         WifiP2pManager.ActionListener listener) {
        deletedGroups.add(netId);
        succeed(listener);
    }

    /**
     * Every call routed here reports success; the real radio can fail with ERROR, BUSY or
     * P2P_UNSUPPORTED.
     */
    private void succeed(WifiP2pManager.ActionListener listener) {
        if (listener != null) {
            mainHandler.post(listener::onSuccess);
        }
    }
}
