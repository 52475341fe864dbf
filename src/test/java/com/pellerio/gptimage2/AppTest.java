/*
 * Base class for the Robolectric UI tests. It installs the Android HTTP stack once per class,
 * clears session statics before each test and starts MainActivity. Its helpers find views by shown
 * text or hint, click, fill fields, answer dialogs and poll until a condition holds. Each click
 * and poll drains the main looper through settle(), so posted UI work runs before the next check,
 * while waitUntil also sleeps so that executor threads can finish their network calls.
 */
package com.pellerio.gptimage2;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Base of the tests that drive MainActivity against the stand-in backend (stubs/start.sh). */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Set by start(). Tests stop and destroy it to leave the app, then call start() again for a
     * new activity.
     */
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @BeforeClass
    public static void installHttpStack() {
        AndroidUrlStack.install();
    }

    @Before
    public void forgetSession() {
        // App statics outlive one test's application: start every test signed out.
        SessionStore.clearSession();
        CreativeServiceApi.clearSession();
    }

    protected MainActivity start() {
        // setup() takes the activity through create, start, resume and visible before settle()
        // drains what those steps posted.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
        return activity;
    }

    protected void settle() {
        // This runs only tasks already due on the main looper and does not wait for background
        // threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background work and the main looper run until the condition holds. */
    protected void waitUntil(String what, BooleanSupplier condition) {
        // Polls every 50 ms for up to 30 seconds. A timeout reports the condition's name and every
        // visible text.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            settle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what + "; screen: " + texts());
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected interface Call { void run() throws Exception; }

    /** Runs call and checks that it fails with exactly this message. */
    protected static void expect(String message, Call call) {
        try {
            call.run();
        } catch (Exception e) {
            org.junit.Assert.assertEquals(message, e.getMessage());
            return;
        }
        throw new AssertionError("expected " + message);
    }

    protected static String freshPhone() {
        // Pads to nine digits after 13, so each number has 11 digits: if nextInt gives 42, the
        // result is 13000000042.
        return "13" + String.format("%09d", new Random().nextInt(1000000000));
    }

    /** Registers a fresh account through the sign-in form and waits for the home. */
    protected String signUp() {
        String phone = freshPhone();
        fill("手机号（11 位）", phone);
        fill("密码", "secret-" + phone);
        click("注册");
        waitUntil("home", () -> find("退出登录") != null);
        return phone;
    }

    protected View root() {
        return activity.getWindow().getDecorView();
    }

    /** The first shown view whose text or hint equals the label. */
    protected TextView find(String label) {
        return find(root(), label);
    }

    /** The same under another root, e.g. a dialog's decor view. */
    protected static TextView find(View root, String label) {
        for (View v : views(root)) {
            // Hidden views are skipped so that labels on screens no longer shown are not matched,
            // and the first match in depth-first order wins.
            if (!(v instanceof TextView) || !v.isShown()) continue;
            TextView t = (TextView) v;
            if (label.equals(t.getText().toString()) || (t.getHint() != null && label.equals(t.getHint().toString()))) return t;
        }
        return null;
    }

    protected View described(String description) {
        // Unlike find, this ignores visibility and fails instead of returning null. String.valueOf
        // turns a missing description into "null".
        for (View v : views(root())) if (description.contentEquals(String.valueOf(v.getContentDescription()))) return v;
        throw new AssertionError("no view described '" + description + "': " + texts());
    }

    /** Clicks the positive button of the latest alert dialog. */
    protected void confirm() {
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Clicks the view with this label in the latest dialog. */
    protected void clickInDialog(String label) {
        TextView view = find(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), label);
        if (view == null) throw new AssertionError("no '" + label + "' in the dialog");
        view.performClick();
        settle();
    }

    protected void click(String label) {
        TextView view = find(label);
        if (view == null) throw new AssertionError("no view '" + label + "' on screen: " + texts());
        view.performClick();
        settle();
    }

    /**
     * The hint must belong to a shown EditText; otherwise the cast or the null result throws.
     */
    protected void fill(String hint, String text) {
        ((EditText) find(hint)).setText(text);
    }

    protected String texts() {
        StringBuilder out = new StringBuilder();
        for (View v : views(root())) {
            if (!(v instanceof TextView) || !v.isShown()) continue;
            // An empty field prints its hint, so the dump reads as the screen does.
            TextView t = (TextView) v;
            out.append('[').append(t.length() == 0 && t.getHint() != null ? t.getHint() : t.getText()).append(']');
        }
        return out.toString();
    }

    protected static List<View> views(View root) {
        List<View> out = new ArrayList<>();
        out.add(root);
        // Depth-first, with each parent before its children, which decides which match find
        // returns first.
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i)));
        return out;
    }
}
