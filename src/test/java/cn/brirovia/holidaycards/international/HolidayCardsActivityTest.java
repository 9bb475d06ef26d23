/*
 * Launches the app through the manifest's launcher entry and checks the home screen: the holiday
 * preview, the ad container, the previous and next buttons and the first back press. The holiday
 * shown is told apart by the preview's pixel at (5,5), which reads NEW_YEAR or CHRISTMAS.
 */
package cn.brirovia.holidaycards.international;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HolidayCardsActivityTest extends App {
	private static final int CHRISTMAS = 0xFFC62828;
	private static final int NEW_YEAR = 0xFF1565C0;

	private static int preview(Activity home) {
		// The preview's drawable must be a BitmapDrawable for the pixel to be read.
		ImageView image = home.findViewById(R.id.iv_image);
		return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(5, 5);
	}

	@Test
	public void startShowsNewYearPreviewAndAdArea() throws Exception {
		Activity home = App.launch();
		assertTrue(home instanceof HolidayCardsActivity);
		assertEquals(NEW_YEAR, preview(home));
		// The ad container holds exactly one child after start.
		assertEquals(1, ((ViewGroup) home.findViewById(R.id.adlayout)).getChildCount());
	}

	@Test
	public void previousAndNextSwitchTheHolidayAndWrap() throws Exception {
		Activity home = App.launch();
		home.findViewById(R.id.btn_next).performClick();
		// With two holidays, next goes from new year to Christmas and then wraps back to new year.
		assertEquals(CHRISTMAS, preview(home));
		home.findViewById(R.id.btn_next).performClick();
		assertEquals(NEW_YEAR, preview(home));
		home.findViewById(R.id.btn_pre).performClick();
		home.findViewById(R.id.btn_pre).performClick();
		// Two presses of previous also wrap around and land on new year again.
		assertEquals(NEW_YEAR, preview(home));
	}

	@Test
	public void firstBackAsksForASecond() throws Exception {
		Activity home = App.launch();
		// Only the DOWN event is sent; the first back press toasts click_again.
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(home.getString(R.string.click_again), ShadowToast.getTextOfLatestToast());
	}
}
