/*
 * Drives MainActivity under Robolectric and checks the puzzle through BlockView's private state
 * and its drawn pixels. Each test starts from a freshly set-up activity whose main looper has
 * idled 100 ms. Helpers read BlockView fields by reflection on whichever board the activity shows
 * at that moment, tap by sending one ACTION_DOWN and idling, and capture the board by drawing it
 * into a bitmap. Cells are numbered 0 to 8 row by row on a 3-by-3 grid, and blocks[c] is the tile
 * shown in cell c.
 */
package cn.lormetia.puzzles;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Colours of the centre tile in the first and second pictures, sampled at the middle of the
	 * cell that shows that tile.
	 */
	private static final int RED = Color.rgb(200, 30, 30), BLUE = Color.rgb(30, 60, 200);
	/**
	 * The blocks array of a solved board, where tile i sits in cell i.
	 */
	private static final int[] HOME = {0, 1, 2, 3, 4, 5, 6, 7, 8};
	private ActivityController<MainActivity> controller;

	@Before
	public void start() {
		// setup() runs create, start and resume, and the idle after it lets the board lay out and
		// queue its first refresh message.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		run(100);
	}

	@Test
	public void gameStartsWithShuffledBoardAndGrid() throws Exception {
		assertSame(controller.get().getApplication(), MyApp.getApp());
		int[] b = blocks();
		assertFalse("shuffled", Arrays.equals(b, HOME));
		assertArrayEquals(HOME, sorted(b));
		assertEquals(RED, centreTileColour());
		// the picture's red is 200 or more everywhere; the black grid line darkens it
		assertTrue("grid drawn", Color.red(shot().getPixel(num("xOffset") + num("blockWidth"), num("yOffset") + 10)) < 150);
		assertTrue("refresh loop runs", loopRuns());
	}

	@Test
	public void tapSwapsTileWithTopLeft() throws Exception {
		int[] before = blocks();
		Bitmap shotBefore = shot();
		// Cell 5 is row 1, column 2; a tap on any cell swaps its tile with the one in cell 0, and
		// cell 4 stays put.
		tapCell(5);
		int[] after = blocks();
		assertEquals(before[5], after[0]);
		assertEquals(before[0], after[5]);
		assertEquals(before[4], after[4]);
		assertTrue(cell(shot(), 0).sameAs(cell(shotBefore, 5)));
		assertTrue(cell(shot(), 5).sameAs(cell(shotBefore, 0)));
	}

	@Test
	public void tapBelowBoardSwapsBottomRowTile() throws Exception {
		int[] before = blocks();
		// x falls in column 1 and y lies below the last row, so the tap counts as row 2, which
		// gives cell 7.
		tap(num("xOffset") + num("blockWidth") * 1.5f, board().getHeight() - 5);
		assertEquals(before[7], blocks()[0]);
		assertEquals(before[0], blocks()[7]);
	}

	@Test
	@Config(qualifiers = "land")
	public void tapLeftOfBoardSwapsFirstColumnTile() throws Exception {
		// In landscape, x = 2 lies left of the board, and the tap should still map to column 0.
		assertTrue("margin wider than a tile", num("xOffset") > num("blockWidth"));
		int[] before = blocks();
		tap(2, num("yOffset") + num("blockHeight") * 1.5f);
		assertEquals(before[3], blocks()[0]);
		assertEquals(before[0], blocks()[3]);
	}

	@Test
	public void solvedBoardShowsOverThenNextPictureStarts() throws Exception {
		BlockView oldBoard = board();
		for (int taps = 0; !oldBoard.isSolved(); taps++) {
			assertTrue("solving takes at most 20 taps", taps < 20);
			int[] b = blocks();
			int c = b[0];
			// Tap cell b[0] to send that tile home, or, when tile 0 is already home, pull the
			// first misplaced tile into cell 0; from [2,0,1,...] the taps are cell 2, giving
			// [1,0,2,...], then cell 1.
			for (int i = 1; c == 0 && i < 9; i++) if (b[i] != i) c = i;
			tapCell(c);
		}
		Bitmap over = shot();
		// Once the board is solved, no grid line is drawn and its centre shows the green finish
		// colour.
		assertEquals("grid gone", Color.WHITE, over.getPixel(num("xOffset") + num("blockWidth"), num("yOffset") + 10));
		assertEquals(Color.rgb(0, 160, 80), over.getPixel(over.getWidth() / 2, over.getHeight() / 2));
		// A tap on the solved board must leave the tiles where they are.
		tapCell(4);
		assertArrayEquals(HOME, blocks());
		// The board is not replaced by the 1.5 s mark but is replaced within a further 0.6 s.
		run(1500);
		assertSame(oldBoard, board());
		run(600);
		assertNotSame(oldBoard, board());
		assertFalse(board().isSolved());
		// onGameEnd moves the picture index from 0 to 1, so the second picture is expected.
		assertTrue(shows(R.drawable.backimage2));
		assertEquals(BLUE, centreTileColour());
		assertTrue(loopRuns());
	}

	@Test
	public void pictureIndexFallsBackAndWraps() {
		MyApp app = MyApp.getApp();
		// A negative index falls back to the first picture, 3 gives the fourth, and 7 wraps round
		// to the third.
		app.setCurrentDrawable(-1);
		assertTrue(shows(R.drawable.backimage1));
		app.setCurrentDrawable(3);
		assertTrue(shows(R.drawable.backimage4));
		app.setCurrentDrawable(7);
		assertTrue(shows(R.drawable.backimage3));
	}

	@Test
	public void pauseStopsRefreshLoopAndResumeRestartsIt() throws Exception {
		controller.pause();
		run(100);
		assertFalse(loopRuns());
		controller.resume();
		assertTrue(loopRuns());
	}

	private BlockView board() {
		return controller.get().findViewById(R.id.blockView);
	}

	private static void run(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Reads a private BlockView field from the board on screen now, which is a new view after each
	 * finished game.
	 */
	private Object field(String name) throws Exception {
		Field f = BlockView.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(board());
	}

	private int num(String name) throws Exception {
		return (Integer) field(name);
	}

	private int[] blocks() throws Exception {
		// Cloned so that later taps cannot change a snapshot taken before them.
		return ((int[]) field("blocks")).clone();
	}

	private static int[] sorted(int[] a) {
		int[] s = a.clone();
		Arrays.sort(s);
		return s;
	}

	private boolean loopRuns() throws Exception {
		// The refresh loop counts as running while a message with what 0 is queued on the board's
		// handler.
		return ((Handler) field("mRedrawHandler")).hasMessages(0);
	}

	private boolean shows(int drawable) {
		// Compares the bitmaps pixel by pixel rather than by identity.
		Bitmap current = ((BitmapDrawable) MyApp.getApp().getCurrentDrawable()).getBitmap();
		return current.sameAs(((BitmapDrawable) controller.get().getDrawable(drawable)).getBitmap());
	}

	private void tap(float x, float y) {
		// Only ACTION_DOWN is sent, and the 100 ms idle lets the swap and the redraw run.
		board().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		run(100);
	}

	private void tapCell(int c) throws Exception {
		// Aims at the centre of cell c, in column c % 3 and row c / 3, so cell 5 is hit at xOffset
		// + 2.5 blockWidth, yOffset + 1.5 blockHeight.
		tap(num("xOffset") + (c % 3 + 0.5f) * num("blockWidth"), num("yOffset") + (c / 3 + 0.5f) * num("blockHeight"));
	}

	private Bitmap shot() {
		Bitmap shot = Bitmap.createBitmap(board().getWidth(), board().getHeight(), Bitmap.Config.ARGB_8888);
		board().draw(new Canvas(shot));
		return shot;
	}

	private Bitmap cell(Bitmap shot, int c) throws Exception {
		int w = num("blockWidth"), h = num("blockHeight");
		return Bitmap.createBitmap(shot, num("xOffset") + c % 3 * w, num("yOffset") + c / 3 * h, w, h);
	}

	// the colour in the middle of the cell that holds the picture's centre tile, which the disc fills
	private int centreTileColour() throws Exception {
		Bitmap centre = cell(shot(), Arrays.stream(blocks()).boxed().toList().indexOf(4));
		return centre.getPixel(centre.getWidth() / 2, centre.getHeight() / 2);
	}
}
