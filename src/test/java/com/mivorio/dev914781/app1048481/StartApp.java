package com.mivorio.dev914781.app1048481;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import com.mivorio.dev914781.stubserver.StubServer;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test: "starts" the app in the host JVM under Robolectric. The name does not match Surefire's
 * default includes, so it only runs when asked for:  mvn test -Dtest=StartApp
 * Resolves the MAIN/LAUNCHER activity from the manifest, takes it to RESUMED, then writes
 * target/start/screen.png and target/start/views.txt. The stub server (stubs/) runs meanwhile on stub.port.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        StubServer stub = StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest");
        Class<? extends Activity> cls =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);

        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        File out = new File("target/start");
        Bitmap bmp = Screens.capture(activity.getWindow());
        File png = Screens.writePng(bmp, new File(out, "screen.png"));
        String tree = Screens.dump(activity.getWindow().getDecorView());
        File txt = new File(out, "views.txt");
        Files.write(txt.toPath(), tree.getBytes(StandardCharsets.UTF_8));

        System.out.println("Started " + cls.getName() + " (" + bmp.getWidth() + "x" + bmp.getHeight() + ")");
        System.out.println("  screenshot: " + png.getAbsolutePath());
        System.out.println("  view tree:  " + txt.getAbsolutePath());
        System.out.print(tree);
        stub.stop();
    }
}
