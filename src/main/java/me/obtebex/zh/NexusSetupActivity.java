/*
 * Runs the game's first-launch setup and then starts GameActivity. onCreate builds the screen and
 * calls begin(), which imports game files from a folder on a background thread; only one import
 * runs at a time across all instances. The user picks the folder through the system folder picker,
 * and onActivityResult stores it in the "folder_setup" prefs. When the import succeeds, launch()
 * may play an opening movie and then opens GameActivity. launch() does nothing until ready and
 * resumed are both true, so whichever of onResume, import success, skip or the movie's end comes
 * last starts the game.
 */
package me.obtebex.zh;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public final class NexusSetupActivity extends Activity
{
  private static final AtomicBoolean busy = new AtomicBoolean();
  private SharedPreferences prefs;
  private ProgressBar bar;
  private TextView status;
  private Button choose, retry, skipIntro;
  private File introFile;
  private VideoView intro;
  private boolean ready, launching, introDone, resumed;
  private int introPosition;

  @Override
  public void onCreate(Bundle saved)
  {
    NexusClassicSplash.prepareWindow(this);
    setRequestedOrientation(getSharedPreferences("view_settings", MODE_PRIVATE).getBoolean("portrait", false)
      ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    super.onCreate(saved);
    // Restores the movie state after the activity is recreated, so a finished movie is not shown
    // again and a paused one continues from its saved millisecond position.
    introDone = saved != null && saved.getBoolean("introDone");
    introPosition = saved == null ? 0 : saved.getInt("introPosition");
    // When a native session already exists, setting ready lets onResume's launch() go straight to
    // GameActivity, because introFile stays null. On this path prefs and all views stay null.
    if (GameActivity.hasNativeSession())
    {
      ready = true;
      return;
    }
    NexusLocale.initialize(this);
    NexusDiagnostics.captureAsync(this);
    prefs = getSharedPreferences("folder_setup", MODE_PRIVATE);
    getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setGravity(Gravity.CENTER);
    // Converts 20 dp to pixels; for example, a density of 2.0 gives 40 px of padding on each side.
    int padding = (int) (20 * getResources().getDisplayMetrics().density);
    layout.setPadding(padding, padding, padding, padding);
    layout.setBackgroundColor(0xFF101B23);
    status = new TextView(this);
    status.setTextSize(18);
    status.setGravity(Gravity.CENTER);
    status.setTextColor(0xFFFFFFFF);
    layout.addView(status);
    bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the bar spans the width.
    layout.addView(bar, new LinearLayout.LayoutParams(-1, -2));
    choose = new Button(this);
    choose.setText(localizeText("Choose game folder", "\u0627\u062e\u062a\u064a\u0627\u0631 \u0645\u062c\u0644\u062f \u0627\u0644\u0644\u0639\u0628\u0629"));
    layout.addView(choose);
    retry = new Button(this);
    retry.setText(NexusLocale.token("setup_retry", "Retry"));
    layout.addView(retry);
    skipIntro = new Button(this);
    skipIntro.setText(android.R.string.cancel);
    skipIntro.setVisibility(View.GONE);
    layout.addView(skipIntro);
    // Cancel on the movie prompt records that the folder question was answered, so the prompt is
    // not shown again. It then launches with introFile still null, which means no movie plays.
    skipIntro.setOnClickListener(button -> {
      prefs.edit().putBoolean("introFolderChecked", true).apply();
      ready = true;
      launch();
    });
    // Request code 1 must match the check in onActivityResult.
    choose.setOnClickListener(button -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
      .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION), 1));
    retry.setOnClickListener(button -> begin());
    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    scroll.addView(layout);
    setContentView(scroll);
    begin();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // Only a successful folder pick with a tree URI is handled; a cancelled picker leaves the
    // current message on screen.
    if (requestCode == 1 && resultCode == RESULT_OK && data != null && data.getData() != null)
    {
      Uri tree = data.getData();
      try
      {
        // The read grant is taken before the URI is stored, so the import and later runs can still
        // open the tree. If the grant is refused, the SecurityException skips storing it and shows
        // the error.
        getContentResolver().takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        String old = prefs.getString("tree", "");
        // commit() writes synchronously, so the begin() call below reads the new tree.
        prefs.edit().putString("tree", tree.toString()).commit();
        // Releases the previous folder's grant only when it differs, so the grant just taken is
        // never dropped.
        if (!old.isEmpty() && !old.equals(tree.toString()))
          release(Uri.parse(old));
        begin();
      }
      catch (SecurityException e)
      {
        message(localizeText("Select a local folder you can read.", "\u0627\u062e\u062a\u0631 \u0645\u062c\u0644\u062f\u064b\u0627 \u0645\u062d\u0644\u064a\u064b\u0627 \u064a\u0645\u0643\u0646 \u0642\u0631\u0627\u0621\u062a\u0647."), false);
      }
    }
  }

  private void release(Uri uri)
  {
    try
    {
      // Releasing a grant that is not held throws SecurityException, which is ignored here.
      getContentResolver().releasePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
    catch (SecurityException ignored)
    {
    }
  }

  private void message(String value, boolean retryVisible)
  {
    status.setText(value);
    bar.setVisibility(View.GONE);
    choose.setVisibility(View.VISIBLE);
    retry.setVisibility(retryVisible ? View.VISIBLE : View.GONE);
  }

  private void begin()
  {
    // begin() reposts itself while another import is busy, so a destroyed or finishing activity
    // must stop that loop here.
    if (isDestroyed() || isFinishing())
      return;
    skipIntro.setVisibility(View.GONE);
    choose.setVisibility(View.GONE);
    retry.setVisibility(View.GONE);
    bar.setVisibility(View.VISIBLE);
    bar.setIndeterminate(true);
    status.setText(localizeText("Checking game files…", "\u062c\u0627\u0631\u064d \u0627\u0644\u062a\u062d\u0642\u0642 \u0645\u0646 \u0645\u0644\u0641\u0627\u062a \u0627\u0644\u0644\u0639\u0628\u0629…"));
    // busy is static, so an import started by an earlier instance blocks this one; begin() retries
    // every 300 ms until that import ends.
    if (!busy.compareAndSet(false, true))
    {
      status.postDelayed(this::begin, 300L);
      return;
    }
    String initial = prefs.getString("tree", "");
    // An empty stored value becomes null, which means no folder has been picked, and prepare() is
    // still called with it.
    Uri tree = initial.isEmpty() ? null : Uri.parse(initial);
    new Thread(() -> {
      try
      {
        SharedPreferences viewSettings = getSharedPreferences("view_settings", MODE_PRIVATE);
        // Progress arrives on the worker thread and is posted to the UI. It switches the bar from
        // indeterminate to a copied/total count.
        GameFolderImport importer = new GameFolderImport(this, (message, copied, total) -> runOnUiThread(() -> {
          status.setText(message);
          bar.setIndeterminate(false);
          bar.setMax(total);
          bar.setProgress(copied);
        }));
        // The verify setting is cleared after a successful import at 165, so a requested check
        // runs once.
        boolean success = importer.prepare(tree, viewSettings.getBoolean("verify_game_files", false));
        File foundIntro = success ? importer.introFile() : null;
        if (success)
        {
          viewSettings.edit().putBoolean("verify_game_files", false).apply();
          // introFolderChecked is set only when a picked folder was actually imported.
          if (tree != null)
            prefs.edit().putBoolean("introFolderChecked", true).apply();
          // After success the stored folder is removed and its grant released, so the next run
          // starts with tree null.
          prefs.edit().remove("tree").commit();
          if (tree != null)
            release(tree);
        }
        runOnUiThread(() -> {
          if (isDestroyed())
            return;
          if (success)
          {
            // With no movie found and no folder imported yet, the user is asked to pick a folder
            // or cancel; message() shows the choose button.
            if (foundIntro == null && !prefs.getBoolean("introFolderChecked", false))
            {
              message(localizeText("Choose your PC game folder to import the opening movie, or cancel to play.",
                "\u0627\u062e\u062a\u0631 \u0645\u062c\u0644\u062f \u0644\u0639\u0628\u0629 \u0627\u0644\u0643\u0645\u0628\u064a\u0648\u062a\u0631 \u0644\u0627\u0633\u062a\u064a\u0631\u0627\u062f \u0627\u0644\u0645\u0642\u062f\u0651\u0645\u0629\u060c \u0623\u0648 \u0627\u0636\u063a\u0637 \u0625\u0644\u063a\u0627\u0621 \u0644\u0628\u062f\u0621 \u0627\u0644\u0644\u0639\u0628."), false);
              skipIntro.setVisibility(View.VISIBLE);
            }
            else
            {
              // Here foundIntro may be null, in which case launch() skips the movie.
              introFile = foundIntro;
              ready = true;
              launch();
            }
          }
          else
            message(localizeText("Select the folder containing Generals and Zero Hour. We will find the files in its subfolders.",
              "\u0627\u062e\u062a\u0631 \u0627\u0644\u0645\u062c\u0644\u062f \u0627\u0644\u0630\u064a \u064a\u062d\u062a\u0648\u064a \u0639\u0644\u0649 \u062c\u0646\u0631\u0627\u0644 \u0648\u0632\u064a\u0631\u0648 \u0622\u0648\u0631. \u0633\u0646\u0628\u062d\u062b \u0639\u0646 \u0627\u0644\u0645\u0644\u0641\u0627\u062a \u062f\u0627\u062e\u0644 \u0645\u062c\u0644\u062f\u0627\u062a\u0647 \u0627\u0644\u0641\u0631\u0639\u064a\u0629."), false);
        });
      }
      catch (Exception e)
      {
        // Unlike a false result, an exception shows Retry along with the exception's message.
        Log.e("ObteBex", "Folder import", e);
        runOnUiThread(() -> {
          if (!isDestroyed())
            message(localizeText("Could not prepare the game.",
              "\u062a\u0639\u0630\u0651\u0631 \u062a\u062c\u0647\u064a\u0632 \u0627\u0644\u0644\u0639\u0628\u0629.") + '\n' +
            e.getLocalizedMessage(), true);
        });
      }
      finally
      {
        // Clears busy on every path, including failures, so later begin() calls can run.
        busy.set(false);
      }
    }, "GameFolderImport").start();
  }

  private void launch()
  {
    // Each caller may arrive before the others; this gate keeps launch() from running until setup
    // is ready and the activity is in the foreground, and launching blocks a second start.
    if (!ready || !resumed || launching || isDestroyed() || isFinishing())
      return;
    if (!introDone && introFile != null && introFile.isFile() && !GameActivity.hasNativeSession())
    {
      // The VideoView is created only once. After a pause the same view is reused and seeks to the
      // position saved in onPause.
      if (intro == null)
      {
        FrameLayout layout = new FrameLayout(this);
        layout.setBackgroundColor(0xFF000000);
        intro = new VideoView(this);
        layout.addView(intro, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        setContentView(layout);
        intro.setOnCompletionListener(player -> finishIntro());
        // A playback error ends the movie the same way completion does. Returning true marks the
        // error as handled.
        intro.setOnErrorListener((player, what, extra) -> { finishIntro(); return true; });
        // Starts only if the activity is still resumed when the video finishes preparing.
        intro.setOnPreparedListener(player -> { if (!isDestroyed() && resumed && intro != null) intro.start(); });
        intro.setVideoPath(introFile.getAbsolutePath());
      }
      if (introPosition > 0)
        intro.seekTo(introPosition);
      intro.start();
      return;
    }
    // Set before startActivity so later onResume or listener calls return at the gate.
    launching = true;
    if (!GameActivity.hasNativeSession())
      GameActivity.startupPreparationRepaired();
    startActivity(new Intent(this, GameActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
      | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION));
    // Zero resources turn off the transition animation.
    overridePendingTransition(0, 0);
    finish();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    resumed = true;
    launch();
  }

  @Override
  protected void onPause()
  {
    resumed = false;
    if (intro != null)
    {
      // Saves the playback position so launch() can seek back to it on resume.
      introPosition = intro.getCurrentPosition();
      intro.pause();
    }
    super.onPause();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    outState.putBoolean("introDone", introDone);
    // The live player position is saved when a movie view exists; otherwise the last stored value
    // is saved.
    outState.putInt("introPosition", intro == null ? introPosition : intro.getCurrentPosition());
  }

  @Override
  protected void onDestroy()
  {
    if (intro != null)
    {
      intro.stopPlayback();
      intro = null;
    }
    super.onDestroy();
  }

  private String localizeText(String english, String arabic)
  {
    return NexusLocale.text(english, arabic);
  }

  private void finishIntro()
  {
    // introDone makes the next launch() skip the movie and start GameActivity; the player is
    // stopped and dropped first.
    introDone = true;
    if (intro != null)
    {
      intro.stopPlayback();
      intro = null;
    }
    launch();
  }
}
