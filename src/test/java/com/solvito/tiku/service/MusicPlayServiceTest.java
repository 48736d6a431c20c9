/*
 * Drives the music service through broadcasts over Robolectric's shadow media player, collecting
 * every state, progress and buffering broadcast in got. Tests send PLAY and control actions and
 * move the main looper's clock with idle. They check both the service's own MediaPlayer, read by
 * reflection, and the last broadcast of each action.
 */
package com.solvito.tiku.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayServiceTest {

	private static final String A = "com.solvito.ccbp.tiku.action.";
	/**
	 * Both paths are only keys for the shadow player's media info; no file or server is touched.
	 */
	private static final String LOCAL = "/sdcard/a.mp3";
	private static final String STREAM = "http://localhost/a.mp3";

	private final Context app = RuntimeEnvironment.getApplication();
	private final List<Intent> got = new ArrayList<Intent>();
	private ServiceController<MusicPlayService> controller;
	private MediaPlayer player;

	@Before
	public void create() {
		// MediaInfo takes a duration and a preparation delay in ms. The local file lasts 5 s and
		// is ready at once; the stream lasts 10 s and needs 100 ms.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LOCAL), new MediaInfo(5000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new MediaInfo(10000, 100));
		IntentFilter filter = new IntentFilter(A + "PLAY_STATE");
		filter.addAction(A + "PLAY_UPDATE_PROGRESS");
		filter.addAction(A + "CURRENT_MUSIC_CHANGED");
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got.add(intent);
			}
		}, filter);
		controller = Robolectric.buildService(MusicPlayService.class).create();
		// The service's player is taken by field name, so renaming that field breaks every test
		// here.
		player = ReflectionHelpers.getField(controller.get(), "player");
	}

	@After
	public void destroy() {
		if (controller != null) controller.destroy();
	}

	private void send(Intent intent) {
		app.sendBroadcast(intent);
		idle(0);
	}

	private void send(String action) {
		send(new Intent(A + action));
	}

	private void play(String path) {
		send(new Intent(A + "PLAY").putExtra("newmediapath", path));
	}

	private void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private Intent last(String action) {
		idle(0);
		Intent last = null;
		for (Intent i : got) if (i.getAction().equals(A + action)) last = i;
		return last;
	}

	private void buffered(int percent) {
		// The listener the service set is read from MediaPlayer's private field and called as if
		// the stream had buffered that percent.
		MediaPlayer.OnBufferingUpdateListener l = ReflectionHelpers.getField(player, "mOnBufferingUpdateListener");
		l.onBufferingUpdate(player, percent);
	}

	@Test
	public void playsALocalFile() {
		play(LOCAL);
		assertTrue(player.isPlaying());
		assertEquals(1, last("PLAY_STATE").getIntExtra("playState", 0));
		assertEquals(5000, last("PLAY_STATE").getIntExtra("playduration", 0));
	}

	@Test
	public void playsAStreamOncePreparedAndReportsBuffering() {
		play(STREAM);
		// The stream's 100 ms preparation delay keeps it from playing until the clock moves 100
		// ms.
		assertFalse(player.isPlaying());
		idle(100);
		assertTrue(player.isPlaying());
		assertEquals(10000, last("PLAY_STATE").getIntExtra("playduration", 0));
		buffered(40);
		assertEquals(40, last("CURRENT_MUSIC_CHANGED").getIntExtra("secondaryProgress", 0));
	}

	@Test
	public void reportsProgressWhilePlayingOnly() throws InterruptedException {
		play(LOCAL);
		// Reports need real time as well as the shadow clock. The clock sets the position to 1500,
		// and the 1.2 s sleep lets the next report carry it.
		idle(1500);
		Thread.sleep(1200);
		assertEquals(1500, last("PLAY_UPDATE_PROGRESS").getIntExtra("currentProgress", 0));
		send("PAUSE");
		// The first wait after pause lets a report already under way arrive; the count must then
		// stay put over a further 1.2 s.
		Thread.sleep(1200);
		idle(0);
		int before = got.size();
		Thread.sleep(1200);
		idle(0);
		assertEquals(before, got.size());
	}

	@Test
	public void pauseThenPlayResumes() {
		play(LOCAL);
		idle(1000);
		send("PAUSE");
		assertFalse(player.isPlaying());
		idle(1000);
		send(new Intent(A + "PLAY").putExtra("newmedia", false));
		assertTrue(player.isPlaying());
		// The second idle ran while paused, so the position stayed at 1000.
		assertEquals(1000, player.getCurrentPosition());
	}

	@Test
	public void stopStops() {
		play(LOCAL);
		send("STOP");
		assertEquals(State.STOPPED, shadowOf(player).getState());
	}

	@Test
	public void seeksInsideTheBufferedPartOnlyAndResumes() {
		play(STREAM);
		idle(100);
		// Half of the 10000 ms stream is buffered, so 3000 lies inside the buffered 5000 and 6000
		// beyond it.
		buffered(50);
		send(new Intent(A + "SEEKTO").putExtra("currentProgress", 3000));
		assertEquals(3000, player.getCurrentPosition());
		send(new Intent(A + "SEEKTO").putExtra("currentProgress", 6000));
		assertEquals(3000, player.getCurrentPosition());
		send("PAUSE");
		send(new Intent(A + "SEEKTO").putExtra("currentProgress", 2000));
		assertEquals(2000, player.getCurrentPosition());
		assertTrue(player.isPlaying());
	}

	@Test
	public void playFromAnalysisStartsAtItsStart() {
		// fromanaly starts at playstartmills, here 2000, and its state broadcast carries no
		// playduration.
		send(new Intent(A + "PLAY").putExtra("newmediapath", LOCAL).putExtra("fromanaly", true)
				.putExtra("playduration", 3000).putExtra("playstartmills", 2000));
		assertEquals(2000, player.getCurrentPosition());
		assertEquals(1, last("PLAY_STATE").getIntExtra("playState", 0));
		assertFalse(last("PLAY_STATE").hasExtra("playduration"));
	}

	@Test
	public void endOrErrorReportsState4() {
		play(LOCAL);
		// Idling through the whole 5000 ms completes playback, which must report playState 4; an
		// error on a fresh play reports the same.
		idle(5000);
		assertEquals(4, last("PLAY_STATE").getIntExtra("playState", 0));
		play(LOCAL);
		shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertEquals(4, last("PLAY_STATE").getIntExtra("playState", 0));
	}

	@Test
	public void emptyPathLeavesThePlayerIdle() {
		play("");
		assertEquals(State.IDLE, shadowOf(player).getState());
		assertTrue(got.isEmpty());
	}

	@Test
	public void stopServiceStopsItAndDestroyEndsTheThread() throws InterruptedException {
		play(LOCAL);
		Thread.sleep(200);
		send("PLAY_STOP_SERVICE");
		// Under Robolectric, stopSelf only marks the service, so destroy is driven by hand below.
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		Thread worker = ReflectionHelpers.getField(controller.get(), "workThread");
		controller.destroy();
		controller = null;
		// Allows up to 3 s for the thread to end; the released player then shows END.
		worker.join(3000);
		assertFalse(worker.isAlive());
		assertEquals(State.END, shadowOf(player).getState());
	}
}
