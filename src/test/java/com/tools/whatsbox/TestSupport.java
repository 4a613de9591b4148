/*
 * Helpers the screen tests chain together: resetDatabase empties the in-memory database's static
 * tree and listeners, put and get write and read paths, and start, tap, press and the text finders
 * drive screens. Most steps end by idling the main looper, because database callbacks, clicks and
 * started screens queue work there that has not run until the looper is idled. waitFor repeats
 * that idling while the app's own threads finish.
 */
package com.tools.whatsbox;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.database.FirebaseDatabase;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Shared steps of the tests: a fresh database, the main looper, started activities, screen texts. */
public class TestSupport {

    /** Empties the database stand-in and drops the listeners of earlier tests' screens. */
    public static void resetDatabase() throws Exception {
        // Reflection reaches the private static root, and setting it to null leaves an empty tree,
        // so no test reads data that an earlier one wrote.
        Field root = FirebaseDatabase.class.getDeclaredField("root");
        root.setAccessible(true);
        root.set(null, null);
        // Without this, listeners left by earlier tests would still be compared and called back
        // after each write of a later test.
        Field watches = FirebaseDatabase.class.getDeclaredField("watches");
        watches.setAccessible(true);
        ((List<?>) watches.get(null)).clear();
    }

    public static void put(String path, Object value) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
        // Idling runs the listener callbacks that the write posted to the main looper, so screens
        // have updated before the test's next line.
        idle();
    }

    public static Object get(String path) throws Exception {
        // A one-element array carries the value out of the anonymous listener, which cannot assign
        // a local variable.
        final Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(
                new com.google.firebase.database.ValueEventListener() {
                    public void onDataChange(com.google.firebase.database.DataSnapshot s) { value[0] = s.getValue(); }
                    public void onCancelled(com.google.firebase.database.DatabaseError e) { }
                });
        // The snapshot arrives through a task posted to the main looper, and idling runs it; if
        // the path holds nothing, or the task never runs, null is returned.
        idle();
        return value[0];
    }

    public static void idle() {
        // Runs the tasks on the main looper that are due now; delayed tasks stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until done holds, at most 20 s (the app's threads and servers answer meanwhile). */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 400 rounds of 50 ms give the 20 s limit; the condition is checked before each round, so
        // the loop returns at once when it already holds.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    public static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        // Even positions are keys and odd ones their values, so map("a", 1, "b", 2) gives {a=1,
        // b=2}; a repeated key keeps its last value, and an odd count throws at the missing value.
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    public static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    public static void press(MaterialDialog dialog, DialogAction action) {
        dialog.getActionButton(action).performClick();
        idle();
    }

    /** Clicks the shown view with text under root, or its nearest parent that takes clicks. */
    public static void tap(View root, String text) {
        View view = withText(root, text);
        assertNotNull(text, view);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    public static Intent next(Activity activity) {
        // Removes the intent from the queue of started activities, so each call returns the next
        // one; peekNextStartedActivity reads it without removing it.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The texts of the shown TextViews (buttons included) under root, in screen order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden or gone view is skipped with its whole subtree, so texts inside a hidden parent
        // are not listed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }

    /** Finds the shown view under root whose text is text, or null. */
    public static View withText(View root, String text) {
        // The search is depth-first with children in index order, so the first exact,
        // case-sensitive match wins.
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }
}
