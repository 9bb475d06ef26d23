/*
 * Lazily loads a bitmap through a soft reference, from uri when one is set and otherwise from the
 * resource id, reloading whenever the reference is absent or cleared; release drops it.
 */
package cn.brirovia.holidaycards.international;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.lang.ref.SoftReference;

public class BitmapBean {
	public int id;
	public Uri uri = null;
	public SoftReference<Bitmap> bitmap;
	public Bitmap getBitmap(Context context){
		if(bitmap==null||bitmap.get()==null){
			if(uri!=null){
				bitmap=ImageUtil.createSmallImageByUri(context, uri);
			}else{
				bitmap=ImageUtil.createSmallImageById(context, id);
			}
		}
		return bitmap.get();
	}
	public void release(){
		if(bitmap!=null){
			bitmap.enqueue();
			bitmap.clear();
			bitmap=null;
		}
	}
}
