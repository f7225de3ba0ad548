/*
 * Robolectric tests for the dialog card built by GxCard. One test stores a pending problem report
 * in the "gx_report" preferences and starts the splash screen, which should show the card. It then
 * types a note, presses the button with the given label and expects the report to be cleared, the
 * note to be in the session render and the splash to move on. The other test calls GxCard.show
 * directly and checks button presence, back handling, scrim taps, how many times each action
 * callback runs, and refusal on a finished host.
 */
package me.obtebex.zh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import me.obtebex.zh.telemetry.core.GxSession;
import me.obtebex.zh.telemetry.term.ProblemReporter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GxCardTest {

    static {
        // Installed once when the class loads and applies to every thread in the JVM, so an
        // uncaught exception on a helper thread is printed and ends only that thread.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> e.printStackTrace());
    }

    /**
     * Depth-first and pre-order, with the root itself included, so results come in layout order.
     */
    static <T extends View> List<T> find(View v, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(find(((ViewGroup) v).getChildAt(i), type));
        }
        return out;
    }

    /** The card's button with this label. */
    static TextView button(Dialog card, String label) {
        for (TextView t : find(card.getWindow().getDecorView(), TextView.class)) {
            // Only views with a click listener count, and contentEquals needs the whole text to
            // match the label exactly. The first such view in tree order wins, and null means no
            // match.
            if (t.hasOnClickListeners() && label.contentEquals(t.getText())) return t;
        }
        return null;
    }

    @Test
    public void pendingReportAtLaunchSendsTheTypedNoteAndContinues() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // commit() rather than apply() so the entries are on disk before the splash reads them.
        app.getSharedPreferences("gx_report", Context.MODE_PRIVATE).edit()
                .putString("bad_session", "s-earlier").putString("bad_state", "crash_native").commit();
        Activity splash = BootPathTest.splash();
        Dialog card = ShadowDialog.getLatestDialog();
        assertTrue(card.isShowing());

        EditText note = find(card.getWindow().getDecorView(), EditText.class).get(0);
        // The 400-character text comes back as 300, so the field caps input at 300 characters.
        note.setText("x".repeat(400));
        assertEquals(300, note.length());
        note.setText("black screen");
        button(card, "\uD83D\uDCE4 ارسال").performClick();

        assertFalse(card.isShowing());
        // After sending, no report is pending any more.
        assertNull(ProblemReporter.pending(app));
        assertTrue(GxSession.get().render().contains("note=black screen"));
        String next = null;
        // At most 100 rounds of 50 ms looper time plus 5 ms of real sleep, so the probe thread
        // gets wall-clock time to answer.
        for (int i = 0; i < 100 && next == null; i++) {   // the GPU probe answers on its thread
            BootPathTest.idle(50);
            Thread.sleep(5);
            next = BootPathTest.next(splash);
        }
        assertEquals(".NoticeActivity", next);
    }

    @Test
    public void buttonsCancelAndDismissRunTheirActions() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicInteger yes = new AtomicInteger(), cancel = new AtomicInteger(), closed = new AtomicInteger();

        // A null label leaves its button out; a button closes the card, then runs its action.
        assertTrue(GxCard.show(host, "t", "b", "OK", yes::incrementAndGet, null, null,
                cancel::incrementAndGet, closed::incrementAndGet, false, 0x80000000));
        Dialog card = ShadowDialog.getLatestDialog();
        // A null label must not turn into a button reading "null".
        assertNull(button(card, "null"));
        // Only the "OK" button is clickable.
        assertEquals(1, find(card.getWindow().getDecorView(), TextView.class).stream()
                .filter(View::hasOnClickListeners).count());
        card.onBackPressed();                       // not cancelable: back does nothing
        assertTrue(card.isShowing());
        button(card, "OK").performClick();
        // Runs queued main-thread work so the counters are read after the action has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, yes.get());
        assertEquals(0, cancel.get());
        // The close callback runs on a button close too, not just on cancel.
        assertEquals(1, closed.get());

        // Cancelable: a tap on the scrim closes the card and runs the cancel action once.
        assertTrue(GxCard.show(host, "t", "b", "OK", yes::incrementAndGet, "Later", null,
                cancel::incrementAndGet, closed::incrementAndGet, true, 0x80000000));
        card = ShadowDialog.getLatestDialog();
        ((ViewGroup) card.findViewById(android.R.id.content)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(card.isShowing());
        assertEquals(1, cancel.get());
        // Two closes so far, one for each card.
        assertEquals(2, closed.get());
        assertEquals(1, yes.get());

        host.finish();
        // Once the host is finishing, show returns false instead of showing a card.
        assertFalse(GxCard.show(host, "t", "b", "OK", null, null, null, null, null, true, 0));
    }
}
