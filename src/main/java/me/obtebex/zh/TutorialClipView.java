/*
 * Shows a dimmed full-screen layer holding a rounded card with a video area and a caption, and
 * plays a muted, looping clip from the bundled assets in that area. show stores the requested
 * asset in pendingAsset and starts playback at once if a surface already exists; otherwise the
 * surface-available callback starts it later, so either order works. hide clears pendingAsset and
 * releases the player, and a destroyed surface releases both player and surface. A tap, a
 * touch-down, a playback error or a failed setup all end in hide.
 */
package me.obtebex.zh;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;

/**
 * Overlay that plays a looping, muted tutorial clip from the bundled assets with a caption.
 * Tapping anywhere dismisses it. If the clip fails to play, the overlay hides itself.
 */
public class TutorialClipView extends FrameLayout {

    private static final int PANEL_BG = Color.argb(245, 14, 20, 24);
    private static final int AMBER = Color.parseColor("#FFC44D");
    private static final int GLYPH = Color.parseColor("#F2F5F6");

    private final TextureView texture;
    private final TextView caption;
    private MediaPlayer player;
    private Surface surface;
    /**
     * Asset to play once a surface exists; null means nothing is wanted, so a surface that arrives
     * after hide starts nothing.
     */
    private String pendingAsset;

    /** True iff the clip asset exists. Caller decides visibility. */
    public static boolean clipExists(Context c, String asset) {
        try {
            // Opening and closing the stream is only an existence probe on the same path
            // startPlayback uses; any failure, a missing file included, yields false.
            InputStream in = c.getAssets().open("tutorial/" + asset + ".mp4");
            if (in != null) in.close();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    public TutorialClipView(Context c) {
        super(c);
        setBackgroundColor(Color.argb(140, 0, 0, 0));
        setVisibility(GONE);
        setClickable(true);
        setOnClickListener(v -> hide()); // tap anywhere to dismiss

        // Density converts dp to pixels, e.g. at density 2.0 the 12dp corner radius becomes 24px.
        float d = getResources().getDisplayMetrics().density;
        LinearLayout card = new LinearLayout(c);
        card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(PANEL_BG);
        bg.setCornerRadius(12f * d);
        bg.setStroke((int) (2f * d), AMBER);
        card.setBackground(bg);
        int pad = (int) (10f * d);
        card.setPadding(pad, pad, pad, pad);

        texture = new TextureView(c);
        texture.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline o) {
                // The size is read on each call, so the rounded clip follows the view's current
                // layout.
                o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), 8f * d);
            }
        });
        texture.setClipToOutline(true);
        texture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) {
                surface = new Surface(st);
                // Covers show having been called before the surface existed.
                if (pendingAsset != null) startPlayback(pendingAsset);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) {}

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
                releasePlayer();
                if (surface != null) {
                    surface.release();
                    surface = null;
                }
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture st) {}
        });

        caption = new TextView(c);
        caption.setTextColor(GLYPH);
        caption.setTextSize(14f);
        caption.setGravity(Gravity.CENTER);
        caption.setPadding(0, (int) (8f * d), 0, 0);

        int clipW = (int) (getResources().getDisplayMetrics().widthPixels * 0.52f);
        // Integer maths: a 1080px-wide screen gives clipW 561 (561.6 truncated) and clipH 561*9/20
        // = 252.
        int clipH = clipW * 9 / 20; // 20:9 aspect
        card.addView(texture, new LinearLayout.LayoutParams(clipW, clipH));
        card.addView(caption, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        addView(card, lp);
    }

    public void show(String asset, String captionText) {
        caption.setText(captionText);
        pendingAsset = asset;
        setVisibility(VISIBLE);
        bringToFront();
        // Without a surface, playback waits for onSurfaceTextureAvailable, which reads
        // pendingAsset.
        if (surface != null) startPlayback(asset);
    }

    public void hide() {
        pendingAsset = null;
        releasePlayer();
        setVisibility(GONE);
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    private void startPlayback(String asset) {
        // Releasing first means a repeated show replaces the current player instead of leaving it
        // running.
        releasePlayer();
        AssetFileDescriptor afd = null;
        try {
            afd = getContext().getAssets().openFd("tutorial/" + asset + ".mp4");
            player = new MediaPlayer();
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            player.setSurface(surface);
            player.setLooping(true);
            player.setVolume(0f, 0f);
            // prepareAsync returns before the media is ready, so start may only happen in this
            // callback.
            player.setOnPreparedListener(mp -> mp.start());
            // A clip that fails while preparing or decoding hides the overlay as well.
            player.setOnErrorListener((mp, what, extra) -> { hide(); return true; });
            player.prepareAsync();
        } catch (Throwable t) {
            Log.w("ObteBex", "tutorial clip failed: " + asset, t);
            // Closing twice is harmless, so the descriptor is closed whether or not setDataSource
            // returned.
            if (afd != null) try { afd.close(); } catch (java.io.IOException ignored) {}
            // Any setup failure, including a missing asset, removes the overlay rather than
            // leaving an empty card.
            hide();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            // Release errors are swallowed and the field is still cleared, so the next
            // startPlayback always builds a fresh player and repeated hide calls do nothing more.
            try { player.release(); } catch (Throwable ignored) {}
            player = null;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Hides on the first touch-down instead of waiting for a full click.
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) hide();
        // Every touch is consumed, so views beneath get no input while the overlay is visible.
        return true;
    }
}
