/*
 * Launches MainActivity under Robolectric with native graphics, sends the two broadcasts a phone
 * sends once the receiver is registered, prints the message, button and device name, and writes a
 * PNG of the whole window to target/screenshot.png.
 */
package com.torrabex.hifi;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a phone would and prints what the screen shows: mvn -q test -Dtest=StartApp.
 * Not picked up by the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Storage is marked mounted before the activity starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Reaching visible with window focus lays out the decor view, which gives the bitmap below
        // a non-zero size.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)
                .create().start().resume().visible().windowFocusChanged(true);
        MainActivity activity = controller.get();

        // What the phone sends once the receiver is registered.
        activity.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED));
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = "Robolectric phone";
        device.deviceAddress = "02:00:00:00:00:01";
        activity.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, device));
        // Both broadcasts are handled only when the main looper is idled, before the screen is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("message: " + text(activity, R.id.msg_text));
        System.out.println("button:  " + text(activity, R.id.btn_main));
        System.out.println("device:  " + text(activity, R.id.device_name));

        View root = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out size so the whole window is drawn into it.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshot.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
        // Tears the activity down so its receiver is unregistered before the test ends.
        controller.pause().stop().destroy();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
