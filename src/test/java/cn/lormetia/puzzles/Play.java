/*
 * Drives the app by hand rather than asserting anything: it starts MainActivity under the chosen
 * qualifiers, replays taps read from a system property, and writes a PNG of the whole window at
 * the start and after each tap. The board is looked up again before each tap because it may have
 * changed.
 */
package cn.lormetia.puzzles;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: mvn test -Dtest=Play -Dtaps="x,y x,y ..." launches MainActivity, delivers each tap (pixels
 * in the board's view) and saves the screen after each to target/screen-N.png. -Dqualifiers="land" turns the
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Play {
	@Test
	public void play() throws Exception {
		// Qualifiers are set before the activity is built so that its layout and resources follow
		// them.
		RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers", ""));
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		save(activity.getWindow().getDecorView(), 0);
		// With no taps, the split yields one empty string, and the loop condition treats that as
		// the end.
		String[] taps = System.getProperty("taps", "").trim().split("\\s+");
		for (int n = 1; n <= taps.length && !taps[n - 1].isEmpty(); n++) {
			String[] xy = taps[n - 1].split(",");
			// Looked up afresh because a finished game replaces the board with a new view.
			View board = activity.findViewById(R.id.blockView);
			float x = Float.parseFloat(xy[0]), y = Float.parseFloat(xy[1]);
			board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
			// Down and up are both sent, as in a real tap, and then one second of looper time lets
			// delayed work such as starting a new game run.
			board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			save(activity.getWindow().getDecorView(), n);
		}
	}

	private static void save(View view, int n) throws Exception {
		Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shot));
		// The path is relative to the working directory, and the stream throws if the target
		// folder does not exist.
		File file = new File("target/screen-" + n + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved " + file.getAbsolutePath());
	}
}
