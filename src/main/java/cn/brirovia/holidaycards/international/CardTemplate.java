/*
 * Renders a card from a template bitmap, an optional picture area and text areas, and maps view
 * touches back to template coordinates. onSizeChanged sets translateX, translateY, scale and the
 * matrix, and draw and both hit tests depend on them. draw paints into a cached copy and blits it
 * through the matrix, while getSavedBitmap paints the same content unscaled into a new bitmap.
 */
package cn.brirovia.holidaycards.international;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;

import java.lang.ref.SoftReference;

public class CardTemplate {
    private int bitmapId;
    private SoftReference<Bitmap> template = null;
    private PictureRect picRect;
    private TextRect[] textRect;
    private Matrix matrix = new Matrix();
    private SoftReference<Bitmap> copy=null;
    private SoftReference<Bitmap> watermark=null;

    private float translateX;
    private float translateY;
    private float scale;
    private Context context;
    private TextRect clickedTextRect;
    private PictureRect clickedPicRect;
    public boolean isSaving=false;
    private SharedPreferences pre;
    
    public CardTemplate(Context context,int bitmapId,TextRect[] textRect,PictureRect picRect){
    	this.textRect=textRect;
    	this.picRect=picRect;
    	this.context=context;
    	this.bitmapId=bitmapId;
    	pre=context.getSharedPreferences(Constant.HOLIDAYCARDS, Context.MODE_PRIVATE);
    }
    public PictureRect getPicRect() {
		return picRect;
	}
	public TextRect[] getTextRect() {
		return textRect;
	}
	public String getBitmapName(){
    	return context.getResources().getResourceEntryName(bitmapId);
    }
	/**
	 * Reloads from bitmapId whenever the soft reference is absent or has been cleared by the
	 * collector.
	 */
	private Bitmap getTemplate(){
    	if(template==null||template.get()==null){
				template=ImageUtil.createImageById(context, bitmapId,0);
		}
    	return template.get();
    }
	/**
	 * Kept at the template's size and reused across frames; drawContent fills it with white first,
	 * so no earlier frame shows through.
	 */
	private Bitmap getCopy(){
		if(copy==null||copy.get()==null){
			copy=ImageUtil.createEmptyImageSr(context, getTemplate().getWidth(), getTemplate().getHeight());
		}
		return copy.get();
	}
	/**
	 * Unscaled, at the template's own size; a new bitmap is made on each call and returned undrawn
	 * when creation gave null.
	 */
	public Bitmap getSavedBitmap(){
		Bitmap bitmap=ImageUtil.createEmptyImage(context,getTemplate().getWidth(), getTemplate().getHeight());
		if(bitmap!=null){
			Canvas canvas=new Canvas(bitmap);
			drawContent(canvas);
		}
		return bitmap;
	}
	private Bitmap getWatermark(){
		if(watermark==null||watermark.get()==null){
			watermark=ImageUtil.createImageById(context, R.drawable.watermark,0);
		}
    	return watermark.get();
    }
    /**
     * Inverts the matrix: view x = scale*x + width*(1-scale)/2 + translateX, solved for x. A
     * 400x300 template in an 800x600 view gives scale 2 and translateX 200, so a touch at
     * (400,300) maps to (200,150), the template centre. The first matching rect in array order
     * wins.
     */
    public boolean isClickTextRect(float x,float y){
    	for(int i=0;i<textRect.length;i++){
    		if(textRect[i].getRect().contains((int)((x-getTemplate().getWidth()*(1.0f-scale)/2-translateX)/scale),(int)((y-getTemplate().getHeight()*(1.0f-scale)/2-translateY)/scale))){
    			clickedTextRect=textRect[i];
    			return true;
    		}
    	}
    	return false;
	}
    public boolean isClickPicRect(float x,float y){
    	if(picRect.getRect().contains((int)((x-getTemplate().getWidth()*(1.0f-scale)/2-translateX)/scale),(int)((y-getTemplate().getHeight()*(1.0f-scale)/2-translateY)/scale))){
    		clickedPicRect=picRect;
    		return true;
    	}
    	return false;
	}
	public void draw(Canvas canvas){
    	Bitmap temp=getCopy();
		Canvas tempCanvas=new Canvas(temp);
		drawContent(tempCanvas);
		canvas.drawBitmap(temp, matrix, null);
		
	}
	/**
	 * The order sets the layering: white clears the target, and the picture goes under the
	 * template, which covers it wherever the template is opaque. Text and then the watermark go on
	 * top.
	 */
	private void drawContent(Canvas canvas){
		//抗锯齿
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG));
		//清屏背景
		canvas.drawColor(Color.WHITE);
		//picRect绘图
		if(picRect!=null)
		picRect.draw(context,canvas);
		//原图
		canvas.drawBitmap(getTemplate(), 0, 0, null); 
		//文本绘图
		for(TextRect tr:textRect){
			if(tr!=null)
			tr.draw(context,canvas,isSaving);
		}
		//水印图片
		if(pre.getBoolean(Constant.SHOW_WATERMARK, Constant.SHOW_WATERMARK_DEF)){
			// Anchored so the watermark's bottom-right corner meets the template's.
			canvas.drawBitmap(getWatermark(), getTemplate().getWidth()-getWatermark().getWidth(), getTemplate().getHeight()-getWatermark().getHeight(), null); 
		}
	}
	public void onSizeChanged(int w, int h) {
		//保存最终转换,显示时使用
		
		Bitmap b=getTemplate();
		
		float scaleX=(float)w/b.getWidth();
		float scaleY=(float)h/b.getHeight();
		// Centres the template in the view; the arithmetic shift rounds down, so a view 101 pixels
		// narrower than the template gives -51.
		translateX=(w-b.getWidth())>>1;//>>1等比除2
		translateY=(h-b.getHeight())>>1;
		//平移
		matrix.setTranslate(translateX, translateY);
		// The smaller ratio keeps the whole template visible: 400x300 in an 800x450 view gives 2
		// and 1.5, so 1.5.
		scale=Math.min(scaleX, scaleY);
		//缩放
		matrix.postScale(scale, scale, w/2, h/2);
		
	}


    public TextRect getClickedTextRect() {
        return clickedTextRect;
    }

    public PictureRect getClickedPicRect() {
        return clickedPicRect;
    }
	public void setClickedPicRect(PictureRect clickedPicRect) {
		this.clickedPicRect = clickedPicRect;
	}
	/**
	 * Clears the template and copy references so the getters rebuild them if the card is drawn
	 * again, and asks the picture area to release its own resources.
	 */
	public void releaseRes(){
		if(template!=null){
			template.enqueue();
			template.clear();
			template=null;
		}
		if(copy!=null){
			copy.enqueue();
			copy.clear();
			copy=null;
		}
		if(picRect!=null){
			picRect.releaseRes();
		}

	}
}
