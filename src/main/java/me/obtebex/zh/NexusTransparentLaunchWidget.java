/*
 * Home-screen widget provider that makes every placed widget open NexusSetupActivity as a launcher
 * entry, optionally showing a custom image from the app's files directory. One PendingIntent and
 * one decoded bitmap are built per update and shared by all widget ids in the batch.
 */
package me.obtebex.zh;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.RemoteViews;

import java.io.File;

public final class NexusTransparentLaunchWidget extends AppWidgetProvider {
  @Override
  public void onUpdate(Context c, AppWidgetManager manager, int[] ids) {
    // FLAG_UPDATE_CURRENT with a fixed request code means each update refreshes the same
    // PendingIntent instead of creating new ones.
    PendingIntent launch = PendingIntent.getActivity(c, 0,
        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(c, NexusSetupActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    File emblem = new File(c.getFilesDir(), "widget-emblem.png");
    // The emblem is optional; if the file is missing or fails to decode, the layout's own image
    // stays in place.
    Bitmap bitmap = emblem.isFile() ? BitmapFactory.decodeFile(emblem.getPath()) : null;
    for (int id : ids) {
      RemoteViews view = new RemoteViews(c.getPackageName(), R.layout.nexus_transparent_launch_widget);
      if (bitmap != null) view.setImageViewBitmap(R.id.nexus_widget_launch, bitmap);
      view.setOnClickPendingIntent(R.id.nexus_widget_launch, launch);
      manager.updateAppWidget(id, view);
    }
  }
}
