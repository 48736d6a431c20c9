/*
 * Each test opens the picture preview on a fresh 200x100 PNG or on a missing file. It then taps
 * the photo view and checks its drawable, the matrix text, toasts and whether the screen finishes.
 * A tap is a down and an up 10 ms apart, after which the main looper's clock is advanced so that
 * delayed gesture handling runs.
 */
package com.solvito.tiku.picture;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvito.ccbp.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreviewPictureActivityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ActivityController<PreviewPictureActivity> controller;
	private PreviewPictureActivity activity;
	private ImageView photo;

	/** Opens the preview of a new 200x100 PNG (or of url) and waits up to 2 s for it to load. */
	private void open(String url) throws Exception {
		if (url == null) {
			// newFile throws on an existing name, so open may create the PNG only once per test.
			File png = tmp.newFile("p.png");
			ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", png);
			url = "file://" + png;
		}
		controller = Robolectric.buildActivity(PreviewPictureActivity.class,
				new Intent().putExtra("previewURL", url)).setup();
		activity = controller.get();
		photo = activity.findViewById(R.id.iv_photo);
		// 200 passes of 10 ms make the 2 s. A picture that never loads leaves the drawable null
		// for the test to check.
		for (int i = 0; i < 200 && photo.getDrawable() == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void tap(float x, float y, long idleMillis) {
		long t = SystemClock.uptimeMillis();
		photo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		photo.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
		// Gesture detection confirms a single tap only after the double-tap timeout, 300 ms by
		// default. So 50 ms keeps a first tap open for a second one, and 1000 ms settles it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(idleMillis));
	}

	private String matrix() {
		return ((TextView) activity.findViewById(R.id.tv_current_matrix)).getText().toString();
	}

	@Test
	public void showsThePicture() throws Exception {
		open(null);
		assertEquals(200, photo.getDrawable().getIntrinsicWidth());
		assertEquals(100, photo.getDrawable().getIntrinsicHeight());
	}

	@Test
	public void doubleTapZoomsAndShowsTheRectangle() throws Exception {
		open(null);
		String fitted = matrix();
		assertTrue(fitted, fitted.startsWith("RectF("));
		// Two taps 50 ms apart form a double tap, which must change the matrix text away from the
		// fitted RectF.
		tap(160, photo.getHeight() / 2f, 50);
		tap(160, photo.getHeight() / 2f, 1000);
		assertNotEquals(fitted, matrix());
	}

	@Test
	public void tapOnThePhotoShowsItsPosition() throws Exception {
		open(null);
		// A point a quarter across and halfway down is expected to reach the toast format as 25
		// and 50.
		tap(photo.getWidth() / 4f, photo.getHeight() / 2f, 1000);
		assertEquals(String.format(PreviewPictureActivity.PHOTO_TAP_TOAST_STRING, 25f, 50f),
				ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void tapBesideThePhotoCloses() throws Exception {
		open(null);
		tap(photo.getWidth() / 2f, 2, 1000);
		assertTrue(activity.isFinishing());
		assertEquals(R.anim.animation, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
		assertEquals(R.anim.animation_right_out, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
	}

	@Test
	public void pictureThatFailsLeavesTheScreenOpen() throws Exception {
		// A missing file never gives a drawable, so open waits its full 2 s.
		open("file://" + tmp.getRoot() + "/none.png");
		assertNull(photo.getDrawable());
		tap(photo.getWidth() / 2f, 2, 1000);
		assertFalse(activity.isFinishing());
		assertNull(ShadowToast.getTextOfLatestToast());
		// Only this test takes the activity through to destroy, so teardown after a failed load is
		// covered here.
		controller.pause().stop().destroy();
	}
}
