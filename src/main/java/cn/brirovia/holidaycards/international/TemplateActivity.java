/*
 * Shows the available templates as a thumbnail grid and hands the chosen template id on to the
 * editor. Each onResume starts LoadThumbnails, which decodes a small bitmap for each id from the
 * application's template list, and starts a TimeThread that posts a reminder toast through handler
 * when no choice is made within 15 seconds. onPause stops the task and the timer and frees every
 * bitmap. A tap either starts the editor or returns the id as this activity's result, depending on
 * preActivity.
 */
package cn.brirovia.holidaycards.international;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

public class TemplateActivity extends Activity implements AdapterView.OnItemClickListener,
		View.OnClickListener {
	/**
	 * Message code that TimeThread sends and handler matches to show the reminder toast.
	 */
	private static final int TIME_OUT = 0;
	private GridView gridView;
	private ImageAdapter imageAdapter;
	private HolidayCardsApplication hca;
	private Button home;
	/** 标志 */
	private String preActivity;
	// 线程
	private TimeThread tt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.template);
		preActivity = getIntent().getStringExtra("name");
		hca = (HolidayCardsApplication) getApplication();
		gridView = (GridView) findViewById(R.id.gv_template);
		// With clipping to padding turned off, grid items can draw into the padding while
		// scrolling.
		gridView.setClipToPadding(false);
		imageAdapter = new ImageAdapter(this);
		gridView.setAdapter(imageAdapter);
		gridView.setOnItemClickListener(this);
		home = (Button) findViewById(R.id.btn_home);
		home.setOnClickListener(this);
		LinearLayout openXAdlayout = new LinearLayout(TemplateActivity.this);
		openXAdlayout.addView(new OpenXAdView(this, null));
		ViewGroup container = (ViewGroup) findViewById(R.id.adlayout);
		container.addView(openXAdlayout);
	}

	protected void addImage(BitmapBean... value) {
		for (BitmapBean image : value) {
			imageAdapter.addPhoto(image);
			imageAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// When the screen was opened from HolidayCardsActivity, the editor is started and marked
		// as coming from here. Otherwise only "id" goes back as the result, with no "opeType"
		// extra, unlike MyCardsActivity.
		if (HolidayCardsActivity.class.toString().equals(preActivity)) {
			Intent i = new Intent(this, EditCardsActivity.class);
			i.putExtra("type", TemplateActivity.class.toString());
			i.putExtra("id", imageAdapter.getAllPhoto().get(position).id);
			startActivity(i);
		} else {
			Intent i = new Intent(this, EditCardsActivity.class);
			i.putExtra("id", imageAdapter.getAllPhoto().get(position).id);
			setResult(RESULT_OK, i);
			finish();
		}
	}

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

	private volatile boolean asyncTaskFlag = false;
	private LoadThumbnails loadThumbnails;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return false;
	}

	/**
	 * The handler is created while the activity is being constructed on the main thread, so
	 * handleMessage runs there and can show a toast for a message sent from TimeThread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == TIME_OUT) {
				Toast.makeText(
						TemplateActivity.this,
						getResources()
								.getString(R.string.select_template), Toast.LENGTH_LONG)
						.show();
			}
		};
	};

	@Override
	protected void onPause() {
		super.onPause();
		asyncTaskFlag = false;
		loadThumbnails.cancel(false);
		// Clearing the flag makes the timer thread exit after its current sleep, at most about one
		// second, without sending the message.
		if (tt != null)
			tt.setFlag(false);
		release();
	}

	@Override
	protected void onResume() {
		super.onResume();
		asyncTaskFlag = true;
		loadThumbnails = new LoadThumbnails();
		loadThumbnails.execute();
		// 如果用户15秒没有选择模板提示用户选择模板
		tt = new TimeThread();
		// A new timer starts on every resume, so the 15 seconds count from the moment this screen
		// was last shown.
		tt.start();
	}

	class LoadThumbnails extends AsyncTask<Object, BitmapBean, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			int[] id = hca.getTemplate();
			// Template ids come from the application. The loop stops once onPause clears the flag
			// and cancels this task.
			for (int i = 0; i < id.length && asyncTaskFlag && !isCancelled(); i++) {
				BitmapBean bb = new BitmapBean();
				bb.id = id[i];
				bb.bitmap = ImageUtil.createSmallImageById(TemplateActivity.this, id[i]);
				// Templates whose thumbnail could not be decoded are left out of the grid.
				if (asyncTaskFlag && bb.bitmap != null
						&& bb.bitmap.get() != null)
					publishProgress(bb);
			}
			return null;
		}

		@Override
		public void onProgressUpdate(BitmapBean... value) {
			if (!isCancelled())
				addImage(value);
		}

		@Override
		protected void onPostExecute(Object result) {
		}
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

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.setGroupVisible(R.id.menu1, true);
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
			// Opens the watermark settings screen.
			startActivity(new Intent(this, Setting.class));
			break;
		case R.id.menu_more:
			try {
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
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Checks the elapsed time roughly once a second. For example, the check made after the
	 * fifteenth sleep sees 15000 ms or more, sends TIME_OUT once and clears the flag, and the
	 * thread ends after one more sleep.
	 */
	class TimeThread extends Thread {
		private long start;

		// 线程的循环标志
		private volatile boolean flag = true;

		public void setFlag(boolean flag) {
			this.flag = flag;
		}

		@Override
		public void run() {
			start = System.currentTimeMillis();
			while (flag) {
				if (System.currentTimeMillis() - start >= 15000) {
					// 15秒钟超时
					flag = false;
					handler.sendEmptyMessage(TIME_OUT);
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
