/*
 * Keeps app-wide puzzle state: onCreate stores the Application in a static field for getApp and
 * loads the first background image, and setCurrentDrawable swaps in one of five images returned by
 * getCurrentDrawable.
 */
package cn.lormetia.puzzles;

import android.app.Application;
import android.graphics.drawable.Drawable;

public class MyApp extends Application {
	Drawable drawable = null;
	
	static MyApp app;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// getApp returns null until this line has run.
		app = this;

		drawable = getResources().getDrawable(R.drawable.backimage1);
	}
	
	public static MyApp getApp() {
		return app;
	}
	
	public void setCurrentDrawable(int index) {
		// Negative indexes become 0 and indexes above 4 wrap modulo 5, so 7 selects the third
		// image.
		if (index < 0) index = 0;
		if (index > 4) index = index % 5;
		
		if (index == 0) {
			drawable = getResources().getDrawable(R.drawable.backimage1);
		} else if (index == 1) {
			drawable = getResources().getDrawable(R.drawable.backimage2);
		} else if (index == 2) {
			drawable = getResources().getDrawable(R.drawable.backimage3);
		} else if (index == 3) {
			drawable = getResources().getDrawable(R.drawable.backimage4);
		} else if (index == 4) {
			drawable = getResources().getDrawable(R.drawable.backimage5);
		}
	}
	
	public Drawable getCurrentDrawable() {
		return drawable;
	}
}
