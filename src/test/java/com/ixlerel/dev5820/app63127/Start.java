/*
 * Starts the app for inspection and asserts nothing. It resolves the launcher through the package
 * manager, builds the activity with a ServiceHost created first, and settles it. It then walks the
 * decor view for visible texts and content descriptions, prints the visible options menu entries,
 * and renders the decor view into a bitmap. All output goes to standard out, except the image.
 */
package com.ixlerel.dev5820.app63127;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android would, with Robolectric as the host: launches the activity that the
 * manifest names as launcher, lets the main looper settle, prints the texts on screen and the
 * options menu, and writes a PNG of the window to target/screen.png.
 * Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        // setPackage limits resolution to this app, so another launcher on the shadow package
        // manager cannot be picked.
        final Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        final ResolveInfo launcher =
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        @SuppressWarnings("unchecked")
        final Class<? extends Activity> activityClass =
                (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
        // Created before the activity, so the activity's service binds find their binders.
        final ServiceHost host = new ServiceHost();
        final Activity activity = Robolectric.buildActivity(activityClass, launch).setup().get();
        host.settle();

        System.out.println("Launcher activity: " + activityClass.getSimpleName());
        System.out.println("Action bar title: " + activity.getActionBar().getTitle());
        final View root = activity.getWindow().getDecorView();
        printTexts(root);
        // MenuBuilder supplies a Menu without an action bar. onCreateOptionsMenu then
        // onPrepareOptionsMenu follow Android's order, so prepare can hide or show items.
        final Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); ++i) {
            if (menu.getItem(i).isVisible()) {
                System.out.println("Menu: " + menu.getItem(i).getTitle());
            }
        }

        // Needs a laid-out decor view; createBitmap throws for a zero width or height. NATIVE
        // graphics mode makes draw() paint real pixels.
        final Bitmap bitmap =
                Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and its target folder must already exist.
        final File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
    }

    /**
     * Walks depth first. An invisible view hides its whole subtree. A TextView with text is
     * printed as text, and any other view with a content description is printed as a button.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("Text: " + ((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            System.out.println("Button: " + view.getContentDescription());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
