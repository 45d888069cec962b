/*
 * Drives MainActivity through PhoneTestBase's fake radio, clicks and loopback peer, then checks
 * the screen text, toasts, dialogs and radio counters that follow. Each test starts with launch,
 * and the base class's closeAll tears down the activity and sockets afterwards; one test also
 * calls it between its own rounds. Several tests chain states (search, connect, pair, disconnect)
 * on one activity, so each step relies on the state the one before left.
 */
package com.torrabex.hifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashSet;

/** Jobs 1 to 4, 8, 11 and the dialog errors of job 10: the screen and the radio. */
public class MainActivityTest extends PhoneTestBase {

    /**
     * The idle state: listening message and the Search label on the main button.
     */
    private void assertListening() {
        assertEquals("Listening for devices...", text(R.id.msg_text));
        assertEquals("Search", text(R.id.btn_main));
    }

    @Test
    public void startListensShowsDeviceNameAndTurnsWifiOn() {
        launch();
        assertListening();
        // The top ad starts loading as soon as the screen is up.
        assertTrue(((AdView) activity.findViewById(R.id.adViewTop)).isLoading());

        broadcast(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, device("My phone", "02:00:00:00:00:01")));
        assertEquals("This device: My phone", text(R.id.device_name));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.device_name).getVisibility());

        WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is switched off first so the disabled-state broadcast has something to turn back
        // on.
        wifi.setWifiEnabled(false);
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_DISABLED));
        assertEquals("Turning Wi-Fi on", ShadowToast.getTextOfLatestToast());
        assertTrue(wifi.isWifiEnabled());
        assertEquals(1, radio.discoverCount);
    }

    @Test
    public void searchListsPeersRetriesAndCancels() {
        launch();
        pressButton();
        assertEquals("Searching for devices...", text(R.id.msg_text));
        // Pressing Search asks the radio for exactly one discovery.
        assertEquals(1, radio.discoverCount);

        radio.setPeers(device("Peer A", "02:00:00:00:00:0a"), device("Peer B", "02:00:00:00:00:0b"));
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        assertEquals("Devices found",
                ((TextView) dialog("device_list").findViewById(R.id.list_title)).getText().toString());
        // Compared as sets, so the order in which the list shows the peers does not matter.
        assertEquals(new HashSet<>(Arrays.asList("Peer A", "Peer B")), new HashSet<>(items("device_list")));

        // The positive button closes the list and searches again, which raises the discovery count
        // from 1 to 2.
        answer("device_list", DialogInterface.BUTTON_POSITIVE);
        assertNull(dialog("device_list"));
        assertEquals(2, radio.discoverCount);

        broadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        // A fresh peer report reopens the list; the negative button gives up and returns to
        // listening.
        answer("device_list", DialogInterface.BUTTON_NEGATIVE);
        assertListening();
    }

    @Test
    public void choosingAPeerConnectsAndOpensThePickList() throws Exception {
        launch();
        pressButton();
        WifiP2pDevice peer = choosePeer();
        assertEquals("Connecting to " + peer.deviceName + "...", text(R.id.msg_text));
        // The connect request targets the chosen peer, with group owner intent 0 (least wish to
        // own the group) and push-button WPS.
        assertEquals(peer.deviceAddress, radio.lastConfig.deviceAddress);
        assertEquals(0, radio.lastConfig.groupOwnerIntent);
        assertEquals(WpsInfo.PBC, radio.lastConfig.wps.setup);

        formGroup(peer, false);
        assertEquals("Connected to " + peer.deviceName + "...", text(R.id.msg_text));
        // The side that searched is the sender and gets the four media types, checked in this
        // order.
        assertEquals(Arrays.asList("Music", "Videos", "Pictures", "Files"), items("pick_list"));
    }

    @Test
    public void listeningPhoneAcceptsAsReceiverOnEitherSideOfTheGroup() throws Exception {
        // A phone that never searched becomes the receiver whether or not it owns the group;
        // closeAll between rounds frees the port and the activity before the next launch.
        for (boolean appIsOwner : new boolean[] {true, false}) {
            launch();
            formGroup(device("Peer C", "02:00:00:00:00:0c"), appIsOwner);
            assertEquals("Connected to Peer C...", text(R.id.msg_text));
            assertTrue(task().receiving);
            assertNull(dialog("pick_list"));
            closeAll();
        }
    }

    @Test
    public void disconnectFromEachState() throws Exception {
        launch();
        pressButton();
        // A second press while searching acts as disconnect and returns to listening.
        pressButton();
        assertListening();

        pressButton();
        choosePeer();
        // Disconnecting while the connection is pending cancels it once through the radio.
        pressButton();
        assertListening();
        assertEquals(1, radio.cancelConnectCount);

        pressButton();
        WifiP2pDevice peer = choosePeer();
        formGroup(peer, false);
        // Once connected the first press only warns, and back is refused without finishing the
        // activity or changing the message.
        pressButton();
        assertEquals("Press again to disconnect", ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals("Disconnect before leaving", ShadowToast.getTextOfLatestToast());
        assertEquals("Connected to " + peer.deviceName + "...", text(R.id.msg_text));
        pressButton();
        assertListening();
        // The second press closes the link: the peer reads end of stream, and the group and its
        // network id 7 from reportGroup are removed, which the test polls for.
        assertEquals(-1, peerSocket.getInputStream().read());
        waitFor(() -> radio.removeGroupCount == 1 && radio.deletedGroups.contains(7));

        closePeer();
        // Here the app owns the group and the link ends from the radio's side, which is reported
        // as a lost connection.
        formGroup(peer, true);
        connectionChanged(false);
        assertListening();
        assertEquals("Connection lost", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickWithoutPickerAppNamesTheType() throws Exception {
        launch();
        pairAsSender();
        // Entry 2 is Pictures, and no app is registered to pick them.
        choose("pick_list", 2);
        assertEquals("No app to pick pictures was found", message("no_picker"));
        answer("no_picker", DialogInterface.BUTTON_POSITIVE);
        assertListening();
    }

    @Test
    public void nothingPickedOffersThePickListAgainOrListens() throws Exception {
        launch();
        // A picker for audio makes entry 0, Music, startable so the cancelled result can be
        // tested.
        registerActivity("Picker", Intent.ACTION_GET_CONTENT, "audio/*", Intent.CATEGORY_OPENABLE);
        pairAsSender();
        pick(0, Activity.RESULT_CANCELED, null);
        answer("no_picker_data", DialogInterface.BUTTON_POSITIVE);
        // Answering yes to the empty pick offers the pick list again; answering no below returns
        // to listening.
        assertNotNull(dialog("pick_list"));

        pick(0, Activity.RESULT_CANCELED, null);
        answer("no_picker_data", DialogInterface.BUTTON_NEGATIVE);
        assertListening();
    }

    @Test
    public void recreationKeepsStateRoleAndDialogs() throws Exception {
        launch();
        pressButton();
        // Recreating while searching keeps the message and the Disconnect label.
        controller.recreate();
        activity = controller.get();
        assertEquals("Searching for devices...", text(R.id.msg_text));
        assertEquals("Disconnect", text(R.id.btn_main));

        Object channel = ReflectionHelpers.getField(activity, "channel");
        WifiP2pDevice peer = choosePeer();
        formGroup(peer, false);
        controller.recreate();
        activity = controller.get();
        idle();
        // The channel object survives recreation rather than being opened again.
        assertSame(channel, ReflectionHelpers.getField(activity, "channel"));
        assertEquals("Connected to " + peer.deviceName + "...", text(R.id.msg_text));
        assertNotNull(dialog("pick_list"));
        // The open dialog's tag came through: the disconnect dismisses it.
        pressButton();
        // First press warns, second disconnects and also closes the pick list carried over by its
        // tag.
        pressButton();
        assertListening();
        assertNull(dialog("pick_list"));

        controller.pause().stop();
        // A result delivered while the activity is stopped is not lost: its dialog shows after
        // restart.
        activity.onActivityResult(1, Activity.RESULT_CANCELED, null);
        controller.restart().resume();
        idle();
        assertNotNull(dialog("no_picker_data"));

        // The process is killed in the background while connected: the fragments come back empty.
        answer("no_picker_data", DialogInterface.BUTTON_NEGATIVE);
        // Pairs again as sender, saves state, closes the sockets, destroys the activity and clears
        // the static context, as when the process dies while connected.
        closePeer();
        pairAsSender();
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        task().closeSockets();
        controller.pause().stop().destroy();
        ReflectionHelpers.setStaticField(TransferFragment.class, "context", null);
        controller = Robolectric.buildActivity(MainActivity.class).setup(saved);
        activity = controller.get();
        // Rebuilding from the saved bundle lands in the listening state rather than the saved
        // connected one.
        assertListening();
        int searches = radio.discoverCount;
        pressButton();
        // The next Search still reaches the radio and sets TransferFragment.context again.
        assertEquals(searches + 1, radio.discoverCount);
        assertNotNull(TransferFragment.context);
    }
}
