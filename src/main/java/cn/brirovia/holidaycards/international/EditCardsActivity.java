/*
 * Lets the user build a holiday card from a template, a picture and text fields, and also acts as
 * a swipe viewer for cards already saved. The "type" and "opeType" intent extras pick the start
 * mode: the viewer, reopening a saved card for editing, or a fresh card on a chosen template.
 * Saving renders EditCardView's bitmap through ImageUtil on a worker thread, stores its template
 * and layout rectangles through DBHelper, and reports the outcome to a main-thread Handler as
 * toasts. An undo/state list and an "edited" flag live in HolidayCardsApplication; they are
 * cleared before leaving the editor, and the flag decides whether an unsaved-changes dialog comes
 * first.
 */
package cn.brirovia.holidaycards.international;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;

/**
 * Implements three listener roles: EditCardView's callbacks for taps on text and picture
 * rectangles and double taps, the editor buttons' clicks, and the gestures that drive the
 * saved-card viewer.
 */
public class EditCardsActivity extends Activity implements
		EditCardView.RectClickListener, View.OnClickListener,
		GestureDetector.OnGestureListener {
	/**
	 * Message codes that insertImage posts from a worker thread; handleMessage turns each into a
	 * toast on the main thread.
	 */
	private static final int RESULT_TRUE = 100;
	private static final int RESULT_FALSE = 101;
	private static final int RESULT_NO_SDCARD = 102;
	/**
	 * 从媒体中取图片
	 */
	private static final int GET_PICTURE_FROM_MEDIA = 0;
	/**
	 * 从相机中拍取图片
	 */
	private static final int GET_PICTURE_FROM_CAMERA = 1;
	/**
	 * 从模版化中返回图片
	 */
	private static final int GET_TEMPLATE = 2;
	/**
	 * 从我的刻卡中返回数据
	 */
	private static final int GET_MYCARDS = 3;
	/**
	 * 相机返回图像
	 */
	private Uri cameraImageUri;
	/**
	 * 卡片编辑区 View
	 */
	private EditCardView ecv;
	/**
	 * Editor layout, inflated once in onCreate; setContentView switches between it and viewView
	 * depending on the mode.
	 */
	private View view;
	/**
	 * layout1 is shown or hidden by a double tap on the card; layout2 is made visible once a
	 * picture is placed and hidden again when undo leaves the card without one.
	 */
	private LinearLayout layout1, layout2;
	/**
	 * 撤销
	 */
	private Button goback;
	/**
	 * 下一步
	 */
	private Button send;
	/**
	 * 模板化
	 */
	private Button template;
	private Button home;
	private Button myCards;
	private ImageButton large;
	private ImageButton small;
	private ImageButton leftRotate;
	private ImageButton rightRotate;
	/**
	 * The text dialog currently open, created anew for every text-rectangle tap; onPause dismisses
	 * it if it is showing.
	 */
	private TextDialog td;
	/**
	 * 查看图片界面
	 */
	private View viewView;
	/**
	 * Its visibility doubles as the mode flag: VISIBLE means viewer mode, and onKeyDown and
	 * onPrepareOptionsMenu branch on it.
	 */
	private ViewFlipper viewFlipper;
	/**
	 * The flipper's two pages alternate: a fling loads the next bitmap into whichever page is off
	 * screen, then flips to it.
	 */
	private ImageView one, two;
	/**
	 * Every query through this helper closes the database in a finally block after use.
	 */
	private DBHelper dbHelper;
	/**
	 * Set by getViewUriById; it is null when no row matches the id or the query fails.
	 */
	private Uri viewUri = null;
	/**
	 * Uris of all saved cards in database query order; viewUriIndex is the position of the card on
	 * screen and is shared by fling, long press, delete and getViewBitmap.
	 */
	private ArrayList<Uri> viewUriList = new ArrayList<Uri>();
	private int viewUriIndex;
	/**
	 * Fed by the touch listeners of both viewer images and delivers to this activity's
	 * OnGestureListener methods.
	 */
	private GestureDetector mGestureDetector;
	/**
	 * Both list dialogs are built on first use and then reused.
	 */
	private AlertDialog imageDialog;
	private AlertDialog sendDialog;
	/**
	 * Evaluated once, when the class loads; camera shots are written into this folder under
	 * millisecond timestamp names.
	 */
	private static final File CAMERA_IMAGE_DIR = new File(Environment
			.getExternalStorageDirectory() + "/TempPhoto");

	/**
	 * Holds the bitmap currently displayed in the viewer; each getViewBitmap call releases it and
	 * replaces it.
	 */
	private SoftReference<Bitmap> tempView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs first so that undo history and the edited flag from an earlier editing session do
		// not carry into this one.
		clearState();
		dbHelper = new DBHelper(this);
		mGestureDetector = new GestureDetector(this);
		view = LayoutInflater.from(this).inflate(R.layout.edit_cards, null);
		ecv = (EditCardView) view.findViewById(R.id.editcardview);
		goback = (Button) view.findViewById(R.id.btn_goback);
		send = (Button) view.findViewById(R.id.btn_send);
		layout1 = (LinearLayout) view.findViewById(R.id.layout1);
		layout2 = (LinearLayout) view.findViewById(R.id.layout2);
		template = (Button) view.findViewById(R.id.btn_template);
		home = (Button) view.findViewById(R.id.btn_home);
		myCards = (Button) view.findViewById(R.id.btn_my_cards);
		large = (ImageButton) view.findViewById(R.id.btn_large);
		small = (ImageButton) view.findViewById(R.id.btn_small);
		leftRotate = (ImageButton) view.findViewById(R.id.btn_left_rotate);
		rightRotate = (ImageButton) view.findViewById(R.id.btn_right_rotate);
		goback.setOnClickListener(this);
		template.setOnClickListener(this);
		home.setOnClickListener(this);
		myCards.setOnClickListener(this);
		send.setOnClickListener(this);
		large.setOnClickListener(this);
		small.setOnClickListener(this);
		leftRotate.setOnClickListener(this);
		rightRotate.setOnClickListener(this);
		// Registers this activity so that taps on the card's rectangles and double taps reach
		// textRectClicked, picRectClicked and doubleClicked.
		ecv.setRcl(this);

		viewView = LayoutInflater.from(this).inflate(R.layout.view_cards, null);
		viewFlipper = (ViewFlipper) viewView.findViewById(R.id.viewFliper);
		one = (ImageView) viewView.findViewById(R.id.iv_one);
		two = (ImageView) viewView.findViewById(R.id.iv_two);
		// Both pages share one detector, so gestures work whichever page is currently displayed.
		one.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mGestureDetector.onTouchEvent(event);
			}
		});
		two.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mGestureDetector.onTouchEvent(event);
			}
		});

		// The sender identifies itself by Class.toString(), which takes the form "class " plus the
		// full class name, so the value must be produced the same way.
		String type = getIntent().getStringExtra("type");
		// Defaults to -1 when the extra is absent.
		int id = getIntent().getIntExtra("id", -1);
		if (MyCardsActivity.class.toString().equals(type)) {
			// opeType 0 opens the viewer at card id; 1 reopens that card in the editor; any other
			// value does nothing here.
			if (getIntent().getIntExtra("opeType", -1) == 0) {
				initViewData(id);
			} else if (getIntent().getIntExtra("opeType", -1) == 1) {
				editOldCard(getViewUriById(id));
			}
		} else if (TemplateActivity.class.toString().equals(type)) {
			setContentView(view);
			// Here id is a template id, not a card id, and the template may still be changed
			// because canChangeTemplate is set to true.
			ecv.setCt(id);
			ecv.setCanChangeTemplate(true);
			Toast.makeText(this,
					getResources().getString(R.string.click_select_picture),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Restores a saved card into the editor. It looks up the row for the uri, resolves the stored
	 * template name to a drawable id, deserializes the text rectangles and the picture rectangle,
	 * and passes all of them to ecv.setCt. Any exception is logged, and the editor is left as it
	 * was.
	 */
	private void initCardTemplate(Uri u) {
		Cursor cursor = null;
		try {
			cursor = dbHelper.queryByUri(EditCardsActivity.this, u.toString());
			if (cursor != null && cursor.moveToFirst()) {
				String templateName = cursor.getString(cursor
						.getColumnIndexOrThrow("template_name"));
				// These blobs hold the serialized TextRect[] and PictureRect that insertImage
				// writes through dbHelper.insert, so the types on both sides must match.
				TextRect[] textRect = (TextRect[]) DBHelper.bytesToObject(cursor
						.getBlob(cursor.getColumnIndexOrThrow("textrect")));
				PictureRect picRect = (PictureRect) DBHelper.bytesToObject(cursor
						.getBlob(cursor.getColumnIndexOrThrow("picrect")));
				// getIdentifier returns 0 when no drawable has that name.
				ecv.setCt(getResources().getIdentifier(templateName,
						"drawable", getPackageName()), textRect, picRect, true);
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			// Closing the database in finally keeps it from staying open when deserialization
			// throws.
			dbHelper.closeDB();
		}
	}

	/**
	 * Switches to the viewer and loads the uris of all saved cards. It then finds the requested
	 * card's position in that list and draws it on the page currently shown.
	 */
	private void initViewData(int id) {
		setContentView(viewView);
		viewFlipper.setVisibility(View.VISIBLE);
		// Called only for its side effect of setting viewUri; the return value is not needed.
		getViewUriById(id);
		// Cleared before refilling, because onActivityResult can call this again for the same
		// activity and the list would otherwise hold duplicates.
		viewUriList.clear();
			Cursor cursor = null;
			try {
				cursor = dbHelper.query(EditCardsActivity.this);
				while (cursor != null && cursor.moveToNext()) {
					viewUriList.add(Uri.parse(cursor.getString(cursor
							.getColumnIndexOrThrow("uri"))));
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				dbHelper.closeDB();
			}
		if (viewUri != null) {
			// Uri equality compares the string forms, so this matches the uri read from the same
			// table.
			viewUriIndex = viewUriList.indexOf(viewUri);
			// The bitmap goes into whichever ImageView the flipper is displaying now, so it shows
			// without a flip.
			if (viewFlipper.getCurrentView().getId() == R.id.iv_one) {
				one.setImageBitmap(getViewBitmap());
			} else {
				two.setImageBitmap(getViewBitmap());
			}
		}
		Toast.makeText(EditCardsActivity.this, R.string.long_click_two,
				Toast.LENGTH_SHORT).show();
	}

	private Uri getViewUriById(int id) {
		// Reset first so that a missing row or a failed query returns null rather than the
		// previous card's uri.
		viewUri = null;
		Cursor cursor = null;
		try {
			cursor = dbHelper.queryById(EditCardsActivity.this, id);
			if (cursor != null && cursor.moveToFirst()) {
				viewUri = Uri.parse(cursor.getString(cursor
						.getColumnIndexOrThrow("uri")));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			dbHelper.closeDB();
		}
		return viewUri;
	}

	/**
	 * EditCardView passes the tapped rectangle's bounds and its current size, color, text and
	 * centering; the dialog starts from these values and writes the result back through
	 * ecv.invalidateText when OK is pressed.
	 */
	@Override
	public void textRectClicked(Rect maxRect, int size, int color, String text,
			boolean isCenter) {
		td = new TextDialog(this, maxRect, size, color, text, isCenter);
		td.show();
	}

	@Override
	public void picRectClicked() {
		if (imageDialog == null) {
			imageDialog = new AlertDialog.Builder(EditCardsActivity.this)
					.setTitle(getResources().getString(R.string.select_picture))
					.setItems(R.array.image_item,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The item positions of R.array.image_item must line up with
									// these constants: 0 opens the gallery and 1 opens the camera.
									if (which == GET_PICTURE_FROM_MEDIA) {
										openMedia();
									} else if (which == GET_PICTURE_FROM_CAMERA) {
										openCamera();
									}
								}
							}).create();
		}
		imageDialog.show();
	}

	@Override
	public void doubleClicked() {
		// isShown is also false when an ancestor of layout1 is hidden; in that case this branch
		// makes layout1 visible.
		if (layout1.isShown()) {
			layout1.setVisibility(View.GONE);
		} else {
			layout1.setVisibility(View.VISIBLE);
		}
	}

	private void openMedia() {
		Intent intent = new Intent();

		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(intent, GET_PICTURE_FROM_MEDIA);
	}

	private void openCamera() {
		String status = Environment.getExternalStorageState();
		// Reset so that a failed attempt cannot leave an earlier shot's uri for onActivityResult
		// to use.
		cameraImageUri = null;
		File newImage;
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			if (!CAMERA_IMAGE_DIR.exists()) {
				CAMERA_IMAGE_DIR.mkdirs();
			}
			// The millisecond timestamp gives each shot its own file name.
			String newImageName = System.currentTimeMillis() + ".png";
			newImage = new File(CAMERA_IMAGE_DIR, newImageName);

			if (!newImage.exists()) {
				try {
					newImage.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			cameraImageUri = Uri.fromFile(newImage);
			// With EXTRA_OUTPUT set, the camera writes to this file and no uri can be relied on in
			// the result intent, so onActivityResult uses the cameraImageUri field instead of
			// data.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
			startActivityForResult(intent, GET_PICTURE_FROM_CAMERA);
		} else {
			Toast.makeText(this, getText(R.string.no_sdcard), Toast.LENGTH_SHORT)
					.show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == GET_PICTURE_FROM_MEDIA) {
				invalidateBitmap(data.getData());
			} else if (requestCode == GET_PICTURE_FROM_CAMERA) {
				invalidateBitmap(cameraImageUri);
			} else if (requestCode == GET_TEMPLATE) {
				// -1 means the template picker sent no id, and the user is shown an error instead.
				int id = data.getIntExtra("id", -1);
				if (id != -1) {
					ecv.setCt(id);
					ecv.setCanChangeTemplate(true);
					if (!ecv.isHavePicture()) {
						Toast.makeText(
								this,
								getResources().getString(
										R.string.click_select_picture),
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(
							this,
							getResources().getString(R.string.get_image_error),
							Toast.LENGTH_SHORT).show();
				}
			} else if (requestCode == GET_MYCARDS) {
				((HolidayCardsApplication) getApplication()).getStateList()
						.clear();
				// opeType has the same meaning here as in onCreate: 0 opens the viewer and 1 opens
				// the editor.
				int id = data.getIntExtra("id", -1);
				if (data.getIntExtra("opeType", -1) == 0) {
					initViewData(id);
				} else if (data.getIntExtra("opeType", -1) == 1) {
					editOldCard(getViewUriById(id));
				}
			}
		} else if (requestCode == GET_TEMPLATE || requestCode == GET_MYCARDS) {
			if (ecv.getCt() == null) {
				finish();
			} else {
				if (!ecv.isHavePicture()) {
					Toast.makeText(
							this,
							getResources().getString(
									R.string.click_select_picture),
							Toast.LENGTH_LONG).show();
				}
				// goTemplate and goMyCards emptied the state list before leaving, so the current
				// card is recorded again here.
				ecv.addState();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Switches to the editor and restores the saved card at uri. layout2 is shown only if the card
	 * has a picture; otherwise the user is prompted to pick one.
	 */
	private void editOldCard(Uri uri) {
		setContentView(view);
		initCardTemplate(uri);
		if (ecv.isHavePicture()) {
			layout2.setVisibility(View.VISIBLE);
		} else {
			Toast.makeText(
					this,
					getResources().getString(R.string.click_select_picture),
					Toast.LENGTH_LONG).show();
		}
		// Hiding the flipper moves onKeyDown and onPrepareOptionsMenu into editor behaviour.
		viewFlipper.setVisibility(View.GONE);
	}

	private void invalidateBitmap(Uri uri) {
		// A null uri, for example when the gallery returned no data, produces an error toast and
		// leaves the card unchanged.
		if (uri != null) {
			ecv.invalidateBitmap(uri);
			layout2.setVisibility(View.VISIBLE);
		} else {
			Toast.makeText(this,
					getResources().getString(R.string.get_image_error),
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (td != null && td.isShowing()) {
			td.dismiss();
		}
		if (imageDialog != null && !imageDialog.isShowing()) {
			imageDialog.dismiss();
		}
		if (sendDialog != null && !sendDialog.isShowing()) {
			sendDialog.dismiss();
		}
		// Locks template changes and releases EditCardView's resources whenever the activity
		// leaves the foreground.
		ecv.setCanChangeTemplate(false);
		ecv.releaseRes();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_goback) {
			// Undo can remove the picture, and in that case the picture controls in layout2 are
			// hidden.
			ecv.revocation();
			if (!ecv.isHavePicture()) {
				layout2.setVisibility(View.GONE);
			}
		} else if (v.getId() == R.id.btn_send) {
			// Without a picture the user is asked first; OK continues with send() anyway and
			// Cancel does nothing.
			if (!ecv.isHavePicture()) {
				AlertDialog dialog = new AlertDialog.Builder(this)
						.setTitle(getResources().getString(R.string.tips))
						.setMessage(
								getResources().getString(R.string.tip_msg))
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										send();
									}
								})
						.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).create();
				dialog.show();
			} else {
				send();
			}
		} else if (v.getId() == R.id.btn_template) {
			// Each navigation button asks about saving first when the application's edited flag is
			// set; isSavedDialog receives the button id so it can continue to the same destination
			// afterwards.
			if (isEdited()) {
				isSavedDialog(R.id.btn_template);
			} else {
				goTemplate();
			}
		} else if (v.getId() == R.id.btn_home) {
			if (isEdited()) {
				isSavedDialog(R.id.btn_home);
			} else {
				goHome();
			}
		} else if (v.getId() == R.id.btn_my_cards) {
			if (isEdited()) {
				isSavedDialog(R.id.btn_my_cards);
			} else {
				goMyCards();
			}
		} else if (v.getId() == R.id.btn_left_rotate) {
			// The rotation steps and zoom factors are fixed per press: -30 or 30 for rotation, and
			// 1.1 or 0.9 for scaling.
			ecv.rotate(-30);
		} else if (v.getId() == R.id.btn_right_rotate) {
			ecv.rotate(30);
		} else if (v.getId() == R.id.btn_large) {
			ecv.scale(1.1f);
		} else if (v.getId() == R.id.btn_small) {
			ecv.scale(0.9f);
		}
	}

	private void send() {
		if (sendDialog == null) {
			sendDialog = new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.select))
					.setItems(R.array.send_item,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Positions in R.array.send_item must match: 0 saves and 1
									// shares.
									switch (which) {
									case 0:
										save();
										break;
									case 1:
										share();
										break;
									}
								}
							}).create();
		}
		sendDialog.show();
	}

	/**
	 * The latest progress dialog; showProgress replaces it on each call, and the worker threads
	 * dismiss it when they finish.
	 */
	private ProgressDialog pDialog;

	/**
	 * Renders and stores the card on a background thread. On success it opens MyCardsActivity with
	 * CLEAR_TOP and finishes this activity; on failure it stays, and the handler shows the error.
	 */
	private void save() {
		showProgress();
		// Called on the main thread before the worker starts, so that ecv is prepared before
		// insertImage reads its bitmap.
		ecv.startSaving();
		new Thread() {

			@Override
			public void run() {
				Uri uri = insertImage();
				if (pDialog != null) {
					pDialog.dismiss();
				}
				// The helper reports a missing storage card by returning the uri ImageUtil.NO_SDCARD
				// rather than null. The handler has already shown that message.
				if (uri != null && !uri.toString().equals(ImageUtil.NO_SDCARD)) {
					Intent i = new Intent(EditCardsActivity.this,
							MyCardsActivity.class);
					i.putExtra("name", HolidayCardsActivity.class.toString());
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					finish();
				}
			}
		}.start();
	}

	/**
	 * The dialog cannot be cancelled, so the user cannot act on the screen while a save is
	 * running.
	 */
	private void showProgress() {
		pDialog = new ProgressDialog(EditCardsActivity.this);
		pDialog.setTitle(getResources().getString(R.string.tips));
		pDialog.setMessage(getResources().getString(R.string.please_wait));
		pDialog.setCancelable(false);
		pDialog.show();
	}

	/**
	 * Identical to save except that the saved card's uri is also passed to MyCardsActivity as the
	 * "uri" extra.
	 */
	private void share() {
		showProgress();
		ecv.startSaving();
		new Thread() {

			@Override
			public void run() {
				Uri uri = insertImage();
				if (pDialog != null) {
					pDialog.dismiss();
				}
				if (uri != null && !uri.toString().equals(ImageUtil.NO_SDCARD)) {
					Intent i = new Intent(EditCardsActivity.this,
							MyCardsActivity.class);
					i.putExtra("name", HolidayCardsActivity.class.toString());
					i.putExtra("uri", uri.toString());
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					finish();
				}
			}
		}.start();
	}

	/**
	 * Has three outcomes. A null uri posts RESULT_FALSE, and the NO_SDCARD marker posts
	 * RESULT_NO_SDCARD. Otherwise a row with the uri, template name, rectangles and current time
	 * is inserted, and RESULT_TRUE is posted unless the insert returns -1. The uri is returned
	 * whatever the database result, so callers check only the image outcome.
	 */
	private Uri insertImage() {
		Uri uri = ImageUtil.insertImage(this, ecv.getBitmap());
		if (uri == null) {
			System.out.println("uri is null");
			// This runs on a worker thread, so results go through the handler; its toasts appear
			// on the main thread.
			handler.sendEmptyMessage(RESULT_FALSE);
		} else {
			if (uri.toString().equals(ImageUtil.NO_SDCARD)) {
				handler.sendEmptyMessage(RESULT_NO_SDCARD);
			} else {
				long row = dbHelper.insert(uri.toString(),
						ecv.getTemplateName(), ecv.getPicRect(),
						ecv.getTextRect(), System.currentTimeMillis(),
						EditCardsActivity.this);
				if (row != -1) {
					handler.sendEmptyMessage(RESULT_TRUE);
				} else {
					System.out.println("dbHelper false");
					handler.sendEmptyMessage(RESULT_FALSE);
				}
			}
		}
		return uri;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true for the down event keeps the detector receiving the rest of the gesture,
		// so onFling and onLongPress can fire.
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		// Acts on the card currently shown. Positions in R.array.operate2 must match: 0 edits, 1
		// shares and 2 deletes.
		final AlertDialog dialog = new AlertDialog.Builder(EditCardsActivity.this)
				.setTitle(R.string.select)
				.setItems(R.array.operate2,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case 0:
									editOldCard(viewUriList.get(viewUriIndex));
									break;
								case 1:
									ImageUtil.shareImage(
											EditCardsActivity.this,
											viewUriList.get(viewUriIndex));
									break;
								case 2:
									delete();
									break;
								}
							}
						}).create();
		dialog.show();
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// A horizontal move of more than 10 px counts as a swipe. For example, a down at x=300 and
		// an up at x=250 gives 300 > 260, so it is a left swipe to the next card. Smaller or
		// vertical moves change nothing but still return true.
		if (e1.getX() > e2.getX() + 10) {// 向左滑动
			viewUriIndex++;
			// The index wraps at both ends, so flinging past the last card shows the first. The
			// list is never empty here: the viewer closes when its last card is deleted.
			if (viewUriIndex > viewUriList.size() - 1) {
				viewUriIndex = 0;
			}
			// The next card is drawn into the off-screen page before showNext, so the animation
			// reveals it.
			if (viewFlipper.getCurrentView().getId() == R.id.iv_one) {
				two.setImageBitmap(getViewBitmap());
			} else if (viewFlipper.getCurrentView().getId() == R.id.iv_two) {
				one.setImageBitmap(getViewBitmap());
			}
			viewFlipper.setOutAnimation(this, R.anim.left_out);
			viewFlipper.setInAnimation(this, R.anim.right_in);
			viewFlipper.showNext();
		} else if (e1.getX() + 10 < e2.getX()) {// 向右滑动
			// A right swipe steps back and wraps from 0 to the last index; showNext is still used
			// because the two pages simply alternate.
			viewUriIndex--;
			if (viewUriIndex < 0) {
				viewUriIndex = viewUriList.size() - 1;
			}
			if (viewFlipper.getCurrentView().getId() == R.id.iv_one) {
				two.setImageBitmap(getViewBitmap());
			} else if (viewFlipper.getCurrentView().getId() == R.id.iv_two) {
				one.setImageBitmap(getViewBitmap());
			}
			viewFlipper.setOutAnimation(this, R.anim.right_out);
			viewFlipper.setInAnimation(this, R.anim.left_in);
			viewFlipper.showNext();
		}
		return true;
	}

	/**
	 * 删除图片
	 */
	private void delete() {
		// Asks for confirmation, then deletes the image first and its database row second. Each
		// failure shows the delete_false toast and leaves the list unchanged.
		AlertDialog dialog = new AlertDialog.Builder(EditCardsActivity.this)
				.setTitle(R.string.tips).setMessage(R.string.tip_delete)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (ImageUtil.deleteImage(getApplicationContext(),
								viewUriList.get(viewUriIndex))) {
							if (dbHelper.deleteByUri(getApplicationContext(),
									viewUriList.get(viewUriIndex))) {
								// The entry is removed from the list only after both the image and
								// its database row are deleted. The index wraps to 0 when the last
								// card in the list was removed; with no card left the viewer closes.
								viewUriList.remove(viewUriIndex);
								if (viewUriIndex > viewUriList.size() - 1) {
									viewUriIndex = 0;
								}
								if (viewUriList.isEmpty()) {
									viewFlipper.setVisibility(View.GONE);
									finish();
								} else {
									// Redraws the page on screen with the card now at
									// viewUriIndex. For example, with three cards and index 2
									// deleted, two remain and the index wraps to 0.
									viewFlipper.clearAnimation();
									((ImageView) viewFlipper.getCurrentView())
											.setImageBitmap(getViewBitmap());
								}
								Toast.makeText(
										getApplicationContext(),
										getResources().getString(
												R.string.delete_true),
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(
										getApplicationContext(),
										getResources().getString(
												R.string.delete_false),
										Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(
									getApplicationContext(),
									getResources().getString(
											R.string.delete_false),
									Toast.LENGTH_SHORT).show();
						}
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).create();
		dialog.show();
	}

	/**
	 * Dialog for editing one text rectangle. It shows a live preview of size and color, and its
	 * text watcher rejects input that would not fit inside maxRect.
	 */
	class TextDialog extends Dialog {
		private EditText text;
		private Spinner textSize;
		private Spinner textColor;
		private TextView textView;
		private Button ok;
		private Button cancel;
		private CheckBox center;
		/**
		 * Bounds of the tapped text rectangle; afterTextChanged uses its width for line wrapping
		 * and its height for the row limit.
		 */
		private Rect maxRect;
		private TextPaint tp;
		/**
		 * Height of one line, fm.bottom - fm.ascent, recomputed whenever a size is selected.
		 */
		private float textHeight;
		private String srcText = null;
		/**
		 * Both start from the caller's values, change with the spinners and are applied only on
		 * OK; newTextColor is a color resource id, looked up in colorIdList and resolved with
		 * getColor.
		 */
		private int newTextSize;
		private int newTextColor;
		private ArrayList<String> sizeList = new ArrayList<String>();
		/**
		 * colorList and colorIdList are parallel: the name at position i belongs to the resource
		 * id at position i.
		 */
		private ArrayList<String> colorList = new ArrayList<String>();
		private ArrayList<Integer> colorIdList = new ArrayList<Integer>();
		private boolean isCenter;

		public TextDialog(Context context, Rect maxRect, int size, int color,
				String text, boolean isCenter) {
			// Only stores the arguments; the views do not exist until onCreate runs.
			super(context);
			this.maxRect = maxRect;
			this.newTextSize = size;
			this.newTextColor = color;
			this.srcText = text;
			this.isCenter = isCenter;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.text_dialog);
			setTitle(R.string.your_text);
			initView();
			addListeners();
		}

		private void initView() {
			text = (EditText) findViewById(R.id.et_text);
			textSize = (Spinner) findViewById(R.id.s_text_size);
			textColor = (Spinner) findViewById(R.id.s_text_color);
			textView = (TextView) findViewById(R.id.tv_view);
			ok = (Button) findViewById(R.id.btn_ok);
			cancel = (Button) findViewById(R.id.btn_cancel);
			center = (CheckBox) findViewById(R.id.cb_center);
			initList();
			// Both spinners show the lists built by initList, so initList must run before the
			// adapters are created.
			ArrayAdapter<String> sizeAdapter = new ArrayAdapter<String>(
					getContext(), android.R.layout.simple_spinner_item, sizeList);
			sizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			textSize.setAdapter(sizeAdapter);
			ArrayAdapter<String> colorAdapter = new ArrayAdapter<String>(
					getContext(), android.R.layout.simple_spinner_item,
					colorList);
			colorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			textColor.setAdapter(colorAdapter);
		}

		private void addListeners() {
			ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// OK applies the text, size, color and centering to the card; Cancel discards
					// everything.
					ecv.invalidateText(text.getText().toString(), newTextSize,
							newTextColor, center.isChecked());
					dismiss();
				}
			});
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			textSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					// Takes the first two characters, so "36px" becomes 36; this relies on every
					// size in sizeList having two digits.
					newTextSize = Integer.parseInt(textSize
							.getItemAtPosition(position).toString()
							.substring(0, 2));
					textView.setTextSize(newTextSize);
					tp = textView.getPaint();
					Paint.FontMetrics fm = tp.getFontMetrics();
					textHeight = fm.bottom - fm.ascent;
					// Running afterTextChanged checks the existing text against the new size
					// without changing it.
					mTextWatcher.afterTextChanged(text.getText());
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			textColor
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
							// The position indexes into colorIdList, and getColor turns the
							// resource id into an ARGB value for the preview.
							newTextColor = colorIdList.get(position);
							textView.setTextColor(getResources().getColor(
									newTextColor));
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});
			// Preselects the size that matches the incoming one; for example, 36 matches "36px" at
			// position 2. If nothing matches, the spinner stays on its first entry.
			for (int i = 0; i < sizeList.size(); i++) {
				if (sizeList.get(i).contains(newTextSize + "px")) {
					textSize.setSelection(i);
					break;
				}
			}
			// Preselects the incoming color by resource id in the same way.
			for (int i = 0; i < colorIdList.size(); i++) {
				if (colorIdList.get(i).compareTo(newTextColor) == 0) {
					textColor.setSelection(i);
					break;
				}
			}

			// The watcher is registered before setText, so the initial text passes through it as
			// well.
			text.addTextChangedListener(mTextWatcher);
			// Assigned here too, because the size listener may not have run yet when the watcher
			// first fires.
			tp = textView.getPaint();
			if (srcText != null) {
				text.setText(srcText);
			}
			center.setChecked(isCenter);
		}

		private void initList() {
			// Sizes run from 30 to 45 in steps of 3; all of them have two digits, as the parse in
			// onItemSelected requires.
			sizeList.add("30px");
			sizeList.add("33px");
			sizeList.add("36px");
			sizeList.add("39px");
			sizeList.add("42px");
			sizeList.add("45px");

			colorList
					.add(getResources().getString(R.string.black));
			colorList
					.add(getResources().getString(R.string.gray));
			colorList
					.add(getResources().getString(R.string.white));
			colorList
					.add(getResources().getString(R.string.brown));
			colorList
					.add(getResources().getString(R.string.yellow));
			colorList
					.add(getResources().getString(R.string.orange));
			colorList.add(getResources().getString(R.string.red));
			colorList
					.add(getResources().getString(R.string.pink));
			colorList
					.add(getResources().getString(R.string.green));
			colorList
					.add(getResources().getString(R.string.blue));
			colorList
					.add(getResources().getString(R.string.navyblue));
			colorList
					.add(getResources().getString(R.string.purple));

			// Must keep the same order as colorList.
			colorIdList.add(R.color.black);
			colorIdList.add(R.color.gray);
			colorIdList.add(R.color.white);
			colorIdList.add(R.color.brown);
			colorIdList.add(R.color.yellow);
			colorIdList.add(R.color.orange);
			colorIdList.add(R.color.red);
			colorIdList.add(R.color.pink);
			colorIdList.add(R.color.green);
			colorIdList.add(R.color.blue);
			colorIdList.add(R.color.navyblue);
			colorIdList.add(R.color.purple);
		}

		/**
		 * Counts how many wrapped rows the text needs in maxRect. If the count is too high, it
		 * deletes what was just typed before the cursor and shows an error toast.
		 */
		TextWatcher mTextWatcher = new TextWatcher() {
			private int editStart;
			private int editEnd;
			private int row;
			private int maxRow;
			private String str;
			private int start = 0;
			private ArrayList<Integer> index = new ArrayList<Integer>();

			@Override
			public void beforeTextChanged(CharSequence s, int begin, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int begin, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				index.clear();
				start = 0;
				row = 0;
				// Truncates to whole rows; for example, a height of 200 with textHeight 42.5 gives
				// 4.7, so 4 rows.
				maxRow = (int) (maxRect.height() / textHeight);
				editStart = text.getSelectionStart();
				editEnd = text.getSelectionEnd();
				str = s.toString();
				// The check runs only when at least one character lies before the cursor;
				// editStart - 1 is the character just typed.
				if (editStart - 1 >= 0 && editEnd >= 0) {
					// index collects segment boundaries: 0, each newline position and the length.
					// For "ab\ncd" that gives [0, 2, 5], so the segments are "ab" and "\ncd".
					index.add(start);
					while ((start = str.indexOf("\n", start)) >= 0) {
						index.add(start);
						start++;
					}
					index.add(str.length());

					// A segment that fits counts as one row; otherwise it counts as ceil(width /
					// maxWidth) rows. For example, a 500 px segment in a 200 px wide rectangle
					// counts ceil(2.5) = 3 rows.
					for (int i = 0; i < index.size() - 1; i++) {
						if (tp.measureText(str, index.get(i),
								index.get(i + 1)) <= maxRect.width()) {
							row++;
						} else {
							row += Math.ceil(tp.measureText(str,
									index.get(i), index.get(i + 1))
									/ maxRect.width());
						}
					}
					if (row <= maxRow) {
						// The last entry of index equals str.length(), so the measured span is
						// empty and adds 0. The test therefore reduces to row * textHeight <
						// maxRect.height(); for example, 4 rows at 42.5 give 170 < 200, which
						// passes.
						if (!(row * textHeight * maxRect.width()
								+ tp.measureText(str,
										index.get(index.size() - 1),
										str.length())
										* textHeight - maxRect.width()
								* maxRect.height() >= 0)) {
							return;
						}
					}
					Toast.makeText(EditCardsActivity.this,
							getResources().getString(R.string.text_error),
							Toast.LENGTH_SHORT).show();
					// Editing s inside afterTextChanged calls the watcher again, which repeats the
					// check on the shortened text.
					s.delete(editStart - 1, editEnd);
					text.setSelection(editStart);
				}
			}
		};
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// In the viewer, back simply closes; in the editor, unsaved edits prompt first, and
			// otherwise the state is cleared and the activity finishes.
			if (viewFlipper.getVisibility() == View.VISIBLE) {
				viewFlipper.setVisibility(View.GONE);
				finish();
			} else if (isEdited()) {
				// -1 stands for the back key in isSavedDialog's destination dispatch.
				isSavedDialog(-1);
			} else {
				goBack();
			}
		}
		return false;
	}

	/**
	 * Yes saves on a worker thread and then continues to the destination chosen by
	 * clickedButtonId; No continues at once. The destination is reached whether or not the save
	 * succeeded, because insertImage reports its result only through handler toasts.
	 */
	private void isSavedDialog(final int clickedButtonId) {
		// 未保存提示框
		final AlertDialog dialog = new AlertDialog.Builder(EditCardsActivity.this)
				.setTitle(R.string.tips).setMessage(R.string.tips_not_saved)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						showProgress();
						ecv.startSaving();
						new Thread() {
							public void run() {
								insertImage();
								if (pDialog != null) {
									pDialog.dismiss();
								}
								if (clickedButtonId == R.id.btn_home) {
									goHome();
								} else if (clickedButtonId == R.id.btn_my_cards) {
									goMyCards();
								} else if (clickedButtonId == -1) {
									goBack();
								} else if (clickedButtonId == R.id.btn_template) {
									goTemplate();
								}
							};
						}.start();
					}
				})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (clickedButtonId == R.id.btn_home) {
							goHome();
						} else if (clickedButtonId == R.id.btn_my_cards) {
							goMyCards();
						} else if (clickedButtonId == -1) {
							goBack();
						} else if (clickedButtonId == R.id.btn_template) {
							goTemplate();
						}
					}
				}).create();
		dialog.show();
	}

	/**
	 * Resets the undo state list and the edited flag, which live in the application object, so
	 * they outlive this activity.
	 */
	private void clearState() {
		((HolidayCardsApplication) getApplication()).getStateList().clear();
		((HolidayCardsApplication) getApplication()).setEdited(false);
	}

	private void goBack() {
		clearState();
		finish();
	}

	private void goHome() {
		clearState();
		// CLEAR_TOP brings back an existing HolidayCardsActivity in the task and closes the
		// activities above it.
		Intent i = new Intent(this, HolidayCardsActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

	private void goTemplate() {
		clearState();
		// The result comes back in onActivityResult under GET_TEMPLATE; goMyCards works the same
		// way under GET_MYCARDS.
		startActivityForResult(new Intent(this, TemplateActivity.class),
				GET_TEMPLATE);
	}

	private void goMyCards() {
		clearState();
		startActivityForResult(new Intent(this, MyCardsActivity.class),
				GET_MYCARDS);
	}

	private boolean isEdited() {
		return ((HolidayCardsApplication) getApplication()).isEdited();
	}

	/**
	 * Decodes the card at viewUriIndex for the viewer and first releases the soft reference to the
	 * previous card's bitmap, so only one viewer bitmap is kept here.
	 */
	private Bitmap getViewBitmap() {
		if(tempView!=null){
			tempView.enqueue();
			tempView.clear();
			tempView = null;
		}
		tempView=ImageUtil.createImageByUri(EditCardsActivity.this,
				viewUriList.get(viewUriIndex), 1);
		return tempView.get();
	}

	/**
	 * Created while the activity is being constructed, so it is bound to the main thread's looper;
	 * codes other than the three results are ignored.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case RESULT_TRUE:
				Toast.makeText(
						EditCardsActivity.this,
						getResources().getString(R.string.save_true),
						Toast.LENGTH_SHORT).show();
				break;
			case RESULT_FALSE:
				Toast.makeText(
						EditCardsActivity.this,
						getResources().getString(R.string.save_false),
						Toast.LENGTH_SHORT).show();
				break;
			case RESULT_NO_SDCARD:
				Toast.makeText(
						EditCardsActivity.this,
						getResources().getString(R.string.no_sdcard),
						Toast.LENGTH_SHORT).show();
				break;
			}
		}

	};

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time before the menu is shown, so group menu1 is hidden in viewer mode and
		// shown in the editor.
		if (viewFlipper.getVisibility() == View.VISIBLE) {
			menu.setGroupVisible(R.id.menu1, false);
		} else {
			menu.setGroupVisible(R.id.menu1, true);
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_setting:
			startActivity(new Intent(this, Setting.class));
			break;
		case R.id.menu_more:
			// Opens a market search; the exception is caught so that a missing handler for the
			// market scheme does not crash the activity.
			try {
				Uri uri = Uri
						.parse("market://search?q=pub:\"Example Studio\"");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.menu_feedback:
			FeedbackUtil.feedback(this, "Photo Cards");
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}
}
