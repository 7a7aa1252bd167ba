package com.misarex.carclient;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import standin.leancloud.LeanCloudServer;

/**
 * The start (README): the host's part and no more. Starts the LeanCloud stand-in, launches App and
 * MainActivity under Robolectric as a phone would, and writes the screen to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        LeanCloudServer.startOnce(RuntimeEnvironment.getApplication().getString(R.string.leancloud_server_url));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream os = new FileOutputStream("start.png")) { // surefire runs in target/
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("Start: MainActivity is up, its screen is in target/start.png");
    }
}
