package cn.brirovia.holidaycards.international;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: launches the app as a phone would and writes a picture of its window to
 * target/start.png. Run it with mvn -q test -Dtest=StartApp; it is not part of the test run.
 */
public class StartApp extends App {
	@Test
	public void start() throws Exception {
		Activity home = launch();
		// Relative to the working directory; the target folder must exist, or FileOutputStream
		// throws.
		File picture = new File("target/start.png");
		snapshot(home, picture);
		System.out.println("Started " + home.getClass().getSimpleName() + "; its window is in " + picture.getAbsolutePath());
	}

	/** Writes what the activity's window shows as a PNG. */
	public static void snapshot(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		// createBitmap throws on a zero width or height, so the decor view must already be laid
		// out here.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
