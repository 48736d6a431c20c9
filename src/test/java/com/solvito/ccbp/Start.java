/*
 * Each of the picture, audio and vod system properties turns on one part. The picture preview
 * opens and prints its size and matrix text, and the music and download services are started by
 * broadcast. One receiver prints what the services send back and sets the two flags. The main
 * looper then idles until every requested part has reported, and the services are destroyed.
 */
package com.solvito.ccbp;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.gensee.download.VodDownLoadStatus;
import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.live.vod.VodDownEntity;
import com.solvito.tiku.picture.PreviewPictureActivity;
import com.solvito.tiku.service.LiveDownloadService;
import com.solvito.tiku.service.MusicPlayService;

import java.io.File;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts the app in Robolectric, its host here, doing the host's part and that of the screens
 * outside this project. The README gives the command; a missing argument skips its part.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	/**
	 * Set only by the receiver, never cleared, and polled by the final wait.
	 */
	private boolean playing, downloaded;

	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		String picture = System.getProperty("picture"), audio = System.getProperty("audio"),
				vod = System.getProperty("vod");
		if (picture != null) {
			PreviewPictureActivity screen = Robolectric.buildActivity(PreviewPictureActivity.class,
					new Intent().putExtra("previewURL", picture)).setup().get();
			ImageView photo = screen.findViewById(R.id.iv_photo);
			// Loading is asynchronous, so the looper is idled until a drawable is set; the check
			// below tells a finished load from a timeout.
			idle(() -> photo.getDrawable() != null);
			if (photo.getDrawable() == null) System.out.println("picture: not loaded");
			else System.out.println("picture: " + photo.getDrawable().getIntrinsicWidth() + "x"
					+ photo.getDrawable().getIntrinsicHeight() + ", tv_current_matrix: "
					+ ((TextView) screen.findViewById(R.id.tv_current_matrix)).getText());
		}
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "action.PLAY_STATE", "action.PLAY_UPDATE_PROGRESS",
				"action.CURRENT_MUSIC_CHANGED", "live.vod.notifyWTKlist" })
			filter.addAction("com.solvito.ccbp.tiku." + action);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Bundle extras = intent.getExtras();
				String text = intent.getAction() + ":";
				for (String key : extras.keySet()) if (!key.equals("vodentity")) text += " " + key + "=" + extras.get(key);
				System.out.println(text);
				// A missing playState reads as 0, so any nonzero state sets the flag, even the 4
				// that MusicPlayServiceTest expects at end or error.
				playing |= extras.getInt("playState") != 0;
				if (extras.containsKey("vodentity")) for (Object o : (Iterable<?>) extras.get("vodentity")) {
					VodDownEntity e = (VodDownEntity) o;
					System.out.println("  " + e.getDownloadId + " status " + e.getnStatus + " "
							+ e.getnPercent + "% of " + e.getnLength);
					// Only the requested id counts, at FINISH or any later state. With states
					// numbered in declaration order, FINISH is 4, so STOP (5) and FAILED (6) also
					// end the wait.
					downloaded |= e.getDownloadId.equals(vod) && e.getnStatus >= VodDownLoadStatus.FINISH.getStatus();
				}
			}
		}, filter);
		ServiceController<MusicPlayService> player = null;
		ServiceController<LiveDownloadService> downloader = null;
		if (audio != null) {
			// The shadow player needs each source's duration registered first, in ms. It is frames
			// * 1000 / frame rate, so 441000 frames at 44100 per second give 10000; 0 is the
			// preparation delay.
			AudioFileFormat format = AudioSystem.getAudioFileFormat(new File(audio));
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new ShadowMediaPlayer.MediaInfo(
					(int) (format.getFrameLength() * 1000 / format.getFormat().getFrameRate()), 0));
			player = Robolectric.buildService(MusicPlayService.class).create();
			app.sendBroadcast(new Intent("com.solvito.ccbp.tiku.action.PLAY").putExtra("newmediapath", audio));
		}
		if (vod != null) {
			// DatabaseUtil only updates rows, so the id is inserted first with an empty status;
			// insert or ignore keeps a row left by an earlier run.
			new DatabaseUtil(app).getWritableDatabase().execSQL(
					"insert or ignore into livevod (vodId, status) values (?, '')", new Object[] { vod });
			downloader = Robolectric.buildService(LiveDownloadService.class).create();
			app.sendBroadcast(new Intent("com.solvito.ccbp.tiku.live.vod.add").putExtra("vodId", vod));
		}
		idle(() -> (audio == null || playing) && (vod == null || downloaded));
		if (player != null) player.destroy();
		if (downloader != null) downloader.destroy();
	}

	/** Runs the main looper until done, for 30 s at the most. */
	private static void idle(BooleanSupplier done) throws InterruptedException {
		// Each pass sleeps 10 ms, so 3000 passes make the 30 s. A timeout returns silently and
		// leaves the check to the caller.
		for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
