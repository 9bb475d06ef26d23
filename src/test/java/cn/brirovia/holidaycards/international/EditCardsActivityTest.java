/*
 * Drives the card editor through taps, swipes, dialogs and activity results, and checks what each
 * does to the shown card, its photo matrix, its text areas and the application's edited flag.
 * Every test reaches the editor from the launcher through openEditor, so App's phone setup and its
 * bookkeeping of running activities apply throughout. The helpers map template coordinates to view
 * coordinates (tap), build touch events (touch, swipe, twoFingers) and feed a written PNG back as
 * a gallery or camera answer (photoFile, photoSource, pickPhoto). Photo pixels are recognised on
 * the rendered card by the single fill colour PHOTO.
 */
package cn.brirovia.holidaycards.international;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditCardsActivityTest extends App {
	/**
	 * Fill colour of the test photo; a pixel of this value on the rendered card shows that the
	 * photo was drawn there.
	 */
	static final int PHOTO = 0xFF20A040;

	/** Home, the template grid, then a pick of the given new-year template. */
	static Activity openEditor(int position) throws Exception {
		Activity templates = TemplateActivityTest.openTemplates(false);
		// The click passes no view and uses the position as the id as well.
		TemplateActivityTest.grid(templates).performItemClick(null, position, position);
		// follow pauses the template screen and starts the editor from the last intent that screen
		// fired.
		return App.follow(templates);
	}

	static EditCardView card(Activity editor) {
		return editor.findViewById(R.id.editcardview);
	}

	/**
	 * Single-pointer event whose down time and event time are both now; it goes straight to the
	 * view, not through the window.
	 */
	static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** A tap on a point of the template, mapped to the view as CardTemplate fits it. */
	static void tap(EditCardView view, int x, int y) {
		Bitmap card = view.getBitmap();
		// Uniform fit scale, the smaller of the two ratios, so the whole template fits and is
		// centred. Example: a 300x400 view over a 480x800 card gives min(0.625, 0.5) = 0.5.
		float scale = Math.min((float) view.getWidth() / card.getWidth(), (float) view.getHeight() / card.getHeight());
		// A template point is scaled about the template's centre and moved to the view's centre;
		// in the example above, template (0,0) maps to (-240 * 0.5 + 150, -400 * 0.5 + 200) = (30,
		// 0).
		float viewX = (x - card.getWidth() / 2f) * scale + view.getWidth() / 2f;
		float viewY = (y - card.getHeight() / 2f) * scale + view.getHeight() / 2f;
		// DOWN and UP at the same point with no move in between reads as a tap; two of these in
		// quick succession make the double tap used in doubleTapTogglesTheToolbar.
		touch(view, MotionEvent.ACTION_DOWN, viewX, viewY);
		touch(view, MotionEvent.ACTION_UP, viewX, viewY);
	}

	static void swipe(EditCardView view, float dx) {
		// A one-finger horizontal drag starting at view point (150,150); without a photo it
		// changes the template, and with one it moves the photo.
		touch(view, MotionEvent.ACTION_DOWN, 150, 150);
		touch(view, MotionEvent.ACTION_MOVE, 150 + dx, 150);
		touch(view, MotionEvent.ACTION_UP, 150 + dx, 150);
	}

	static Uri photoFile() throws Exception {
		// A photo of one colour, so any pixel of the card that it covers reads PHOTO, however the
		// editor scales it.
		Bitmap photo = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
		photo.eraseColor(PHOTO);
		// Written to a temp PNG so that the editor loads it through a file Uri, as it would an
		// answer from the gallery or camera; PNG is lossless, so the colour survives the round
		// trip.
		File file = File.createTempFile("photo", ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return Uri.fromFile(file);
	}

	/** Taps the photo area and picks a source (0 gallery, 1 camera); returns what that fired. */
	static Intent photoSource(Activity editor, int item) throws Exception {
		// The photo area's rect is in template coordinates, which tap maps onto the view.
		Rect area = card(editor).getPicRect().getRect();
		tap(card(editor), area.centerX(), area.centerY());
		// Runs the looper and waits up to 3 s until the source dialog exists.
		assertTrue(App.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 3000));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		// The intent fired by the chosen item, returned so callers can check its action and answer
		// it.
		return shadowOf(editor).getNextStartedActivity();
	}

	/** Picks Gallery and returns the given image as the gallery's answer. */
	static void pickPhoto(Activity editor, Uri image) throws Exception {
		Intent gallery = photoSource(editor, 0);
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		// receiveResult delivers the answer paired with the intent that was started, as
		// onActivityResult would get it; a null image gives an answer with no data.
		shadowOf(editor).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(image));
		// Lets work posted to the main looper finish before callers inspect the card.
		App.idle();
	}

	static Activity editorWithPhoto() throws Exception {
		Activity editor = openEditor(0);
		pickPhoto(editor, photoFile());
		return editor;
	}

	@Test
	public void swipeStepsThroughTheTemplates() throws Exception {
		Activity editor = openEditor(0);
		// Opening the editor shows a toast asking for a picture.
		assertEquals(editor.getString(R.string.click_select_picture), ShadowToast.getTextOfLatestToast());
		// From newyear01, a drag of +60 wraps back to the last template, newyear10.
		swipe(card(editor), 60);
		assertEquals("newyear10", card(editor).getTemplateName());
		swipe(card(editor), -60);
		swipe(card(editor), -60);
		// Two drags of -60 go forward, to newyear01 and then to newyear02.
		assertEquals("newyear02", card(editor).getTemplateName());
	}

	/** On a screen wider than the template, taps still find the photo and text areas. */
	@Test
	@Config(qualifiers = "w800dp-h600dp")
	public void pickedImageFillsThePhotoArea() throws Exception {
		// An 800x600 dp screen gives the view a different shape from the template, so tap's
		// centring offset is not zero, and the taps land in the photo area only if the editor maps
		// touches the same way.
		Activity editor = editorWithPhoto();
		assertTrue(card(editor).isHavePicture());
		// layout2 becomes VISIBLE once a picture is loaded.
		assertEquals(View.VISIBLE, editor.findViewById(R.id.layout2).getVisibility());
		Rect area = card(editor).getPicRect().getRect();
		assertEquals(PHOTO, card(editor).getBitmap().getPixel(area.centerX(), area.centerY()));
		// A pixel just inside the bottom-left corner must be photo as well as the centre, so the
		// photo covers the whole area and not only part of it.
		assertEquals(PHOTO, card(editor).getBitmap().getPixel(area.left + 2, area.bottom - 2));
	}

	@Test
	public void noImageBackSaysGetImageError() throws Exception {
		Activity editor = openEditor(0);
		// A gallery answer with no data leaves the card without a picture.
		pickPhoto(editor, null);
		assertFalse(card(editor).isHavePicture());
		assertEquals(editor.getString(R.string.get_image_error), ShadowToast.getTextOfLatestToast());
	}

	static EditText openTextDialog(Activity editor) throws Exception {
		// The first text area; its rect is in template coordinates.
		Rect area = card(editor).getTextRect()[0].getRect();
		tap(card(editor), area.centerX(), area.centerY());
		// Waits for the editor's own TextDialog, so an earlier dialog can't satisfy the wait.
		assertTrue(App.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof EditCardsActivity.TextDialog, 3000));
		return ShadowDialog.getLatestDialog().findViewById(R.id.et_text);
	}

	@Test
	@Config(qualifiers = "w800dp-h600dp")
	public void textDialogPutsTheTextOnTheCard() throws Exception {
		Activity editor = openEditor(0);
		EditText text = openTextDialog(editor);
		text.setText("Happy\n\nnew year");
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		TextRect rect = card(editor).getTextRect()[0];
		// Newlines are dropped from the entered text: "Happy\n\nnew year" becomes "Happynew year".
		assertEquals("Happynew year", rect.getText());
		// The colour is kept as the colour resource id, not as a resolved ARGB value.
		assertEquals(R.color.black, rect.getColor());
		// Confirming the text marks the card as edited in the application.
		assertTrue(((HolidayCardsApplication) editor.getApplication()).isEdited());
	}

	@Test
	public void textThatDoesNotFitIsRefused() throws Exception {
		Activity editor = openEditor(0);
		EditText text = openTextDialog(editor);
		text.setText("");
		// Reset first so an earlier toast can't end the loop at once; then one W at a time is
		// typed at the cursor, at most 300, until a toast appears.
		ShadowToast.reset();
		for (int i = 0; i < 300 && ShadowToast.getTextOfLatestToast() == null; i++)
			text.getText().insert(text.getSelectionStart(), "W");
		// The overflow is reported as text_error.
		assertEquals(editor.getString(R.string.text_error), ShadowToast.getTextOfLatestToast());
		int kept = text.length();
		// The character that would overflow is refused, so the kept length stays under the 300
		// tries; more than 10 Ws must fit.
		assertTrue(kept > 10 && kept < 300);
		text.getText().insert(text.getSelectionStart(), "W");
		// Once full, each further W is refused and the length stays the same.
		assertEquals(kept, text.length());
	}

	/**
	 * The nine matrix values, so undo can be compared with a tolerance rather than by exact Matrix
	 * equality.
	 */
	static float[] photoMatrix(Activity editor) {
		float[] values = new float[9];
		card(editor).getPicRect().getMatrix().getValues(values);
		return values;
	}

	@Test
	public void photoToolsChangeThePhotoOrAskForOne() throws Exception {
		Activity editor = openEditor(0);
		editor.findViewById(R.id.btn_large).performClick();
		// Without a photo, the enlarge button only toasts please_add_photo.
		assertEquals(editor.getString(R.string.please_add_photo), ShadowToast.getTextOfLatestToast());
		pickPhoto(editor, photoFile());
		// A copy taken before the click, so later changes to the editor's matrix can't alter the
		// expected value.
		Matrix before = new Matrix(card(editor).getPicRect().getMatrix());
		editor.findViewById(R.id.btn_large).performClick();
		Matrix expected = new Matrix(before);
		Rect area = card(editor).getPicRect().getRect();
		// One press of btn_large is a 1.1x scale about the photo area's centre; a point 50 px
		// right of the centre ends 55 px right of it.
		expected.postScale(1.1f, 1.1f, area.centerX(), area.centerY());
		assertEquals(expected, card(editor).getPicRect().getMatrix());
		editor.findViewById(R.id.btn_left_rotate).performClick();
		// btn_left_rotate then adds a -30 degree rotation about the same centre, after the scale.
		expected.postRotate(-30, area.centerX(), area.centerY());
		assertEquals(expected, card(editor).getPicRect().getMatrix());
	}

	static MotionEvent twoFingers(int action, float x0, float x1) {
		MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		// Pointer ids are 0 and 1; both fingers sit at y 150, so only their x positions differ.
		ids[1].id = 1;
		at[0].x = x0;
		at[1].x = x1;
		at[0].y = at[1].y = 150;
		long now = SystemClock.uptimeMillis();
		// After the two pointers come metaState 0, buttonState 0, x and y precision 1, deviceId 0,
		// edgeFlags 0, source 0 and flags 0.
		return MotionEvent.obtain(now, now, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void dragMovesAndPinchScalesThePhotoInsteadOfSwiping() throws Exception {
		Activity editor = editorWithPhoto();
		EditCardView view = card(editor);
		Matrix expected = new Matrix(view.getPicRect().getMatrix());
		// With a photo loaded, the drag moves the photo by (40,0) instead of changing the
		// template, which stays newyear01.
		swipe(view, 40);
		expected.postTranslate(40, 0);
		assertEquals("newyear01", view.getTemplateName());
		assertEquals(expected, view.getPicRect().getMatrix());
		touch(view, MotionEvent.ACTION_DOWN, 100, 150);
		// The second finger comes down at x 200 while the first is at 100; the pointer index 1 is
		// encoded into the action with ACTION_POINTER_INDEX_SHIFT.
		view.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200));
		view.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 50, 250));
		// The gap grows from 100 to 200 with the midpoint staying at (150,150), so the photo
		// scales by 200 / 100 = 2 about that point.
		expected.postScale(2, 2, 150, 150);
		assertEquals(expected, view.getPicRect().getMatrix());
	}

	@Test
	public void undoStepsBackThroughTheEdits() throws Exception {
		Activity editor = editorWithPhoto();
		float[] photo = photoMatrix(editor);
		editor.findViewById(R.id.btn_right_rotate).performClick();
		float[] rotated = photoMatrix(editor);
		editor.findViewById(R.id.btn_small).performClick();
		// Each goback undoes one edit, newest first: the shrink, then the rotation, then the photo
		// pick itself.
		editor.findViewById(R.id.btn_goback).performClick();
		assertArrayEquals(rotated, photoMatrix(editor), 0.001f);
		editor.findViewById(R.id.btn_goback).performClick();
		assertArrayEquals(photo, photoMatrix(editor), 0.001f);
		editor.findViewById(R.id.btn_goback).performClick();
		assertFalse(card(editor).isHavePicture());
		// Undoing the pick removes the picture and hides layout2 again.
		assertEquals(View.GONE, editor.findViewById(R.id.layout2).getVisibility());
	}

	@Test
	public void doubleTapTogglesTheToolbar() throws Exception {
		Activity editor = openEditor(0);
		View toolbar = editor.findViewById(R.id.layout1);
		// Two taps at template point (5,5) make a double tap that hides layout1; the second pair
		// shows it again.
		tap(card(editor), 5, 5);
		tap(card(editor), 5, 5);
		// The visibility change is waited for, up to 3 s, while the looper runs.
		assertTrue(App.idleUntil(() -> toolbar.getVisibility() == View.GONE, 3000));
		tap(card(editor), 5, 5);
		tap(card(editor), 5, 5);
		assertTrue(App.idleUntil(() -> toolbar.getVisibility() == View.VISIBLE, 3000));
	}

	@Test
	public void leavingAnEditedCardAsksFirst() throws Exception {
		Activity editor = editorWithPhoto();
		// Back is a DOWN and UP pair; on an edited card it asks tips_not_saved instead of
		// finishing.
		editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(editor.getString(R.string.tips_not_saved), shadowOf(ask).getMessage());
		assertFalse(editor.isFinishing());
		// Cancelling keeps the editor open; btn_home then asks the same question.
		ask.cancel();
		editor.findViewById(R.id.btn_home).performClick();
		ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(editor.getString(R.string.tips_not_saved), shadowOf(ask).getMessage());
		// The negative button leaves without saving: the home screen is started and the edited
		// flag is cleared.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		App.idle();
		Intent home = shadowOf(editor).getNextStartedActivity();
		assertEquals(HolidayCardsActivity.class.getName(), home.getComponent().getClassName());
		assertFalse(((HolidayCardsApplication) editor.getApplication()).isEdited());
	}

	@Test
	public void templatesButtonReturnsAPickToTheEditor() throws Exception {
		Activity editor = openEditor(0);
		// Templates opened from the editor are started for a result.
		editor.findViewById(R.id.btn_template).performClick();
		Intent pick = shadowOf(editor).getNextStartedActivity();
		Activity templates = App.start(pick);
		// Runs threads and looper for up to 10 s until the grid's adapter holds all 10 templates.
		assertTrue(App.idleUntil(() -> TemplateActivityTest.grid(templates).getAdapter().getCount() == 10, 10000));
		TemplateActivityTest.grid(templates).performItemClick(null, 3, 3);
		// A pick made from this screen finishes it with a result instead of opening a new editor;
		// the result is handed back to the editor by hand.
		assertTrue(templates.isFinishing());
		shadowOf(editor).receiveResult(pick, shadowOf(templates).getResultCode(), shadowOf(templates).getResultIntent());
		// Position 3 is the fourth template, newyear04.
		assertEquals("newyear04", card(editor).getTemplateName());
	}

	@Test
	public void cameraPhotoFillsTheAreaAndNeedsStorage() throws Exception {
		Activity editor = openEditor(0);
		Intent camera = photoSource(editor, 1);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera intent carries an EXTRA_OUTPUT file Uri; the test plays the camera by moving
		// a PNG to that path.
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertTrue(new File(photoFile().getPath()).renameTo(new File(output.getPath())));
		// RESULT_OK with no data, so the editor has to read the photo from the output path.
		shadowOf(editor).receiveResult(camera, Activity.RESULT_OK, null);
		Rect area = card(editor).getPicRect().getRect();
		assertEquals(PHOTO, card(editor).getBitmap().getPixel(area.centerX(), area.centerY()));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// With storage removed, choosing camera again from the still-open source dialog only
		// toasts no_sdcard.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(editor.getString(R.string.no_sdcard), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void watermarkOnlyWhileOn() throws Exception {
		Activity editor = openEditor(0);
		Bitmap card = card(editor).getBitmap();
		// While the watermark is shown, the bottom-right pixel of the card reads 0xFF808080.
		assertEquals(0xFF808080, card.getPixel(card.getWidth() - 1, card.getHeight() - 1));
		// show_watermark in the holidaycards preferences is switched off; the card read again no
		// longer has that pixel.
		editor.getSharedPreferences("holidaycards", 0).edit().putBoolean("show_watermark", false).commit();
		card = card(editor).getBitmap();
		assertNotEquals(0xFF808080, card.getPixel(card.getWidth() - 1, card.getHeight() - 1));
	}
}
