/*
 * Stands in for the phone around MainActivity in every test that extends it. launch builds the
 * activity through its lifecycle and takes the shadow radio; the helpers then fire broadcasts,
 * click views and dialog buttons, each idling the main looper so posted work has run before the
 * next assertion. formGroup sets the radio's group and connection info, reports the connection,
 * then joins the app's socket from the side opposite the app's role. readBatch and sendBatch read
 * and write the same wire layout as the app, and closeAll after each test shuts the transfer
 * sockets, the activity and the peer's sockets.
 */
package com.torrabex.hifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the phone around MainActivity: the radio's broadcasts, the user's clicks and the peer
 * phone, a socket on the loopback address that speaks the app's wire format.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTestBase {

    /**
     * The port both ends of the link use; sendBatch also writes it into the long fields that
     * readBatch reads and discards.
     */
    static final int PORT = 42733;
    /**
     * Authority under which PickedFiles is registered and which picked builds its content URIs
     * from.
     */
    static final String PICKED = "com.torrabex.hifi.picked";

    ActivityController<MainActivity> controller;
    MainActivity activity;
    /**
     * Shadow of the P2P manager, which counts discover, cancel and remove calls and hands back the
     * peers, group and connection info the tests set.
     */
    ShadowP2pRadio radio;
    ServerSocket peerServer;
    Socket peerSocket;

    @Before
    public void preparePhone() {
        // External storage is mounted for every test unless one changes it before pairing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // MainActivity's receiveDone flag is static and outlives a test.
        ReflectionHelpers.setStaticField(MainActivity.class, "receiveDone", false);
        Robolectric.setupContentProvider(PickedFiles.class, PICKED);
    }

    @After
    public void closeAll() throws IOException {
        // Null when the test never launched, or when closeAll already ran inside the test.
        if (controller != null) {
            // As TransferFragment.disconnect does: late transfer events are then ignored.
            task().cancelled = true;
            // Sockets close before the activity is destroyed so the transfer threads stop on a
            // closed link.
            task().closeSockets();
            controller.pause().stop().destroy();
            controller = null;
        }
        closePeer();
    }

    /**
     * Fields are nulled so a second call does nothing and formGroup can open new sockets
     * afterwards.
     */
    void closePeer() throws IOException {
        if (peerSocket != null) {
            peerSocket.close();
            peerSocket = null;
        }
        if (peerServer != null) {
            peerServer.close();
            peerServer = null;
        }
    }

    void launch() {
        launch(new Intent(Intent.ACTION_MAIN));
    }

    void launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent)
                .create().start().resume().visible().windowFocusChanged(true);
        activity = controller.get();
        radio = Shadow.extract(activity.getSystemService(Context.WIFI_P2P_SERVICE));
        // Runs work posted during start-up before the test looks at the screen.
        idle();
    }

    TransferFragment task() {
        // Finds the transfer fragment by its tag on the current activity, so it also works after
        // recreation.
        return (TransferFragment) controller.get().getFragmentManager().findFragmentByTag("hifitask");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while the transfer threads work. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 1000 times, 10 ms apart (about 10 s), idling the looper each time so
        // main-thread results of background work land; the final assert fails the test on timeout.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    void broadcast(Intent intent) {
        activity.sendBroadcast(intent);
        // Broadcasts are delivered through the main looper, so idling is what hands them to the
        // receiver.
        idle();
    }

    void connectionChanged(boolean connected) {
        // The connected flag sets both the detailed state and isConnected, which is what
        // P2pEventReceiver checks.
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI_P2P, 0, true, connected);
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, info));
    }

    static WifiP2pDevice device(String name, String address) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = name;
        device.deviceAddress = address;
        return device;
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    void pressButton() {
        activity.findViewById(R.id.btn_main).performClick();
        idle();
    }

    AlertDialog dialog(String tag) {
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        // Null when no fragment has the tag, so tests can assert a dialog has closed.
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    String message(String tag) {
        return ((TextView) dialog(tag).findViewById(R.id.info_message)).getText().toString();
    }

    List<String> items(String tag) {
        ListView list = dialog(tag).findViewById(R.id.list_list);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add((String) list.getAdapter().getItem(i));
        }
        return items;
    }

    void choose(String tag, int position) {
        ListView list = dialog(tag).findViewById(R.id.list_list);
        // Clicks through the view built for that row so the list's item-click listener fires with
        // position and id set to the row.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    void answer(String tag, int which) {
        dialog(tag).getButton(which).performClick();
        idle();
    }

    /** Chooses an entry of the pick list and answers the picker app's request. */
    ShadowActivity.IntentForResult pick(int position, int resultCode, Intent data) {
        choose("pick_list", position);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Answers the recorded request as the picker would, which reaches the activity's
        // onActivityResult.
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        idle();
        return started;
    }

    /** Reports two peers and chooses the second name in the device list; returns that peer. */
    WifiP2pDevice choosePeer() {
        WifiP2pDevice first = device("Peer A", "02:00:00:00:00:0a");
        WifiP2pDevice second = device("Peer B", "02:00:00:00:00:0b");
        radio.setPeers(first, second);
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        // The list may not keep the order the radio reported, so the chosen peer is read from the
        // name shown at row 1.
        WifiP2pDevice chosen = items("device_list").get(1).equals(first.deviceName) ? first : second;
        choose("device_list", 1);
        return chosen;
    }

    /** The radio forms the group with the peer and reports the connection. */
    void reportGroup(WifiP2pDevice peer, boolean appIsOwner) throws Exception {
        // The radio's answers are keyed by channel, so the activity's own channel is taken by
        // reflection.
        WifiP2pManager.Channel channel = ReflectionHelpers.getField(activity, "channel");
        WifiP2pGroup group = new WifiP2pGroup();
        group.setIsGroupOwner(appIsOwner);
        // Network id 7 is what a disconnect must later delete.
        group.setNetworkId(7);
        // As owner the peer joins as a client; otherwise the peer is the owner.
        if (appIsOwner) {
            group.addClient(peer);
        } else {
            group.setOwner(peer);
        }
        radio.setGroupInfo(channel, group);
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.isGroupOwner = appIsOwner;
        // The owner address is loopback so the app's socket reaches the peer's sockets in this
        // test.
        info.groupOwnerAddress = InetAddress.getByName("127.0.0.1");
        radio.setConnectionInfo(channel, info);
        // The connection broadcast comes last, once both answers are set, since it makes the
        // receiver request them.
        connectionChanged(true);
    }

    /** Forms the group, and the peer on the loopback address takes the app's socket link. */
    void formGroup(WifiP2pDevice peer, boolean appIsOwner) throws Exception {
        // When the app is the client it connects as soon as it hears of the group, so the peer
        // must already be listening; accept gives up after 10 s.
        if (!appIsOwner) {
            peerServer = new ServerSocket(PORT);
            peerServer.setSoTimeout(10000);
        }
        reportGroup(peer, appIsOwner);
        if (appIsOwner) {
            // When the app owns the group its server socket opens on another thread, so the peer
            // retries up to 500 times, 10 ms apart.
            for (int i = 0; i < 500 && peerSocket == null; i++) {
                try {
                    peerSocket = new Socket("127.0.0.1", PORT);
                } catch (IOException notYetListening) {
                    Thread.sleep(10);
                }
            }
        } else {
            peerSocket = peerServer.accept();
        }
        // A 10 s read timeout makes a missing batch fail the test instead of hanging it.
        peerSocket.setSoTimeout(10000);
    }

    /** Searches, chooses a peer and pairs with it as the sender; returns the peer. */
    WifiP2pDevice pairAsSender() throws Exception {
        pressButton();
        WifiP2pDevice peer = choosePeer();
        formGroup(peer, false);
        // The app connects on its transfer thread, so the helper waits until that socket is
        // connected.
        waitFor(() -> task().socket != null && task().socket.isConnected());
        return peer;
    }

    void registerActivity(String name, String action, String type, String... categories) throws Exception {
        ComponentName component = new ComponentName("com.example.apps", name);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action, type);
        // An implicit intent matches only activities whose filter has the default category, so it
        // is always added.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String category : categories) {
            filter.addCategory(category);
        }
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /** A content: item that the picker app hands back, served from the app's cache folder. */
    static Uri picked(String name) {
        return Uri.parse("content://" + PICKED + "/" + name);
    }

    static File pickedFile(String name) {
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
    }

    /** Reads one batch that the app sends: name to bytes, after checking the header. */
    Map<String, byte[]> readBatch(int mediaType) throws IOException {
        // Each batch begins with its own object stream header, as sendBatch writes one per call,
        // so a new reader is built per call.
        ObjectInputStream in = new ObjectInputStream(peerSocket.getInputStream());
        // Header: long total bytes, int file count, int media type, then a long that is read and
        // discarded.
        long total = in.readLong();
        int count = in.readInt();
        assertEquals(mediaType, in.readInt());
        in.readLong();
        Map<String, byte[]> files = new LinkedHashMap<>();
        long sum = 0;
        for (int i = 0; i < count; i++) {
            // Per file: long data size, int name length, a discarded long, then the UTF-8 name
            // bytes and the data bytes.
            byte[] data = new byte[(int) in.readLong()];
            byte[] name = new byte[in.readInt()];
            in.readLong();
            in.readFully(name);
            in.readFully(data);
            files.put(new String(name, StandardCharsets.UTF_8), data);
            sum += data.length;
        }
        // The header's total must equal the sum of the file sizes, for example 700000 + 5000 =
        // 705000.
        assertEquals(sum, total);
        return files;
    }

    /** Sends one batch to the app as the peer's sender would. */
    void sendBatch(int mediaType, Map<String, byte[]> files) throws IOException {
        ObjectOutputStream out = new ObjectOutputStream(peerSocket.getOutputStream());
        long total = 0;
        for (byte[] data : files.values()) {
            total += data.length;
        }
        out.writeLong(total);
        out.writeInt(files.size());
        out.writeInt(mediaType);
        out.writeLong(PORT);
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            byte[] name = file.getKey().getBytes(StandardCharsets.UTF_8);
            out.writeLong(file.getValue().length);
            out.writeInt(name.length);
            out.writeLong(PORT);
            out.write(name);
            out.write(file.getValue());
        }
        // Flushes the stream's buffered block data so the app sees the whole batch now.
        out.flush();
    }

    /** The picker app's files: the name and size of each, and its bytes where it exists. */
    public static class PickedFiles extends ContentProvider {

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            File file = pickedFile(uri.getLastPathSegment());
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            // A missing file still gets a row, with size 1, so a picked name such as gone.pdf is
            // known even though opening it fails.
            cursor.addRow(new Object[] {file.getName(), file.exists() ? file.length() : 1L});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // ParcelFileDescriptor.open throws FileNotFoundException for a missing file, which is
            // how an unopenable pick is produced.
            return ParcelFileDescriptor.open(pickedFile(uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
