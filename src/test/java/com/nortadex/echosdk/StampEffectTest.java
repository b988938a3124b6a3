/*
 * Checks the stamp effect on a real activity. With the effect off, a stamp only reaches onStamp.
 * With it on, a StampEffectDialog shows five images, starts the sound player, and places the stamp
 * image at the touch point. Everything is hidden once stopStampingEffect's closing animation ends.
 * Animations are stepped by hand: the choreographer is paused, and play advances the main looper
 * frame by frame.
 */
package com.nortadex.echosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

public class StampEffectTest extends SdkTestCase {

	private static void play(int millis) {
		// Advances in 16 ms frames, close to a 60 Hz display, with millis rounded up to a whole
		// frame, so play(1000) runs 1008 ms.
		for (int time = 0; time < millis; time += 16) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		}
	}

	@Test
	public void stampShowsTheEffectUntilStopped() throws Exception {
		ShadowChoreographer.setPaused(true);
		// Every media source reports a 300 ms duration with no preparation delay, so the sound
		// player can play without a real file.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		registerApp("{}");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		HostStampView view = new HostStampView(activity);
		view.applyStampingEffect(false);
		stamp(view, 12);
		assertEquals(1, view.stamps.size());
		assertNull(ShadowDialog.getLatestDialog());

		view = new HostStampView(activity);
		activity.setContentView(view);
		view.applyStampingEffect(true);
		stamp(view, 12);

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof StampEffectDialog && dialog.isShowing());
		ViewGroup root = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(5, root.getChildCount());
		for (int i = 0; i < 5; i++) {
			BitmapDrawable image = (BitmapDrawable) ((ImageView) root.getChildAt(i)).getDrawable();
			assertNotNull("view " + i, image.getBitmap());
		}
		Field sound = StampEffectDialog.class.getDeclaredField("soundPlayer");
		sound.setAccessible(true);
		assertTrue(((MediaPlayer) sound.get(null)).isPlaying());

		View stampImage = root.getChildAt(4);
		// Centred on the stamp, (150, 200) px, as an offset from the display's centre (320 x 470 px).
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) stampImage.getLayoutParams();
		// The pentagon of pointers is symmetric about (150, 200), so the stamp image is centred
		// there, with 1 px tolerance for float rounding.
		assertEquals(150 - 160, params.leftMargin, 1);
		assertEquals(200 - 235, params.topMargin, 1);
		assertEquals(View.INVISIBLE, stampImage.getVisibility());
		play(400);
		assertEquals("shown once the rings are in", View.VISIBLE, stampImage.getVisibility());

		List<Boolean> showingWhenFinished = new ArrayList<>();
		// The callback records whether the dialog still shows when it runs. Nothing has run after
		// 1008 ms, but it has after 1408 ms, with the dialog already closed.
		view.stopStampingEffect(() -> showingWhenFinished.add(dialog.isShowing()));
		play(1000);
		assertTrue(showingWhenFinished.isEmpty());
		play(400);
		assertEquals(List.of(false), showingWhenFinished);
		for (int i = 0; i < 5; i++) {
			assertEquals("view " + i, View.GONE, root.getChildAt(i).getVisibility());
		}
	}
}
