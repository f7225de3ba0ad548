/*
 * Holds a parsed, read-only record of applied bindings and turns it into per-action lists or an
 * HTML summary. fromAppliedText reads a magic line, then a header of revision, profile code and
 * input code, then six-field rows whose context bit mask is expanded into names joined by '|'.
 * matchesConfiguration works on its own, checking a differently headed text against an editor
 * profile and input. Both constructors reject nulls and out-of-range numbers with
 * IllegalArgumentException.
 */
package me.obtebex.zh;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Immutable snapshot of the applied control bindings.
 */
public final class NexusGuideBindings {
	public static final class Entry {
		public final String action;
		public final String gesture;
		public final String context;
		public final int holdMs;
		public final int repeatMs;
		public final boolean afterTap;
		public Entry(String action, String gesture, String context,
				int holdMs, int repeatMs) {
			this(action, gesture, context, holdMs, repeatMs, false);
		}
		public Entry(String action, String gesture, String context,
				int holdMs, int repeatMs, boolean afterTap) {
			if (action == null || gesture == null || context == null || holdMs < 0 || repeatMs < 0)
				throw new IllegalArgumentException("Invalid applied binding");
			this.action = action;
			this.gesture = gesture;
			this.context = context;
			this.holdMs = holdMs;
			this.repeatMs = repeatMs;
			this.afterTap = afterTap;
		}
	}

	public final long revision;
	public final String profile;
	public final String input;
	public final List<Entry> entries;

	public NexusGuideBindings(long revision, String profile, String input,
			List<Entry> entries) {
		if (revision < 1 || profile == null || input == null || entries == null)
			throw new IllegalArgumentException();
		this.revision = revision;
		this.profile = profile;
		this.input = input;
		// Copies the list, so later changes to the caller's list do not reach entries.
		this.entries = Collections.unmodifiableList(new ArrayList<>(entries));
	}

	/** Returns the entries bound to the given action, in order. */
	public List<Entry> forAction(String action) {
		ArrayList<Entry> result = new ArrayList<>();
		for (Entry entry : entries) if (entry.action.equals(action)) result.add(entry);
		return Collections.unmodifiableList(result);
	}

	public static NexusGuideBindings fromAppliedText(String text) {
		// Caps input at 32768 characters and requires the exact magic first line.
		if (text == null || text.length() > 32_768 || !text.startsWith("NGUIDE1\n"))
			throw new IllegalArgumentException("Invalid applied snapshot");
		// split drops trailing empty strings; blank lines in between are skipped below.
		String[] lines = text.split("\n");
		if (lines.length < 2) throw new IllegalArgumentException();
		// Limit -1 keeps empty fields, so "5,1," still has three fields and fails in parseInt.
		// NumberFormatException is an IllegalArgumentException, so every parse failure surfaces as
		// that type.
		String[] header = lines[1].split(",", -1);
		if (header.length != 3) throw new IllegalArgumentException();
		long revision = Long.parseLong(header[0]);
		int profileCode = Integer.parseInt(header[1]);
		int inputCode = Integer.parseInt(header[2]);
		if (profileCode < 0 || profileCode > 2 || inputCode < 0 || inputCode > 1)
			throw new IllegalArgumentException();
		String[] profiles = {"PLAYER", "PROFESSIONAL", "CUSTOM"};
		String[] contexts = {"GROUND", "SELECTED_UNIT", "OTHER_FRIENDLY",
				"ENEMY", "RADAR", "GROUP", "GROUP_STRIP", "SELECTION_IMAGES",
				"PRODUCTION_UNIT", "ABILITY"};
		ArrayList<Entry> entries = new ArrayList<>();
		for (int i = 2; i < lines.length; i++) {
			if (lines[i].isEmpty()) continue;
			String[] row = lines[i].split(",", -1);
			if (row.length != 6 || !row[0].matches("[A-Z_]+")
					|| !row[1].matches("[A-Z_]+")) throw new IllegalArgumentException();
			int mask = Integer.parseInt(row[2]);
			int hold = Integer.parseInt(row[3]);
			int repeat = Integer.parseInt(row[4]);
			// The mask must be 1..1023, one bit per context name. Hold and repeat are capped here,
			// and negatives are rejected by the Entry constructor.
			if (mask <= 0 || (mask & ~1023) != 0 || hold > 3000 || repeat > 3000
					|| (!row[5].equals("0") && !row[5].equals("1")))
				throw new IllegalArgumentException();
			StringBuilder list = new StringBuilder();
			// Mask 33 sets bits 0 and 5 and becomes "GROUND|GROUP".
			for (int bit = 0; bit < contexts.length; bit++) if ((mask & (1 << bit)) != 0) {
				if (list.length() > 0) list.append('|');
				list.append(contexts[bit]);
			}
			entries.add(new Entry(row[0], row[1], list.toString(), hold, repeat, row[5].equals("1")));
		}
		return new NexusGuideBindings(revision, profiles[profileCode],
				inputCode == 0 ? "TOUCH" : "KEYBOARD_MOUSE", entries);
	}

	/** Checks an applied-configuration text against the given profile and input text. */
	public static boolean matchesConfiguration(
			String appliedText, String editorProfile, String editorInput) {
		if (appliedText == null || !appliedText.startsWith("NEXUS_APPLIED1\n"))
			return false;
		// 15 is the length of the magic line including its newline, so the header is the second
		// line.
		int headerEnd = appliedText.indexOf('\n', 15);
		if (headerEnd < 0) return false;
		// This split drops trailing empty fields, so "7,0," yields two fields and fails.
		String[] fields = appliedText.substring(15, headerEnd).split(",");
		if (fields.length != 3) return false;
		int profile = editorProfile.equals("PLAYER") ? 0
				: editorProfile.equals("PROFESSIONAL") ? 1
				: editorProfile.equals("CUSTOM") ? 2 : -1;
		try {
			// Requires a positive revision, 0 in the second field, the profile index in the third,
			// and a body equal to the editor input (null counts as empty).
			// "NEXUS_APPLIED1\n7,0,2\nabc" matches CUSTOM with input "abc".
			return Long.parseLong(fields[0]) > 0 && profile >= 0
					&& Integer.parseInt(fields[1]) == 0
					&& Integer.parseInt(fields[2]) == profile
					&& appliedText.substring(headerEnd + 1).equals(
							editorInput == null ? "" : editorInput);
		} catch (NumberFormatException malformed) {
			return false;
		}
	}

	/** Renders the entries as a small HTML page with escaped text. */
	public String html(String languageCode) {
		// Only "ar" switches the page to right-to-left and selects the second heading.
		boolean ar = languageCode.equals("ar");
		StringBuilder out = new StringBuilder()
		  .append("<!doctype html><meta charset='utf-8'><meta name='viewport' content='width=device-width'><body dir='")
		  .append(ar ? "rtl" : "ltr")
		  .append("'><h2>")
		  .append(ar ? "\u0627\u0644\u062a\u062d\u0643\u0645 \u0627\u0644\u0645\u0637\u0628\u0651\u0642 \u062d\u0627\u0644\u064a\u064b\u0627" : "Currently applied controls")
		  .append("</h2><p>").append(escape(profile)).append(" / ")
		  .append(escape(input)).append(" / v").append(revision).append("</p>");
		// One paragraph per entry; the numbers are ints and need no escaping.
		for (Entry entry : entries) out.append("<p><b>").append(escape(entry.action))
		  .append("</b>: ").append(escape(entry.gesture)).append(" \u00b7 ")
		  .append(escape(entry.context)).append(" \u00b7 ").append(entry.holdMs)
		  .append(" ms / ").append(entry.repeatMs).append(" ms</p>");
		return out.append("</body>").toString();
	}

	/**
	 * Ampersands are replaced first, so the entities added after them are not escaped a second
	 * time.
	 */
	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;")
		  .replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
}
