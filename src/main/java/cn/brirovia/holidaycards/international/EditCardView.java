/*
 * A custom View that draws one CardTemplate and turns touches into template switching, dragging or
 * pinch-scaling of the template's picture, and single or double taps. onTouchEvent keeps the
 * shared `matrix` and the gesture state up to date. A ClickThread reads the volatile tap fields
 * and posts messages to `handler`, which calls the RectClickListener on the view's thread. Edits
 * push serialized State snapshots onto the application's state list, and revocation pops them to
 * undo. setCt and setRcl must be called before any touch, since onTouchEvent uses `ct` and the
 * handler uses `rcl` without null checks.
 */
package cn.brirovia.holidaycards.international;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;

public class EditCardView extends View {
	//匹配鼠标活动类型
	private static final int ONE_POINT_DOWN=0;
	private static final int TWO_POINT_DOWN=1;
	private static final int ONE_POINT_UP=2;
	private static final int TWO_POINT_UP=3;
	//几个有用的常量
	private static final int MAX_TIME_SPACE=400;
	private static final int DOUBLE_CLICK=101;
	private static final int CHECK_RECT=100;
	//手势常量
	private static final int LEFT_FLING=10;
	private static final int RIGHT_FLING=11;
	private static final int MOVE_FLING=12;
	private static final int NO_FLING=13;
	//基本数据成员
	private volatile int actionType=-1;
	private int flingType=NO_FLING;
	private HolidayCardsApplication hca;
	private int height;
	private int width;
	private CardTemplate ct;
	/**
	 * Loop condition of ClickThread; clearing it makes the running thread exit after its current
	 * pass.
	 */
	private volatile boolean flag=false;
	private ClickThread clickThread;
	private long startTime=0;
	/**
	 * Counts presses since the last reset; reaching 2 inside MAX_TIME_SPACE is reported as a
	 * double click.
	 */
	private volatile int clickCount=0;
	private int nowTemplateIndex;
	private RectClickListener rcl;
	
	private PointF start=new PointF();
	private float oldDist;
	private PointF mid=new PointF();
	/**
	 * `matrix` is the live transform of the clicked picture, and `savedMatrix` is its value when
	 * the gesture began, so each move applies the total offset from the start instead of stacking
	 * small steps.
	 */
	private Matrix matrix=new Matrix();
	private Matrix savedMatrix=new Matrix();
	private boolean canChangeTemplate=false;
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(ct!=null)
			ct.draw(canvas);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		this.width=w;
		this.height=h;
		if(ct!=null)
			ct.onSizeChanged(width, height);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Masking drops the pointer index, so ACTION_POINTER_DOWN and ACTION_POINTER_UP match for
		// any finger.
		switch(event.getAction()&MotionEvent.ACTION_MASK){
		case MotionEvent.ACTION_DOWN://单点触屏
			start.set(event.getX(), event.getY());
			actionType=ONE_POINT_DOWN;
			// Each press bumps the count and restarts the thread, which resets startTime, so two
			// presses within 400 ms are seen together.
			clickCount++;
			startThread();
			savedMatrix.set(matrix);
			break;
		case MotionEvent.ACTION_UP:
			// A swipe flagged during MOVE switches template only on release; the undo history is
			// cleared, and setCt then adds the new template's first state.
			if(actionType==ONE_POINT_DOWN&&flingType==LEFT_FLING){
				hca.getStateList().clear();
				setCt(getPreTemplateId());
			}else if(actionType==ONE_POINT_DOWN&&flingType==RIGHT_FLING){
				hca.getStateList().clear();
				setCt(getNextTemplateId());
			}else if((actionType==ONE_POINT_DOWN&&flingType==MOVE_FLING)||
					(actionType==TWO_POINT_UP&&ct.getPicRect().getUri()!=null)){
				addState();
			}
			flingType=NO_FLING;
			actionType=ONE_POINT_UP;
			break;
		case MotionEvent.ACTION_POINTER_DOWN://多点触屏
			stopThread();
			oldDist=spacing(event);
			// Pinches with fingers under 10 px apart are ignored, which keeps oldDist away from
			// near-zero values that would give huge scale ratios.
			if(oldDist>10f){
				savedMatrix.set(matrix);
				midPoint(mid,event);
				actionType=TWO_POINT_DOWN;
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			actionType=TWO_POINT_UP;
			break;
		case MotionEvent.ACTION_MOVE:
			if(actionType==ONE_POINT_DOWN){
				// A finger that moves 10 px or more to the right selects the previous template and
				// one moving left selects the next, but only while switching is allowed, nothing
				// is edited yet and no picture is placed.
				if(event.getX()-start.x>=10&&canChangeTemplate&&
						!hca.isEdited()&&ct.getPicRect().getUri()==null){//左滑
					flingType=LEFT_FLING;
					stopThread();
				}else if(start.x-event.getX()>=10&&canChangeTemplate&&
						!hca.isEdited()&&ct.getPicRect().getUri()==null){//右滑
					flingType=RIGHT_FLING;
					stopThread();
				}else if(Math.sqrt((event.getX()-start.x)*(event.getX()-start.x)+//移动
						((event.getY()-start.y)*(event.getY()-start.y)))>=10&&
						ct.getPicRect().getUri()!=null){
					flingType=MOVE_FLING;
					stopThread();
					matrix.set(savedMatrix);
					matrix.postTranslate(event.getX()-start.x, event.getY()-start.y);
				}
			}else if(actionType==TWO_POINT_DOWN){
				stopThread();
				float newDist=spacing(event);
				if(newDist>10f){
					matrix.set(savedMatrix);
					// The scale is relative to the starting spread, so fingers going from 100 px
					// to 150 px apart give 1.5, applied around the starting midpoint.
					float scale=newDist/oldDist;
					matrix.postScale(scale, scale, mid.x, mid.y);
				}
			}
			break;
		}
		// The matrix is pushed to the selected picture after every event, so the redraw shows the
		// current gesture.
		if(ct.getClickedPicRect()!=null)
			ct.getClickedPicRect().setMatrix(matrix);
		invalidate();
		return true;
	}
	
	/**
	 * 计算两点的距离
	 * @param event
	 * @return
	 */
	private float spacing(MotionEvent event){
		float x=event.getX(0)-event.getX(1);
		float y=event.getY(0)-event.getY(1);
		return FloatMath.sqrt(x*x+y*y);
	}
	
	/**
	 * 计算两点的中点
	 * @param point
	 * @param event
	 */
	private void midPoint(PointF point,MotionEvent event){
		float x=event.getX(0)+event.getX(1);
		float y=event.getY(0)+event.getY(1);
		point.set(x/2, y/2);
	}
	
	/**
	 * The old thread is stopped and joined before the new one starts. The ClickThread constructor
	 * sets startTime and flag on this thread, so the new loop sees fresh values.
	 */
	private void startThread(){
		try {
			if(clickThread!=null){
				flag=false;
				clickThread.join();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		clickThread=new ClickThread();
		clickThread.start();
	}
	
	/**
	 * Resetting clickCount keeps a press that became a swipe, drag or pinch from also being
	 * reported as a tap.
	 */
	private void stopThread(){
		clickCount=0;
		try {
			if(clickThread!=null){
				flag=false;
				clickThread.join();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * CHECK_RECT tests the press point against the picture rect and the text rects separately, so
	 * both callbacks can fire for one tap.
	 */
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case CHECK_RECT:
				if(ct.isClickPicRect(start.x, start.y))
					rcl.picRectClicked();
				if(ct.isClickTextRect(start.x, start.y))
					rcl.textRectClicked(ct.getClickedTextRect().getRect(),
							ct.getClickedTextRect().getSize(),ct.getClickedTextRect().getColor(),
							ct.getClickedTextRect().getSrcText(),ct.getClickedTextRect().isCenter());
				break;
			case DOUBLE_CLICK:
				rcl.doubleClicked();
				break;
			}
		}
	};
	
	/**
	 * Spins until one outcome: a second press inside the window posts DOUBLE_CLICK; the window
	 * ends with the finger lifted and CHECK_RECT is posted; the window ends with the finger still
	 * down and the thread ends without a message.
	 */
	private class ClickThread extends Thread{
		public ClickThread(){
			startTime=System.currentTimeMillis();
			flag=true;
		}
		
		@Override
		public void run() {
			while(flag){
				if(clickCount>=2&&System.currentTimeMillis()-startTime<=MAX_TIME_SPACE){
					clickCount=0;
					flag=false;
					handler.sendEmptyMessage(DOUBLE_CLICK);
				}
				if(System.currentTimeMillis()-startTime>MAX_TIME_SPACE&&
						actionType==ONE_POINT_UP){
					clickCount=0;
					flag=false;
					handler.sendEmptyMessage(CHECK_RECT);
				}else if(System.currentTimeMillis()-startTime>MAX_TIME_SPACE&&
						actionType!=ONE_POINT_UP){
					clickCount=0;
					flag=false;
				}
			}
		}
	}
	
	public interface RectClickListener{
		/**
		 * 当用户选中了图片的矩形区域时被调用此方法
		 */
		public void picRectClicked();
		/**
		 * 当用户选中了文字区域时被调用此方法
		 */
		public void textRectClicked(Rect rect,int textSize,int textColor,String srcText,boolean isCenter);
		/**
		 * 当用户双击屏幕时被调用此方法
		 */
		public void doubleClicked();
	}
	
	/**
	 * The context must be an Activity whose application is a HolidayCardsApplication, or the casts
	 * throw.
	 */
	public EditCardView(Context context,AttributeSet attr) {
		super(context,attr);
		hca=(HolidayCardsApplication) ((Activity)context).getApplication();
	}
	
	public CardTemplate getCt() {
		return ct;
	}
	
	public void setCanChangeTemplate(boolean canChangeTemplate) {
		this.canChangeTemplate = canChangeTemplate;
	}

	/**
	 * Linear search of the template ids; an id that is not found leaves nowTemplateIndex
	 * unchanged.
	 */
	private void setNowTemplateIndex(int id){
		for(int i=0;i<hca.getTemplate().length;i++){
			if(id==hca.getTemplate()[i]){
				nowTemplateIndex=i;
				break;
			}
		}
	}
	
	/**
	 * Wraps around: with 5 templates, index 4 moves to 0.
	 */
	private int getNextTemplateId(){
		nowTemplateIndex++;
		if(nowTemplateIndex>=hca.getTemplate().length)
			nowTemplateIndex=0;
		return hca.getTemplate()[nowTemplateIndex];
	}
	
	/**
	 * Wraps around the other way: with 5 templates, index 0 moves to 4.
	 */
	private int getPreTemplateId(){
		nowTemplateIndex--;
		if(nowTemplateIndex<0)
			nowTemplateIndex=hca.getTemplate().length-1;
		return hca.getTemplate()[nowTemplateIndex];
	}
	
	/**
	 * When a template already exists, copyData carries the current picture into the new one. The
	 * result is sized to the view and recorded as a state, and any failure shows a toast instead.
	 */
	public void setCt(int id){
		setNowTemplateIndex(id);
		try{
			if(ct!=null)
				ct=copyData(id);
			else
				ct=new CardTemplate(getContext(), id, hca.getTextRect(id), 
						hca.getPicRect(id));
			ct.onSizeChanged(width,height);
			addState();
		}catch(Exception e){
			e.printStackTrace();
			Toast.makeText(getContext(), getContext().getResources()
					.getString(R.string.get_template_error), 
					Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Builds the template for `id`, selects its picture rect, reloads the current picture's Uri
	 * into it and syncs `matrix`. It reads `ct`, so `ct` must be non-null when this is called.
	 */
	public CardTemplate copyData(int id){
		setNowTemplateIndex(id);
		CardTemplate temp=new CardTemplate(getContext(), id, 
				hca.getTextRect(id), hca.getPicRect(id));
		temp.setClickedPicRect(temp.getPicRect());
		if(ct.getPicRect().getUri()!=null){
			temp.getPicRect().setPicture(getContext(), 
					Uri.parse(ct.getPicRect().getUri()));
		}
		matrix.set(temp.getClickedPicRect().getMatrix());
		ct=null;
		return temp;
	}
	
	/**
	 * Rebuilds the template from the given rects; revocation passes false so that restoring a
	 * snapshot does not push a new one.
	 */
	public void setCt(int id,TextRect[] textRect,PictureRect picRect,boolean addState) {
		try{
			if(ct!=null)
				ct=null;
			ct=new CardTemplate(getContext(), id, textRect, picRect);
			ct.setClickedPicRect(ct.getPicRect());
			matrix.set(ct.getClickedPicRect().getMatrix());
			ct.onSizeChanged(width,height);
			if(addState){
				addState();
			}
		}catch(Exception e){
			e.printStackTrace();
			Toast.makeText(getContext(), getContext().getResources().getString(R.string.get_template_error), Toast.LENGTH_SHORT).show();
		}
	}
	
	public void setRcl(RectClickListener rcl) {
		this.rcl=rcl;
	}
	
	/**
	 * A snapshot holds the template's drawable id, looked up by bitmap name, plus the serialized
	 * picture and text rects. Any snapshot after the first marks the card edited, which stops
	 * swipe switching.
	 */
	public void addState(){
		try{
			hca.getStateList().add(new State(getResources().getIdentifier(
					getTemplateName(), "drawable", getContext()
					.getPackageName()),DBHelper.objectToBytes(ct.getPicRect()),
					DBHelper.objectToBytes(ct.getTextRect())));
			if(hca.getStateList().size()>1)
				hca.setEdited(true);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * `matrix` is resynced so the next drag starts from the new picture's own transform.
	 */
	public void invalidateBitmap(Uri uri){
		ct.getPicRect().setPicture(getContext(), uri);
		matrix.set(ct.getPicRect().getMatrix());
		addState();
		invalidate();
	}
	
	public void invalidateText(String text,int textSize,int textColor,boolean isCenter){
		ct.getClickedTextRect().setText(getContext(), text,textSize,textColor,isCenter);
		invalidate();
		addState();
	}
	
	public Bitmap getBitmap(){
		return ct!=null?ct.getSavedBitmap():null;
	}
	/**
	 * 开始保存图片
	 */
	public void startSaving() {
		// Sets the template's saving flag, then redraws so the next draw sees it.
		ct.isSaving=true;
		invalidate();
	}
	/**
	 * 结束保存图片
	 */
	public void stopSaving() {
		ct.isSaving=false;
		invalidate();
	}
	
	/**
	 * Only acts when a picture is loaded. `matrix` takes the rotated transform so a later touch
	 * drag builds on it.
	 */
	public void rotate(float degrees){
		if(isHavePicture()){
			ct.getClickedPicRect().rotate(degrees);
			matrix.set(ct.getClickedPicRect().getMatrix());
			invalidate();
			addState();
		}else{
			Toast.makeText(getContext(), getContext().getResources().getString(R.string.please_add_photo), Toast.LENGTH_SHORT).show();
		}
	}
	
	public void scale(float scale){
		if(isHavePicture()){
			ct.getClickedPicRect().scale(scale);
			matrix.set(ct.getClickedPicRect().getMatrix());
			invalidate();
			addState();
		}else{
			Toast.makeText(getContext(), getContext().getResources().getString(R.string.please_add_photo), Toast.LENGTH_SHORT).show();
		}
	}
	
	public boolean isHavePicture(){
		return ct!=null&&ct.getPicRect().getUri()!=null;
	}
	
	/**
	 * Drops the newest snapshot and rebuilds from the one before it, so 3 states become 2 and
	 * state 2 is shown. With a single state nothing happens.
	 */
	public void revocation(){
		try{
			ArrayList<State> list=hca.getStateList();
			if(list.size()>1){
				list.remove(list.size()-1);
				State s=list.get(list.size()-1);
				setCt(s.getTemplateId(),(TextRect[])DBHelper.bytesToObject(s.getTextRect()),
						(PictureRect)DBHelper.bytesToObject(s.getPicRect()),false);
				ct.onSizeChanged(width, height);
				invalidate();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public String getTemplateName(){
		return ct.getBitmapName();
	}
	
	public PictureRect getPicRect(){
		return ct.getPicRect();
	}
	
	public TextRect[] getTextRect(){
		return ct.getTextRect();
	}
	
	public void releaseRes(){
		if(ct!=null)
			ct.releaseRes();
	}
}
