/*
 * Plays a radio station stream from a media service: a client binds, gets the instance from
 * LocalBinder, sets a ServiceListener and a Station, then calls play, pause or stop. setStation
 * releases the ExoPlayer and prepares a fresh one paused. play requests audio focus and starts it,
 * while stop abandons focus and rewinds, flagging the source to be rebuilt on the next prepare.
 * Audio focus callbacks pause, stop, duck or resume through the same methods, sharing savedVolume,
 * ducked and resumeOnFocus. A MediaSessionCompat routes media buttons and transport controls, and
 * binding acquires a Wi-Fi lock and goes foreground with a notification showing the station.
 */
package com.eltevio.radio.mobile.android.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ext.rtmp.RtmpDataSourceFactory;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.eltevio.radio.mobile.android.MainApplication;
import com.eltevio.radio.mobile.android.activity.RadioActivity;
import com.eltevio.radio.mobile.android.display.AppUtils;
import com.eltevio.radio.mobile.android.model.Station;
import com.myradio.android.iraq.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.List;

/**
 * Service responsible for the playback, pause, and stop as well as retrieving media information.
 */
public class RadioService extends MediaBrowserServiceCompat implements AudioManager.OnAudioFocusChangeListener, Player.EventListener, MetadataOutput {

	// Shared cookie store, installed as the default CookieHandler
	private static final CookieManager cookieManager = new CookieManager();

	// Indicates if the media is currently playing or not
	private static boolean playing;

	// An ID for the notification (every notification needs an unique one)
	private final int notificationId = 23061983;

	/**
	 * Handed to local clients from onBind so they can call this instance directly.
	 */
	private final IBinder binder = new LocalBinder();

	/**
	 * On Android O and later, onCreate appends the package name to this and registers a channel
	 * under it.
	 */
	private String channelId;
	private String channelName;
	private String userAgent;
	private AudioManager audioManager;
	private MediaSessionCompat mediaSession;
	private Notification notification;
	private PendingIntent contentIntent;
	private ServiceListener listener;
	private MainApplication application;
	private NotificationManager notificationManager;
	// The radioService current player
	private SimpleExoPlayer player;
	/**
	 * True when the player must be given a newly built MediaSource on the next preparePlayer; set
	 * when a player is created, on player errors and on stop.
	 */
	private boolean sourceNeedsUpdate;
	// Station object describing the url of the currently playing radio station
	private Station station;
	private WifiManager wifiManager;
	// The tuning device WIFI LOCK
	private WifiManager.WifiLock wifiLock;
	private DefaultTrackSelector trackSelector;
	// Stream volume saved on focus loss, restored when focus is regained
	private int savedVolume;
	// Set while the volume is ducked, so savedVolume keeps the volume from before the duck
	private boolean ducked;
	// Indicates whether to autostart on the next audio focus gain
	private static boolean resumeOnFocus;

	static {
		// Runs at class load, before onCreate installs this manager as the process-wide default
		// cookie handler.
		cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
	}

	/**
	 * Builds the playback notification.
	 */
	private Notification buildNotification() {
		Log.i("== RadioService ->", "--- buildNotification() => " + toString());

		final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
		builder.setShowWhen(false);
		builder.setOngoing(true);
		builder.setContentIntent(contentIntent);
		builder.setSmallIcon(R.drawable.img_radio_w);

		// With a logo, the returned notification has no large icon yet; when loading completes the
		// listener sets it on the same captured builder, rebuilds and reposts under
		// notificationId, replacing the copy already shown.
		if (station != null && station.getLogo() != null) {
			ImageLoader.getInstance().loadImage(station.getLogo(), AppUtils.getHeadphoneImageOptions(), new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(final String imageUri, final View view, final Bitmap loadedImage) {
					builder.setLargeIcon(loadedImage);
					notification = builder.build();
					notificationManager.notify(notificationId, notification);
				}
			});
		} else {
			// Without a logo, the launcher icon is scaled to the platform large-icon size and the
			// unscaled bitmap is recycled, since only the scaled copy is kept.
			final Bitmap bitmapTmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher);
			final int largeIconWidth = this.getResources().getDimensionPixelSize(androidx.media.R.dimen.notification_large_icon_width);
			final int largeIconHeight = this.getResources().getDimensionPixelSize(androidx.core.R.dimen.notification_large_icon_height);
			final Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmapTmp, largeIconWidth, largeIconHeight, false);
			bitmapTmp.recycle();

			builder.setLargeIcon(scaledBitmap);
		}

		builder.setContentTitle(getString(R.string.app_name));
		builder.setContentText(station != null ? station.getName() : "");

		// Show the notification content on the lock screen
		builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

		return builder.build();
	}

	/**
	 * Build a new MediaSource depending on the stream address.
	 */
	private MediaSource buildMediaSource() {
		// The stream address must not be null.
		final String streamUrl = station.getStreamUrl();
		final Uri uri = Uri.parse(streamUrl);

		if (streamUrl.startsWith("rtmp")) {
			final RtmpDataSourceFactory rtmpDataSourceFactory = new RtmpDataSourceFactory();
			return new ProgressiveMediaSource.Factory(rtmpDataSourceFactory).createMediaSource(uri);
		} else if (streamUrl.contains(".m3u") || streamUrl.contains(".m3u8")) {
			// HLS stream
			final DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(application, userAgent);
			final HlsMediaSource.Factory factory = new HlsMediaSource.Factory(dataSourceFactory);

			// Lets HLS prepare from the playlist without first downloading media chunks.
			factory.setAllowChunklessPreparation(true);
			return factory.createMediaSource(uri);
		} else if (streamUrl.endsWith("ism") || streamUrl.endsWith("isml")) {
			final DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(application, userAgent);
			return new SsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
		} else if (streamUrl.endsWith(".mpd")) {
			final DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(application, userAgent);
			final DashMediaSource.Factory factory = new DashMediaSource.Factory(dataSourceFactory);
			return factory.createMediaSource(uri);
		} else {
			final DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(application, userAgent);
			return new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
		}
	}

	private void preparePlayer(final boolean playWhenReady) {
		// Builds the player lazily with the shared track selector and registers this service for
		// player events and metadata; a new player has no source, so the flag forces one.
		if (player == null) {
			player = new SimpleExoPlayer.Builder(this).setTrackSelector(trackSelector).build();
			player.addListener(this);
			player.addMetadataOutput(this);

			sourceNeedsUpdate = true;
		}

		// Reuses the prepared source otherwise, so pausing and resuming does not rebuild it;
		// building one reads station, which must be set by then.
		if (sourceNeedsUpdate) {
			final MediaSource mediaSource = buildMediaSource();
			player.prepare(mediaSource);
			sourceNeedsUpdate = false;
		}

		// False only pauses; the player and its source stay prepared.
		player.setPlayWhenReady(playWhenReady);
	}

	/**
	 * Release the player.
	 */
	private void releasePlayer() {
		if (player != null) {
			player.release();
			// Cleared so the next preparePlayer builds a new player with a new source.
			player = null;
		}
		playing = false;
	}

	/**
	 * Rebuilds and reposts the notification.
	 */
	private void updateRadioNotification() {
		Log.i("== RadioService ->", "--- updateRadioNotification() => " + toString());

		notification = buildNotification();

		notificationManager.notify(notificationId, notification);
	}

	public boolean abandonAudioFocus() {
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this);
	}

	@Override
	public void onPlayerError(final ExoPlaybackException error) {
		// Flags the source so the next play or pause rebuilds it from the station URL; listener
		// must already be set.
		sourceNeedsUpdate = true;
		listener.onPlayerError(error);
	}

	public boolean isPlaying() {
		// Reports the requested state, so it is true while buffering too.
		return (player != null) && player.getPlayWhenReady();
	}

	@Override
	public void onAudioFocusChange(final int focus) {
		// Focus changes are ignored until a station is set.
		if (station != null) {
			switch (focus) {
				case AudioManager.AUDIOFOCUS_GAIN:
					Log.i("== RadioService ->", "=== onAudioFocusChange() => AUDIOFOCUS_GAIN");
					// Restores the volume saved on a loss or duck; e.g. a duck saves 10 and sets
					// 1, a transient loss keeps 10 because ducked is set, and this gain puts 10
					// back.
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
					ducked = false;
					// Resumes only if playback was running when focus went, clearing the flag
					// first so a later gain does not start it again.
					if (resumeOnFocus) {
						resumeOnFocus = false;
						play();
					}
					break;
				case AudioManager.AUDIOFOCUS_LOSS:
					Log.i("== RadioService ->", "=== onAudioFocusChange() => AUDIOFOCUS_LOSS");
					// The ducked volume is restored before saving so savedVolume keeps the level
					// from before the duck.
					if (ducked) {
						// stop abandons focus, so no gain comes to restore the ducked volume.
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
						ducked = false;
					}
					savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
					// Recorded before stop, which clears playing.
					resumeOnFocus = playing;
					stop();
					break;
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
					Log.i("== RadioService ->", "=== onAudioFocusChange() => AUDIOFOCUS_LOSS_TRANSIENT");
					if (!ducked) {
						savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
					}
					resumeOnFocus = playing;
					pause();
					break;
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
					Log.i("== RadioService ->", "=== onAudioFocusChange() => AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
					if (!ducked) {
						savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
					}
					ducked = true;
					// Ducking lowers the music stream to 1 instead of pausing.
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
					break;
				default:
					break;
			}
		}
	}

	@Nullable
	@Override
	public IBinder onBind(final Intent intent) {
		Log.i("== RadioService ->", "=== onBind() => " + toString());
		// Checked so repeated binds do not acquire the lock more than once.
		if (!wifiLock.isHeld()) {
			wifiLock.acquire();
		}

		final Notification notification = buildNotification();
		// Runs as a foreground service with a freshly built notification while bound.
		startForeground(notificationId, notification);

		return binder;
	}

	@Override
	public void onCreate() {
		Log.i("== RadioService ->", "=== onCreate() => " + toString());
		super.onCreate();

		savedVolume = 0;
		channelId = "NotificationChannel-";
		channelName = "Notifications My Radio Android";

		application = (MainApplication) getApplication();
		userAgent = Util.getUserAgent(application, getPackageName());

		wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
		wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "RadioServicelock");

		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Notification channels exist from Android O; the builder passes channelId on every
		// version.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			channelId = channelId + getApplicationContext().getPackageName();
			channelName = "Notifications " + getString(R.string.app_name);

			NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// Installs the shared cookie manager as the process-wide default only if another handler
		// is in place.
		if (CookieHandler.getDefault() != cookieManager) {
			CookieHandler.setDefault(cookieManager);
		}

		final AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();

		trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);

		mediaSession = new MediaSessionCompat(this, "RadioService");
		mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

		final PlaybackStateCompat.Builder pscb = new PlaybackStateCompat.Builder();
		pscb.setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_STOP);
		mediaSession.setPlaybackState(pscb.build());
		// Transport controls go through the same methods as bound clients, guarded so pause acts
		// only while playing and play only with a station whose stream URL is set and is not
		// already playing.
		mediaSession.setCallback(new MediaSessionCompat.Callback() {
			@Override
			public void onStop() {
				stop();
			}

			@Override
			public void onPause() {
				if (isPlaying()) {
					pause();
				}
			}

			@Override
			public void onPlay() {
				if (station != null && station.getStreamUrl() != null && !isPlaying()) {
					play();
				}
			}
		});

		setSessionToken(mediaSession.getSessionToken());

		final Context context = getApplicationContext();
		final Intent launchIntent = new Intent(context, RadioActivity.class);

		final PendingIntent pendingActivity = PendingIntent.getActivity(context, 99, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		mediaSession.setSessionActivity(pendingActivity);
		mediaSession.setActive(true);

		final Intent clickIntent = new Intent(this, RadioActivity.class);
		clickIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Tapping the notification brings an existing RadioActivity to the top instead of stacking
		// a new one.
		contentIntent = PendingIntent.getActivity(this, 0, clickIntent, 0);
	}

	@Override
	public void onDestroy() {
		Log.i("== RadioService ->", "=== onDestroy() => " + toString());
		// Releases the player, which also clears playing, gives up focus and removes the
		// notification before the base class is destroyed.
		releasePlayer();
		abandonAudioFocus();
		notificationManager.cancel(notificationId);

		super.onDestroy();
	}

	@Nullable
	@Override
	public BrowserRoot onGetRoot(@NonNull final String clientPackageName, final int clientUid, @Nullable final Bundle rootHints) {
		Log.d("== RadioService ->", "onGetRoot: clientPackageName=" + clientPackageName);
		// A null root refuses media browser clients; only bound clients and the media session
		// control playback.
		return null;
	}

	@Override
	public void onLoadChildren(@NonNull final String parentMediaId, @NonNull final Result<List<MediaBrowserCompat.MediaItem>> result) {
		Log.d("== RadioService ->", "OnLoadChildren: parentMediaId=" + parentMediaId);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		Log.i("== RadioService ->", "=== onStartCommand() => " + toString());

		if (intent != null) {
			// action_stop, sent by RadioIntentReceiver, halts playback but keeps the service;
			// action_close stops the service; any other intent is handed to the session as a media
			// button intent.
			if ("action_stop".equals(intent.getAction())) {
				stop();
			} else if ("action_close".equals(intent.getAction())) {
				stopSelf();
			} else {
				MediaButtonReceiver.handleIntent(mediaSession, intent);
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public boolean onUnbind(final Intent intent) {
		Log.i("== RadioService ->", "=== onUnbind() => " + toString());

		// Releases the Wi-Fi lock, deactivates and releases the media session, then stops the
		// service.
		if (wifiLock.isHeld()) {
			wifiLock.release();
		}

		if (mediaSession != null) {
			mediaSession.setActive(false);
			mediaSession.release();
		}

		stopSelf();

		return super.onUnbind(intent);
	}

	/**
	 * Pauses playback of the current selected radio station stream.
	 */
	public void pause() {
		// Goes through preparePlayer, which builds a player and source if none exist, so station
		// must be set.
		preparePlayer(false);
		playing = false;
	}

	/**
	 * Pauses the radio only while it plays, as the media session's pause does; with no station
	 * chosen yet no player is built.
	 */
	public void pauseRadio() {
		if (isPlaying()) {
			pause();
		}
	}

	/**
	 * Starts playback of the current selected radio station stream.
	 */
	public void play() {
		// station must be non-null; focus is requested before starting so this service receives
		// later focus changes.
		if (station.getStreamUrl() != null) {
			requestAudioFocus();
			preparePlayer(true);
			playing = true;
		}
	}

	@Override
	public void onMetadata(final Metadata metadata) {
		listener.onMetadata(metadata);
	}

	public boolean requestAudioFocus() {
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
	}

	/**
	 * Sets the station to play.
	 */
	public void setStation(final Station newStation) {
		// Setting an equal station does nothing; newStation must be non-null.
		if (!newStation.equals(station)) {
			// Stored before the player is rebuilt, since building the source reads station.
			station = newStation;

			releasePlayer();
			// The new station is prepared paused; a caller must still call play.
			preparePlayer(false);

			application.logRadioSelected(newStation);
			// The listener must be set before the first station change.
			listener.onStationChanged(station);
			updateRadioNotification();
		}
	}

	public final void setListener(final ServiceListener listener) {
		this.listener = listener;
	}

	@Override
	public void onPlayerStateChanged(final boolean playWhenReady, final int playbackState) {
		listener.onPlaybackStateChanged(station, playWhenReady, playbackState);
	}

	/**
	 * Stops playback and rewinds the player.
	 */
	public void stop() {
		// Abandoning focus here means no gain follows, so a stopped stream is not resumed by focus
		// changes.
		abandonAudioFocus();
		if (player != null) {
			player.setPlayWhenReady(false);
			player.stop();
			// Keeps the player but rewinds it and flags the source, so the next play prepares the
			// stream from scratch.
			player.seekTo(0L);

			sourceNeedsUpdate = true;
		}
		playing = false;
	}

	/**
	 * Returns the RadioService.
	 */
	public class LocalBinder extends Binder {
		public RadioService getService() {
			return RadioService.this;
		}
	}

	/**
	 * Callbacks from the service to the bound client; every method is called without a null check,
	 * so a listener must be set before playback starts.
	 */
	public interface ServiceListener {
		void onPlayerError(Exception exception);

		void onMetadata(Metadata metadata);

		void onStationChanged(final Station station);

		void onPlaybackStateChanged(final Station station, final boolean playWhenReady, final int playbackState);
	}
}
