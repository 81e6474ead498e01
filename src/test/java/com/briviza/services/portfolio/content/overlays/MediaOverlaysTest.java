package com.briviza.services.portfolio.content.overlays;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.briviza.services.portfolio.MainApplication;
import com.briviza.services.portfolio.R;
import com.briviza.services.portfolio.collectionview.CollectionActivity;
import com.briviza.services.portfolio.content.MediaPlaybackManager;
import com.briviza.services.portfolio.content.delegates.IPlayable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The media overlays of the first page of "overlay-gallery": the inline video plays and pauses from its controls and
 * its fullscreen button opens FullscreenVideoActivity, which hands its position back; an audio overlay plays and
 * pauses on a tap; a background audio overlay keeps BackgroundAudioService's notification once the user leaves the
 * app, and its buttons, a media button and a headset unplug (through MediaPlaybackManager) act on it.
 */
public class MediaOverlaysTest extends OverlayGalleryAppTest {

    private ActivityController<CollectionActivity> _controller;
    private int _startId;

    @Override
    protected ActivityController<CollectionActivity> launch() {
        return _controller = super.launch();
    }

    @Before
    public void mediaFiles() {
        // Media does not play here: Robolectric's player takes every file for a long clip that prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
    }

    @Test
    public void inlineVideoPlaysPausesAndHandsItsPositionToFullscreenAndBack() {
        openGallery();
        final View video = overlay("video1");
        final CustomVideoView player = find(video, CustomVideoView.class);
        final View togglePlay = video.findViewById(R.id.buttonTogglePlay);

        tap(_activity, video);
        surfaceShown(player);
        waitFor("the video playing", () -> player.getState() == CustomVideoView.State.PLAYING);
        tap(_activity, video);
        assertTrue(togglePlay.isShown());
        tap(_activity, togglePlay);
        waitFor("the video paused", () -> player.getState() == CustomVideoView.State.PAUSED);
        tap(_activity, togglePlay);
        waitFor("the video playing again", () -> player.getState() == CustomVideoView.State.PLAYING);

        tap(_activity, video.findViewById(R.id.buttonFullscreen));
        final Intent intent = shadowOf(_activity).getNextStartedActivity();
        assertEquals(FullscreenVideoActivity.class.getName(), intent.getComponent().getClassName());
        final int inlinePosition = player.getProgress();
        _controller.pause();
        final ActivityController<FullscreenVideoActivity> fullscreen = Robolectric.buildActivity(FullscreenVideoActivity.class, intent).setup();
        _controller.stop();
        final CustomVideoView fullscreenPlayer = fullscreen.get().findViewById(R.id.videoView);
        surfaceShown(fullscreenPlayer);
        waitFor("the fullscreen video playing", () -> fullscreenPlayer.getState() == CustomVideoView.State.PLAYING);
        assertTrue(fullscreenPlayer.getProgress() >= inlinePosition);
        idle(500);

        tap(fullscreen.get(), fullscreenPlayer);
        tap(fullscreen.get(), fullscreen.get().findViewById(R.id.buttonTogglePlay));
        waitFor("the fullscreen video paused", () -> fullscreenPlayer.getState() == CustomVideoView.State.PAUSED);
        final int position = fullscreenPlayer.getProgress();
        assertTrue(position + " after " + inlinePosition, position > inlinePosition);
        tap(fullscreen.get(), fullscreen.get().findViewById(R.id.buttonFullscreen));
        assertTrue(fullscreen.get().isFinishing());
        fullscreen.pause();
        _controller.restart().resume();
        fullscreen.stop().destroy();
        idle(100);
        assertEquals(position, player.getProgress());
        assertTrue(player.getState() != CustomVideoView.State.PLAYING);

        // Played again inline, the video stops with the page when the user leaves the app.
        surfaceShown(player);
        tap(_activity, togglePlay);
        waitFor("the video playing inline again", () -> player.getState() == CustomVideoView.State.PLAYING);
        _controller.pause().stop();
        assertTrue(player.getState() != CustomVideoView.State.PLAYING);
    }

    @Test
    public void audioOverlayPlaysAndPausesOnATap() {
        openGallery();
        final View audio = overlay("audio1");
        final MediaPlaybackManager manager = MainApplication.getApplication().getApplicationGraph().get(MediaPlaybackManager.class);
        waitDrawing(_activity, "the play frame", () -> isPlayFrame(centrePixel(audio)));

        tap(_activity, audio);
        final IPlayable playable = waitFor("the audio in focus", manager::getFocusContent).getPlayDelegate();
        assertEquals(IPlayable.PlayState.PLAYING, playable.getPlayState());
        waitDrawing(_activity, "the pause frame", () -> !isPlayFrame(centrePixel(audio)));

        tap(_activity, audio);
        assertEquals(IPlayable.PlayState.PAUSED, playable.getPlayState());
        waitDrawing(_activity, "the play frame again", () -> isPlayFrame(centrePixel(audio)));
    }

    @Test
    public void backgroundAudioKeepsItsNotificationWhoseButtonsMediaButtonsAndUnplugAct() throws Exception {
        openGallery();
        final Context context = MainApplication.getAppContext();
        final MediaPlaybackManager manager = MainApplication.getApplication().getApplicationGraph().get(MediaPlaybackManager.class);
        tap(_activity, overlay("audio2"));
        final IPlayable playable = waitFor("the background audio", manager::getBackgroundAudioPlayable).getPlayDelegate();
        assertEquals(IPlayable.PlayState.PLAYING, playable.getPlayState());
        final ServiceController<BackgroundAudioService> service = runStartedServices(null);

        // The user leaves the app: the audio plays on under its notification.
        _controller.pause().stop();
        runStartedServices(service);
        assertEquals(IPlayable.PlayState.PLAYING, playable.getPlayState());
        View notification = notificationView(context);
        assertEquals("Overlay Gallery", ((TextView) notification.findViewById(R.id.audio_notification_article_title)).getText().toString());

        notification.findViewById(R.id.audio_notification_play_pause).performClick();
        runStartedServices(service);
        assertEquals(IPlayable.PlayState.PAUSED, playable.getPlayState());

        // A media button as the system sends it, then the headset unplugged.
        final Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(new ComponentName(context, MediaPlaybackManager.class));
        broadcast(context, new Intent(button).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        broadcast(context, new Intent(button).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        runStartedServices(service);
        assertEquals(IPlayable.PlayState.PLAYING, playable.getPlayState());
        broadcast(context, new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        runStartedServices(service);
        assertEquals(IPlayable.PlayState.PAUSED, playable.getPlayState());

        notificationView(context).findViewById(R.id.audio_notification_close).performClick();
        runStartedServices(service);
        assertEquals(IPlayable.PlayState.RESET, playable.getPlayState());
        assertNull(manager.getBackgroundAudioPlayable());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    private static boolean isPlayFrame(int pixel) {
        // The play frame is orange, the pause frame dark brown.
        return Color.red(pixel) > 200 && Color.green(pixel) > 80;
    }

    /** A TextureView gets no surface here: its listener is called as the display calls it once the view shows. */
    private void surfaceShown(CustomVideoView player) {
        final TextureView texture = waitFor("the video's texture view", () -> find(player, TextureView.class));
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), player.getWidth(), player.getHeight());
    }

    /** Starts BackgroundAudioService, or runs it, with the intents the app started it with, as the system does. */
    private ServiceController<BackgroundAudioService> runStartedServices(ServiceController<BackgroundAudioService> service) {
        idle(100);
        Intent intent;
        while ((intent = shadowOf(MainApplication.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() == null || !BackgroundAudioService.class.getName().equals(intent.getComponent().getClassName())) {
                continue;
            }
            service = (service == null) ? Robolectric.buildService(BackgroundAudioService.class, intent).create() : service.withIntent(intent);
            service.startCommand(0, ++_startId);
            idle(100);
        }
        return service;
    }

    /**
     * Delivers a broadcast as the system does to the manifest's receiver: to a new instance of the class it names.
     * (Robolectric builds its own instances before the Application starts, where the system builds them after.)
     */
    private static void broadcast(Context context, Intent intent) throws Exception {
        final List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(context, intent);
    }

    /** The shown notification's view, as the status bar builds it. */
    private static View notificationView(Context context) {
        final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final Notification notification = shadowOf(notifications).getNotification(11);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        return notification.contentView.apply(context, new FrameLayout(context));
    }
}
