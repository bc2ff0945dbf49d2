/*
 * Drives Robolectric-built activities in place of the Android system. launch builds and resumes an
 * activity and records its controller in screens. step advances the main looper by 100 ms of fake
 * time, launches each activity the application started since, and destroys screens that called
 * finish. run and runUntil repeat step, and find searches screens in launch order for a live
 * activity of a type. When print is set, step logs new screens, closings, component-less intents
 * and any change in a live screen's visible texts, using shown to remember the last texts per
 * activity.
 */
package cn.valsanor.read;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import readerservice.ReaderService;

/** Plays Android's part: launches the activities that the app starts, runs the main looper, destroys finished screens. */
public class AppHarness {
    /**
     * Controllers in launch order. Destroyed ones stay in the list, so callers check isDestroyed,
     * and the last element is the latest launch.
     */
    public final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /**
     * Last texts printed for each activity, so a screen is printed again only when what it shows
     * changes.
     */
    private final Map<Activity, String> shown = new HashMap<>();
    /**
     * Read from the system property harness.print, so it is false unless that property is set to
     * true.
     */
    public boolean print = Boolean.getBoolean("harness.print");

    /** Starts the reader service on a free port over a books folder and points ella.server at it. */
    public static ReaderService startService(File books) throws Exception {
        ReaderService service = ReaderService.start(books);
        // Set before returning, so any screen launched afterwards sees this service's base URL
        // under ella.server.
        System.setProperty("ella.server", service.baseUrl());
        return service;
    }

    /**
     * Creates books/<code> if needed, then writes book.json there with the given text, replacing
     * an existing file.
     */
    public static void book(File books, String code, String json) throws Exception {
        new File(books, code).mkdirs();
        Files.writeString(new File(books, code + "/book.json").toPath(), json);
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T launch(Intent intent) throws Exception {
        // The intent must name an explicit component, because its class name picks the activity
        // type; the unchecked cast lets the caller choose T.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup takes the activity through create, start, post-create, resume and visible, so the
        // returned activity is already resumed.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        say("screen: " + type.getSimpleName());
        return controller.get();
    }

    /**
     * Returns the first live activity of the type in launch order, or null when none is live; a
     * subclass instance also matches.
     */
    public <T extends Activity> T find(Class<T> type) {
        for (ActivityController<? extends Activity> c : screens) {
            if (type.isInstance(c.get()) && !c.get().isDestroyed()) {
                return type.cast(c.get());
            }
        }
        return null;
    }

    /**
     * Runs the app in steps of 100 ms until the condition holds. It gives up after maxSteps steps, but
     * not before as much real time has passed, since downloads and requests run on real threads.
     */
    public boolean runUntil(BooleanSupplier condition, int maxSteps) throws Exception {
        // Wall-clock deadline of maxSteps × 100 ms: with maxSteps 100 it gives up only once both
        // 100 steps and 10 s have passed.
        long end = System.currentTimeMillis() + maxSteps * 100L;
        // The condition is checked before each step, so one that already holds returns true
        // without running the app.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i >= maxSteps && System.currentTimeMillis() >= end) {
                return false;
            }
            step();
        }
        return true;
    }

    /** Runs the app for the given number of 100 ms steps. */
    public void run(int steps) throws Exception {
        for (int i = 0; i < steps; i++) {
            step();
        }
    }

    private void step() throws Exception {
        // Moves the fake clock forward 100 ms and runs every main-looper task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Drains the application's queue of started intents; an activity launched here may start
        // another, and the same loop picks that one up.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            // Intents without a component, such as implicit view intents, are only logged and
            // never launched.
            if (next.getComponent() != null) {
                launch(next);
            } else {
                say("intent: " + next);
            }
        }
        for (ActivityController<? extends Activity> c : new ArrayList<>(screens)) {
            Activity activity = c.get();
            // A screen that called finish is taken through pause, stop and destroy, as the system
            // would do.
            if (activity.isFinishing() && !activity.isDestroyed()) {
                c.pause().stop().destroy();
                say("closed: " + activity.getClass().getSimpleName());
            } else if (print && !activity.isDestroyed()) {
                String texts = texts(activity.getWindow().getDecorView());
                // Map.put returns the previous texts, so equal texts mean nothing changed. The
                // first time it returns null, and the texts print.
                if (!texts.equals(shown.put(activity, texts))) {
                    say(activity.getClass().getSimpleName() + " shows: " + texts);
                }
            }
        }
        // A short real sleep gives the app's background threads time to post results before the
        // next step.
        Thread.sleep(10);
    }

    /**
     * Flattens the visible view tree into bracketed TextView texts in child order. A view that is
     * not VISIBLE adds nothing, together with everything below it, and a TextView is not searched
     * further. For example, a counter showing 1 / 3 followed by a menu label gives [1 / 3][菜单].
     */
    public static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return "[" + ((TextView) view).getText() + "]";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    private void say(String line) {
        if (print) {
            System.out.println(line);
        }
    }
}
