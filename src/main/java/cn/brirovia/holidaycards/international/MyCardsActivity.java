/*
 * Lists the user's saved cards as thumbnails and lets each one be opened for editing, shared or
 * deleted. Each onResume starts a LoadThumbnails task that reads card rows through dbHelper,
 * decodes a small bitmap per row off the UI thread and hands each one to addImage. onPause stops
 * that task and frees every bitmap, so the grid is rebuilt from the database on every return to
 * this screen. Taps and long-press choices go through goEdit, which uses preActivity to decide
 * whether to start the editor or hand the selection back to the caller.
 */
package cn.brirovia.holidaycards.international;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.menue.adlibs.openxad.OpenXAdView;

import java.util.ArrayList;

public class MyCardsActivity extends Activity implements
		AdapterView.OnItemClickListener, View.OnClickListener,
		AdapterView.OnItemLongClickListener {

	private GridView gridView;
	private ImageAdapter imageAdapter;
	private Button home;
	/**
	 * Holds the "name" extra from the launching Intent. goEdit compares it with
	 * HolidayCardsActivity's class string to choose between starting the editor and returning a
	 * result.
	 */
	private String preActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mycards);
		preActivity = getIntent().getStringExtra("name");
		// A "uri" extra makes the screen share that image at once, before the grid is set up.
		if (getIntent().getStringExtra("uri") != null) {
			ImageUtil.shareImage(this, Uri.parse(getIntent().getStringExtra(
					"uri")));
		}
		// dbHelper has to exist before onResume starts LoadThumbnails, because the task queries
		// through it.
		dbHelper = new DBHelper(this);
		gridView = (GridView) findViewById(R.id.gv_mycards);
		imageAdapter = new ImageAdapter(this);
		gridView.setAdapter(imageAdapter);
		gridView.setOnItemClickListener(this);
		gridView.setOnItemLongClickListener(this);
		home = (Button) findViewById(R.id.btn_home);
		home.setOnClickListener(this);
		Toast.makeText(this, R.string.long_click_one, Toast.LENGTH_SHORT)
				.show();

		LinearLayout openXAdlayout = new LinearLayout(MyCardsActivity.this);
		openXAdlayout.addView(new OpenXAdView(this, null));
		ViewGroup container = (ViewGroup) findViewById(R.id.adlayout);
		container.addView(openXAdlayout);
	}

	/**
	 * Runs on the UI thread through onProgressUpdate. Each bean is added and the adapter is
	 * notified one at a time, so thumbnails appear as they load.
	 */
	protected void addImage(BitmapBean... value) {
		for (BitmapBean image : value) {
			imageAdapter.addPhoto(image);
			imageAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		goEdit(position, 0);
	}

	/**
	 * Cleared in onPause, and the running LoadThumbnails cancelled, so it stops at its next row and
	 * publishes nothing more. Set again in onResume before a new load starts.
	 */
	private volatile boolean asyncTaskFlag = false;
	private LoadThumbnails loadThumbnails;

	/**
	 * Frees each bean's bitmap, then empties the list that getAllPhoto returns and notifies the
	 * adapter, which leaves the grid blank until the next onResume loads it again.
	 */
	public void release() {
		ArrayList<BitmapBean> list = imageAdapter.getAllPhoto();
		for (int i = 0; i < list.size(); i++) {
			BitmapBean bb = list.get(i);
			bb.release();
		}
		list.clear();
		imageAdapter.notifyDataSetChanged();
		System.gc();
	}

	/**
	 * The flag is cleared first so the background loop stops publishing, and the cancel makes any
	 * queued onProgressUpdate drop its bean. Only after that are the bitmaps released.
	 * loadThumbnails is set because onResume always runs before onPause.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		asyncTaskFlag = false;
		loadThumbnails.cancel(false);
		release();
	}

	@Override
	protected void onResume() {
		super.onResume();
		asyncTaskFlag = true;
		// A new task is created on every resume, because an AsyncTask instance can be executed
		// only once.
		loadThumbnails = new LoadThumbnails();
		loadThumbnails.execute();
	}

	class LoadThumbnails extends AsyncTask<Object, BitmapBean, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			Cursor cursor = null;
			try {
				cursor = dbHelper.query(MyCardsActivity.this);
				// The loop ends at the last row, on a null cursor, or as soon as onPause clears
				// the flag or cancels the task.
				while (asyncTaskFlag && !isCancelled() && cursor != null && cursor.moveToNext()) {
					BitmapBean bb = new BitmapBean();
					// If the "_id" or "uri" column is missing, getColumnIndexOrThrow throws
					// IllegalArgumentException. That exception is caught below and ends the load,
					// keeping the thumbnails already published.
					bb.id = cursor.getInt(cursor
							.getColumnIndexOrThrow("_id"));
					bb.uri = Uri
							.parse(cursor.getString(cursor
									.getColumnIndexOrThrow("uri")));
					bb.bitmap = ImageUtil.createSmallImageByUri(
							MyCardsActivity.this, bb.uri);
					// Rows whose thumbnail could not be decoded, or whose soft reference was
					// already cleared, are skipped and never shown.
					if (asyncTaskFlag && bb.bitmap != null
							&& bb.bitmap.get() != null) {
						publishProgress(bb);
					}
				}
			} catch (final IllegalArgumentException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs on every exit, whether the loop finished, was cancelled or threw, so the
				// cursor and the database are always closed.
				if (cursor != null) {
					cursor.close();
				}
				dbHelper.closeDB();
			}
			return null;
		}

		@Override
		public void onProgressUpdate(BitmapBean... value) {
			// Beans that were queued before onPause cancelled the task are dropped here, so
			// nothing is added after release() has emptied the list.
			if (!isCancelled())
				addImage(value);
		}

		@Override
		protected void onPostExecute(Object result) {
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the activity directly. No key, Back included, is reported as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Hides group menu1 of the shared menu resource on this screen; TemplateActivity shows the
		// same group.
		menu.setGroupVisible(R.id.menu1, false);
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
		case R.id.menu_more:
			try {
				// A device with no app for the market scheme makes startActivity throw, and the
				// catch just logs that.
				Uri uri = Uri.parse("market://search?q=pub:\"Example Apps\"");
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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_home:
			Intent i = new Intent(this, HolidayCardsActivity.class);
			// 将之前的Activity出栈
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			break;
		}
	}

	private DBHelper dbHelper;

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {
		// The choice index follows the order of R.array.operate1: 0 and 1 open the editor with
		// opeType 0 or 1, 2 shares the card's uri and 3 asks to delete it. Returning true consumes
		// the long press, so onItemClick does not also run.
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.select)
				.setItems(R.array.operate1,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case 0:
									goEdit(position, 0);
									break;
								case 1:
									goEdit(position, 1);
									break;
								case 2:
									ImageUtil
											.shareImage(
													MyCardsActivity.this,
													imageAdapter.getAllPhoto()
															.get(position).uri);
									break;
								case 3:
									delete(position);
									break;
								}
							}
						}).create();
		dialog.show();
		return true;
	}

	/**
	 * pos is read from the list only when OK is pressed. The image file is deleted first and then
	 * the database row, and the grid entry is removed only when both steps succeed. Any other
	 * outcome shows the delete_false toast and leaves the entry in place.
	 */
	private void delete(final int pos) {
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.tips)
				.setMessage(R.string.tip_delete)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (ImageUtil
								.deleteImage(getApplicationContext(),
										imageAdapter.getAllPhoto().get(pos).uri)) {
							if (dbHelper.delete(getApplicationContext(),
									imageAdapter.getAllPhoto().get(pos).id)) {
								imageAdapter.getAllPhoto().remove(pos);
								imageAdapter.notifyDataSetChanged();
								Toast.makeText(
										getApplicationContext(),
										getResources().getString(
												R.string.delete_true),
										Toast.LENGTH_SHORT).show();
							} else
								Toast.makeText(
										getApplicationContext(),
										getResources().getString(
												R.string.delete_false),
										Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(
									getApplicationContext(),
									getResources()
											.getString(R.string.delete_false),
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
	 * When the screen was opened from HolidayCardsActivity, the editor is started with "type" set
	 * to this class's string. Otherwise the same Intent, carrying "opeType" and "id", becomes this
	 * activity's result and the activity finishes, so the caller receives the chosen card.
	 */
	private void goEdit(int position, int opeType) {
		Intent i = new Intent(this, EditCardsActivity.class);
		i.putExtra("opeType", opeType);
		i.putExtra("id", imageAdapter.getAllPhoto().get(position).id);
		if (HolidayCardsActivity.class.toString().equals(preActivity)) {
			i.putExtra("type", MyCardsActivity.class.toString());
			startActivity(i);
		} else {
			setResult(RESULT_OK, i);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
