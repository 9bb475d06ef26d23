/*
 * Saves composed card bitmaps as PNG files in a folder on external storage and records them in the
 * MediaStore image table. It also decodes images from resources or content URIs at a chosen sample
 * size or as 100-pixel thumbnails. The two-argument insertImage creates a new, uniquely named file
 * and row. The three-argument insertImage rewrites the file behind an existing row found by its
 * id. Both recycle the bitmap after writing it, so the caller must not draw it again. Decoding
 * methods return null on failure, and several of them show a toast when memory runs out.
 */
package cn.brirovia.holidaycards.international;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.text.format.DateFormat;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;

public class ImageUtil {
	/**
	 * Resolved once, when the class loads.
	 */
	private static final String SAVE_PATH = Environment.getExternalStorageDirectory().toString() + "/Photo Cards" ;
	/**
	 * Parsed into a Uri and returned by both insertImage overloads when external storage is not
	 * mounted. This lets callers tell that case apart from a null failure.
	 */
	public static final String NO_SDCARD = "no_sdcard";
	public static final Uri IMAGE_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI ;
//convenience for inserting a file as an media entry.
	public static Uri insertImage(Context context,Bitmap bitmap) {
		Uri result = null;
		OutputStream ostream = null;
		long dateTaken = System.currentTimeMillis();
		String fileName = null ;
		String filePath = null;
		
		SharedPreferences pre;
		pre = context.getSharedPreferences(Constant.HOLIDAYCARDS, Context.MODE_PRIVATE);
		String nday = pre.getString(Constant.NOWDAY, Constant.NOWDAY_DEF);
		// Timestamp to the second. The file name is built from it plus a counter that counts saves
		// within that second.
		String formatDate = DateFormat.format("yyMMddkkmmss", dateTaken).toString();
		// The counter restarts at 1 whenever the stored timestamp differs from now. Two saves in
		// the same second get suffixes _1 and then _2, and the next second starts again at _1.
		long cNumber = 1 ;
		if(nday.equals(formatDate)){
			cNumber = pre.getLong(Constant.CARDS_NUMBER, Constant.CARDS_NUMBER_DEF) + 1;
		}
		// The timestamp and counter are committed before storage is checked, so they advance even
		// if this save returns early.
		SharedPreferences.Editor editor = pre.edit();
		editor.putString(Constant.NOWDAY, formatDate);
		editor.putLong(Constant.CARDS_NUMBER, cNumber);
		editor.commit();
		fileName = "PhotoCards_" + formatDate + "_" + cNumber +".png" ; 
		filePath = SAVE_PATH + "/" + fileName;
		try{
			if(Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)){
				File dir = new File(SAVE_PATH);
				if(!dir.exists()){
					dir.mkdirs() ;
				}

				File file = new File(SAVE_PATH,fileName);
				// An existing file is never overwritten here; the call returns null instead.
				if(file.exists()){
					System.out.println("file exists");
					return null;
				}
				if(!file.createNewFile()){
					System.out.println("createNewFile wrong");
					return null;
				}
				ostream = new FileOutputStream(file);
				if(bitmap != null){
					bitmap.compress(CompressFormat.PNG, 100, ostream);
					// The bitmap is recycled right after compressing and cannot be used by the
					// caller afterwards.
					bitmap.recycle() ;
					ContentValues values = new ContentValues(7);
					values.put(Images.Media.TITLE,fileName);
					values.put(Images.Media.DISPLAY_NAME, fileName);
					values.put(Images.Media.DATE_TAKEN, dateTaken);
					values.put(Images.Media.MIME_TYPE, "image/png");
					// DATA holds the absolute path. The three-argument insertImage and deleteImage
					// read this column back to find the file.
					values.put(Images.Media.DATA, filePath);
					result = context.getContentResolver().insert(IMAGE_URI, values);
					// Sends ACTION_MEDIA_MOUNTED for the storage root once the row has been
					// inserted.
					context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,Uri.parse("file://" + Environment.getExternalStorageDirectory())));
				}else {
					System.out.println("bitmap is null");
					return null;
				}
	            
			}else{
	        	result = Uri.parse(NO_SDCARD);
			}

		}catch(FileNotFoundException e){
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace() ;
		}finally {
			try {
				if(ostream != null){
					ostream.close() ;
				}
			} catch (Throwable t) {
			}
		}
		// Also null when an exception was caught before result was set, since result is assigned
		// only after the insert or in the unmounted case.
		return result;
	}
//overwrites the file behind an existing media entry with the bitmap and updates the entry
	public static Uri insertImage(Context context,Bitmap bitmap,Uri uri) {
		OutputStream ostream = null;
		long dateTaken = System.currentTimeMillis();
		String filePath = null;
		Cursor cursor = null ;
		try{
			if(Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)){
				// The row is found by treating the Uri's last path segment as the _ID. If no row
				// matches, filePath stays null, nothing is written, and the given uri is returned
				// unchanged.
				cursor = context.getContentResolver().query(IMAGE_URI, new String[] { Images.Media.DATA },
						Images.Media._ID + "=?", new String[] { uri.getLastPathSegment() }, null);
				if(cursor != null && cursor.moveToFirst()){
					filePath = cursor.getString(cursor.getColumnIndexOrThrow(Images.Media.DATA));
				}
				if(filePath != null){
					File dir = new File(SAVE_PATH);
					if(!dir.exists()){
						dir.mkdirs() ;
					}

					File file = new File(filePath);
					// Recreates the file if it was removed from disk while its row remained.
					if(!file.exists()){
						file.createNewFile() ;
					}
					if(bitmap != null){
						ostream = new FileOutputStream(file);
						bitmap.compress(CompressFormat.PNG, 100, ostream);
						bitmap.recycle() ;
						ContentValues values = new ContentValues(7);
						values.put(Images.Media.TITLE,file.getName());
						values.put(Images.Media.DISPLAY_NAME, file.getName());
						values.put(Images.Media.DATE_TAKEN, dateTaken);
						values.put(Images.Media.MIME_TYPE, "image/png");
						values.put(Images.Media.DATA, filePath);
						// Uses the same id-based selection as the query, so the row whose path was
						// read is the one updated.
						int rows = context.getContentResolver().update(IMAGE_URI, values, Images.Media._ID + "=?", new String[] { uri.getLastPathSegment() });
						context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,Uri.parse("file://" + Environment.getExternalStorageDirectory())));
						// Null when the MediaStore update touched no rows; the file has
						// already been rewritten by then.
						if(rows <= 0){
							return null ;
						}
					}else {
						// As in the other overload, a missing bitmap leaves the file as it is.
						return null;
					}
				}
			}else{
				// Only this branch and the exception handlers replace the incoming uri. A
				// successful rewrite returns the caller's own uri.
				uri = Uri.parse(NO_SDCARD);
			}

		}catch(FileNotFoundException e){
			e.printStackTrace();
			uri = null;
		}catch(IOException e){
			e.printStackTrace();
			uri = null;
		}catch(Exception e){
			e.printStackTrace() ;
			uri = null;
		}finally {
			try {
				if(ostream != null){
					ostream.close() ;
				}
				if(cursor != null){
					cursor.close();
				}
			} catch (Throwable t) {
			}
		}
		return uri;
	}

	public static SoftReference<Bitmap> createImageById(Context context,
			int id, int sampleSize) {
		try {
			Options opts = new Options();
			// With inSampleSize 2, every second pixel is kept in each direction. A 1000 by 800
			// resource becomes 500 by 400, using a quarter of the memory.
			opts.inSampleSize = sampleSize;

			Bitmap temp = BitmapFactory.decodeResource(context.getResources(),
					id, opts);
			return new SoftReference<Bitmap>(temp);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			Toast.makeText(context,
					context.getResources().getString(R.string.no_memory),
					Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static SoftReference<Bitmap> createSmallImageById(Context context,
			int id) {
		try {
			Bitmap old = BitmapFactory.decodeResource(context.getResources(), id);
			// Scales to exactly 100 by 100 whatever the source shape, so non-square images are
			// stretched. The full-size decode is recycled at once to free its memory.
			Bitmap temp = Bitmap.createScaledBitmap(old, 100, 100, true);
			old.recycle();
			return new SoftReference<Bitmap>(temp);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static Options getImageBoundsByUri(Context context, Uri imageUri) {
		Options opts = new Options();
		// Only the bounds fields of opts such as outWidth and outHeight are filled; no pixel
		// memory is allocated. This lets a caller size an image before choosing a sampleSize for
		// createImageByUri.
		opts.inJustDecodeBounds = true;
		// A FileNotFoundException from openInputStream is an IOException and is caught here. The
		// same opts object is still returned.
		try (InputStream in = context.getContentResolver().openInputStream(imageUri)) {
			BitmapFactory.decodeStream(in, null, opts);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return opts;
	}

	public static SoftReference<Bitmap> createImageByUri(Context context,
			Uri imageUri, int sampleSize) {
		Options opts = new Options();
		opts.inSampleSize = sampleSize;
		// try-with-resources closes the stream before any return or catch handler runs.
		try (InputStream in = context.getContentResolver().openInputStream(imageUri)) {
			Bitmap temp = BitmapFactory.decodeStream(in, null, opts);
			return new SoftReference<Bitmap>(temp);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			Toast.makeText(context,
					context.getResources().getString(R.string.no_memory),
					Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static SoftReference<Bitmap> createSmallImageByUri(Context context, Uri imageUri) {
		try (InputStream in = context.getContentResolver().openInputStream(imageUri)) {
			Bitmap old = BitmapFactory.decodeStream(in);
			// Stretches to 100 by 100 as createSmallImageById does, and likewise shows no toast on
			// out-of-memory.
			Bitmap temp = Bitmap.createScaledBitmap(old, 100, 100, true);
			old.recycle();
			return new SoftReference<Bitmap>(temp);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static Bitmap createEmptyImage(Context context, int width, int height) {
		Bitmap bitmap = null;
		try {
			// ARGB_8888 uses four bytes per pixel, so 480 by 800 needs 1,536,000 bytes. Null is
			// returned when that allocation fails.
			bitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			Toast.makeText(context,
					context.getResources().getString(R.string.no_memory),
					Toast.LENGTH_SHORT).show();
		}
		return bitmap;
	}

	/**
	 * Same as createEmptyImage but wrapped in a SoftReference. On failure the method returns null
	 * itself rather than an empty reference.
	 */
	public static SoftReference<Bitmap> createEmptyImageSr(Context context, int width, int height) {
		SoftReference<Bitmap> sr = null;
		try {
			Bitmap temp = Bitmap.createBitmap(width, height, Config.ARGB_8888);
			sr = new SoftReference<Bitmap>(temp);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			Toast.makeText(context,
					context.getResources().getString(R.string.no_memory),
					Toast.LENGTH_SHORT).show();
		}
		return sr;
	}
	
    public static boolean deleteImage(Context context, Uri uri) {
        boolean result = false;
        try {
            ContentResolver cr = context.getContentResolver();
            // The given uri is queried directly, so it must point at a single image row that has a
            // DATA column.
            Cursor c = cr.query(uri, new String[] { Images.Media.DATA }, null, null, null);
            if (c != null && c.moveToFirst()) {
                String photoPath = c.getString(c.getColumnIndexOrThrow(Images.Media.DATA));
                File file = new File(photoPath);
                if(file.exists()){
                    // True only when the file existed and File.delete succeeded. Only the file on
                    // disk is removed here.
                    result = file.delete();
                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                            Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                }
            }
            if (c != null)
                c.close();
        } catch (Exception err) {
            err.printStackTrace();
        }
        return result;
    }
    
    //分享照片
    public static void shareImage(Context context, Uri uri) {
        Intent share = new Intent(Intent.ACTION_SEND) ;
        // insertImage writes PNG files.
        share.setType("image/png") ;
        share.putExtra(Intent.EXTRA_STREAM, uri) ;
        // The chooser title comes from the share_method string, and the receiving app reads the
        // image from EXTRA_STREAM.
        context.startActivity(Intent.createChooser(share, context.getResources().getString(R.string.share_method))) ;
    }
}
