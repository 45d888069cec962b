/*
 * Exercises file transfer end to end: each test pairs the app with the loopback peer from
 * PhoneTestBase, then uses readBatch or sendBatch to play the other phone's side of the wire
 * format. Sends are driven by picker results or share intents, receives by batches written into
 * the socket, and each test polls with waitFor because the transfer runs on background threads.
 * Files come from the cache folder, either as file URIs or through the PickedFiles provider.
 */
package com.torrabex.hifi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/** Jobs 5, 6, 7, 9 and the transfer errors of job 10: files over the socket link. */
public class TransferTest extends PhoneTestBase {

    /**
     * Fills a deterministic pattern: byte i is i * 31 + seed, truncated, so seed 1 starts 1, 32,
     * 63; different seeds give different contents.
     */
    private static byte[] bytes(int size, int seed) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) (i * 31 + seed);
        }
        return data;
    }

    private static File write(File file, byte[] data) throws Exception {
        Files.write(file.toPath(), data);
        return file;
    }

    private static String megabytes(long size) {
        // Converts bytes to mebibytes with two decimals, for example 705000 bytes gives 0.67.
        return String.format("%.02f", size / 1048576f);
    }

    /** Pairs as the listening receiver, with the peer as the group owner. */
    private void pairAsReceiver() throws Exception {
        launch();
        formGroup(device("Peer C", "02:00:00:00:00:0c"), false);
    }

    @Test
    public void sendsPickedFilesAndAsksToSendMore() throws Exception {
        launch();
        registerActivity("Picker", Intent.ACTION_GET_CONTENT, "image/*", Intent.CATEGORY_OPENABLE);
        WifiP2pDevice peer = pairAsSender();
        byte[] big = bytes(700000, 1);
        byte[] small = bytes(5000, 2);
        // One pick is a file URI and the other a content URI through the provider, so both kinds
        // are sent.
        Uri fileUri = Uri.fromFile(write(new File(activity.getCacheDir(), "big.jpg"), big));
        write(pickedFile("small.png"), small);
        ClipData clip = ClipData.newRawUri(null, fileUri);
        clip.addItem(new ClipData.Item(picked("small.png")));

        Intent result = new Intent();
        result.setClipData(clip);
        ShadowActivity.IntentForResult started = pick(2, Activity.RESULT_OK, result);
        // Pictures is entry 2 and its request code is 2; the started intent is a chooser wrapping
        // the GET_CONTENT request checked below.
        assertEquals(2, started.requestCode);
        Intent request = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        assertEquals("image/*", request.getType());
        assertTrue(request.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        assertTrue(request.getBooleanExtra(Intent.EXTRA_LOCAL_ONLY, false));

        // Media type 2 for pictures, with files in the order they were picked.
        Map<String, byte[]> batch = readBatch(2);
        assertEquals(Arrays.asList("big.jpg", "small.png"), new ArrayList<>(batch.keySet()));
        assertArrayEquals(big, batch.get("big.jpg"));
        assertArrayEquals(small, batch.get("small.png"));
        // 700000 + 5000 bytes gives "0.67" for both the sent and total figures.
        String total = megabytes(big.length + small.length);
        waitFor(() -> dialog("send_more") != null
                && text(R.id.msg_text).equals("Sent to peer (" + total + "/" + total + "MB)"));
        assertEquals("Send more files to " + peer.deviceName + "?", message("send_more"));

        answer("send_more", DialogInterface.BUTTON_POSITIVE);
        // Yes reopens the pick list, and a single item through setData is sent as a one-file
        // batch.
        pick(2, Activity.RESULT_OK, new Intent().setData(fileUri));
        assertArrayEquals(big, readBatch(2).get("big.jpg"));
        waitFor(() -> dialog("send_more") != null);
        answer("send_more", DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Listening for devices...", text(R.id.msg_text));
        // No closes the link, so the peer reads end of stream.
        assertEquals(-1, peerSocket.getInputStream().read());
    }

    @Test
    public void receivesBatchesIntoThePublicFolder() throws Exception {
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        music.mkdirs();
        // A 10-byte one.mp3 already in Music makes the incoming one.mp3 be saved under a
        // wifi-number prefix instead of overwriting it, which the asserts below check.
        write(new File(music, "one.mp3"), bytes(10, 9));
        pairAsReceiver();
        byte[] one = bytes(300000, 3);
        byte[] two = bytes(1000, 4);
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("one.mp3", one);
        files.put("two.mp3", two);
        // Media type 1 puts the batch in the public Music folder.
        sendBatch(1, files);

        waitFor(() -> text(R.id.msg_text).equals("Receive done")
                && ShadowMediaScannerConnection.getSavedPaths().size() == 2);
        File[] renamed = music.listFiles((dir, name) -> name.matches("wifi\\d{1,5}_one\\.mp3"));
        assertEquals(1, renamed.length);
        assertArrayEquals(one, Files.readAllBytes(renamed[0].toPath()));
        assertArrayEquals(two, Files.readAllBytes(new File(music, "two.mp3").toPath()));
        assertArrayEquals(bytes(10, 9), Files.readAllBytes(new File(music, "one.mp3").toPath()));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(renamed[0].getPath()));

        // A second batch on the same link is received too, without a new connection.
        sendBatch(1, Map.of("three.mp3", two));
        File three = new File(music, "three.mp3");
        waitFor(() -> ShadowMediaScannerConnection.getSavedPaths().contains(three.getPath()));
        assertArrayEquals(two, Files.readAllBytes(three.toPath()));

        // Job 9 without a viewer app: the reset after the receive says so 2 s later.
        connectionChanged(false);
        // The viewer lookup runs 2 s after the reset, so the clock is advanced that far.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("No app to view the received files", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharedItemsAreSentWithoutThePickList() throws Exception {
        byte[] photo = bytes(2000, 5);
        byte[] other = bytes(3000, 6);
        write(pickedFile("photo.png"), photo);
        write(pickedFile("other.png"), other);

        // A share intent makes the app search at once and send the shared item after connecting,
        // skipping the pick list.
        launch(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, picked("photo.png")));
        assertEquals("Searching for devices...", text(R.id.msg_text));
        formGroup(choosePeer(), false);
        waitFor(() -> task().transfer != null);
        assertArrayEquals(photo, readBatch(2).get("photo.png"));
        assertNull(dialog("pick_list"));
        closeAll();

        ArrayList<Uri> streams = new ArrayList<>(Arrays.asList(picked("photo.png"), picked("other.png")));
        // ACTION_SEND_MULTIPLE carries its items as a URI list in EXTRA_STREAM; both arrive in one
        // batch.
        launch(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putExtra(Intent.EXTRA_STREAM, streams));
        formGroup(choosePeer(), false);
        waitFor(() -> task().transfer != null);
        assertEquals(2, readBatch(2).size());
        closeAll();

        // A share without a stream is treated as an empty pick and raises the no-data dialog.
        launch(new Intent(Intent.ACTION_SEND).setType("image/png"));
        formGroup(choosePeer(), false);
        waitFor(() -> dialog("no_picker_data") != null);
    }

    @Test
    public void finishedReceiveOffersTheViewer() throws Exception {
        pairAsReceiver();
        // A viewer for every type is registered so the finished receive has an app to offer.
        registerActivity("Viewer", Intent.ACTION_VIEW, "*/*");
        sendBatch(4, Map.of("notes.txt", bytes(100, 7)));
        waitFor(() -> text(R.id.msg_text).equals("Receive done"));
        // Two presses, a warning and then the disconnect, end the link; 2 s later a chooser
        // wrapping a VIEW intent is started.
        pressButton();
        pressButton();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_VIEW, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test
    public void pickedItemThatCannotBeOpenedIsNamed() throws Exception {
        launch();
        registerActivity("Picker", Intent.ACTION_GET_CONTENT, "*/*", Intent.CATEGORY_OPENABLE);
        pairAsSender();
        // Entry 3 is Files; gone.pdf has a provider row but no file, so opening it fails on the
        // transfer thread.
        pick(3, Activity.RESULT_OK, new Intent().setData(picked("gone.pdf")));
        waitFor(() -> dialog("file_error") != null);
        assertEquals("gone.pdf file not found", message("file_error"));
        answer("file_error", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Listening for devices...", text(R.id.msg_text));
    }

    @Test
    public void connectionErrorReturnsToListening() throws Exception {
        launch();
        pressButton();
        // Nothing listens at the group owner's address.
        reportGroup(choosePeer(), false);
        // The app connects to a loopback address where nothing listens, so the link fails, the
        // group is removed once and the screen goes back to listening.
        waitFor(() -> "Connection error".equals(ShadowToast.getTextOfLatestToast())
                && radio.removeGroupCount == 1);
        assertEquals("Listening for devices...", text(R.id.msg_text));
    }

    @Test
    public void receiveWithoutStorageShowsTheStorageToast() throws Exception {
        // Storage is removed before pairing, so the receive cannot start and the app drops the
        // group.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        pairAsReceiver();
        waitFor(() -> "Storage is not available".equals(ShadowToast.getTextOfLatestToast())
                && radio.removeGroupCount == 1);
        assertEquals("Listening for devices...", text(R.id.msg_text));
    }
}
