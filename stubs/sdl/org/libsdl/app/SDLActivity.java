// Stand-in for SDL's Android host activity (org.libsdl.app.SDLActivity). The real one loads the
// engine's native libraries and runs its main function on a surface; the engine is not part of
// this build, so this stand-in only gives GameActivity the members it uses: the static layout
// that overlays are added to, the library list and main-function hooks, and the lifecycle.
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SDLActivity extends Activity {
    private static final String TAG = "SDL";

    /** The root layout; the engine's surface is its first child. */
    protected static ViewGroup mLayout;

    /** Native libraries to load, "main" last. */
    protected String[] getLibraries() {
        return new String[] { "SDL3", "main" };
    }

    /** Name of the native entry point in the "main" library. */
    protected String getMainFunction() {
        return "SDL_main";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "stand-in host: libraries " + String.join(",", getLibraries())
                + ", entry " + getMainFunction() + " (no native engine in this build)");
        FrameLayout layout = new FrameLayout(this);
        View surface = new View(this);   // where the engine would draw
        surface.setBackgroundColor(0xFF000000);
        layout.addView(surface, new FrameLayout.LayoutParams(-1, -1));
        mLayout = layout;
        setContentView(layout);
    }

    @Override
    protected void onDestroy() {
        if (mLayout != null && mLayout.getContext() == this) mLayout = null;
        super.onDestroy();
    }
}
