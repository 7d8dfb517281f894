/*
 * Runs the app once the way Android starts it, with the MediaHost serving remote files for the
 * whole run and stopped in a finally block, even if run() throws. run() resolves the package's
 * launch activity, takes it through setup, prints its title and the visible texts, draws its decor
 * view into target/start.png, and then ends its lifecycle.
 */
package com.mivorio.dev449071.app469452;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import mediahost.MediaHost;

/**
 * Starts the app as Android does, in Robolectric: the package's launch intent, its activity through
 * its lifecycle, the texts it shows printed and the screen saved as target/start.png. The media host
 * stand-in serves the remote sound files while the app runs.
 * Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        MediaHost media = MediaHost.start();
        try {
            run();
        } finally {
            media.stop();
        }
    }

    private void run() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // The launch intent comes from the manifest's launcher activity for this package.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws if the launch component is not an Activity.
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, resume and makes the window visible, so the views have been
        // laid out before they are measured below.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, launch).setup();
        Activity activity = controller.get();
        System.out.println("Started " + cls.getName() + ": " + activity.getTitle());
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // The bitmap takes the decor view's laid-out size; createBitmap throws if either side is
        // zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Real pixels come out because the class runs in NATIVE graphics mode.
        root.draw(new Canvas(bitmap));
        // A relative path, resolved against the working directory the tests run in.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png.getAbsolutePath());
        controller.pause().stop().destroy();
    }

    /**
     * Walks the views depth first. A view that is not VISIBLE is skipped together with all its
     * children, and only non-empty texts are printed, each indented by two spaces.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
