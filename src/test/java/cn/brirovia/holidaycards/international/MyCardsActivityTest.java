/*
 * Covers saving and sharing from the editor, and the My Cards grid and viewer that list saved
 * cards. Cards come either from the editor's Send menu (send) or straight from the app's save path
 * (saveCard), which adds a media store image and a row through DBHelper; rows and mediaPath then
 * check that table and the file behind a media Uri. Saved cards are each one colour, OLDER or
 * NEWER, so a pixel read from the grid or the viewer tells which card is shown. Screens are
 * chained with App.follow and App.start, and results started for a pick are handed back by hand
 * with receiveResult.
 */
package cn.brirovia.holidaycards.international;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyCardsActivityTest extends App {
	/**
	 * Single colours of the two saved cards; pixel reads are compared with these.
	 */
	static final int OLDER = 0xFFAA2222;
	static final int NEWER = 0xFF2222AA;

	/** A card with a photo and a greeting, then Send and the given item (0 save, 1 share). */
	static Activity send(int item) throws Exception {
		Activity editor = EditCardsActivityTest.editorWithPhoto();
		EditText text = EditCardsActivityTest.openTextDialog(editor);
		// The greeting makes the first text area non-empty before sending.
		text.setText("Hello");
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		editor.findViewById(R.id.btn_send).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		// Saving can finish after the click returns, so the test waits up to 10 s until the editor
		// fires its next activity; peek leaves that intent for the caller to read.
		assertTrue(App.idleUntil(() -> shadowOf(editor).peekNextStartedActivity() != null, 10000));
		return editor;
	}

	/** A saved card of one colour, written by the app's own save path. */
	static Uri saveCard(Context context, int color, long time) {
		HolidayCardsApplication app = (HolidayCardsApplication) context.getApplicationContext();
		// 480x800, the size the editor's own save also writes.
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		Uri uri = ImageUtil.insertImage(context, bitmap);
		// The row gets newyear05's photo and text areas from the application and the given time;
		// myCardsListsNewestFirst uses times 1000 and 2000 to check the order.
		new DBHelper(context).insert(uri.toString(), "newyear05", app.getPicRect(R.drawable.newyear05),
				app.getTextRect(R.drawable.newyear05), time, context);
		return uri;
	}

	static int rows(Context context) {
		Cursor cursor = new DBHelper(context).query(context);
		// The cursor is closed here, so callers get only the count.
		int rows = cursor.getCount();
		cursor.close();
		return rows;
	}

	static String mediaPath(Context context, Uri uri) {
		// The DATA column gives the media entry's file path; the assertion fails if the Uri has no
		// entry.
		try (Cursor media = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null)) {
			assertTrue(media.moveToFirst());
			return media.getString(0);
		}
	}

	/** Two saved cards, then My Cards from the home screen. */
	static Activity myCards() throws Exception {
		Activity home = App.launch();
		// launch sets up the phone and clears saved files first; both cards are saved before My
		// Cards opens, so its first load can see both.
		saveCard(home, OLDER, 1000);
		saveCard(home, NEWER, 2000);
		home.findViewById(R.id.btn_my_cards).performClick();
		return waitForGrid(App.follow(home), 2);
	}

	static Activity waitForGrid(Activity myCards, int count) throws Exception {
		// Waits up to 10 s, running threads and looper, until the adapter holds count cards.
		assertTrue(App.idleUntil(() -> grid(myCards).getAdapter().getCount() == count, 10000));
		return myCards;
	}

	static GridView grid(Activity myCards) {
		return myCards.findViewById(R.id.gv_mycards);
	}

	static AlertDialog longPress(Activity myCards, int position) {
		// Calls the long-click listener directly with no view; the item menu it opens is read back
		// as the latest alert dialog.
		grid(myCards).getOnItemLongClickListener().onItemLongClick(grid(myCards), null, position, position);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static int shown(Activity viewer) {
		ImageView current = (ImageView) current(viewer);
		// The shown child must be an ImageView with a BitmapDrawable; pixel (10,10) identifies the
		// card.
		return ((BitmapDrawable) current.getDrawable()).getBitmap().getPixel(10, 10);
	}

	/** The card that the viewer's flipper shows now. */
	static View current(Activity viewer) {
		return ((ViewFlipper) viewer.findViewById(R.id.viewFliper)).getCurrentView();
	}

	static void fling(Activity viewer) {
		View current = current(viewer);
		long t = SystemClock.uptimeMillis();
		// A leftward drag of 200 px within 20 ms on the shown card.
		current.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 200, 0));
		current.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 150, 200, 0));
		current.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 50, 200, 0));
	}

	@Test
	public void saveWritesThePngMediaEntryAndRowThenOpensMyCards() throws Exception {
		Activity editor = send(0);
		// Item 0 of Send's menu saves: the toast is save_true and My Cards is started next.
		assertEquals(editor.getString(R.string.save_true), ShadowToast.getTextOfLatestToast());
		Intent next = shadowOf(editor).getNextStartedActivity();
		assertEquals(MyCardsActivity.class.getName(), next.getComponent().getClassName());
		Cursor row = new DBHelper(editor).query(editor);
		assertTrue(row.moveToFirst());
		Uri uri = Uri.parse(row.getString(row.getColumnIndexOrThrow("uri")));
		// The row holds the media Uri and the template name newyear01, the one openEditor(0)
		// chose.
		assertEquals("newyear01", row.getString(row.getColumnIndexOrThrow("template_name")));
		row.close();
		File file = new File(mediaPath(editor, uri));
		// The image file is written to the Photo Cards folder.
		assertEquals("Photo Cards", file.getParentFile().getName());
		Bitmap card = BitmapFactory.decodeFile(file.getPath());
		assertEquals(480, card.getWidth());
		assertEquals(800, card.getHeight());
		Rect area = ((HolidayCardsApplication) editor.getApplication()).getPicRect(R.drawable.newyear01).getRect();
		// The saved image is 480x800 and shows the photo at the centre of newyear01's photo area.
		assertEquals(EditCardsActivityTest.PHOTO, card.getPixel(area.centerX(), area.centerY()));
		// The watermark pixel is also present in the saved file.
		assertEquals(0xFF808080, card.getPixel(479, 799));
		// The My Cards screen that was started lists exactly the one saved card.
		waitForGrid(App.start(next), 1);
	}

	@Test
	public void shareSavesThenOpensTheChooserForThatCard() throws Exception {
		Activity editor = send(1);
		Intent next = shadowOf(editor).getNextStartedActivity();
		// Share saves first, one row, then starts My Cards with the saved Uri as its "uri" extra.
		Uri uri = Uri.parse(next.getStringExtra("uri"));
		assertEquals(1, rows(editor));
		// That screen fires a chooser wrapping an ACTION_SEND whose EXTRA_STREAM is the same Uri.
		Intent chooser = shadowOf(App.start(next)).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(uri, share.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void sendWithoutPhotoAsksFirst() throws Exception {
		Activity editor = EditCardsActivityTest.openEditor(0);
		editor.findViewById(R.id.btn_send).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// Send on a card with no photo asks tip_msg first.
		assertEquals(editor.getString(R.string.tip_msg), shadowOf(ask).getMessage());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		App.idle();
		// Answering yes leads on to the send menu, whose first item is the save string.
		assertEquals(editor.getString(R.string.save), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0]);
	}

	@Test
	public void saveWithoutStorageSaysNoSdcard() throws Exception {
		Activity editor = EditCardsActivityTest.editorWithPhoto();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		editor.findViewById(R.id.btn_send).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// With storage removed, saving toasts no_sdcard.
		assertTrue(App.idleUntil(() -> editor.getString(R.string.no_sdcard).equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertNull(shadowOf(editor).getNextStartedActivity());
		// Nothing is started and no row is written.
		assertEquals(0, rows(editor));
	}

	@Test
	public void leavingWithYesSavesThenGoes() throws Exception {
		Activity editor = EditCardsActivityTest.editorWithPhoto();
		editor.findViewById(R.id.btn_home).performClick();
		// Home on an edited card, answered yes, saves and then goes home.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(App.idleUntil(() -> shadowOf(editor).peekNextStartedActivity() != null, 10000));
		assertEquals(HolidayCardsActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
		assertEquals(1, rows(editor));
		// phone() cleared the Photo Cards folder, so its only file is this save.
		Bitmap card = BitmapFactory.decodeFile(new File("target/sdcard/Photo Cards").listFiles()[0].getPath());
		Rect text = EditCardsActivityTest.card(editor).getTextRect()[0].getRect();
		// The first text area was never filled; every pixel of its rect in the saved file is
		// checked.
		for (int x = text.left; x < text.right; x++)
			for (int y = text.top; y < text.bottom; y++)
				assertNotEquals("no placeholder text in the saved card", 0xFF000000, card.getPixel(x, y));
	}

	@Test
	public void myCardsListsNewestFirst() throws Exception {
		Activity myCards = myCards();
		ImageAdapter adapter = (ImageAdapter) grid(myCards).getAdapter();
		// Index 0 holds the card saved with time 2000, so the list runs newest first.
		assertEquals(NEWER, adapter.getAllPhoto().get(0).getBitmap(myCards).getPixel(50, 50));
		assertEquals(OLDER, adapter.getAllPhoto().get(1).getBitmap(myCards).getPixel(50, 50));
		myCards.findViewById(R.id.btn_home).performClick();
		// btn_home starts the home screen.
		Intent home = shadowOf(myCards).getNextStartedActivity();
		assertEquals(HolidayCardsActivity.class.getName(), home.getComponent().getClassName());
	}

	@Test
	public void pauseEmptiesTheGridAndResumeLoadsEachCardOnce() throws Exception {
		Activity myCards = myCards();
		// After the pause empties the grid and the screen resumes, pauses and resumes at once, the
		// adapter holds 2 cards, not 4: each card is loaded once despite two resumes.
		App.pauseAndComeBackTwice(myCards, grid(myCards));
		assertEquals(2, grid(myCards).getAdapter().getCount());
	}

	@Test
	public void viewerShowsTheCardFlingsThroughAllWrappingAndEdits() throws Exception {
		Activity myCards = myCards();
		grid(myCards).performItemClick(null, 0, 0);
		Activity viewer = App.follow(myCards);
		// Clicking position 0 opens the viewer on the newer card and shows a long_click_two toast.
		assertEquals(viewer.getString(R.string.long_click_two), ShadowToast.getTextOfLatestToast());
		assertEquals(NEWER, shown(viewer));
		fling(viewer);
		assertEquals(OLDER, shown(viewer));
		fling(viewer);
		// The second fling wraps from the older card, the last one, back to the newer.
		assertEquals(NEWER, shown(viewer));

		shadowOf(longPressViewer(viewer)).clickOnItem(0);
		// Item 0 of the viewer's menu edits; the EditCardView found from the viewer then shows the
		// card's template, newyear05.
		assertEquals("newyear05", EditCardsActivityTest.card(viewer).getTemplateName());
	}

	@Test
	public void editReopensTheSavedCard() throws Exception {
		Activity editor = send(0);
		Activity myCards = waitForGrid(App.follow(editor), 1);
		// Item 1 of the grid's long-press menu edits the card.
		shadowOf(longPress(myCards, 0)).clickOnItem(1);
		Activity again = App.follow(myCards);
		EditCardView card = EditCardsActivityTest.card(again);
		assertEquals("newyear01", card.getTemplateName());
		assertTrue(card.isHavePicture());
		assertEquals("Hello", card.getTextRect()[0].getText());
		Rect area = card.getPicRect().getRect();
		// The reopened editor has the saved template, picture, greeting and photo pixels.
		assertEquals(EditCardsActivityTest.PHOTO, card.getBitmap().getPixel(area.centerX(), area.centerY()));
	}

	@Test
	public void shareAndDeleteFromTheList() throws Exception {
		Activity myCards = myCards();
		Uri newer = ((ImageAdapter) grid(myCards).getAdapter()).getAllPhoto().get(0).uri;
		// Item 2 shares the pressed card through a chooser whose wrapped intent streams its Uri.
		shadowOf(longPress(myCards, 0)).clickOnItem(2);
		Intent share = shadowOf(myCards).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(newer, share.getParcelableExtra(Intent.EXTRA_STREAM));

		File file = new File(mediaPath(myCards, newer));
		shadowOf(longPress(myCards, 0)).clickOnItem(3);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(myCards.getString(R.string.tip_delete), shadowOf(ask).getMessage());
		// Item 3 asks tip_delete; yes removes the file, the row and the grid entry.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		App.idle();
		assertEquals(myCards.getString(R.string.delete_true), ShadowToast.getTextOfLatestToast());
		assertFalse(file.exists());
		assertEquals(1, rows(myCards));
		assertEquals(1, grid(myCards).getAdapter().getCount());

		Uri older = ((ImageAdapter) grid(myCards).getAdapter()).getAllPhoto().get(0).uri;
		// The older card's file is removed behind the app's back.
		assertTrue(new File(mediaPath(myCards, older)).delete());
		shadowOf(longPress(myCards, 0)).clickOnItem(3);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		App.idle();
		// Delete then toasts delete_false and keeps the row.
		assertEquals(myCards.getString(R.string.delete_false), ShadowToast.getTextOfLatestToast());
		assertEquals(1, rows(myCards));
	}

	static AlertDialog longPressViewer(Activity viewer) {
		EditCardsActivityTest.touch(current(viewer), MotionEvent.ACTION_DOWN, 100, 100);
		// A second of looper time with the finger down lets the long press fire before the finger
		// lifts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		EditCardsActivityTest.touch(current(viewer), MotionEvent.ACTION_UP, 100, 100);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void viewerLongPressSharesAndDeletesDownToTheLast() throws Exception {
		Activity myCards = myCards();
		grid(myCards).performItemClick(null, 0, 0);
		Activity viewer = App.follow(myCards);
		// In the viewer, item 1 shares through a chooser.
		shadowOf(longPressViewer(viewer)).clickOnItem(1);
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(viewer).getNextStartedActivity().getAction());

		// Item 2 deletes after a yes answer.
		shadowOf(longPressViewer(viewer)).clickOnItem(2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		App.idle();
		assertEquals(viewer.getString(R.string.delete_true), ShadowToast.getTextOfLatestToast());
		assertEquals(1, rows(viewer));
		// Deleting the shown newer card leaves the older one on screen.
		assertEquals(OLDER, shown(viewer));

		shadowOf(longPressViewer(viewer)).clickOnItem(2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		App.idle();
		assertEquals(viewer.getString(R.string.delete_true), ShadowToast.getTextOfLatestToast());
		// Deleting the last card finishes the viewer and empties the table.
		assertTrue(viewer.isFinishing());
		assertEquals(0, rows(viewer));
	}

	@Test
	public void myCardsButtonReturnsAPickToTheEditor() throws Exception {
		Activity editor = EditCardsActivityTest.openEditor(0);
		saveCard(editor, OLDER, 1000);
		// My Cards opened from the editor is started for a result.
		editor.findViewById(R.id.btn_my_cards).performClick();
		Intent pick = shadowOf(editor).getNextStartedActivity();
		Activity myCards = waitForGrid(App.start(pick), 1);
		shadowOf(longPress(myCards, 0)).clickOnItem(1);
		// Edit on this screen finishes it with a result instead of opening a new editor.
		assertTrue(myCards.isFinishing());
		shadowOf(editor).receiveResult(pick, shadowOf(myCards).getResultCode(), shadowOf(myCards).getResultIntent());
		// Once the result is handed back, the editor shows the picked card's template, newyear05.
		assertEquals("newyear05", EditCardsActivityTest.card(editor).getTemplateName());
	}
}
