/*
 * Builds the runtime services for one activity from a cameo image store: a production backend, a
 * production strip in the given panel, and a guide settings adapter. close releases the strip, the
 * backend and then the images, in that order.
 */
package me.obtebex.zh;

import android.app.Activity;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.function.LongSupplier;

public final class NexusRuntimeServices implements AutoCloseable {
  public interface Native { String applied(); String appliedGuide(); }

  public final NexusProductionBackend production;
  public final NexusProductionStrip strip;
  public final NexusGuideSettingsAdapter guides;
  private final NexusCameoImages images;
  private final Native bridge;

  public NexusRuntimeServices(Activity activity, RelativeLayout panel, LongSupplier clock,
                              File dataRoot, boolean includeTraining, Native external) {
    bridge = external;
    // A version marker file means dataRoot already holds the images; otherwise
    // NexusAssetPreparation.portraits supplies the root.
    File immutableRoot = new File(dataRoot, ".zh-hd-cameos-version").isFile()
        ? dataRoot : NexusAssetPreparation.portraits(dataRoot);
    images = new NexusCameoImages(immutableRoot, activity.getResources());
    production = new NexusProductionBackend(images, includeTraining);
    strip = new NexusProductionStrip(activity, production, panel, clock, includeTraining);
    // Guides read the applied snapshot through the supplied bridge; unreadable text gives null.
    guides = new NexusGuideSettingsAdapter(activity, includeTraining, () -> {
      try { return NexusGuideBindings.fromAppliedText(bridge.applied()); }
      catch (IllegalArgumentException unreadable) { return null; }
    });
  }

  /**
   * Releases only the image store; the strip and backend stay usable.
   */
  public void trimMemory() { images.close(); }

  @Override public void close() { strip.close(); production.close(); trimMemory(); }
}
