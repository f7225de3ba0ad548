/*
 * Drives the in-game controls dialogs and keeps the engine, the saved preferences and the
 * on-screen choices in step. The input method, touch profile and custom bindings live in the
 * private "nexus_controls" preferences. The main dialog leads to an input picker, a touch-system
 * picker and a draft editor (showDraft → quick → editBinding), which pass copied binding lists
 * back and forth. Every change goes through apply, which hands it to a NexusControlCommit.
 * pollCommit then ticks that commit on the main-looper handler every 40 ms until it settles, and
 * finishCommit reports the outcome. The InputCoordinator and Extensions hooks are static, so they
 * are shared by every instance.
 */
package me.obtebex.zh;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import org.json.JSONObject;

public final class NexusControlSettings {

    /**
     * Engine-side hooks. configure takes Input and Profile ordinals plus an encoded binding
     * string, which is "" for PLAYER, and reports whether the engine accepted it.
     * appliedConfiguration returns a string that NexusControlCommit.Applied.decode reads.
     */
    public interface Backend {

        void changed();

        boolean configure(int input, int touchProfile, String custom);

        String appliedConfiguration();

        /**
         * Bit mask checked in apply and show: 8 allows keyboard and mouse, 2 allows custom, 1
         * allows professional.
         */
        int capabilities();
    }

    /**
     * canUseHardware gates every keyboard-and-mouse choice. selected is told whether keyboard
     * input is now active after a successful restore or a SAVED commit.
     */
    public interface InputCoordinator {

        boolean canUseHardware();

        void selected(boolean keyboard);
    }

    /**
     * Optional feature hooks behind the production, hardware and guide buttons in show; those
     * buttons are enabled only while an instance is registered and reports the feature.
     */
    public interface Extensions {

        boolean available(String feature);

        void guides(NexusBindings.Profile profile);

        boolean guideAvailable(NexusBindings.Profile profile);

        void production();

        void hardware();
    }

    /**
     * While this is null, keyboard and mouse counts as unusable: apply rejects it and restore
     * downgrades it to touch.
     */
    private static InputCoordinator inputCoordinator;

    public static void registerInputCoordinator(InputCoordinator coordinator) {
        inputCoordinator = coordinator;
    }

    /**
     * Null until registered; show then disables the buttons whose actions call into it.
     */
    private static Extensions extensions;

    public static void registerExtensions(Extensions registered) {
        extensions = registered;
    }

    private final Activity activity;
    private final Backend backend;
    private final NexusControlCommit commit;
    private final SharedPreferences saved;
    /**
     * Main-looper handler that pollCommit is posted to; cancelPending removes it from here.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Last main dialog built by show; picker and save paths dismiss it before applying, and the
     * success callback calls show to build a fresh one.
     */
    private AlertDialog mainDialog;
    /**
     * Callback run only when a commit ends SAVED; finishCommit and cancelPending both clear it so
     * it runs at most once.
     */
    private Runnable afterSaved;
    /**
     * Set by close and never reset; afterwards apply does nothing and pollCommit stops at its next
     * run.
     */
    private boolean closed;
    /**
     * Refreshed from NexusLocale at each show; it chooses between the Arabic and English name
     * tables in actionName, gestureName, contextName and reason.
     */
    private boolean arabic;
    /**
     * Lazily loaded by editorText and kept for the life of this instance.
     */
    private JSONObject editorLabels;

    /**
     * The commit's backend reads the engine's applied state and forwards requests to configure. It
     * persists through persistConfiguration and rolls back by re-applying the saved preferences
     * through restore.
     */
    public NexusControlSettings(Activity activity, Backend backend, boolean arabic) {
        this.activity = activity;
        this.backend = backend;
        this.arabic = arabic;
        saved = activity.getSharedPreferences("nexus_controls", Activity.MODE_PRIVATE);
        commit = new NexusControlCommit(new NexusControlCommit.Backend() {
            @Override
            public NexusControlCommit.Applied applied() {
                return NexusControlCommit.Applied.decode(backend.appliedConfiguration());
            }

            @Override
            public boolean request(int input, int profile, String custom) {
                return backend.configure(input, profile, custom);
            }

            @Override
            public boolean persist(int input, int profile, String custom) {
                return persistConfiguration(input, profile, custom);
            }

            @Override
            public void rollback() {
                restore();
            }
        });
    }

    /**
     * Delegates to NexusLocale, so the language comes from there rather than from the arabic
     * field.
     */
    private String text(String english, String arabicText) {
        return NexusLocale.text(english, arabicText);
    }

    /**
     * The profile is stored by enum name. A missing key and an unrecognised name both give PLAYER.
     */
    public NexusBindings.Profile profile() {
        try {
            return NexusBindings.Profile.valueOf(saved.getString("touch_profile",
                    NexusBindings.Profile.PLAYER.name()));
        } catch (IllegalArgumentException bad) {
            return NexusBindings.Profile.PLAYER;
        }
    }

    /**
     * A missing key and an unrecognised name both give TOUCH.
     */
    public NexusBindings.Input input() {
        try {
            return NexusBindings.Input.valueOf(saved.getString("input", NexusBindings.Input.TOUCH.name()));
        } catch (IllegalArgumentException bad) {
            return NexusBindings.Input.TOUCH;
        }
    }

    /**
     * With no stored "custom" string, a draft starts from the professional list. Decoding errors
     * surface to callers, which catch IllegalArgumentException.
     */
    public List<NexusBindings.Binding> customBindings() {
        String custom = saved.getString("custom", null);
        return custom == null
                ? NexusBindings.professional()
                : NexusBindings.decode(custom);
    }

    /**
     * Only the CUSTOM profile reads stored bindings, and unreadable ones give an empty list.
     * PLAYER and PROFESSIONAL both give the professional list.
     */
    public List<NexusBindings.Binding> bindings() {
        if (profile() == NexusBindings.Profile.CUSTOM) try {
            return customBindings();
        } catch (IllegalArgumentException bad) {
            return Collections.emptyList();
        }
        return NexusBindings.professional();
    }

    /**
     * Reads what the engine reports as applied, not the preferences. A missing state or PLAYER
     * gives the professional list, and so does an undecodable binding string.
     */
    public List<NexusBindings.Binding> overlayBindings() {
        NexusControlCommit.Applied active = NexusControlCommit.Applied.decode(
                backend.appliedConfiguration());
        if (active == null || active.profile == NexusBindings.Profile.PLAYER.ordinal())
            return NexusBindings.professional();
        try {
            return NexusBindings.decode(active.bindings);
        } catch (IllegalArgumentException corrupt) {
            return NexusBindings.professional();
        }
    }

    /**
     * Pushes the saved preferences to the engine. Keyboard input is sent as touch when hardware is
     * unavailable, but the stored preference is left as it is. If an IllegalArgumentException
     * occurs, the engine is sent touch with PLAYER and "", and the coordinator is told touch.
     */
    public boolean restore() {
        try {
            NexusBindings.Input input = input();
            if (input == NexusBindings.Input.KEYBOARD_MOUSE
                    && (inputCoordinator == null || !inputCoordinator.canUseHardware()))
                input = NexusBindings.Input.TOUCH;
            // PLAYER sends an empty binding string. PROFESSIONAL encodes the professional list,
            // and CUSTOM encodes the stored custom list.
            boolean applied = backend.configure(input.ordinal(), profile().ordinal(),
                    profile() == NexusBindings.Profile.PLAYER ? "" : NexusBindings.encode(bindings()));
            if (applied && inputCoordinator != null)
                inputCoordinator.selected(input == NexusBindings.Input.KEYBOARD_MOUSE);
            return applied;
        } catch (IllegalArgumentException bad) {
            if (inputCoordinator != null) inputCoordinator.selected(false);
            return backend.configure(NexusBindings.Input.TOUCH.ordinal(),
                    NexusBindings.Profile.PLAYER.ordinal(), "");
        }
    }

    /**
     * Persists only the input preference; the touch system and its stored variants are left untouched.
     */
    public boolean saveInputPreference(boolean keyboard) {
        // Captures the old value so that a failed commit can try to write it back. The result of
        // that second commit is not checked, and the method returns false either way.
        String previous = saved.getString("input", NexusBindings.Input.TOUCH.name());
        String requested = (keyboard ? NexusBindings.Input.KEYBOARD_MOUSE
                : NexusBindings.Input.TOUCH).name();
        if (saved.edit().putString("input", requested).commit()) return true;
        saved.edit().putString("input", previous).commit();
        return false;
    }

    /** Disables hardware and returns the engine to the saved touch controls immediately. */
    public void fallbackToTouch() {
        // Cancels first so that an in-flight commit cannot finish afterwards and overwrite the
        // touch setting. It then saves touch, re-applies the saved touch controls and notifies the
        // backend.
        cancelPending();
        saveInputPreference(false);
        restore();
        backend.changed();
    }

    public void close() {
        cancelPending();
        closed = true;
    }

    /**
     * Stops the poll loop, cancels the commit and drops the success callback. A later SAVED result
     * therefore never reopens dialogs.
     */
    public void cancelPending() {
        handler.removeCallbacks(pollCommit);
        commit.cancel();
        afterSaved = null;
    }

    /**
     * input and touchProfile must be valid ordinals, because they index values() directly.
     * "custom" is written only for CUSTOM, so choosing PLAYER or PROFESSIONAL keeps the last
     * custom string for later.
     */
    private boolean persistConfiguration(int input, int touchProfile, String custom) {
        String oldInput = saved.getString("input", NexusBindings.Input.TOUCH.name());
        String oldProfile = saved.getString("touch_profile", NexusBindings.Profile.PLAYER.name());
        String oldCustom = saved.getString("custom", null);

        SharedPreferences.Editor editor = saved.edit()
                .putString("input", NexusBindings.Input.values()[input].name())
                .putString("touch_profile", NexusBindings.Profile.values()[touchProfile].name());
        if (touchProfile == NexusBindings.Profile.CUSTOM.ordinal())
            editor.putString("custom", custom);
        // On failure, the three previous values are written back. A "custom" key that did not
        // exist before is removed, and the outcome of this rollback commit is ignored.
        if (editor.commit()) return true;

        SharedPreferences.Editor rollback = saved.edit()
                .putString("input", oldInput)
                .putString("touch_profile", oldProfile);
        if (oldCustom == null) rollback.remove("custom");
        else rollback.putString("custom", oldCustom);
        rollback.commit();
        return false;
    }

    /**
     * Advances the commit using uptime milliseconds. While the result is WAITING it re-posts
     * itself after 40 ms; any other result ends the loop through finishCommit.
     */
    private final Runnable pollCommit = new Runnable() {
        @Override
        public void run() {
            if (closed) return;
            NexusControlCommit.Result state = commit.tick(SystemClock.uptimeMillis());
            if (state == NexusControlCommit.Result.WAITING) {
                handler.postDelayed(this, 40L);
            } else {
                finishCommit(state);
            }
        }
    };

    /**
     * Checks run in order, and a check that fails shows a message and returns. When closed or a
     * commit is already pending, the call returns with no message at all.
     */
    private void apply(NexusBindings.Input input, NexusBindings.Profile profile,
                       List<NexusBindings.Binding> bindings, Runnable done) {
        if (closed || commit.pending()) return;
        if (input == NexusBindings.Input.KEYBOARD_MOUSE
                && (inputCoordinator == null || !inputCoordinator.canUseHardware())) {
            message(text("Connect a keyboard and mouse first.",
                    "وصّل لوحة مفاتيح وفأرة أولًا."));
            return;
        }
        // Capability bits: 8 keyboard and mouse, 2 custom, 1 professional.
        int required = (input == NexusBindings.Input.KEYBOARD_MOUSE ? 8 : 0)
                | (profile == NexusBindings.Profile.CUSTOM ? 2
                : profile == NexusBindings.Profile.PROFESSIONAL ? 1 : 0);
        if ((backend.capabilities() & required) != required) {
            message(text("This control is not available in this engine build.",
                    "هذا التحكم غير متاح في نسخة المحرك الحالية."));
            return;
        }
        if (profile == NexusBindings.Profile.CUSTOM && !NexusBindings.validate(bindings).isEmpty()) {
            message(text("Repair the saved custom controls or choose Player first.",
                    "عدّل التحكم المخصص غير الصالح أو اختر لاعب أولًا."));
            return;
        }
        // PLAYER always sends "", whatever list the caller passed.
        String encoded = profile == NexusBindings.Profile.PLAYER
                ? "" : NexusBindings.encode(bindings);
        // Stored before begin, because begin can end synchronously and call finishCommit straight
        // away.
        afterSaved = done;
        NexusControlCommit.Result first = commit.begin(input.ordinal(), profile.ordinal(), encoded,
                SystemClock.uptimeMillis());
        if (first == NexusControlCommit.Result.WAITING) {
            handler.post(pollCommit);
        } else {
            finishCommit(first);
        }
    }

    /**
     * Takes the callback and clears it before anything else runs. SAVED notifies the coordinator
     * from the freshly persisted input, signals the backend and runs the callback. CANCELLED and
     * IDLE stay silent, SAVE_FAILED gets the save message, and any other result gets the engine
     * message.
     */
    private void finishCommit(NexusControlCommit.Result state) {
        Runnable done = afterSaved;
        afterSaved = null;
        if (state == NexusControlCommit.Result.SAVED) {
            if (inputCoordinator != null)
                inputCoordinator.selected(input() == NexusBindings.Input.KEYBOARD_MOUSE);
            backend.changed();
            if (done != null) done.run();
        } else if (state != NexusControlCommit.Result.CANCELLED
                && state != NexusControlCommit.Result.IDLE) {
            message(state == NexusControlCommit.Result.SAVE_FAILED
                    ? text("Could not save controls. Saved controls were restored.",
                    "تعذر حفظ التحكم. أُعيد الإعداد السابق.")
                    : text("The engine did not apply these controls. Your saved controls are unchanged.",
                    "لم يطبّق المحرك هذا التحكم. بقي إعدادك السابق محفوظًا."));
        }
    }

    /**
     * The three items are listed as PLAYER, PROFESSIONAL and CUSTOM, and the chosen index is
     * looked up in Profile.values(), so both orders must match. selected is an array so the click
     * lambda can update it.
     */
    private void showTouchSystem() {
        int[] selected = new int[]{profile().ordinal()};
        AlertDialog dialog = new NexusGameDialog.Builder(activity)
                .setTitle(text("Touch system", "نظام اللمس"))
                .setSingleChoiceItems(new String[]{
                        profileName(NexusBindings.Profile.PLAYER),
                        profileName(NexusBindings.Profile.PROFESSIONAL),
                        profileName(NexusBindings.Profile.CUSTOM)
                }, selected[0], (d, which) -> selected[0] = which)
                .setPositiveButton(text("Apply", "تطبيق"), null)
                .setNegativeButton(text("Cancel", "إلغاء"), (d, which) -> cancelPending())
                .setOnCancelListener(d -> cancelPending())
                .create();
        // The Apply listener is attached after the dialog is shown, and the dialog is dismissed
        // explicitly on each branch.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            NexusBindings.Profile profile = NexusBindings.Profile.values()[selected[0]];
            // CUSTOM opens the draft editor instead of applying anything; only saving a draft
            // applies it.
            if (profile == NexusBindings.Profile.CUSTOM) {
                dialog.dismiss();
                edit();
            } else {
                dialog.dismiss();
                if (mainDialog != null) mainDialog.dismiss();
                // If apply rejects the change or the commit fails, only a message appears and the
                // main dialog stays closed.
                apply(input(), profile, NexusBindings.professional(), () -> {
                    show();
                    Toast.makeText(activity, text("Controls applied",
                            "تم تطبيق التحكم"), Toast.LENGTH_SHORT).show();
                });
            }
        }));
        dialog.show();
    }

    /**
     * The item index maps to Input.values(), so the list order must match the enum order. Choosing
     * an item applies at once with the current profile and bindings, which leaves the touch system
     * unchanged.
     */
    public void showInputMethod() {
        new NexusGameDialog.Builder(activity)
                .setTitle(text("Input method", "وسيلة الإدخال"))
                .setSingleChoiceItems(new String[]{
                        text("Touch", "اللمس"),
                        text("Keyboard and mouse — Leikeze QWERTZ",
                                "لوحة المفاتيح والفأرة — Leikeze QWERTZ")
                }, input().ordinal(), (d, which) -> {
                    d.dismiss();
                    if (mainDialog != null) mainDialog.dismiss();
                    apply(NexusBindings.Input.values()[which], profile(), bindings(), this::show);
                })
                .setNegativeButton(text("Close", "إغلاق"), (d, which) -> cancelPending())
                .setOnCancelListener(d -> cancelPending())
                .show();
    }

    /**
     * Builds a new dialog on every call. The edit button requires capability bit 2, and each
     * Profile gets a guide button enabled only when Extensions reports that guide.
     */
    public void show() {
        arabic = NexusLocale.isArabic();
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(20, 12, 20, 12);
        content.setLayoutDirection(
                NexusLocale.rtl() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        TextView status = new TextView(activity);
        status.setText(text("Input: ", "وسيلة الإدخال: ")
                + text(input() == NexusBindings.Input.TOUCH ? "Touch" : "Keyboard and mouse",
                input() == NexusBindings.Input.TOUCH ? "اللمس" : "لوحة المفاتيح والفأرة")
                + "\n" + text("Saved touch system: ", "نظام اللمس المحفوظ: ")
                + profileName(profile()));
        content.addView(status);
        add(content, text("Input method", "وسيلة الإدخال"), this::showInputMethod, true);
        add(content, text("Touch system", "نظام اللمس"), this::showTouchSystem, true);
        add(content, editorText("edit"), this::edit,
                (backend.capabilities() & 2) != 0);
        add(content, text("Production groups", "مجموعات الإنتاج"), () -> extensions.production(),
                available("production"));
        add(content, text("Keyboard and mouse settings", "إعدادات لوحة المفاتيح والفأرة"),
                () -> extensions.hardware(), available("hardware"));
        for (NexusBindings.Profile profile : NexusBindings.Profile.values()) {
            add(content, text("Guide: ", "دليل: ") + profileName(profile),
                    () -> extensions.guides(profile),
                    extensions != null && extensions.guideAvailable(profile));
        }
        TextView note = new TextView(activity);
        note.setText(text("Unavailable features are disabled. Changing input keeps the saved touch system.",
                "الميزات غير المتاحة معطلة. تغيير وسيلة الإدخال يحفظ نظام اللمس المختار."));
        content.addView(note);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(content);
        mainDialog = new NexusGameDialog.Builder(activity)
                .setTitle(text("Controls", "التحكم"))
                .setView(scroll)
                .setNegativeButton(text("Close", "إغلاق"), null)
                .show();
    }

    private boolean available(String feature) {
        return extensions != null && extensions.available(feature);
    }

    /**
     * Disabled buttons never run their action, which is what keeps the extension lambdas in show
     * from running while Extensions is null.
     */
    private void add(LinearLayout row, String label, Runnable action, boolean enabled) {
        Button button = new NexusGameDialog.SoundButton(activity);
        button.setText(label);
        button.setEnabled(enabled);
        button.setOnClickListener(v -> action.run());
        row.addView(button);
    }

    private String profileName(NexusBindings.Profile profile) {
        return text(profile == NexusBindings.Profile.PLAYER ? "Player (default)"
                        : profile == NexusBindings.Profile.PROFESSIONAL ? "Professional" : "Custom",
                profile == NexusBindings.Profile.PLAYER ? "مبسّط"
                        : profile == NexusBindings.Profile.PROFESSIONAL ? "متقدّم" : "مخصص");
    }

    /**
     * The Arabic table is indexed by ordinal, so it must follow the Action declaration order. The
     * English fallback comes from the enum name; MOVE_OR_SELECT becomes "move or select".
     * NexusLocale.token receives an "action:" key built from the name, together with that
     * fallback.
     */
    private String actionName(NexusBindings.Action action) {
        String[] arabicNames = {
                "حركة أو تحديد", "مربع التحديد", "إلغاء التحديد", "الهالة",
                "تحرك واشتبك", "إعادة المنظور", "ميل الكاميرا", "تحريك الكاميرا",
                "نفس النوع بالشاشة", "نفس النوع بالخريطة", "تحديد مجموعة",
                "حفظ مجموعة", "تحديد مجموعة والانتقال", "مشاهدة مجموعة",
                "قوات الشاشة", "قوات الخريطة", "طيران الشاشة", "طيران الخريطة",
                "الانتقال بالرادار", "القاعدة", "البطل", "البنّاء التالي", "التشكيل",
                "تكرار الإنتاج", "استهداف قدرة"
        };
        String english = action.name().toLowerCase(Locale.ROOT).replace('_', ' ');
        return NexusLocale.token("action:" + action.name(),
                arabic ? arabicNames[action.ordinal()] : english);
    }

    /**
     * Same scheme as actionName, except that the token key uses the ordinal; DOUBLE_TAP falls back
     * to "double tap".
     */
    private String gestureName(NexusBindings.Gesture gesture) {
        String[] arabicNames = {
                "نقرة", "نقرتان", "تثبيت ثم رفع", "تثبيت ثم سحب", "مسحة لأعلى",
                "مسحة لأسفل", "مسحة لليسار", "مسحة لليمين", "مسحتان لليسار", "مسحتان لليمين",
                "نقرة بثلاث أصابع", "نقرة بأربع أصابع", "سحب رأسي بأربع أصابع",
                "تحريك بإصبعين", "سحب بإصبع", "تثبيت متكرر", "سحب أيقونة"
        };
        String english = gesture.name().toLowerCase(Locale.ROOT).replace('_', ' ');
        return NexusLocale.token("gesture:" + gesture.ordinal(),
                arabic ? arabicNames[gesture.ordinal()] : english);
    }

    /**
     * context is a bit mask in which bit i names entry i; for example, 9 (bits 0 and 3) gives
     * "Ground، Enemy". Zero gives an empty string. The ten entries match bits 1 to 512 in
     * editBinding.
     */
    private String contextName(int context) {
        String[] english = {
                "Ground", "Selected unit", "Other friendly", "Enemy", "Radar",
                "Group number", "Group strip", "Selection images", "Production icon",
                "Ability icon"
        };
        String[] arabicNames = {
                "أرض", "وحدة محددة", "صديق آخر", "عدو", "الرادار", "رقم مجموعة",
                "صف المجموعات", "صور التحديد", "أيقونة إنتاج", "أيقونة قدرة"
        };
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < english.length; i++) {
            if ((context & (1 << i)) != 0) names.add(NexusLocale.token("context:" + i,
                    arabic ? arabicNames[i] : english[i]));
        }
        return TextUtils.join("، ", names);
    }

    /**
     * Copies the stored list so that draft edits never touch the preferences. Unreadable data
     * offers a fresh draft from the professional list, and the stored string stays until a draft
     * is saved.
     */
    private void edit() {
        try {
            showDraft(new ArrayList<>(customBindings()));
        } catch (IllegalArgumentException corrupt) {
            new NexusGameDialog.Builder(activity)
                    .setMessage(text("Saved custom controls could not be read. Start a new draft? The saved data stays until you save.",
                            "تعذرت قراءة التحكم المخصص. ابدأ مسودة جديدة؟ يبقى المحفوظ حتى تحفظ التعديل."))
                    .setPositiveButton(text("New draft", "مسودة جديدة"),
                            (d, which) -> showDraft(new ArrayList<>(
                                    NexusBindings.professional())))
                    .setNegativeButton(text("Cancel", "إلغاء"), null)
                    .show();
        }
    }

    /**
     * The first call reads the asset JSON and keeps the object for the selected locale. Any
     * failure becomes an IllegalStateException. A key missing from the object returns the key
     * itself.
     */
    private String editorText(String key) {
        if (editorLabels == null) {
            try (InputStream input = activity.getAssets().open(
                    "nexus/gesture-editor/labels.json");
                 Scanner scanner = new Scanner(input, "UTF-8")) {
                JSONObject root = new JSONObject(scanner.useDelimiter("\\A").next());
                editorLabels = root.getJSONObject(NexusLocale.selected(activity));
            } catch (Exception required) {
                throw new IllegalStateException("Missing gesture editor labels", required);
            }
        }
        return editorLabels.optString(key, key);
    }

    /**
     * Converts dp to pixels; for example, at density 2.0, dp(6) gives 12.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutDirection(NexusLocale.rtl()
                ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        layout.setPadding(dp(6), dp(3), dp(6), dp(3));
        return layout;
    }

    private TextView caption(LinearLayout parent, String value, int size) {
        TextView text = new TextView(activity);
        text.setText(value);
        text.setTextSize(size);
        parent.addView(text);
        return text;
    }

    private GradientDrawable tile() {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(0xFF152932);
        shape.setCornerRadius(dp(9));
        shape.setStroke(dp(1), 0xFF405866);
        return shape;
    }

    /**
     * Sorts actions into the four headings of showDraft. Any action not listed here falls under
     * "orders".
     */
    private String section(NexusBindings.Action action) {
        switch (action) {
            case MOVE_OR_SELECT:
            case CAMERA_TRANSFORM:
            case RESET_CAMERA:
            case CAMERA_TILT:
                return "movement";
            case GROUP_VIEW:
            case GROUP_ASSIGN:
            case GROUP_SELECT:
            case GROUP_SELECT_VIEW:
            case SELECT_COMBAT_MAP:
            case SELECT_AIR_MAP:
            case SELECT_COMBAT_SCREEN:
            case SELECT_AIR_SCREEN:
                return "groups";
            case RADAR_MOVE:
            case HOME:
            case HERO:
            case NEXT_BUILDER:
            case TRAIN_REPEAT:
            case TARGET_ABILITY:
                return "radar";
            default:
                return "orders";
        }
    }

    /**
     * Picks the picture drawn for a row. HALO, TRAIN_REPEAT and TARGET_ABILITY get their own
     * scenes, even though the last two belong to the radar section. The movement and orders
     * sections share "field".
     */
    private String scene(NexusBindings.Action action) {
        if (action == NexusBindings.Action.HALO) return "halo";
        if (action == NexusBindings.Action.TRAIN_REPEAT) return "production";
        if (action == NexusBindings.Action.TARGET_ABILITY) return "ability";
        String section = section(action);
        return section.equals("radar") ? "radar"
                : section.equals("groups") ? "groups" : "field";
    }

    /**
     * The list passed in is the working draft, and each row click reopens it in quick at that
     * row's index. Every heading scans the whole list, so each binding appears once, under its own
     * section.
     */
    private void showDraft(ArrayList<NexusBindings.Binding> bindings) {
        LinearLayout content = column();
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(content);
        AlertDialog dialog = new NexusGameDialog.Builder(activity)
                .setTitle(editorText("edit"))
                .setView(scroll)
                .setNeutralButton(text("Reset draft", "إعادة المسودة"),
                        (d, which) -> showDraft(new ArrayList<>(NexusBindings.professional())))
                .setPositiveButton(text("Save and use", "حفظ واستخدام"), null)
                .setNegativeButton(text("Cancel", "إلغاء"), null)
                .create();

        // Each scene picture is made once per call and reused for all rows that share it.
        HashMap<String, Bitmap> pictures = new HashMap<>();
        for (String heading : new String[]{"movement", "orders", "groups", "radar"}) {
            caption(content, editorText(heading), 18);
            for (int index = 0; index < bindings.size(); index++) {
                NexusBindings.Binding binding = bindings.get(index);
                if (!section(binding.action).equals(heading)) continue;
                LinearLayout row = new LinearLayout(activity);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(dp(8), dp(4), dp(8), dp(4));
                row.setBackground(tile());
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                rowParams.bottomMargin = dp(4);
                content.addView(row, rowParams);
                String picture = scene(binding.action);
                if (!pictures.containsKey(picture))
                    pictures.put(picture, NexusGesturePad.picture(activity, picture));
                ImageView image = new ImageView(activity);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                image.setImageBitmap(pictures.get(picture));
                row.addView(image, new LinearLayout.LayoutParams(dp(56), dp(44)));
                LinearLayout text = column();
                row.addView(text, new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                caption(text, actionName(binding.action), 17);
                caption(text, gestureName(binding.gesture), 13);
                row.setFocusable(true);
                final int itemIndex = index;
                row.setOnClickListener(v -> {
                    dialog.dismiss();
                    quick(bindings, itemIndex);
                });
            }
        }
        // Save is attached after showing, so a failed validation leaves the draft dialog open.
        dialog.setOnShowListener(listener ->
                dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setOnClickListener(v -> saveDraft(dialog, bindings)));
        dialog.show();
    }

    /**
     * Only the first conflict is shown, and either action name may be missing. When there are no
     * conflicts, the draft is applied as CUSTOM with the saved input, and show reopens on SAVED.
     */
    private void saveDraft(AlertDialog dialog, ArrayList<NexusBindings.Binding> bindings) {
        List<NexusBindings.Conflict> conflicts = NexusBindings.validate(bindings);
        if (!conflicts.isEmpty()) {
            NexusBindings.Conflict conflict = conflicts.get(0);
            message((conflict.first == null ? "" : actionName(conflict.first))
                    + (conflict.second == null ? ""
                    : " ↔ " + actionName(conflict.second))
                    + "\n" + reason(conflict.reason));
            return;
        }
        dialog.dismiss();
        if (mainDialog != null) mainDialog.dismiss();
        apply(input(), NexusBindings.Profile.CUSTOM, bindings, this::show);
    }

    /**
     * original is the professional default for the same action, found by first match, or null if
     * there is none. timing holds the milliseconds being edited. A HALO row practises on the
     * "unit" pad scene instead of its own "halo" picture.
     */
    private void quick(ArrayList<NexusBindings.Binding> bindings, int index) {
        NexusBindings.Binding binding = bindings.get(index);
        NexusBindings.Binding original = null;
        for (NexusBindings.Binding candidate : NexusBindings.professional()) {
            if (candidate.action == binding.action) {
                original = candidate;
                break;
            }
        }
        LinearLayout content = column();
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(content);
        caption(content, gestureName(binding.gesture) + " · " + contextName(binding.contexts), 16);
        int[] timing = new int[]{binding.milliseconds};
        String practice = binding.action == NexusBindings.Action.HALO
                ? "unit" : scene(binding.action);
        NexusGesturePad pad = new NexusGesturePad(activity, binding, practice,
                editorText("try"), editorText("success"));
        // Three options are built around a base value. The base is the default's time when the
        // default uses the same gesture; otherwise it is 300 for DOUBLE gestures and 200 for the
        // rest. The options are clamped to 100..3000, so base 300 gives 150/300/600 and base 150
        // gives 100/150/300. An option is pre-checked only when the current time equals it.
        if (NexusBindings.timed(binding.gesture)) {
            caption(content, editorText("timing"), 15);
            RadioGroup speed = new RadioGroup(activity);
            speed.setOrientation(RadioGroup.HORIZONTAL);
            content.addView(speed);
            int selected = original != null && original.gesture == binding.gesture
                    ? original.milliseconds
                    : binding.gesture.name().startsWith("DOUBLE") ? 300 : 200;
            int[] values = new int[]{Math.max(100, selected / 2), selected,
                    Math.min(3000, selected * 2)};
            String[] labels = {"fast", "normal", "slow"};
            for (int i = 0; i < labels.length; i++) {
                RadioButton option = new RadioButton(activity);
                option.setId(View.generateViewId());
                option.setText(editorText(labels[i]));
                speed.addView(option, new RadioGroup.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                int value = values[i];
                if (timing[0] == value) speed.check(option.getId());
                // Updates both the pending time and the practice pad's timing.
                option.setOnClickListener(v -> {
                    timing[0] = value;
                    pad.timing(value);
                });
            }
        }
        content.addView(pad, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(132)));

        AlertDialog dialog = new NexusGameDialog.Builder(activity)
                .setTitle(actionName(binding.action))
                .setView(scroll)
                .setPositiveButton(text("Save and use", "حفظ واستخدام"), null)
                .setNegativeButton(text("Back", "رجوع"), (d, which) -> showDraft(bindings))
                .create();
        ArrayList<NexusBindings.Gesture> alternatives = new ArrayList<>();
        for (NexusBindings.Gesture gesture : NexusBindings.Gesture.values()) {
            if (NexusBindings.offeredGesture(
                    binding.action, gesture, binding.contexts)) alternatives.add(gesture);
        }
        // The chooser appears only when more than one gesture is offered, and it is inserted above
        // the description caption.
        if (alternatives.size() > 1) {
            ArrayList<String> labels = new ArrayList<>();
            for (NexusBindings.Gesture gesture : alternatives) {
                labels.add(gestureName(gesture));
            }
            Button choose = new NexusGameDialog.SoundButton(activity);
            choose.setText(gestureName(binding.gesture) + " ▾");
            content.addView(choose, 0);
            choose.setOnClickListener(v -> new NexusGameDialog.Builder(activity)
                    .setTitle(actionName(binding.action))
                    .setItems(labels.toArray(new String[0]), (d, selected) -> {
                        NexusBindings.Gesture newGesture = alternatives.get(selected);
                        // A timed gesture keeps the current time if it is positive, otherwise it
                        // gets 300 for DOUBLE names or 200. An untimed gesture gets 0. The change
                        // is made on a copy, and quick reopens with that copy.
                        int newTime = NexusBindings.timed(newGesture)
                                ? (timing[0] > 0 ? timing[0]
                                : newGesture.name().startsWith("DOUBLE") ? 300 : 200)
                                : 0;
                        ArrayList<NexusBindings.Binding> updated = new ArrayList<>(bindings);
                        updated.set(index, new NexusBindings.Binding(
                                binding.action, newGesture, binding.contexts, newTime));
                        dialog.dismiss();
                        quick(updated, index);
                    })
                    .setNegativeButton(text("Cancel", "إلغاء"), null)
                    .show());
        }

        // Copies the draft with the current time before handing it to the detailed editor, so that
        // time is not lost.
        add(content, editorText("advanced"), () -> {
            ArrayList<NexusBindings.Binding> updated = new ArrayList<>(bindings);
            updated.set(index, new NexusBindings.Binding(
                    binding.action, binding.gesture, binding.contexts, timing[0]));
            dialog.dismiss();
            editBinding(updated, index);
        }, true);
        // Reset is offered only when a professional default exists for this action; it restores
        // that default binding.
        if (original != null) {
            final NexusBindings.Binding defaultBinding = original;
            add(content, editorText("reset"), () -> {
                ArrayList<NexusBindings.Binding> updated = new ArrayList<>(bindings);
                updated.set(index, defaultBinding);
                dialog.dismiss();
                quick(updated, index);
            }, true);
        }
        // Saves a copy that carries the chosen time; saveDraft validates it and keeps this dialog
        // open on conflict.
        dialog.setOnShowListener(listener ->
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                    ArrayList<NexusBindings.Binding> updated = new ArrayList<>(bindings);
                    updated.set(index, new NexusBindings.Binding(
                            binding.action, binding.gesture, binding.contexts, timing[0]));
                    saveDraft(dialog, updated);
                }));
        dialog.show();
    }

    /**
     * In English the key becomes words; "invalid_time" gives "invalid time. Change a gesture or
     * its context." Arabic covers four known keys, and every other key gets a generic conflict
     * message.
     */
    private String reason(String key) {
        if (!arabic) return key.replace('_', ' ') + ". Change a gesture or its context.";
        if (key.equals("ground_double_tap_reserved"))
            return "نقرتا الأرض محجوزتان للحركة. اختر إيماءة أخرى.";
        if (key.equals("invalid_time"))
            return "اضبط الزمن بين 100 و3000 مللي ثانية للإيماءة الزمنية.";
        if (key.equals("unsupported_gesture_context"))
            return "هذه الإيماءة لا تلتقطها منطقة المجموعات. اختر إيماءة من القائمة.";
        if (key.equals("unsupported_action_context"))
            return "هذا الأمر لا يعمل في الهدف المختار.";
        return "يوجد تعارض. غيّر إيماءة أحد الأمرين أو هدفه ثم احفظ.";
    }

    /**
     * Changes the list it is given in place. The spinner lists only offered gestures, and a
     * gesture that is not offered selects the first entry.
     */
    private void editBinding(ArrayList<NexusBindings.Binding> bindings, int index) {
        NexusBindings.Binding binding = bindings.get(index);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(20, 8, 20, 8);
        TextView label = new TextView(activity);
        label.setText(text("Gesture, target and time (milliseconds)",
                "الإيماءة والهدف والزمن بالمللي ثانية"));
        content.addView(label);

        final Spinner gestures = new Spinner(activity);
        final ArrayList<NexusBindings.Gesture> values = new ArrayList<>();
        final ArrayList<String> labels = new ArrayList<>();
        for (NexusBindings.Gesture gesture : NexusBindings.Gesture.values()) {
            if (NexusBindings.offeredGesture(binding.action, gesture, binding.contexts)) {
                values.add(gesture);
                labels.add(gestureName(gesture));
            }
        }
        if (values.size() == 1) {
            TextView note = new TextView(activity);
            note.setText(text("This command uses its required base gesture; its time and targets can be adjusted where available.",
                    "هذا الأمر يحتاج إيماءته الأساسية. يمكن تعديل الزمن والهدف عند توفرهما."));
            content.addView(note);
        }
        gestures.setAdapter(new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_dropdown_item, labels));
        gestures.setSelection(Math.max(0, values.indexOf(binding.gesture)));
        content.addView(gestures);

        final ArrayList<CheckBox> contextChecks = new ArrayList<>();
        int allowedContexts = NexusBindings.allowedContexts(binding.action);
        // Shows checkboxes only for the allowed context bits among 1 to 512, and each box's tag
        // holds its bit.
        for (int bit = 1; bit <= 512; bit <<= 1) {
            if ((allowedContexts & bit) == 0) continue;
            CheckBox box = new NexusGameDialog.SoundCheckBox(activity);
            box.setTag(bit);
            box.setText(contextName(bit));
            box.setChecked((binding.contexts & bit) != 0);
            contextChecks.add(box);
            content.addView(box);
        }
        final EditText millis = new EditText(activity);
        millis.setInputType(InputType.TYPE_CLASS_NUMBER);
        millis.setText(Integer.toString(binding.milliseconds));
        content.addView(millis);
        // An untimed gesture sets "0" and disables the field. A timed gesture with a missing or
        // out-of-range value gets 300 for double gestures, 500 for GROUP_ASSIGN and 200 otherwise.
        gestures.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                NexusBindings.Gesture gesture = values.get(position);
                boolean timed = NexusBindings.timed(gesture);
                millis.setEnabled(timed);
                int value = 0;
                try {
                    value = Integer.parseInt(millis.getText().toString());
                } catch (NumberFormatException ignored) {
                }
                if (!timed) millis.setText("0");
                else if (value < 100 || value > 3000) millis.setText(Integer.toString(
                        gesture == NexusBindings.Gesture.DOUBLE_TAP
                                || gesture == NexusBindings.Gesture.DOUBLE_SWIPE_LEFT
                                || gesture == NexusBindings.Gesture.DOUBLE_SWIPE_RIGHT
                                ? 300 : binding.action == NexusBindings.Action.GROUP_ASSIGN
                                ? 500 : 200));
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ScrollView scroll = new ScrollView(activity);
        scroll.addView(content);
        new NexusGameDialog.Builder(activity)
                .setTitle(actionName(binding.action))
                .setView(scroll)
                .setPositiveButton(text("Update draft", "تعديل المسودة"), (d, which) -> {
                    // The contexts are the OR of the checked tags, or 0 when none are checked.
                    int contexts = 0;
                    for (CheckBox box : contextChecks) {
                        if (box.isChecked()) contexts |= (Integer) box.getTag();
                    }
                    NexusBindings.Gesture gesture = values.get(gestures.getSelectedItemPosition());
                    int value;
                    try {
                        value = NexusBindings.timed(gesture)
                                ? Integer.parseInt(millis.getText().toString()) : 0;
                    } catch (NumberFormatException invalid) {
                        // Non-numeric text becomes -1 and is carried into the draft, since
                        // validation happens only when the draft is saved.
                        value = -1;
                    }
                    bindings.set(index, new NexusBindings.Binding(
                            binding.action, gesture, contexts, value));
                    // Returns to the quick editor with the updated list.
                    quick(bindings, index);
                })
                .setNegativeButton(text("Back", "رجوع"), (d, which) -> showDraft(bindings))
                .show();
    }

    /**
     * Shows a message with a single Close button and no other action.
     */
    private void message(String value) {
        new NexusGameDialog.Builder(activity)
                .setMessage(value)
                .setPositiveButton(text("Close", "إغلاق"), null)
                .show();
    }
}
