/*
 * Describes one photo slot on a card: a fixed rectangle, the URI of the photo placed in it, and a
 * Matrix that positions, scales and rotates that photo. draw paints the photo through the matrix,
 * or centred placeholder text when there is no photo. The bitmap, Rect and Matrix are transient,
 * and each is rebuilt lazily after deserialization: the rect from left, top, width and height, the
 * matrix from f, and the bitmap from uri. f is refreshed in setPicture, in draw and before
 * writing, so it always holds the latest transform.
 */
package cn.brirovia.holidaycards.international;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.SoftReference;

public class PictureRect implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * The soft reference may be cleared by the garbage collector at any time; getPicture then
	 * decodes the bitmap again from uri.
	 */
	private transient SoftReference<Bitmap> picture;
	private String uri = null;
	private transient Rect rect;// 要分配到的矩形区域
	private transient Matrix matrix = new Matrix();
	private int width;
	private int height;
	private int left;
	private int top;
	private int stringId = R.string.your_photo;
	/**
	 * Computed in setPicture and reused on every reload, so a re-decoded bitmap has the same size
	 * and the saved matrix still fits it.
	 */
	private int inSampleSize = 0;
	// 矩阵的值，随对象一起序列化
	private float[] f = new float[9];

	public PictureRect(int left, int top, int width, int height) {
		this.width = width;
		this.height = height;
		this.left = left;
		this.top = top;
	}

	public String getUri() {
		return uri;
	}

	public Rect getRect() {
		if (rect == null) {
			rect = new Rect(left, top, left + width, top + height);
		}
		return rect;
	}

	/**
	 * Returns null when no uri has been set or when decoding fails; draw then shows the
	 * placeholder text.
	 */
	private Bitmap getPicture(Context context) {
		Bitmap bitmap = null;
		try {
			if (picture == null || picture.get() == null) {
				if (uri == null)
					return null;
				picture = ImageUtil.createImageByUri(context, Uri.parse(uri),
						inSampleSize);
			}
			bitmap = picture.get();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	public void setPicture(Context context, Uri uri) {
		try {
			if (picture != null) {
				picture.enqueue();
				picture.clear();
				picture = null;
				System.gc();
			}
			this.uri = uri.toString();
			getMatrix().reset();
			BitmapFactory.Options opt = ImageUtil.getImageBoundsByUri(context,
					uri);
			// Example: a 1000x500 image in a 400x300 slot gives scaleW 2.5 and scaleH about 1.67.
			// Both exceed 1, so inSampleSize is (int)1.67 * 2 = 2. If either ratio is 1 or less,
			// inSampleSize is 0.
			double scaleW = (double) opt.outWidth / width;
			double scaleH = (double) opt.outHeight / height;
			if (scaleW > 1 && scaleH > 1)
				inSampleSize = ((int) Math.min(scaleW, scaleH)) * 2;
			else
				inSampleSize = 0;
			picture = ImageUtil.createImageByUri(context, uri, inSampleSize);
			Bitmap temp = picture.get();
			// 将图片缩放至矩形大小
			float scaleX = (float) width / temp.getWidth();
			float scaleY = (float) height / temp.getHeight();
			// The larger factor makes the image cover the whole slot. For example, a 200x100
			// bitmap in a 400x300 slot gets scaleX 2 and scaleY 3, so scale 3 gives 600x300 and
			// 100 pixels overflow on each side horizontally.
			float scale = Math.max(scaleX, scaleY);
			// Together these two translations put the bitmap's centre on the slot's centre. The
			// scale that follows is taken about that same point, so the centring holds.
			getMatrix().postTranslate(getRect().centerX(), getRect().centerY());
			getMatrix().postTranslate(-temp.getWidth() / 2,
					-temp.getHeight() / 2);
			getMatrix().postScale(scale, scale, getRect().centerX(),
					getRect().centerY());
			getMatrix().getValues(f);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setMatrix(Matrix matrix) {
		if (matrix != null) {
			getMatrix().set(matrix);
		}
	}

	public void rotate(float degrees) {
		getMatrix().postRotate(degrees, getRect().centerX(), getRect().centerY());
	}

	public void scale(float scale) {
		getMatrix().postScale(scale, scale, getRect().centerX(),
				getRect().centerY());
	}

	/**
	 * After deserialization the transient matrix is null, because field initializers are not run,
	 * so it is rebuilt here from the saved values in f.
	 */
	public Matrix getMatrix() {
		if (matrix == null) {
			matrix = new Matrix();
			matrix.setValues(f);
		}
		return matrix;
	}

	public void draw(Context context, Canvas canvas) {
		Bitmap b = getPicture(context);
		if(b != null){
			canvas.drawBitmap(b, getMatrix(), null);
			getMatrix().getValues(f);//保存最后一次的矩阵
		}else {
			Paint p = new Paint();
			p.setTextSize(45);
			p.setColor(Color.BLACK);
			p.setTextAlign(Paint.Align.CENTER);
			// Placeholder text, 45 pixels high, is drawn centred on the slot in black.
			canvas.drawText(context.getResources().getString(stringId), getRect().centerX(),getRect().centerY(), p);
		}
	}

	/**
	 * f is brought up to date before writing, so a state taken right after a rotate or scale keeps
	 * it even when no draw has run since.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		getMatrix().getValues(f);
		out.defaultWriteObject();
	}

	/**
	 * Drops the bitmap reference only, while uri and the matrix stay as they are, so the next draw
	 * decodes the bitmap again.
	 */
	public void releaseRes() {
		if (picture != null) {
			picture.enqueue();
			picture.clear();
			picture = null;
		}
	}
}
