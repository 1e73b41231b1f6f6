/*
 * Starts the app on Robolectric, waits until the main screen is bound to the service and
 * npm-cli.js exists, then prints the task cards, opens the drawer and prints its header and menu.
 * Each stage is saved as a PNG under target/, with native graphics mode so drawing the views
 * produces real pixels.
 */
package io.tempage.dorynode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): Robolectric as the host starts the app, shows the main screen, prints what
 * it shows and saves pictures of it under target/. Not part of the test command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Host.start();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.waitFor("the service to be bound", () -> main.mIsBound);
        // The install counts as complete once npm-cli.js exists under files/npm/bin.
        Host.waitFor("node to be installed", () -> new java.io.File(Host.APP_DATA, "files/npm/bin/npm-cli.js").exists());

        System.out.println("node installed: files/bin/node -> "
                + new java.io.File(Host.APP_DATA, "files/bin/node").toPath().toRealPath());
        System.out.println("== main screen ==");
        LinearLayout list = main.findViewById(R.id.linearLayout);
        System.out.println(list.getChildCount() + " task card(s)");
        // Each card prints its id, name and source and whether its Start and Stop buttons are
        // enabled.
        for (int i = 0; i < list.getChildCount(); i++) {
            View card = list.getChildAt(i);
            System.out.println("  task " + text(card, R.id.taskId) + ": " + text(card, R.id.name) + " (" + text(card, R.id.source)
                    + ")  Start " + (card.findViewById(R.id.taskStart).isEnabled() ? "on" : "off")
                    + ", Stop " + (card.findViewById(R.id.taskStop).isEnabled() ? "on" : "off"));
        }
        save(main, "target/main-screen.png");

        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // false opens the drawer without animation; the wait still checks it is open before
        // reading it.
        drawer.openDrawer(GravityCompat.START, false);
        Host.waitFor("the drawer", () -> drawer.isDrawerOpen(GravityCompat.START));
        NavigationView navigation = main.findViewById(R.id.nav_view);
        View header = navigation.getHeaderView(0);
        System.out.println("== drawer ==");
        System.out.println("  " + text(header, R.id.ip));
        // Newlines in the id text are flattened so it prints on one line.
        System.out.println("  " + text(header, R.id.id).replace("\n", " "));
        print(navigation.getMenu(), "  ");
        System.out.println("  " + text(drawer, R.id.opensource));
        save(main, "target/main-drawer.png");
        System.out.println("pictures: target/main-screen.png, target/main-drawer.png");
    }

    /**
     * Prints each item's title with its switch state when its action view is a SwitchCompat, then
     * recurses into submenus with two more spaces of indent.
     */
    private static void print(Menu menu, String indent) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            View action = item.getActionView();
            System.out.println(indent + item.getTitle()
                    + (action instanceof SwitchCompat ? " [" + (((SwitchCompat) action).isChecked() ? "on" : "off") + "]" : ""));
            if (item.hasSubMenu()) print(item.getSubMenu(), indent + "  ");
        }
    }

    /**
     * The view with this id must exist under parent and be a TextView.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void save(MainActivity main, String path) throws Exception {
        View root = main.getWindow().getDecorView();
        // The bitmap takes the decor view's current size, so it needs a laid-out window with
        // nonzero width and height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working folder, so target/ must already exist.
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
