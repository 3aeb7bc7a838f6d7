/*
 * Launches the app as the home screen would, by resolving the manifest's launcher activity, then
 * follows each activity a screen starts until one starts nothing more, and asserts the last is the
 * login screen. For every screen on that chain, show lets the looper settle, prints the visible
 * texts or hints found by walking the view tree and, when the window has a size, draws it into a
 * PNG under target. Native graphics mode makes the drawing produce real pixels.
 */
package com.ellenor.scrapbook;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android does: the manifest's launcher activity, then each screen it opens. Prints the screen's
 * visible texts and saves a screenshot to target/screen-N.png. The README's start command runs this class.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {
    @Test
    public void launcherOpensTheLoginScreenOnAFreshInstall() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The first activity in this package answering MAIN with the LAUNCHER category is the one
        // Android would start.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        Intent intent = new Intent(main).setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        Activity screen = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
        int n = 0;
        for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null; ) {
            show(screen, n++);
            // Each next screen is built from the very intent the previous one started, so its
            // extras carry over.
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        show(screen, n);
        assertEquals(LoginActivity.class, screen.getClass());
    }

    private static void show(Activity screen, int n) throws Exception {
        // An always-true condition makes waitFor idle the main looper once, letting posted work
        // finish before the texts are read.
        Servers.waitFor(() -> true);
        View root = screen.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println("Screen " + n + ": " + screen.getClass().getSimpleName() + texts);
        // A view not yet laid out has zero size, and a zero-size bitmap cannot be created, so such
        // screens are only printed.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // N is the screen's place in the chain, so each run overwrites the same files.
            File out = new File(System.getProperty("project.basedir", "."), "target/screen-" + n + ".png");
            out.getParentFile().mkdirs();
            try (FileOutputStream stream = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("  screenshot: " + out);
        }
    }

    private static void collect(View view, StringBuilder texts) {
        // Invisible and gone views are skipped along with all their children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Empty fields fall back to their hint, so input boxes still show what they ask for.
            if (text.length() == 0) text = ((TextView) view).getHint();
            if (text != null && text.length() > 0) texts.append("\n  [").append(text).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
