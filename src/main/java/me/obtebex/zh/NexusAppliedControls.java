/*
 * Builds NexusGuideBindings either from profile and layout indexes plus a string parsed by
 * NexusBindings.decode, or from a self-contained text form headed NEXUS_GUIDE1. Both routes name
 * entries by enum names. Both turn the contexts bit mask into a "|"-joined list with context, and
 * fill the repeat value only for HOLD_REPEAT.
 */
package me.obtebex.zh;

import java.util.ArrayList;

/**
 * Converts applied control bindings into the guide schema.
 */
public final class NexusAppliedControls {
    private NexusAppliedControls() {}

    /**
     * Out-of-range indexes throw IllegalArgumentException; null or empty data yields a result with
     * no entries.
     */
    public static NexusGuideBindings guide(long id, int profile, int layout, String data) {
        if (profile < 0 || profile >= NexusBindings.Profile.values().length
                || layout < 0 || layout >= NexusBindings.Input.values().length)
            throw new IllegalArgumentException("Unknown applied control mode");
        ArrayList<NexusGuideBindings.Entry> entries = new ArrayList<>();
        if (data != null && !data.isEmpty())
            for (NexusBindings.Binding b : NexusBindings.decode(data))
                entries.add(new NexusGuideBindings.Entry(b.action.name(), b.gesture.name(),
                        context(b.contexts), b.milliseconds,
                        b.gesture == NexusBindings.Gesture.HOLD_REPEAT ? b.milliseconds : 0));
        return new NexusGuideBindings(id, NexusBindings.Profile.values()[profile].name(),
                NexusBindings.Input.values()[layout].name(), entries);
    }

    /**
     * Any malformed input returns null rather than throwing. That covers more than 17000
     * characters, a wrong header, wrong field counts, unknown enum names, bad numbers,
     * out-of-range values, or profile and layout indexes beyond their enums. The first line is id,
     * layout, profile in that order. Each later non-empty line is action, gesture, contexts,
     * milliseconds and a 0/1 flag.
     */
    public static NexusGuideBindings guide(String data) {
        if (data == null || data.length() > 17000 ||
                !data.startsWith("NEXUS_GUIDE1\n")) return null;
        // Skips the 13-character header including its newline.
        String[] lines = data.substring(13).split("\n");
        if (lines.length < 1) return null;
        try {
            String[] owner = lines[0].split(",", -1);
            if (owner.length != 3) return null;
            long id = Long.parseLong(owner[0]);
            int layout = Integer.parseInt(owner[1]), profile = Integer.parseInt(owner[2]);
            ArrayList<NexusGuideBindings.Entry> entries = new ArrayList<>();
            for (int i = 1; i < lines.length; ++i) if (!lines[i].isEmpty()) {
                String[] f = lines[i].split(",", -1);
                if (f.length != 5) return null;
                NexusBindings.Action action = NexusBindings.Action.valueOf(f[0]);
                NexusBindings.Gesture gesture = NexusBindings.Gesture.valueOf(f[1]);
                int contexts = Integer.parseInt(f[2]), milliseconds = Integer.parseInt(f[3]);
                boolean release = f[4].equals("1");
                // contexts must be non-zero and use only the ten bits context knows; for example,
                // 5 is accepted and becomes "GROUND|OTHER_FRIENDLY".
                if (contexts < 1 || (contexts & ~0x3ff) != 0 ||
                        milliseconds < 0 || milliseconds > 3000 || !f[4].equals("0") && !release) return null;
                entries.add(new NexusGuideBindings.Entry(action.name(),
                        release ? "TAP_THEN_" + gesture.name() : gesture.name(), context(contexts), milliseconds,
                        gesture == NexusBindings.Gesture.HOLD_REPEAT ? milliseconds : 0));
            }
            return new NexusGuideBindings(id, NexusBindings.Profile.values()[profile].name(),
                    NexusBindings.Input.values()[layout].name(), entries);
        } catch (IllegalArgumentException | IndexOutOfBoundsException ignored) { return null; }
    }

    /**
     * Bit i selects names[i], lowest bit first; for example, 513 sets bits 0 and 9 and gives
     * "GROUND|ABILITY", while 0 gives an empty string.
     */
    private static String context(int c) {
        String[] names = {"GROUND", "SELECTED_UNIT", "OTHER_FRIENDLY", "ENEMY", "RADAR",
                "GROUP", "GROUP_STRIP", "SELECTION_IMAGES", "PRODUCTION_UNIT", "ABILITY"};
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < names.length; ++i) if ((c & 1 << i) != 0) {
            if (out.length() > 0) out.append("|");
            out.append(names[i]);
        }
        return out.toString();
    }
}
