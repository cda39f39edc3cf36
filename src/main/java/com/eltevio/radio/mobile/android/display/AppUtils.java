/*
 * Static helpers used across the screens: ad requests, image-loader options with a headphone
 * placeholder, audio duration and file size lookups, player state labels, time and percentage
 * conversions, and intents for sharing, the store page and feedback. None of the methods keeps
 * state; a passed Context supplies string resources and system services and starts activities.
 */
package com.eltevio.radio.mobile.android.display;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.google.android.exoplayer2.Player;
import com.google.android.gms.ads.AdRequest;
import com.eltevio.radio.mobile.android.model.Station;
import com.myradio.android.iraq.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import org.apache.commons.io.FileUtils;

import java.io.File;

public class AppUtils {
  final static String LOG_TAG = "== Utils - ";

  public static AdRequest buildAdRequest() {
    return new AdRequest.Builder()
      .build();
  }

  /**
   * Opens the URI with a throwaway MediaPlayer only to read its length in milliseconds. It returns
   * 0 when create yields null or anything throws, and the finally block releases the player
   * whether or not reading succeeded.
   */
  public static long getAudioDuration(Context context, String uriString) {
    long duration = 0;
    MediaPlayer mp = null;
    try {
      mp = MediaPlayer.create(context, Uri.parse(uriString));
      if (mp != null) {
        duration = mp.getDuration();
      }
    } catch (Exception e) {
      Log.e(LOG_TAG, "Error getting duration for file " + uriString);
    } finally {
      if (mp != null) {
        try {
          mp.release();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    return duration;
  }

  /**
   * Loading, empty-URI and failure states all show the same headphone drawable, layered on the
   * shared cached base options.
   */
  public static DisplayImageOptions getHeadphoneImageOptions() {
    DisplayImageOptions.Builder builder = createBaseImageOptionsBuilder();
    builder.showImageOnLoading(R.drawable.img_headphone);
    builder.showImageForEmptyUri(R.drawable.img_headphone);
    builder.showImageOnFail(R.drawable.img_headphone);
    return builder.build();
  }

  /**
   * Shared base for both headphone option sets: memory and disk caching, EXIF orientation applied,
   * and ARGB_4444 bitmaps, which use two bytes per pixel.
   */
  private static DisplayImageOptions.Builder createBaseImageOptionsBuilder() {
    DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
    builder.cacheInMemory(true);
    builder.cacheOnDisk(true);
    builder.considerExifParams(true);
    builder.bitmapConfig(Bitmap.Config.ARGB_4444);
    return builder;
  }

  public static DisplayImageOptions getWhiteHeadphoneImageOptions() {
    DisplayImageOptions.Builder builder = createBaseImageOptionsBuilder();
    builder.showImageOnLoading(R.drawable.img_headphone_w);
    builder.showImageForEmptyUri(R.drawable.img_headphone_w);
    builder.showImageOnFail(R.drawable.img_headphone_w);
    return builder.build();
  }

  /**
   * Any failure, such as a missing file, leaves the size at 0, so the caller gets the zero-byte
   * display text instead of an exception.
   */
  public static String getFileSizeText(String filePath) {
    long fileSize = 0;
    try {
      fileSize = FileUtils.sizeOf(new File(filePath));
    } catch (Exception e) {
      Log.e(LOG_TAG, "Error getting size of file " + filePath);
    }
    return FileUtils.byteCountToDisplaySize(fileSize);
  }

  // playbackState: 1 idle, 2 buffering, 3 ready, 4 ended
  public static String getPlayerStateText(Context context, boolean playWhenReady, int playbackState) {
    // A null context or a state outside the four handled ones falls through to the empty string.
    // Only the ready state also checks playWhenReady, to choose between the play and pause labels.
    if (context != null) {
      if (playbackState == Player.STATE_IDLE) {
        return context.getString(R.string.media_player_state_idle);
      } else if (playbackState == Player.STATE_BUFFERING) {
        return context.getString(R.string.media_player_state_buffering);
      } else if (playbackState == Player.STATE_READY) {
        return playWhenReady ? context.getString(R.string.media_player_state_ready_play)
            : context.getString(R.string.media_player_state_ready_pause);
      } else if (playbackState == Player.STATE_ENDED) {
        return context.getString(R.string.media_player_state_ended);
      }
    }
    return "";
  }

  public static String getRecordingsDirectory(Context context) {
    return context.getExternalFilesDir(null).getPath();
  }

  /**
   * Both values are cut to whole seconds before dividing: position 30500 and duration 120000 give
   * 30 / 120 * 100 = 25. A duration under 1000 makes totalSeconds 0, so the double result is NaN
   * or Infinity and the cast returns 0 or Integer.MAX_VALUE.
   */
  public static int getPercentage(long position, long duration) {
    int currentSeconds = (int) (position / 1000);
    int totalSeconds = (int) (duration / 1000);
    double percentage;

    // calculating percentage
    percentage = (((double) currentSeconds) / totalSeconds) * 100;
    return (int) percentage;
  }

  public static Intent createAppShareIntent(Context context) {
    return createStationShareIntent(context, null);
  }

  /**
   * A null station produces the generic app message, and any other station puts its name in the
   * message. Both branches add a store link built from this app's package name.
   */
  public static Intent createStationShareIntent(Context context, Station station) {
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("text/plain");

    if (station != null) {
      String appName = context.getString(R.string.app_name);
      String googlePlayUrl = String.format("https://market.android.com/details?id=%s",
        context.getPackageName());
      intent.putExtra(Intent.EXTRA_TEXT,
        context.getString(R.string.app_sharing_listening_radio_message, station.getName(), appName,
          googlePlayUrl));
    } else {
      String googlePlayUrl = String.format("https://market.android.com/details?id=%s",
        context.getPackageName());
      intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.app_sharing_listening_message,
        context.getString(R.string.app_name), googlePlayUrl));
    }
    return intent;
  }

  /**
   * Returns true only when an active network exists and it is connected or still connecting.
   */
  public static boolean isNetworkAvailable(Context context) {
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
    return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
  }

  /**
   * Splits milliseconds into hours, minutes and seconds and pads each to two digits, leaving out
   * the hour part when it is 0: 3725000 gives 01:02:05 and 65000 gives 01:05.
   */
  public static String formatDuration(long duration) {
    StringBuilder sb = new StringBuilder();

    int hours = (int) (duration / (1000 * 60 * 60));
    int minutes = (int) (duration % (1000 * 60 * 60) / (1000 * 60));
    int seconds = (int) ((duration % (1000 * 60 * 60) % (1000 * 60) / 1000));

    if (hours > 0) {
      sb.append(hours < 10 ? "0" : "").append(hours).append(":");
    }

    sb.append(minutes < 10 ? "0" : "").append(minutes).append(":")
      .append(seconds < 10 ? "0" : "").append(seconds);

    return sb.toString();
  }

  public static void openAppStorePage(Context context) {
    Intent goToMarketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
      String.format("https://market.android.com/details?id=%s", context.getPackageName())));
    context.startActivity(goToMarketIntent);
  }

  public static void sendFeedbackEmail(Context context) {
    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(
      "mailto:feedback@mail.example"));
    intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_feedback_message_subject,
      context.getString(R.string.app_name),
      context.getString(R.string.app_version)));
    intent.putExtra(Intent.EXTRA_TEXT, "");
    context.startActivity(intent);
  }

  /**
   * Turns a 0 to 100 slider position into milliseconds at whole-second resolution: position 25 on
   * a 200500 ms track uses 200 seconds, gives 50.0, then 50000.
   */
  public static int percentToMillis(int progressScollerPos, int trackDurationInMillis) {
    int trackDurationInMillisToSeconds = trackDurationInMillis / 1000;
    return (int) (progressScollerPos / 100.0
      * trackDurationInMillisToSeconds) * 1000;
  }

  public static void shareApp(Context context) {
    shareStation(context, null);
  }

  public static void shareStation(Context context, Station station) {
    context.startActivity(Intent.createChooser(createStationShareIntent(context, station),
      context.getString(R.string.action_share_label)));
  }

  public static void showConnectionError(Context context) {
    Toast.makeText(context, context.getString(R.string.app_connection_error),
      Toast.LENGTH_LONG).show();
  }

}
