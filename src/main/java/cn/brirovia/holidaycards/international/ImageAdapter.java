package cn.brirovia.holidaycards.international;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Grid adapter over BitmapBeans; each cell shows the bean's thumbnail, decoded again through
 * getBitmap when its soft reference was dropped.
 */
public class ImageAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<BitmapBean> photos = new ArrayList<BitmapBean>();

	public ImageAdapter(Context context) {
		this.context = context;
	}

	public void addPhoto(BitmapBean bean) {
		photos.add(bean);
	}

	/**
	 * Returns the live list, so callers that clear or remove from it change the grid.
	 */
	public ArrayList<BitmapBean> getAllPhoto() {
		return photos;
	}

	@Override
	public int getCount() {
		return photos.size();
	}

	@Override
	public Object getItem(int position) {
		return photos.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift after an item is removed from the live list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		if (convertView == null) {
			imageView = new ImageView(context);
			// Cells are a fixed 100 by 100 in pixels, not dp, so they look smaller on denser
			// screens.
			imageView.setLayoutParams(new GridView.LayoutParams(100, 100));
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		} else {
			imageView = (ImageView) convertView;
		}
		// Runs on every bind, recycled cells included, so a thumbnail whose soft reference was
		// dropped is decoded again here on the main thread.
		imageView.setImageBitmap(photos.get(position).getBitmap(context));
		return imageView;
	}
}
