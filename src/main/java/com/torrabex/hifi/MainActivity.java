/*
 * Runs a Wi-Fi Direct file-sharing screen as a small state machine kept in the state field:
 * listening, searching, connecting and connected. A search is started by the button or by a share
 * intent, and onPeersAvailable collects the peers into a list dialog. onItemSelected then asks the
 * manager to connect, and onConnectionInfoAvailable hands the formed link to TransferFragment,
 * whose results come back through onTransferEvent. The receiver built in onCreate is registered
 * only between onResume and onPause. P2pDataFragment and the saved Bundle carry the manager,
 * channel, peer and state across recreation. Errors, cancelled lists, dialog answers and lost
 * connections all go through resetToListening, which returns to state 1 and restarts discovery.
 */
package com.torrabex.hifi;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;

/**
 * The activity is also the ChannelListener given to initialize in onCreate, and the framework
 * delivers peer lists, connection info and group info to the callbacks below.
 */
public class MainActivity extends Activity implements

    WifiP2pManager.ChannelListener,
    WifiP2pManager.ConnectionInfoListener,
    WifiP2pManager.GroupInfoListener,
    WifiP2pManager.PeerListListener {

    /**
     * Retained across recreation. onDestroy writes the P2P objects into it, and onCreate reads
     * them back so that an existing channel and peer are reused.
     */
    private P2pDataFragment dataFragment;
    /**
     * Runs the transfers. It also holds the stopped flag and the deferredDialog id, which
     * showDialog, onStop and onResume use to hold back dialogs while the activity is not visible.
     */
    private TransferFragment taskFragment;

    private Button actionButton;
    private TextView messageText;
    private TextView deviceNameView;
    private ImageView animView;

    private WifiP2pManager p2pManager;
    private WifiP2pManager.Channel channel;
    /**
     * The last non-null group reported to onGroupInfoAvailable. disconnect passes it to
     * GroupDeleter so that the saved group is removed too.
     */
    private WifiP2pGroup group;
    /**
     * The device being connected to. updateUi in states 3 and 4 and the send-more and confirm
     * dialogs read peer.deviceName, so peer must be set before state reaches 3.
     */
    private WifiP2pDevice peer = null;
    /**
     * A single config reused for every connect. onItemSelected overwrites its address, owner
     * intent and WPS setup each time.
     */
    private WifiP2pConfig config;
    /**
     * Set from WifiP2pInfo when the group forms and passed to taskFragment.connect. It is kept in
     * dataFragment across recreation.
     */
    private InetAddress groupOwnerAddress;
    // 1 = listening, 2 = searching, 3 = connecting, 4 = connected
    private int state;
    /**
     * Constructed in onCreate with the current manager and channel. It is registered in onResume
     * and unregistered in onPause, so no broadcasts arrive while paused.
     */
    private BroadcastReceiver receiver = null;
    private final IntentFilter intentFilter = new IntentFilter();

    /**
     * Static so that it survives recreation. It is set when a receiver finishes a transfer. The
     * next resetToListening from state 4 then schedules the delayed ViewFileRunnable and clears
     * the flag.
     */
    private static boolean receiveDone = false;
    /**
     * Flipped on each button press while connected, and cleared when a connection forms. The first
     * press only warns; the second press resets.
     */
    private static boolean confirmCancel = false;
    /**
     * Set only by checkSendIntent on a fresh start and cleared by handleSendIntent. While set, a
     * new connection skips the pick list, and TASK_CONNECTION_OK sends the shared files instead.
     */
    private static boolean launchedBySend = false;
    /**
     * One listener instance is passed to every discover, connect, cancelConnect and removeGroup
     * call here.
     */
    private static final WifiP2pManager.ActionListener actionListener = new NoOpActionListener();
    private static final AdListener adListener = new NoOpAdListener();
    private AdView topAdView = null;
    private AdView bottomAdView = null;

    /**
     * True unless this side started the search, by the button or by a share. Transfer and dialog
     * handling branch on this role, and resetToListening sets it back to true.
     */
    private boolean isReceiver = true;
    private boolean isGroupOwner = false;
    /**
     * Tag of the dialog shown last. resetToListening dismisses the fragment with this tag, and the
     * tag is saved in the Bundle so that this still works after recreation.
     */
    private String activeDialogTag = null;

    /**
     * Filled in parallel with peers by onPeersAvailable, so the same position in the device dialog
     * indexes both lists.
     */
    private ArrayList deviceNames = new ArrayList();
    /**
     * An empty list means no device list is held yet, which is what lets onPeersAvailable build
     * and show a new one. It is cleared after a pick, a cancel or a restartDiscovery.
     */
    private ArrayList peers = new ArrayList();
    /**
     * Static, so onCreate adds the four names and onDestroy clears them. Without the clear, each
     * recreation would append another four. Positions 0 to 3 are the pick-list positions, and
     * launchPicker matches the names exactly.
     */
    public  static final ArrayList pickerItems = new ArrayList();

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // A touch outside the window does not finish the activity.
        setFinishOnTouchOutside(false);

        animView = (ImageView) findViewById(R.id.anim_img);
        actionButton = (Button) findViewById(R.id.btn_main);
        messageText = (TextView) findViewById(R.id.msg_text);

        pickerItems.add("Music");
        pickerItems.add("Videos");
        pickerItems.add("Pictures");
        pickerItems.add("Files");

        intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        FragmentManager fm = getFragmentManager();
        // Non-null after a configuration change, because the fragment is retained together with
        // the objects it holds.
        dataFragment = (P2pDataFragment) fm.findFragmentByTag("hifidata");

        // First creation: the fragment is added empty, and the P2P objects are made further down.
        if (dataFragment == null) {
            dataFragment = new P2pDataFragment();
            fm.beginTransaction().add(dataFragment, "hifidata").commit();
        } else {
            p2pManager = dataFragment.getManager();
            channel = dataFragment.getChannel();
            group = dataFragment.getGroup();
            peer = dataFragment.getDevice();
            config = dataFragment.getConfig();
            groupOwnerAddress = dataFragment.getGroupOwnerAddress();
        }

        taskFragment = (TransferFragment) fm.findFragmentByTag("hifitask");

        if (taskFragment == null) {
            taskFragment = new TransferFragment();
            fm.beginTransaction().add(taskFragment, "hifitask").commit();
        }
        // Set on every creation, since the static field is empty again after the process was
        // killed. It gets the application context, which outlives this activity.
        TransferFragment.setContext(getApplicationContext());

        // Recreation after a configuration change or after the process was killed. The Bundle keys
        // must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            state = savedInstanceState.getInt("state");
            isReceiver = savedInstanceState.getBoolean("is_receiver");
            isGroupOwner = savedInstanceState.getBoolean("is_grpowner");
            peers = savedInstanceState.getParcelableArrayList("peers");
            deviceNames = savedInstanceState.getStringArrayList("device_list");
            activeDialogTag = savedInstanceState.getString("active_dlg");
            // After the process was killed, the fragments come back empty: a new channel is made,
            // and a connection lost with its peer and link starts over at listening.
            if (p2pManager == null) {
                p2pManager = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);
                channel = p2pManager.initialize(this, getMainLooper(), this);
                config = new WifiP2pConfig();
                // States 3 and 4 (connecting, connected) cannot continue without the old channel,
                // so only those drop back to listening. States 1 and 2 are kept.
                if (state > 2) {
                    state = 1;
                    isReceiver = true;
                }
            }
        } else {
            // Fresh start: listening, with a new channel and config. checkSendIntent may then
            // switch to searching as a sender.
            state = 1;
            p2pManager = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);
            channel = p2pManager.initialize(this, getMainLooper(), this);
            config = new WifiP2pConfig();
            checkSendIntent();
        }

        // Created after both branches have settled p2pManager and channel, so the receiver uses
        // the same channel as this activity.
        receiver = new P2pEventReceiver(p2pManager, channel, this);
        // For a restored state 3 or 4, this relies on peer having come back from dataFragment.
        updateUi();
        // Done on every creation, before disconnect can call deletePersistentGroup, which does
        // nothing until the lookup has succeeded.
        GroupDeleter.loadMethods();
        loadAds();
    }

    /**
     * Only marks this device as a searching sender. The shared files are sent later by
     * handleSendIntent, when TASK_CONNECTION_OK arrives. Both the action and the MIME type must be
     * non-null.
     */
    private void checkSendIntent() {

        Intent intent = getIntent();
        String action;
        String mimeType;
        launchedBySend = false;

        if (intent != null && (action = intent.getAction()) != null && (mimeType = intent.getType()) != null) {
            if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                state = 2;
                isReceiver = false;
                launchedBySend = true;
            }
        }
    }

    /**
     * Reads the shared URIs from EXTRA_STREAM: one URI for ACTION_SEND, a list for
     * ACTION_SEND_MULTIPLE. They go to sendFiles with a file type taken from the MIME type, and a
     * missing extra opens the no-data dialog. launchedBySend is cleared first, so a share is sent
     * at most once per launch.
     */
    private void handleSendIntent() {

        Intent intent = getIntent();
        String action;
        String mimeType;
        launchedBySend = false;

        if (intent != null && (action = intent.getAction()) != null && (mimeType = intent.getType()) != null) {
            if (Intent.ACTION_SEND.equals(action)) {

                Uri fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

                if (fileUri != null) {
                    ArrayList fileUris = new ArrayList();
                    fileUris.add(fileUri);
                    taskFragment.sendFiles(fileUris, getPickerType(mimeType));
                } else {
                    showDialog(MessageDialogFragment.DIALOG_NO_PICKER_DATA, 0);
                }
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {

                ArrayList fileUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

                if (fileUris != null) {
                    taskFragment.sendFiles(fileUris, getPickerType(mimeType));
                } else {
                    showDialog(MessageDialogFragment.DIALOG_NO_PICKER_DATA, 0);
                }
            }
        }
    }

    /**
     * Maps a MIME prefix to the file types 1 to 4 that launchPicker also uses as request codes:
     * audio 1, image 2, video 3, anything else 4. For example, "image/jpeg" gives 2 and
     * "text/plain" gives 4.
     */
    private int getPickerType(String mimeType) {

        int retVal = 4;

        if (mimeType.startsWith("image")) {
            retVal = 2;
        } else if (mimeType.startsWith("audio")) {
            retVal = 1;
        } else if (mimeType.startsWith("video")) {
            retVal = 3;
        } else if (mimeType.startsWith("*/*")) {
            retVal = 4;
        }

        return retVal;
    }

    /**
     * The Handler is bound to the calling thread's looper, so ViewFileRunnable runs there with
     * this activity after 2000 ms.
     */
    private void scheduleDelayedTask() {
        Handler handler = new Handler();
        handler.postDelayed(new ViewFileRunnable(this), 2000);
    }

    /**
     * Sets only the texts for the current state, plus the connected image in state 4. The
     * searching animation is started elsewhere, by resetToListening and onWindowFocusChanged.
     */
    public void updateUi() {
        switch (state) {
        case 1:
            messageText.setText(getString(R.string.state_listening));
            actionButton.setText(getString(R.string.search));
            break;
        case 2:
            messageText.setText(getString(R.string.state_search));
            actionButton.setText(getString(R.string.disconnect));
            break;
        case 3:
            messageText.setText(getString(R.string.state_connecting) + " " + peer.deviceName + "...");
            actionButton.setText(getString(R.string.disconnect));
            break;
        case 4:
            actionButton.setText(getString(R.string.disconnect));
            messageText.setText(getString(R.string.state_connected) + " " + peer.deviceName + "...");
            animView.setBackgroundResource(R.drawable.anim_yes);
            break;
        }
    }

    /**
     * Any list dialog being cancelled ends the attempt. peers is cleared so that the next search
     * can show a new device list.
     */
    public void onListCancelled(int listId) {
        resetToListening();
        peers.clear();
    }

    /**
     * listId is the id given to showListDialog: 4 is the device list, 5 is the pick list. For
     * the device list, position indexes deviceNames and peers, which are filled in parallel.
     */
    public void onItemSelected(int listId, int position) {
        switch (listId) {
        case 4:
            // Entering state 3 here is what lets onConnectionInfoAvailable accept the group once
            // it forms.
            state = 3;
            messageText.setText(getString(R.string.state_connecting)
                                + " " + deviceNames.get(position) + "...");
            actionButton.setText(getString(R.string.disconnect));

            peer = (WifiP2pDevice) peers.get(position);
            config.deviceAddress = peer.deviceAddress;
            // Intent 0 is the lowest wish to be group owner, which leaves that role to the other
            // device where the framework can.
            config.groupOwnerIntent = 0;
            config.wps.setup = WpsInfo.PBC;
            p2pManager.connect(channel, config, actionListener);

            // Emptied so that a later search passes the peers.size() == 0 check in
            // onPeersAvailable again.
            peers.clear();
            break;
        case 5:
            launchPicker((String) pickerItems.get(position));
            break;
        }
    }

    private void launchPicker(String item) {

        Intent intent;
        Intent chooser;
        String mimeType = null;
        int requestCode = 4;
        int messageId = 0;

        if (item.equals("Music")) {
            messageId = R.string.no_music_picker;
            mimeType = "audio";
            requestCode = 1;
        } else if (item.equals("Videos")) {
            messageId = R.string.no_video_picker;
            mimeType = "video";
            requestCode = 3;
        } else if (item.equals("Pictures")) {
            messageId = R.string.no_image_picker;
            mimeType = "image";
            requestCode = 2;
        } else if (item.equals("Files")) {
            messageId = R.string.no_file_picker;
            mimeType = "*";
            requestCode = 4;
        }

        intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(mimeType + "/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

        chooser = Intent.createChooser(intent, getString(R.string.picker));

        // The inner intent is checked instead of the chooser, since the chooser itself would
        // resolve even when no app can pick that type.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(chooser, requestCode);
        } else {
            showDialog(MessageDialogFragment.DIALOG_NO_PICKER, messageId);
        }
    }

    /**
     * A finished transfer while connected: a receiver acknowledges with command 0, and a sender is
     * asked whether to send more. A new connection: a receiver sends command 0, and a
     * share-launched sender sends the shared files. A file error carries a name placed before the
     * not-found text.
     */
    public void onTransferEvent(int eventType, String info) {

        switch (eventType) {
            case TransferTask.TASK_TRANSFER_SUCCESS: {
                // A success that arrives after the link has already dropped back to another state
                // is ignored.
                if (state == 4) {
                    if (isReceiver) {
                        taskFragment.sendCommand(0);
                        messageText.setText(getString(R.string.receive_done));
                        receiveDone = true;
                    } else {
                        showDialog(MessageDialogFragment.DIALOG_SEND_MORE, 0);
                    }
                }
                break;
            }
            case TransferTask.TASK_WRITE_PROGRESS:
                // info is the transferred amount in MB, shown with a prefix for the current role.
                messageText.setText(isReceiver ? (getString(R.string.received_from)
                                    + " (" + info + "MB)") : (getString(R.string.sent_to)
                                    + " (" + info + "MB)"));
                break;
            case TransferTask.TASK_CONNECTION_OK:
                // Once the link is up, the receiver sends command 0. A sender does nothing here
                // unless it was launched by a share.
                if (isReceiver) {
                    taskFragment.sendCommand(0);
                } else if (launchedBySend) {
                    handleSendIntent();
                }
                break;
            case TransferTask.TASK_CONNECTION_ERROR:
                showToast(R.string.toast_error);
                break;
            case TransferTask.TASK_FILE_ERROR:
                // Kept so that resetToListening can find and dismiss this dialog.
                activeDialogTag = "file_error";
                DialogFragment df = MessageDialogFragment.newInstance(MessageDialogFragment.DIALOG_NO_FILE,
                        info + " " + getString(R.string.filenotfound), getString(R.string.ok_dlg), null);
                df.show(getFragmentManager(), activeDialogTag);
                break;
        }
    }

    /**
     * Shows this device's name and makes the view visible, which is hidden until the first call.
     */
    public void showDeviceName(WifiP2pDevice device) {

        deviceNameView = (TextView) findViewById(R.id.device_name);
        deviceNameView.setText(getString(R.string.device_name) + ": " + device.deviceName);
        deviceNameView.setVisibility(View.VISIBLE);
    }

    /**
     * When Wi-Fi is off, it asks WifiManager to enable it and then calls discoverPeers right away.
     * Discovery still only runs in states 1 and 2.
     */
    public void onWifiStateChecked(boolean isOn) {

        if (isOn) {
            discoverPeers();
        } else {
            showToast(R.string.toast_wifion);
            WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            wm.setWifiEnabled(true);
            discoverPeers();
        }
    }

    /**
     * Ads load only when a network is connected. Otherwise both AdViews stay null, and onPause,
     * onResume and onDestroy skip them through their null checks.
     */
    public void loadAds() {

        NetworkInfo netInfo;
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        if ((netInfo = cm.getActiveNetworkInfo()) != null && netInfo.isConnected()) {
            topAdView = (AdView) findViewById(R.id.adViewTop);
            bottomAdView = (AdView) findViewById(R.id.adViewBottom);
            AdRequest adRequest = new AdRequest.Builder().build();
            topAdView.setAdListener(adListener);
            bottomAdView.setAdListener(adListener);
            topAdView.loadAd(adRequest);
            bottomAdView.loadAd(adRequest);
        }
    }

    /**
     * The request code is launchPicker's, the file type 1 to 4. A single pick arrives in getData,
     * several in ClipData. Only file and content URIs are kept, so the list sent can be empty.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        ArrayList fileUris = new ArrayList();

        if (resultCode == Activity.RESULT_OK && data != null) {
            if (data.getData() != null) {
                Uri uri = data.getData();
                if (uri.getScheme().equals("file") || uri.getScheme().equals("content")) {
                    fileUris.add(uri);
                }
            } else {
                // No single URI means the pick came back as ClipData, so each item's URI is
                // checked in turn.
                ClipData clipData = data.getClipData();
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    Uri uri = clipData.getItemAt(i).getUri();
                    if (uri.getScheme().equals("file") || uri.getScheme().equals("content")) {
                        fileUris.add(uri);
                    }
                }
            }
            // Sent even when every URI was filtered out, in which case the list is empty.
            taskFragment.sendFiles(fileUris, requestCode);
        } else {
            showDialog(MessageDialogFragment.DIALOG_NO_PICKER_DATA, 0);
        }
    }

    /**
     * Acts only while searching, only when no list is held yet and no device dialog is open.
     * Repeated peer broadcasts therefore do not reopen the device dialog, even with no peers found.
     */
    @Override
    public void onPeersAvailable(WifiP2pDeviceList peerList) {

        if (state == 2 && peers.size() == 0 && getFragmentManager().findFragmentByTag("device_list") == null) {
            deviceNames.clear();
            peers.clear();
            // Taking peers from the framework list makes the size check above false, so later
            // broadcasts are ignored until the list is cleared.
            peers.addAll(peerList.getDeviceList());
            for (int i = 0; i < peers.size(); i++) {
                deviceNames.add(((WifiP2pDevice) peers.get(i)).deviceName);
            }
            showListDialog(4);
        }
    }

    /**
     * While connected, Back only shows a toast and does not leave the activity. In all other
     * states it behaves as usual.
     */
    @Override
    public void onBackPressed() {
        if (state == 4) {
            showToast(R.string.toast_connected);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * From listening, a press makes this side a searching sender. While connected, two presses are
     * needed. In searching and connecting, a press resets at once.
     */
    public void onBtnClicked(View v) {

        if (state == 1) {
            state = 2;
            isReceiver = false;
            messageText.setText(getString(R.string.state_search));
            actionButton.setText(getString(R.string.disconnect));
            discoverPeers();
        } else if (state == 4) {
            // a second press while connected is needed to disconnect
            if (confirmCancel) {
                resetToListening();
            } else {
                showToast(R.string.toast_cancelconfirm);
            }
            confirmCancel = !confirmCancel;
        } else {
            resetToListening();
        }
    }

    /**
     * Loss of the channel is not handled.
     */
    @Override
    public void onChannelDisconnected() {}

    /**
     * Accepted only in state 3, so only a connection this side asked for, or one picked up from
     * group info, starts a transfer. A share-launched sender skips the pick list and waits for
     * TASK_CONNECTION_OK.
     */
    @Override
    public void onConnectionInfoAvailable(WifiP2pInfo info) {

        if (info.groupFormed && state == 3) {
            state = 4;
            confirmCancel = false;
            actionButton.setText(getString(R.string.disconnect));

            // Stops the searching animation before its background is replaced by the connected
            // image.
            AnimationDrawable animation = (AnimationDrawable) animView.getBackground();
            if (animation != null) {
                animation.stop();
            }

            animView.setBackgroundResource(R.drawable.anim_yes);
            messageText.setText(getString(R.string.state_connected) + " " + peer.deviceName + "...");

            groupOwnerAddress = info.groupOwnerAddress;
            isGroupOwner = info.isGroupOwner;

            // TransferFragment opens the link with this side's role and whether it owns the group.
            // Its results come back through onTransferEvent.
            taskFragment.connect(isReceiver, isGroupOwner, groupOwnerAddress);

            if (!isReceiver && !launchedBySend) {
                showListDialog(5);
            }
        }
    }

    /**
     * Hands the P2P objects to the retained fragment before the activity goes, so that the next
     * onCreate can reuse the channel instead of initializing a new one.
     */
    @Override
    protected void onDestroy() {

        dataFragment.setManager(p2pManager);
        dataFragment.setChannel(channel);
        dataFragment.setGroup(group);
        dataFragment.setDevice(peer);
        dataFragment.setConfig(config);
        dataFragment.setGroupOwnerAddress(groupOwnerAddress);

        pickerItems.clear();

        if (topAdView != null) {
            topAdView.destroy();
        }

        if (bottomAdView != null) {
            bottomAdView.destroy();
        }

        super.onDestroy();
    }

    /**
     * The parameter shadows the field, so this.group is the stored one.
     */
    @Override
    public void onGroupInfoAvailable(WifiP2pGroup group) {

        Collection<WifiP2pDevice> deviceList;

        if (group != null) {
            this.group = group;
        }

        // Only while listening: an existing group is taken as a connection this side did not
        // start. The peer is the first client when this device owns the group, otherwise the
        // owner.
        if (group != null && state == 1) {
            if (group.isGroupOwner()) {
                if ((deviceList = group.getClientList()) != null && !deviceList.isEmpty()) {
                    peer = deviceList.iterator().next();
                }
            } else {
                peer = group.getOwner();
            }

            // A peer without a name does not advance the state, since the UI and dialogs in later
            // states print deviceName.
            if (peer != null && peer.deviceName != null) {
                state = 3;
            }
        }
    }

    /**
     * Pairs with registerReceiver in onResume, so events are not handled while paused.
     */
    @Override
    protected void onPause() {
        unregisterReceiver(receiver);

        if (topAdView != null) {
            topAdView.pause();
        }

        if (bottomAdView != null) {
            bottomAdView.pause();
        }

        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        registerReceiver(receiver, intentFilter);
        // stopped is true only between onStop and onResume. While it is set, showDialog defers
        // instead of showing.
        taskFragment.stopped = false;

        // show a dialog that was requested while the activity was stopped
        if (taskFragment.deferredDialog != 0) {
            showDialog(taskFragment.deferredDialog, 0);
            taskFragment.deferredDialog = 0;
        }

        if (topAdView != null) {
            topAdView.resume();
        }

        if (bottomAdView != null) {
            bottomAdView.resume();
        }
    }

    /**
     * Keys must match the reads in onCreate. The P2P objects themselves go through dataFragment
     * instead.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        outState.putInt("state", state);
        outState.putBoolean("is_receiver", isReceiver);
        outState.putBoolean("is_grpowner", isGroupOwner);
        outState.putParcelableArrayList("peers", peers);
        outState.putStringArrayList("device_list", deviceNames);
        outState.putString("active_dlg", activeDialogTag);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * From here until onResume, showDialog only records the dialog id.
     */
    @Override
    protected void onStop() {
        taskFragment.stopped = true;
        super.onStop();
    }

    /**
     * Id 4 shows the device names and id 5 the pick list. The tag is stored so that
     * resetToListening can dismiss the dialog.
     */
    private void showListDialog(int listId) {

        DialogFragment df = null;

        switch (listId) {
            case 4:
                activeDialogTag = "device_list";
                df = ListDialog.newInstance(listId, deviceNames, getString(R.string.device_list_title));
                break;
            case 5:
                activeDialogTag = "pick_list";
                df = ListDialog.newInstance(listId, pickerItems, getString(R.string.pick_list_title));
        }

        df.show(getFragmentManager(), activeDialogTag);
    }

    /**
     * Builds a MessageDialogFragment for one of the ids. While stopped, only the id is stored, so
     * a second request before resume replaces the first.
     */
    private void showDialog(int dialogId, int messageId) {

        DialogFragment df = null;

        // while stopped, remember the dialog and show it on resume
        if (taskFragment.stopped) {
            taskFragment.deferredDialog = dialogId;
            return;
        }

        switch (dialogId) {
            case MessageDialogFragment.DIALOG_NO_PICKER:
                activeDialogTag = "no_picker";
                df = MessageDialogFragment.newInstance(dialogId, getString(messageId), getString(R.string.ok_dlg), null);
                break;
            case MessageDialogFragment.DIALOG_NO_PICKER_DATA:
                activeDialogTag = "no_picker_data";
                df = MessageDialogFragment.newInstance(dialogId, getString(
                                    R.string.no_picker_data), getString(R.string.yes_dlg), getString(R.string.no_dlg));
                break;
            case MessageDialogFragment.DIALOG_SEND_MORE:
                activeDialogTag = "send_more";
                df = MessageDialogFragment.newInstance(dialogId, getString(R.string.send_more)
                                    + " " + peer.deviceName + "?", getString(R.string.yes_dlg), getString(R.string.no_dlg));
                break;
            case MessageDialogFragment.DIALOG_USER_CONFIRM:
                activeDialogTag = "user_confirm";
                df = MessageDialogFragment.newInstance(dialogId, getString(R.string.user_confirm)
                                    + " " + peer.deviceName + "?", getString(R.string.yes_dlg), getString(R.string.no_dlg));
        }

        df.show(getFragmentManager(), activeDialogTag);
    }

    /**
     * Handles the positive button by dialog id. Missing-picker and missing-file dialogs reset.
     * No-data and send-more reopen the pick list only while still connected. The confirm dialog
     * sends command 6.
     */
    public void onPositiveClick(int dialogId) {

        switch (dialogId) {
            case MessageDialogFragment.DIALOG_NO_PICKER:
            case MessageDialogFragment.DIALOG_NO_FILE:
                resetToListening();
                break;
            case MessageDialogFragment.DIALOG_NO_PICKER_DATA:
            case MessageDialogFragment.DIALOG_SEND_MORE:
                if (state == 4) {
                    showListDialog(5);
                }
                break;
            case MessageDialogFragment.DIALOG_USER_CONFIRM:
                taskFragment.sendCommand(6);
                break;
        }
    }

    /**
     * Handles the negative button by dialog id. Each handled id resets to listening, and the
     * confirm dialog first sends command 7.
     */
    public void onNegativeClick(int dialogId) {

        switch (dialogId) {
            case MessageDialogFragment.DIALOG_NO_PICKER_DATA:
                resetToListening();
                break;
            case MessageDialogFragment.DIALOG_SEND_MORE:
                resetToListening();
                break;
            case MessageDialogFragment.DIALOG_USER_CONFIRM:
                taskFragment.sendCommand(7);
                resetToListening();
                break;
        }
    }

    /**
     * Removes the current group, then deletes its saved record. If the hidden methods were not
     * found, only removeGroup takes effect.
     */
    public void disconnect() {
        p2pManager.removeGroup(channel, actionListener);
        GroupDeleter.deletePersistentGroup(p2pManager, channel, group);
    }

    public void showToast(int messageId) {

        Toast toast = Toast.makeText(this, getString(messageId), Toast.LENGTH_LONG);
        toast.setGravity(8, 0, 0);

        // Only the confirm toast is shortened. All others stay long.
        if (messageId == R.string.toast_confirm) {
            toast.setDuration(Toast.LENGTH_SHORT);
        }

        toast.show();

        // Error toasts also reset to listening, so callers get the reset just by showing these
        // messages.
        switch (messageId) {
            case R.string.toast_error:
            case R.string.toast_storage_error:
                resetToListening();
                break;
        }
    }

    /**
     * Only a drop of an established link (state 4) resets. The toast is shown after the reset.
     */
    public void onConnectionStateChanged(boolean connected) {
        if (!connected && state == 4) {
            resetToListening();
            showToast(R.string.toast_disconnect);
        }
    }

    /**
     * Discovery is requested only in states 1 and 2, so it never disturbs a connection that is
     * forming or formed.
     */
    public void discoverPeers() {
        if (state < 3) {
            p2pManager.discoverPeers(channel, actionListener);
        }
    }

    /**
     * Clearing peers first lets the next onPeersAvailable open a new device list.
     */
    public void restartDiscovery() {
        peers.clear();
        discoverPeers();
    }

    /**
     * From state 3, it cancels the pending connect. From state 4, it closes the transfer,
     * dismisses the last dialog and, if a receive finished, schedules the file view. Both restart
     * the searching animation. Every state then ends as a listening receiver with discovery
     * requested.
     */
    public void resetToListening() {

        if (state > 2) {
            if (state == 3) {
                p2pManager.cancelConnect(channel, actionListener);
            } else {
                DialogFragment dialog;
                taskFragment.disconnect();

                if ((dialog = (DialogFragment) getFragmentManager().findFragmentByTag(activeDialogTag)) != null) {
                    dialog.dismiss();
                }

                if (isReceiver && receiveDone) {
                    scheduleDelayedTask();
                    receiveDone = false;
                }
            }
            animView.setBackgroundResource(R.drawable.wifi_anim);
            ((AnimationDrawable) animView.getBackground()).start();
        }

        state = 1;
        isReceiver = true;
        messageText.setText(getString(R.string.state_listening));
        actionButton.setText(getString(R.string.search));
        discoverPeers();
    }

    /**
     * The searching animation is restarted each time the window regains focus, except while
     * connected.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged (hasFocus);

        if (hasFocus && state != 4) {
            animView.setBackgroundResource(R.drawable.wifi_anim);
            ((AnimationDrawable) animView.getBackground()).start();
        }
    }
}
