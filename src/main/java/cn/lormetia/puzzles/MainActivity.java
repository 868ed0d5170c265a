package cn.lormetia.puzzles;

import android.app.Activity;
import android.os.Bundle;

public class MainActivity extends Activity implements BlockView.GameListener {
	private BlockView blockView = null;
	
	// index of the current picture, handed to MyApp.setCurrentDrawable, which wraps it
	private int pictureIndex = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showBoard();
	}
	
	// A board reads its picture only when it is first laid out, so every game gets a new one.
	private void showBoard() {
		setContentView(R.layout.main);
		blockView = findViewById(R.id.blockView);
		blockView.setListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		blockView.setUpdateRunningAfterInited(true);
	}
	
	@Override
	protected void onPause() {
		blockView.setUpdateRunningAfterInited(false);
		super.onPause();
	}
	
	@Override
	public void onGameEnd() {
		blockView.setUpdateRunningAfterInited(false);
		MyApp.getApp().setCurrentDrawable(++pictureIndex);
		showBoard();
		blockView.setUpdateRunningAfterInited(true);
	}
}
