package cn.brirovia.holidaycards.international;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.GridView;

import com.android.providers.media.MediaProvider;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as a phone would: gives it what a phone has, starts the activity that the manifest
 * marks MAIN/LAUNCHER, and starts each activity that the app fires. The start and the tests run
 * the app through it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class App {
	/**
	 * Static, so pauseAll must clear it after every test. Keyed by activity so that follow and
	 * pauseAndComeBackTwice can find the controller that started each screen.
	 */
	private static final Map<Activity, ActivityController<? extends Activity>> running = new HashMap<>();

	/**
	 * External storage mounted and the media provider running, as on a phone with a card. The card
	 * is target/sdcard, its saved cards cleared, since the app keeps its save folder in a static.
	 */
	public static void phone() {
		File sdcard = new File("target/sdcard").getAbsoluteFile();
		// listFiles gives null while the folder does not exist yet, as on a first run, and the
		// loop guard covers that.
		File[] saved = new File(sdcard, "Photo Cards").listFiles();
		for (int i = 0; saved != null && i < saved.length; i++)
			saved[i].delete();
		ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registered for each test so that the app's MediaStore inserts and queries reach a
		// provider.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
	}

	/** Starts the launcher activity that the manifest names, as the phone's home screen does. */
	public static Activity launch() throws Exception {
		phone();
		Context context = RuntimeEnvironment.getApplication();
		// A manifest without a launcher activity gives a null intent here, and start then throws.
		return start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
	}

	/** Starts the activity that an intent names, as the system would. */
	public static Activity start(Intent intent) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		// setup takes the activity through create, start and resume, so the returned screen is
		// already resumed.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		running.put(controller.get(), controller);
		idle();
		return controller.get();
	}

	/** Pauses what a test left running, so that no screen's timer outlives its test. */
	@After
	public void pauseAll() {
		for (ActivityController<? extends Activity> controller : running.values())
			controller.pause();
		running.clear();
	}

	/** Starts the activity that the given one fired last; the given one pauses, as it would. */
	public static Activity follow(Activity from) throws Exception {
		// remove gives null for a screen that was not opened through start or launch, and that
		// throws here.
		running.remove(from).pause();
		// Taking the intent consumes it, so a second follow from the same screen finds nothing.
		return start(shadowOf(from).getNextStartedActivity());
	}

	/**
	 * Pauses a screen and checks that its grid lets go of every item once laid out again; then the
	 * screen comes back, goes and comes back at once, and the loads that this started finish.
	 */
	public static void pauseAndComeBackTwice(Activity activity, GridView grid) throws InterruptedException {
		ActivityController<? extends Activity> controller = running.get(activity);
		controller.pause();
		// Moves the main looper's clock on, so delayed posts queued by the pause run before the
		// grid is counted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(0, grid.getChildCount());
		// Two resumes back to back could start two loads; the caller then checks that each card
		// appears once.
		controller.resume().pause().resume();
		CountDownLatch done = new CountDownLatch(1);
		// The serial executor runs tasks in order, so this marker finishes only after the tasks
		// the resumes queued before it.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));
		// Runs the results those tasks posted back to the main looper.
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the app's threads and main looper run until the condition holds, at most the given time. */
	public static boolean idleUntil(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		// The condition is checked at least once, even with zero time. The 50 ms sleep gives
		// background threads room to run.
		while (true) {
			idle();
			if (condition.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(50);
		}
	}
}
