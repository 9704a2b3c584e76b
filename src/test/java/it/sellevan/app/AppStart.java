package it.sellevan.app;


import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import stubs.docs.DocsServer;
import stubs.web.WebHosts;

/**
 * The app's start on this machine (README: "Start the app"). Not a test: surefire runs it only
 * when asked by name. The stand-in servers start on 127.0.0.1 and Robolectric hosts the app:
 * MainActivity starts as Android starts it, with the app's own manifest and resources; the screen
 * is drawn into target/start-*.png and the texts visible on it are printed. The screen is the
 * tests' default (src/test/resources/robolectric.properties): a large landscape one, on which the
 * app shows no unsupported-display alert.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        WebHosts web = new WebHosts(new File(DocsServer.FOLDER)).start(80);
        AppHarness app = AppHarness.start();
        MainActivity activity = app.activity;
        app.settle(8000); // the instruments list loads from the database, then from the cloud
        View decor = activity.getWindow().getDecorView();
        show(decor, "start-dashboard");

        activity.findViewById(R.id.left_drawer_button).performClick();
        app.settle(1000); // the drawer slides in
        show(decor, "start-left-drawer");
        app.stop();
        web.stop();
    }

    private static void show(View root, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + png.getAbsolutePath());
        for (String text : visibleTexts(root, new ArrayList<>())) {
            System.out.println("   " + text);
        }
    }

    static List<String> visibleTexts(View view, List<String> texts) {
        if (!view.isShown() || view.getWidth() == 0 || view.getHeight() == 0) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) visibleTexts(group.getChildAt(i), texts);
        }
        return texts;
    }
}
