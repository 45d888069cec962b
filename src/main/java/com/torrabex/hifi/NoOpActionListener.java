/*
 * Ignores both the success result and the failure result of a Wi-Fi Direct request.
 */
package com.torrabex.hifi;

import android.net.wifi.p2p.WifiP2pManager;

final class NoOpActionListener implements WifiP2pManager.ActionListener {

	@Override
	public void onFailure(int reason) {
	}

	@Override
	public void onSuccess() {
	}
}
