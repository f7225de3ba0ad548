/*
 * Models touch controls as bindings from a gesture to a game action, limited to a bitmask of
 * screen contexts and, for hold and double gestures, a time in milliseconds. professional builds
 * the default set, validate reports every rule a list breaks, and encode and decode turn a list
 * into a line-based text form and back, each refusing lists that validate rejects.
 * supportedGesture, allowedContexts and timed hold the per-gesture and per-action rules that
 * validate applies, and find resolves a gesture in a context to the first matching binding.
 */
package me.obtebex.zh;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class NexusBindings {
    public enum Profile { PLAYER, PROFESSIONAL, CUSTOM }
    public enum Input { TOUCH, KEYBOARD_MOUSE }
    public enum Gesture {
        TAP, DOUBLE_TAP, HOLD_RELEASE, HOLD_DRAG, SWIPE_UP, SWIPE_DOWN,
        SWIPE_LEFT, SWIPE_RIGHT, DOUBLE_SWIPE_LEFT, DOUBLE_SWIPE_RIGHT,
        THREE_TAP, FOUR_TAP, FOUR_VERTICAL_DRAG, TWO_TRANSFORM, ONE_DRAG, HOLD_REPEAT,
        ICON_DRAG
    }

    public enum Action {
        MOVE_OR_SELECT, BOX_SELECT, CLEAR_SELECTION, HALO, ATTACK_MOVE,
        RESET_CAMERA, CAMERA_TILT, CAMERA_TRANSFORM, MATCH_SCREEN, MATCH_MAP,
        GROUP_SELECT, GROUP_ASSIGN, GROUP_SELECT_VIEW, GROUP_VIEW,
        SELECT_COMBAT_SCREEN, SELECT_COMBAT_MAP, SELECT_AIR_SCREEN, SELECT_AIR_MAP,
        RADAR_MOVE, HOME, HERO, NEXT_BUILDER,
        TOGGLE_FORMATION, TRAIN_REPEAT, TARGET_ABILITY
    }

    /**
     * Context flags occupy bits 0 to 9 and are combined with OR; WORLD is bits 0 to 3, value 15.
     */
    public static final int GROUND = 1 << 0;
    public static final int SELECTED_UNIT = 1 << 1;
    public static final int OTHER_FRIENDLY = 1 << 2;
    public static final int ENEMY = 1 << 3;
    public static final int RADAR = 1 << 4;
    public static final int GROUP = 1 << 5;
    public static final int GROUP_STRIP = 1 << 6;
    public static final int SELECTION_IMAGES = 1 << 7;
    public static final int PRODUCTION_UNIT = 1 << 8;
    public static final int ABILITY = 1 << 9;
    public static final int WORLD = GROUND | SELECTED_UNIT | OTHER_FRIENDLY | ENEMY;
    /**
     * ALL is 1023, the ten flags together; validate rejects contexts with any higher bit, such as
     * 1024.
     */
    private static final int ALL = (1 << 10) - 1;

    public static final class Binding {
        public final Action action;
        public final Gesture gesture;
        public final int contexts;
        /**
         * Zero for untimed gestures; validate requires 100 to 3000 for gestures that timed reports
         * as timed.
         */
        public final int milliseconds;

        public Binding(Action action, Gesture gesture, int contexts, int milliseconds) {
            this.action = action;
            this.gesture = gesture;
            this.contexts = contexts;
            this.milliseconds = milliseconds;
        }
    }

    /**
     * A broken rule: first names the binding at fault or is null when the whole list or a null
     * entry is at fault, second names the earlier binding it clashes with or is null, and reason
     * is a short code.
     */
    public static final class Conflict {
        public final Action first;
        public final Action second;
        public final String reason;

        Conflict(Action first, Action second, String reason) {
            this.first = first;
            this.second = second;
            this.reason = reason;
        }
    }

    private NexusBindings() {}

    /**
     * Every action but MATCH_MAP gets one binding, 24 in all. Traced against validate, the list
     * yields no conflicts: a gesture repeats only in disjoint contexts, for example TAP in WORLD,
     * GROUP and RADAR. List order decides which binding find returns first.
     */
    public static List<Binding> professional() {
        ArrayList<Binding> bindings = new ArrayList<>();
        add(bindings, Action.MOVE_OR_SELECT, Gesture.TAP, WORLD, 0);
        add(bindings, Action.BOX_SELECT, Gesture.ONE_DRAG, WORLD, 0);
        add(bindings, Action.CLEAR_SELECTION, Gesture.HOLD_RELEASE, GROUND, 200);
        add(bindings, Action.HALO, Gesture.HOLD_DRAG, SELECTED_UNIT, 200);
        add(bindings, Action.ATTACK_MOVE, Gesture.THREE_TAP, WORLD, 0);
        add(bindings, Action.RESET_CAMERA, Gesture.FOUR_TAP, WORLD, 0);
        add(bindings, Action.CAMERA_TILT, Gesture.FOUR_VERTICAL_DRAG, WORLD, 0);
        add(bindings, Action.CAMERA_TRANSFORM, Gesture.TWO_TRANSFORM, WORLD, 0);
        add(bindings, Action.MATCH_SCREEN, Gesture.DOUBLE_TAP, SELECTED_UNIT | OTHER_FRIENDLY | SELECTION_IMAGES, 300);
        add(bindings, Action.GROUP_SELECT, Gesture.TAP, GROUP, 0);
        add(bindings, Action.GROUP_ASSIGN, Gesture.HOLD_RELEASE, GROUP, 500);
        add(bindings, Action.GROUP_SELECT_VIEW, Gesture.DOUBLE_TAP, GROUP, 300);
        add(bindings, Action.GROUP_VIEW, Gesture.SWIPE_UP, GROUP, 0);
        add(bindings, Action.SELECT_COMBAT_SCREEN, Gesture.SWIPE_RIGHT, GROUP_STRIP, 0);
        add(bindings, Action.SELECT_COMBAT_MAP, Gesture.DOUBLE_SWIPE_RIGHT, GROUP_STRIP, 300);
        add(bindings, Action.SELECT_AIR_SCREEN, Gesture.SWIPE_LEFT, GROUP_STRIP, 0);
        add(bindings, Action.SELECT_AIR_MAP, Gesture.DOUBLE_SWIPE_LEFT, GROUP_STRIP, 300);
        add(bindings, Action.RADAR_MOVE, Gesture.TAP, RADAR, 0);
        add(bindings, Action.HOME, Gesture.HOLD_RELEASE, RADAR, 200);
        add(bindings, Action.HERO, Gesture.SWIPE_UP, RADAR, 0);
        add(bindings, Action.NEXT_BUILDER, Gesture.SWIPE_DOWN, RADAR, 0);
        add(bindings, Action.TOGGLE_FORMATION, Gesture.SWIPE_UP, SELECTION_IMAGES, 0);
        add(bindings, Action.TRAIN_REPEAT, Gesture.HOLD_REPEAT, PRODUCTION_UNIT, 200);
        add(bindings, Action.TARGET_ABILITY, Gesture.ICON_DRAG, ABILITY, 0);
        return Collections.unmodifiableList(bindings);
    }

    private static void add(List<Binding> bindings, Action action, Gesture gesture,
                            int contexts, int milliseconds) {
        bindings.add(new Binding(action, gesture, contexts, milliseconds));
    }

    public static List<Conflict> validate(List<Binding> bindings) {
        ArrayList<Conflict> conflicts = new ArrayList<>();
        // At most one binding per action is allowed, so a list longer than the 25 actions must
        // hold a duplicate and is refused outright with a single conflict.
        if (bindings == null || bindings.isEmpty() || bindings.size() > Action.values().length) {
            conflicts.add(new Conflict(null, null, "empty_or_oversize"));
            return conflicts;
        }
        for (int i = 0; i < bindings.size(); i++) {
            Binding entry = bindings.get(i);
            // A malformed entry gets one invalid_binding conflict and skips the remaining
            // per-entry checks, but it still takes part as the earlier side in later pair checks.
            if (entry == null || entry.action == null || entry.gesture == null
                    || entry.contexts <= 0 || (entry.contexts & ~ALL) != 0
                    || entry.milliseconds < 0 || entry.milliseconds > 3000) {
                conflicts.add(new Conflict(entry == null ? null : entry.action,
                        null, "invalid_binding"));
                continue;
            }
            boolean timed = timed(entry.gesture);
            // Example: HOLD_RELEASE at 50 ms or TAP at 200 ms both yield invalid_time.
            if (timed && entry.milliseconds < 100 || !timed && entry.milliseconds != 0)
                conflicts.add(new Conflict(entry.action, null, "invalid_time"));
            if (!supportedGesture(entry.gesture, entry.contexts))
                conflicts.add(new Conflict(entry.action, null, "unsupported_gesture_context"));
            if ((entry.contexts & ~allowedContexts(entry.action)) != 0)
                conflicts.add(new Conflict(entry.action, null, "unsupported_action_context"));
            if (entry.action == Action.ATTACK_MOVE && entry.gesture == Gesture.DOUBLE_TAP
                    && (entry.contexts & GROUND) != 0)
                conflicts.add(new Conflict(entry.action, null, "ground_double_tap_reserved"));
            // Each entry is compared only with those before it, so every pair is checked once with
            // the later binding named first; one pair can yield several conflicts.
            for (int j = 0; j < i; j++) {
                Binding earlier = bindings.get(j);
                if (earlier == null) continue;
                if (entry.action == earlier.action)
                    conflicts.add(new Conflict(entry.action, earlier.action, "duplicate_action"));
                // Example: TAP in WORLD (15) and TAP in GROUND (1) give 15 & 1 = 1, so they
                // overlap.
                if (entry.gesture == earlier.gesture &&
                        (entry.contexts & earlier.contexts) != 0)
                    conflicts.add(new Conflict(entry.action, earlier.action,
                            "overlapping_gesture_context"));
                // Within shared contexts HOLD_DRAG may not coexist with HOLD_RELEASE, and
                // HOLD_REPEAT may not coexist with either, whichever comes first in the list.
                if ((entry.contexts & earlier.contexts) != 0 &&
                        (entry.gesture == Gesture.HOLD_DRAG
                                && earlier.gesture == Gesture.HOLD_RELEASE
                                || earlier.gesture == Gesture.HOLD_DRAG
                                && entry.gesture == Gesture.HOLD_RELEASE))
                    conflicts.add(new Conflict(entry.action, earlier.action,
                            "hold_drag_consumes_release"));
                if ((entry.contexts & earlier.contexts) != 0
                        && (entry.gesture == Gesture.HOLD_REPEAT && isHold(earlier.gesture)
                        || earlier.gesture == Gesture.HOLD_REPEAT && isHold(entry.gesture)))
                    conflicts.add(new Conflict(entry.action, earlier.action,
                            "repeat_consumes_hold"));
            }
        }
        return Collections.unmodifiableList(conflicts);
    }

    public static boolean supportedGesture(Gesture gesture, int contexts) {
        // Only the GROUP and GROUP_STRIP flags restrict gestures; other contexts accept any
        // gesture. The two allowed sets do not intersect, so a mask with both bits set is never
        // supported.
        if ((contexts & GROUP) != 0 && gesture != Gesture.TAP &&
                gesture != Gesture.DOUBLE_TAP && gesture != Gesture.HOLD_RELEASE
                && gesture != Gesture.SWIPE_UP) return false;
        if ((contexts & GROUP_STRIP) != 0
                && gesture != Gesture.SWIPE_LEFT && gesture != Gesture.SWIPE_RIGHT
                && gesture != Gesture.DOUBLE_SWIPE_LEFT
                && gesture != Gesture.DOUBLE_SWIPE_RIGHT) return false;
        return true;
    }

    /**
     * Seven actions are tied to exactly one gesture; every other action is offered any supported
     * gesture except the six drag, transform and repeat gestures reserved for those seven. Context
     * limits from allowedContexts are not checked here.
     */
    public static boolean offeredGesture(Action action, Gesture gesture, int contexts) {
        if (!supportedGesture(gesture, contexts)) return false;
        switch (action) {
            case CAMERA_TRANSFORM: return gesture == Gesture.TWO_TRANSFORM;
            case CAMERA_TILT: return gesture == Gesture.FOUR_VERTICAL_DRAG;
            case TRAIN_REPEAT: return gesture == Gesture.HOLD_REPEAT;
            case HALO: return gesture == Gesture.HOLD_DRAG;
            case BOX_SELECT: return gesture == Gesture.ONE_DRAG;
            case TARGET_ABILITY: return gesture == Gesture.ICON_DRAG;
            case MOVE_OR_SELECT: return gesture == Gesture.TAP;
            default: return gesture != Gesture.ONE_DRAG &&
                    gesture != Gesture.TWO_TRANSFORM &&
                    gesture != Gesture.HOLD_DRAG &&
                    gesture != Gesture.FOUR_VERTICAL_DRAG &&
                    gesture != Gesture.HOLD_REPEAT &&
                    gesture != Gesture.ICON_DRAG;
        }
    }

    /**
     * Actions not listed, such as ATTACK_MOVE or CAMERA_TILT, fall to WORLD. validate flags any
     * bit outside this mask, e.g. GROUP_SELECT on GROUP|RADAR (48) leaves RADAR (16) outside.
     */
    public static int allowedContexts(Action action) {
        switch (action) {
            case MOVE_OR_SELECT: return WORLD;
            case CLEAR_SELECTION: return GROUND;
            case HALO: return SELECTED_UNIT;
            case MATCH_SCREEN:
            case MATCH_MAP: return SELECTED_UNIT | OTHER_FRIENDLY | SELECTION_IMAGES;
            case GROUP_SELECT:
            case GROUP_ASSIGN:
            case GROUP_SELECT_VIEW:
            case GROUP_VIEW: return GROUP;
            case SELECT_COMBAT_SCREEN:
            case SELECT_COMBAT_MAP:
            case SELECT_AIR_SCREEN:
            case SELECT_AIR_MAP: return GROUP_STRIP;
            case RADAR_MOVE:
            case HOME:
            case HERO:
            case NEXT_BUILDER: return RADAR;
            case TOGGLE_FORMATION: return SELECTION_IMAGES;
            case TRAIN_REPEAT: return PRODUCTION_UNIT;
            case TARGET_ABILITY: return ABILITY;
            default: return WORLD;
        }
    }

    public static boolean timed(Gesture gesture) {
        return gesture == Gesture.HOLD_RELEASE || gesture == Gesture.HOLD_DRAG ||
                gesture == Gesture.HOLD_REPEAT || gesture == Gesture.DOUBLE_TAP
                || gesture == Gesture.DOUBLE_SWIPE_LEFT
                || gesture == Gesture.DOUBLE_SWIPE_RIGHT;
    }

    /**
     * Returns the first binding in list order whose gesture matches and whose contexts share a bit
     * with context, or null. For a single-bit context, a list that passes validate has at most one
     * such binding.
     */
    public static Binding find(List<Binding> bindings, Gesture gesture, int context) {
        for (Binding binding : bindings)
            if (binding.gesture == gesture && (binding.contexts & context) != 0)
                return binding;
        return null;
    }

    private static boolean isHold(Gesture gesture) {
        return gesture == Gesture.HOLD_RELEASE || gesture == Gesture.HOLD_DRAG;
    }

    /**
     * Refuses any list with a conflict, then writes the NEXUS1 header and one line per binding,
     * e.g. CLEAR_SELECTION,HOLD_RELEASE,1,200.
     */
    public static String encode(List<Binding> bindings) {
        if (!validate(bindings).isEmpty()) throw new IllegalArgumentException("Conflicting controls");
        StringBuilder output = new StringBuilder("NEXUS1\n");
        for (Binding binding : bindings)
            output.append(binding.action.name()).append(',')
                    .append(binding.gesture.name()).append(',')
                    .append(binding.contexts).append(',')
                    .append(binding.milliseconds).append('\n');
        return output.toString();
    }

    public static List<Binding> decode(String text) {
        // Input over 16384 characters or without the exact header is refused before any parsing.
        if (text == null || text.length() > 16 * 1024 || !text.startsWith("NEXUS1\n"))
            throw new IllegalArgumentException("Unknown control format");
        ArrayList<Binding> bindings = new ArrayList<>();
        // substring(7) drops the seven-character header including its newline; blank lines are
        // skipped.
        for (String line : text.substring(7).split("\n")) {
            if (line.isEmpty()) continue;
            String[] fields = line.split(",", -1);
            if (fields.length != 4) throw new IllegalArgumentException("Invalid control entry");
            // Unknown names and non-numeric fields throw IllegalArgumentException
            // (NumberFormatException is a subclass), so callers need catch only that type.
            bindings.add(new Binding(Action.valueOf(fields[0]), Gesture.valueOf(fields[1]),
                    Integer.parseInt(fields[2]), Integer.parseInt(fields[3])));
        }
        // The decoded list must also pass validate, so decode never returns a list that encode
        // would refuse.
        if (bindings.isEmpty() || !validate(bindings).isEmpty())
            throw new IllegalArgumentException("Conflicting controls");
        return Collections.unmodifiableList(bindings);
    }
}
