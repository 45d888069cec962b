/*
 * Holds the Wi-Fi Direct manager, channel, group, peer device, config and group owner address
 * across activity recreation. MainActivity writes them in onDestroy and reads them back in
 * onCreate. The class has only plain getters and setters, with no logic.
 */
package com.torrabex.hifi;

import android.app.Fragment;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;

import java.net.InetAddress;

public class P2pDataFragment extends Fragment {

    private WifiP2pManager manager;
    private WifiP2pManager.Channel channel;
    private WifiP2pGroup group;
    private WifiP2pDevice device;
    private WifiP2pConfig config;
    private InetAddress groupOwnerAddress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and so its fields, when the activity is recreated for a
        // configuration change. Nothing is kept if the process is killed.
        setRetainInstance(true);
    }

    public WifiP2pManager.Channel getChannel() {
        return channel;
    }

    public WifiP2pGroup getGroup() {
        return group;
    }

    public WifiP2pDevice getDevice() {
        return device;
    }

    public WifiP2pConfig getConfig() {
        return config;
    }

    public WifiP2pManager getManager() {
        return manager;
    }

    public InetAddress getGroupOwnerAddress() {
        return groupOwnerAddress;
    }

    public void setChannel(WifiP2pManager.Channel channel) {
        this.channel = channel;
    }

    public void setGroup(WifiP2pGroup group) {
        this.group = group;
    }

    public void setDevice(WifiP2pDevice device) {
        this.device = device;
    }

    public void setConfig(WifiP2pConfig config) {
        this.config = config;
    }

    public void setManager(WifiP2pManager manager) {
        this.manager = manager;
    }

    public void setGroupOwnerAddress(InetAddress groupOwnerAddress) {
        this.groupOwnerAddress = groupOwnerAddress;
    }
}
