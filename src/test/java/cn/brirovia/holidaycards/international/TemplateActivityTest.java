/*
 * Robolectric tests for the template screen: each one reaches it from the home activity through
 * openTemplates, which waits until the grid has loaded. It then taps a grid item, a menu item or a
 * dialog button and checks the intent the screen starts next or the preference it writes.
 */
package cn.brirovia.holidaycards.international;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TemplateActivityTest extends App {

	/** Home, then a tap on the preview. */
	static Activity openTemplates(boolean christmas) throws Exception {
		Activity home = App.launch();
		// Tapping btn_next before the preview moves home to the Christmas holiday, whose grid must
		// reach 12 templates, against 10 for the other holiday.
		if (christmas)
			home.findViewById(R.id.btn_next).performClick();
		home.findViewById(R.id.iv_image).performClick();
		final Activity templates = App.follow(home);
		final int count = christmas ? 12 : 10;
		// The grid fills after the screen opens, so this waits, with a limit of 10000, until the
		// adapter count matches; checking at once could see fewer items.
		assertTrue(App.idleUntil(() -> grid(templates).getAdapter().getCount() == count, 10000));
		return templates;
	}

	static GridView grid(Activity templates) {
		return templates.findViewById(R.id.gv_template);
	}

	@Test
	public void gridShowsTheCurrentHolidaysTemplates() throws Exception {
		Activity templates = openTemplates(true);
		ImageAdapter adapter = (ImageAdapter) grid(templates).getAdapter();
		assertEquals(R.drawable.christmas01, adapter.getAllPhoto().get(0).id);
		// Index 11 is the twelfth and last Christmas template, and its bitmap must be 100 pixels
		// wide.
		assertEquals(100, adapter.getAllPhoto().get(11).getBitmap(templates).getWidth());
		templates.findViewById(R.id.btn_home).performClick();
		Intent home = shadowOf(templates).getNextStartedActivity();
		assertEquals(HolidayCardsActivity.class.getName(), home.getComponent().getClassName());
		// Equality with the flag itself fails if any other flag is added to the home intent.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags());
	}

	@Test
	public void pickOpensTheEditorOnThatTemplate() throws Exception {
		Activity templates = openTemplates(false);
		// Position 2 is the third template, so on this grid the editor must receive newyear03.
		grid(templates).performItemClick(null, 2, 2);
		Intent editor = shadowOf(templates).getNextStartedActivity();
		assertEquals(EditCardsActivity.class.getName(), editor.getComponent().getClassName());
		// Class.toString() gives "class " followed by the full class name, and that string must be
		// passed as the type extra.
		assertEquals(TemplateActivity.class.toString(), editor.getStringExtra("type"));
		assertEquals(R.drawable.newyear03, editor.getIntExtra("id", -1));
	}

	@Test
	public void pauseEmptiesTheGridAndResumeLoadsEachTemplateOnce() throws Exception {
		Activity templates = openTemplates(false);
		App.pauseAndComeBackTwice(templates, grid(templates));
		// After two pauses and returns the count must still be 10, not 20 or 30, so each resume
		// replaces the templates rather than appending them.
		assertEquals(10, grid(templates).getAdapter().getCount());
	}

	@Test
	public void remindsToPickAfterFifteenSeconds() throws Exception {
		Activity templates = openTemplates(false);
		// The limit of 20000 leaves room beyond the fifteen-second reminder.
		assertTrue(App.idleUntil(() -> templates.getString(R.string.select_template)
				.equals(ShadowToast.getTextOfLatestToast()), 20000));
	}

	@Test
	public void settingsCheckboxWritesShowWatermark() throws Exception {
		Activity templates = openTemplates(false);
		shadowOf(templates).clickMenuItem(R.id.menu_setting);
		PreferenceActivity setting = (PreferenceActivity) App.follow(templates);
		ListView list = setting.getListView();
		// Position 0 is the watermark checkbox, and the first click turns it off.
		list.performItemClick(null, 0, 0);
		Context app = setting.getApplicationContext();
		// Each read's default is the opposite of the expected value, so the assertion passes only
		// if the click actually stored the value.
		assertFalse(app.getSharedPreferences("holidaycards", 0).getBoolean("show_watermark", true));
		list.performItemClick(null, 0, 0);
		assertTrue(app.getSharedPreferences("holidaycards", 0).getBoolean("show_watermark", false));
	}

	@Test
	public void feedbackSendsAnEmailWithDeviceDetails() throws Exception {
		Activity templates = openTemplates(false);
		shadowOf(templates).clickMenuItem(R.id.menu_feedback);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the button's work run before the started intent is read.
		App.idle();
		Intent mail = shadowOf(templates).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		assertEquals("Photo Cards", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith(templates.getString(R.string.feedback_declaration)));
	}

	@Test
	public void moreOpensTheMarketSearch() throws Exception {
		Activity templates = openTemplates(false);
		shadowOf(templates).clickMenuItem(R.id.menu_more);
		Intent market = shadowOf(templates).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://search?q=pub:\"Example Apps\"", market.getDataString());
	}
}
