package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import com.google.gson.JsonParser;
import com.lanrara.vsight.remoteapp.activities.ChatActivity;
import com.stfalcon.chatkit.messages.MessagesListAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import standin.server.RemoteServer;

/**
 * The host's part that Android would do: starts the stand-in server and points the app's server
 * setting at it, starts the activities and services the app asks for, finishes what it finishes
 * (delivering results), and lets time pass on the main thread as it does on a device.
 */
public class Host {
    public final RemoteServer server;
    public final String baseUrl;
    public final List<Intent> unresolved = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Activity> callers = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    private final List<Intent> startIntents = new ArrayList<>();
    /** Whether each screen of the stack is resumed (else it is stopped). */
    private final List<Boolean> resumed = new ArrayList<>();
    /** Whether the user has left the app: screens below a finished one then stay stopped. */
    private boolean inBackground;

    /** Starts a stand-in server of its own on a free port. */
    public Host() throws Exception {
        this(new RemoteServer(0, "stubs/standin/server/seed.json"));
    }

    private Host(RemoteServer server) {
        this(server, "http://127.0.0.1:" + server.start() + "/");
    }

    /** Uses the stand-in server already running at baseUrl (server is then null). */
    public Host(RemoteServer server, String baseUrl) {
        endPreviousTest();
        this.server = server;
        this.baseUrl = baseUrl;
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("RTDatabase", baseUrl).putString("CloudFunction", baseUrl + "functions/").commit();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        ShadowDeviceCamera.holdInFront(null);
        // INTERNET is granted at install; the user has allowed the camera and the microphone.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // Frames follow the clock that the steps advance, as on a device, so endless animations
        // do not run the clock ahead on their own.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        freshProcess();
    }

    /** The host of the test before this one in the same sandbox. */
    private static Host previous;

    /**
     * The last test's app loses its server, so its streams end and it leaves its call now, before
     * this test's app starts and not in the middle of it.
     */
    private void endPreviousTest() {
        if (previous != null && previous.server != null) {
            previous.server.stop();
            long end = System.currentTimeMillis() + 3000;
            while (openStreams() > 0 && System.currentTimeMillis() < end) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            ShadowToast.reset();
        }
        previous = this;
    }

    /** How many streams this sandbox's app holds open. */
    public static int openStreams() {
        int open = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("OkSse") && thread.isAlive() && thread.getContextClassLoader() == Host.class.getClassLoader()) {
                open++;
            }
        }
        return open;
    }

    /** The app's static fields with the values they start with in a new process. */
    private static Map<Field, Object> startValues;

    /** A new app process starts with its static state unset; one JVM runs all tests here. */
    private static void freshProcess() {
        if (startValues == null) {
            startValues = new HashMap<>();
            Path classes = Paths.get("target/classes");
            try (Stream<Path> files = Files.walk(classes.resolve("com/lanrara"))) {
                for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                    String name = classes.relativize(file).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", "");
                    for (Field field : Class.forName(name).getDeclaredFields()) {
                        if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                            field.setAccessible(true);
                            Object value = field.get(null);
                            // Objects made at start-up are made again below; others start unset.
                            boolean plain = value instanceof String || value instanceof Number || value instanceof Boolean;
                            startValues.put(field, plain ? value : null);
                        }
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        try {
            for (Map.Entry<Field, Object> start : startValues.entrySet()) {
                start.getKey().set(null, start.getValue());
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        ChatActivity.messageAdapter = new MessagesListAdapter<>("", null);
    }

    /** The remote side writes JSON at a path of the tree ("a/b/c"); patch merges its children. */
    public void write(String path, String json, boolean patch) {
        server.write(Arrays.asList(path.split("/")), new JsonParser().parse(json), patch);
    }

    /** The JSON at a path of the tree, or "null". */
    public String read(String path) {
        return String.valueOf(server.get(Arrays.asList(path.split("/"))));
    }

    /** The remote side calls a cloud function with a form body; returns the reply. */
    public String post(String function, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + "functions/" + function).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The view under root that shows the text, as a user finds a button by its label; or null. */
    public static View withText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = withText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Starts the app the way its launcher icon does. */
    public Activity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return open(launcher);
    }

    public Activity open(Intent intent) {
        start(intent, null, -1);
        sync();
        return current();
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** The app's screens, the one on top last. */
    public List<Activity> screens() {
        List<Activity> screens = new ArrayList<>();
        for (ActivityController<? extends Activity> screen : stack) {
            screens.add(screen.get());
        }
        return screens;
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T current(Class<T> type) {
        Activity top = current();
        return type.isInstance(top) ? (T) top : null;
    }

    /** Lets up to millis of main-thread time pass, as they pass in real time. */
    public void pump(long millis) {
        for (long t = 0; t < millis; t += 20) {
            step();
        }
    }

    /** Pumps until the condition holds; false if it did not within millis. */
    public boolean waitFor(BooleanSupplier condition, long millis) {
        for (long t = 0; t < millis; t += 20) {
            if (condition.getAsBoolean()) {
                return true;
            }
            step();
        }
        return condition.getAsBoolean();
    }

    public void back() {
        current().onBackPressed();
        sync();
    }

    /** The user leaves the app (Home): the screen on top is paused and stopped. */
    public void leaveApp() {
        inBackground = true;
        stack.get(stack.size() - 1).userLeaving().pause().stop();
        resumed.set(stack.size() - 1, false);
        sync();
    }

    /** The user comes back to the app. */
    public void returnToApp() {
        inBackground = false;
        stack.get(stack.size() - 1).restart().resume();
        resumed.set(stack.size() - 1, true);
        sync();
    }

    private void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        sync();
    }

    private void sync() {
        boolean changed = true;
        while (changed) {
            changed = false;
            ShadowActivity.IntentForResult next = shadowOf(app).getNextStartedActivityForResult();
            if (next != null) {
                // Screens started while another finishes open over it before it goes.
                start(next.intent, current(), next.requestCode);
                changed = true;
                continue;
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().isFinishing()) {
                    finish(i);
                    changed = true;
                    break;
                }
            }
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) {
                startService(service);
                changed = true;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent, Activity caller, int requestCode) {
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        if (info == null) {
            unresolved.add(intent);
            return;
        }
        Class<? extends Activity> type;
        try {
            type = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (type.isInstance(stack.get(i).get())) {
                    for (int j = i; j < stack.size(); j++) {
                        stack.get(j).get().finish();
                    }
                    while (stack.size() > i) {
                        finish(stack.size() - 1);
                    }
                    break;
                }
            }
        }
        int below = stack.size() - 1;
        boolean coverBelow = below >= 0 && resumed.get(below);
        if (coverBelow) {
            stack.get(below).pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        stack.add(controller);
        callers.add(caller);
        requestCodes.add(requestCode);
        startIntents.add(intent);
        resumed.add(true);
        if (coverBelow) {
            stack.get(below).stop();
            resumed.set(below, false);
        }
    }

    private void finish(int index) {
        ActivityController<? extends Activity> controller = stack.remove(index);
        Activity caller = callers.remove(index);
        int requestCode = requestCodes.remove(index);
        Intent intent = startIntents.remove(index);
        boolean wasResumed = resumed.remove(index);
        boolean wasTop = index == stack.size();
        Activity finished = controller.get();
        // As on a device: the finished screen pauses, the one below comes back, then the finished
        // one stops and goes.
        if (wasResumed) {
            controller.pause();
        }
        if (caller != null && requestCode >= 0 && !caller.isDestroyed()) {
            shadowOf(caller).receiveResult(intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        }
        if (wasTop && !inBackground && !stack.isEmpty() && !current().isFinishing() && !resumed.get(stack.size() - 1)) {
            stack.get(stack.size() - 1).restart().resume();
            resumed.set(stack.size() - 1, true);
        }
        if (wasResumed) {
            controller.stop();
        }
        controller.destroy();
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            unresolved.add(intent);
        }
    }
}
