/*
 * Runs a scripted user session against a live app until a quit step or a wall-clock deadline. run
 * builds a Host aimed at an external server, restores saved settings through keepSettings, and
 * opens the first screen. Each pass of its loop merges new lines from the input file into the step
 * queue, performs at most one step through perform, lets 100 ms of main-thread time pass, then
 * prints the top screen through show if it changed. Settings persist through a change listener
 * that rewrites the prefs file.
 */
package host;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in Robolectric the way its launcher icon does, or as tapping the link -Dlink
 * does, against the stand-in server the README starts (-Dserver, default http://127.0.0.1:8089/),
 * and plays the user: the steps in
 * -Dsteps (separated by ";"), then each line added to the file -Dinput (default
 * target/launch.in), for -Dseconds (default 600). Steps: type <id> <text>, click <id>,
 * item <list id> <index>, menu <id>, back, leave, return, scan <text> (a QR code held in front of
 * the camera; scan alone takes it away), wait <seconds>, quit. It prints the
 * screen on top whenever it changes, with the camera's zoom and flash, and each new message. The
 * app's settings last from one run to the next, as on a device.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    private Host host;
    /**
     * The last screen text printed; starting empty makes the first show print.
     */
    private String shown = "";

    @Test
    public void run() throws Exception {
        // With a null server, Host only writes this URL into the app's server settings, so
        // keepSettings below must not overwrite those keys.
        host = new Host(null, System.getProperty("server", "http://127.0.0.1:8089/"));
        keepSettings();
        String link = System.getProperty("link");
        if (link == null) {
            host.launch();
        } else {
            host.open(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        }
        // An empty -Dsteps splits to a single empty string, which the loop skips as a no-op pass.
        List<String> steps = new ArrayList<>(Arrays.asList(System.getProperty("steps", "").split(";")));
        Path input = Paths.get(System.getProperty("input", "target/launch.in"));
        int read = 0;
        // Wall-clock deadline: the default 600 seconds gives 600000 ms from now.
        long end = System.currentTimeMillis() + 1000L * Long.parseLong(System.getProperty("seconds", "600"));
        while (System.currentTimeMillis() < end) {
            if (Files.exists(input)) {
                // read counts lines already queued, so only appended lines are added; if the file
                // shrinks, say from 5 lines to 3, subList(3, 3) adds nothing and read drops to 3,
                // so later appends are picked up.
                List<String> lines = Files.readAllLines(input, StandardCharsets.UTF_8);
                steps.addAll(lines.subList(Math.min(read, lines.size()), lines.size()));
                read = lines.size();
            }
            // One step per pass, so every step is followed by a pump and a show before the next.
            String step = steps.isEmpty() ? "" : steps.remove(0).trim();
            if (step.equals("quit")) {
                break;
            }
            if (!step.isEmpty()) {
                System.out.println("> " + step);
                // The limit of 3 keeps spaces in the last argument: "type name hello world" gives
                // the text "hello world".
                perform(step.split(" ", 3));
            }
            // Five 20 ms steps of main-thread time, each also running Host's sync.
            host.pump(100);
            show();
        }
    }

    /**
     * The device keeps the app's settings between starts: they are read from target/launch.prefs
     * and written back there whenever the app changes them.
     */
    private void keepSettings() throws IOException {
        Path saved = Paths.get("target/launch.prefs");
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        if (Files.exists(saved)) {
            Properties stored = new Properties();
            try (InputStream in = Files.newInputStream(saved)) {
                stored.load(in);
            }
            SharedPreferences.Editor editor = settings.edit();
            for (String key : stored.stringPropertyNames()) {
                // These two keep the values Host just wrote for this run's server.
                if (!key.equals("RTDatabase") && !key.equals("CloudFunction")) {
                    editor.putString(key, stored.getProperty(key));
                }
            }
            editor.commit();
        }
        // Registered after the restore commit, so restoring does not trigger a rewrite.
        settings.registerOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Rewrites the whole file on every change from all String settings; settings of other types
     * are not kept.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener listener = (settings, changed) -> {
        Properties stored = new Properties();
        for (Map.Entry<String, ?> setting : settings.getAll().entrySet()) {
            if (setting.getValue() instanceof String) {
                stored.setProperty(setting.getKey(), (String) setting.getValue());
            }
        }
        try (OutputStream out = Files.newOutputStream(Paths.get("target/launch.prefs"))) {
            stored.store(out, "the app's settings on the device");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    };

    /**
     * step[0] names the action; steps that need arguments, such as item or wait, throw if they are
     * missing.
     */
    private void perform(String[] step) {
        Activity screen = host.current();
        switch (step[0]) {
            case "type":
                ((EditText) view(step[1])).setText(step.length > 2 ? step[2] : "");
                break;
            case "click":
                view(step[1]).performClick();
                break;
            case "item":
                ListView list = (ListView) view(step[1]);
                int index = Integer.parseInt(step[2]);
                // The row view comes from the adapter, and the index serves as both position and
                // row id.
                list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
                break;
            case "menu":
                // No menu is inflated: the screen receives an item carrying only the resolved id.
                screen.onOptionsItemSelected(new RoboMenuItem(id(step[1])));
                break;
            case "back":
                host.back();
                break;
            case "leave":
                host.leaveApp();
                break;
            case "return":
                host.returnToApp();
                break;
            case "scan":
                // The words after "scan" are joined back with spaces, so "scan a b c" holds "a b
                // c" in front of the camera; bare "scan" passes null.
                ShadowDeviceCamera.holdInFront(step.length > 1 ? String.join(" ", Arrays.copyOfRange(step, 1, step.length)) : null);
                break;
            case "wait":
                // Seconds become milliseconds: "wait 3" pumps 3000 ms, that is 150 steps of 20 ms.
                host.pump(1000L * Long.parseLong(step[1]));
                break;
            default:
                System.out.println("unknown step: " + step[0]);
        }
    }

    private int id(String name) {
        Activity screen = host.current();
        // Ids are looked up by resource name in the app's own package, on whichever screen is on
        // top now.
        return screen.getResources().getIdentifier(name, "id", screen.getPackageName());
    }

    private View view(String name) {
        return host.current().findViewById(id(name));
    }

    private void show() {
        Activity screen = host.current();
        // The screen's class name comes first, then each visible text on its own indented line.
        StringBuilder texts = new StringBuilder(screen == null ? "(none)" : screen.getClass().getSimpleName());
        if (screen != null) {
            collect(screen.getWindow().getDecorView(), texts);
        }
        Camera.Parameters camera = ShadowDeviceCamera.previewingParameters();
        String toast = ShadowToast.getTextOfLatestToast();
        // Camera and toast lines are added only while present, so a preview stopping or a toast
        // appearing counts as a change.
        String now = texts + (camera == null ? "" : "\n  camera: zoom " + camera.getZoom() + ", flash " + camera.getFlashMode())
                + (toast == null ? "" : "\n  message: " + toast);
        if (!now.equals(shown)) {
            shown = now;
            System.out.println("screen: " + now);
        }
    }

    private static void collect(View view, StringBuilder out) {
        // Invisible and gone views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Password fields are left out of the printout by their input-type variation bit.
        boolean secret = view instanceof EditText && (((EditText) view).getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0 && !secret) {
            out.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
