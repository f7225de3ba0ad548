package me.obtebex.zh;

import android.app.Activity;
import android.content.Intent;

import java.io.IOException;
import java.io.InputStream;

/**
 * Connects the bundled guides to the controls settings. Guides for the custom
 * profile are only offered while a custom touch snapshot is applied.
 */
public final class NexusGuideSettingsAdapter implements NexusControlExtensions.Guides {
	/** Supplies the currently applied bindings snapshot, or null. */
	public interface AppliedBindings { NexusGuideBindings snapshot(); }

	private final Activity activity;
	private final NexusGuidesUI guides;
	private final AppliedBindings applied;

	public NexusGuideSettingsAdapter(
			Activity activity, boolean portrait, AppliedBindings applied) {
		this.activity = activity;
		this.guides = new NexusGuidesUI(activity, portrait);
		this.applied = applied;
	}

	/**
	 * The custom profile needs an applied custom touch snapshot; every profile needs a non-empty
	 * guide manifest.
	 */
	@Override public boolean available(NexusBindings.Profile profile) {
		if (profile == NexusBindings.Profile.CUSTOM) {
			NexusGuideBindings current = applied == null ? null : applied.snapshot();
			if (current == null || !"CUSTOM".equalsIgnoreCase(current.profile)
					|| !"TOUCH".equalsIgnoreCase(current.input)) return false;
		}
		try (InputStream manifest = activity.getAssets().open(
				"nexus/guides/manifest.json")) {
			// An empty manifest counts as unavailable.
			return manifest.read() != -1;
		} catch (IOException missing) {
			return false;
		}
	}

	@Override public void open(NexusBindings.Profile profile) {
		// The snapshot is fetched again and may be null for non-custom profiles.
		if (available(profile)) guides.show(
				profile.name(), applied == null ? null : applied.snapshot());
	}

	@Override public boolean onActivityResult(
			int requestCode, int resultCode, Intent data) {
		return guides.onActivityResult(requestCode, resultCode, data);
	}
}
