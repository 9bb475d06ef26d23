/*
 * The start screen shows a preview of the current card type, opens the template and my-cards
 * screens, and steps through types with the previous and next buttons. The preview bitmap is held
 * only through a SoftReference: onResume decodes it again when it is missing, and onPause and type
 * changes drop it. An ad view is added to the ad layout at creation. Back must be pressed twice to
 * leave, and the second press ends the process.
 */
package cn.brirovia.holidaycards.international;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.menue.adlibs.openxad.OpenXAdView;
import com.menue.adlibs.openxad.OpenXad;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;

/**
 * application启动时的首页面，包含一个ImageView用于进入模板页面，一个Button用于启动我的卡片，两个Button用于切换图片
 */

public class HolidayCardsActivity extends Activity implements View.OnClickListener {
	private HolidayCardsApplication hca;
	private ImageView image;
	private Button myCards;
	private Button pre;
	private Button next;
	private int clickCount=0;
	/**
	 * A soft reference, so the runtime may reclaim the preview under memory pressure; onResume
	 * decodes it again when it has been cleared.
	 */
	private SoftReference<Bitmap> sr;
	private OpenXad ad;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        hca=(HolidayCardsApplication) getApplication();
        image=(ImageView) findViewById(R.id.iv_image);
        image.setOnClickListener(this);
        myCards=(Button) findViewById(R.id.btn_my_cards);
        myCards.setOnClickListener(this);
        pre=(Button) findViewById(R.id.btn_pre);
        pre.setOnClickListener(this);
        next=(Button) findViewById(R.id.btn_next);
        next.setOnClickListener(this);
        // openx ad
        ad=new OpenXad(this);
        // SDK Initialise
        ad.Start(getPackageName(), this,30,false);
        // add the openx ad view to the linearlayout
        LinearLayout openXAdlayout =new LinearLayout(this);
        openXAdlayout.addView(new OpenXAdView(this, null));
        ((ViewGroup)findViewById(R.id.adlayout)).addView(openXAdlayout);
    }

    @Override
	protected void onResume() {
		super.onResume();
		// Decoding happens only when no cached bitmap remains. If it throws OutOfMemoryError, `sr`
		// can stay empty, and the try below keeps that case from propagating.
		if(sr==null||sr.get()==null){
			try{
				Bitmap bitmap=BitmapFactory.decodeResource(getResources(), hca.getType());
				sr=new SoftReference<Bitmap>(bitmap);
			}catch(OutOfMemoryError e){
				e.printStackTrace();
			}
		}
		try{
			image.setImageBitmap(sr.get());
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		clickCount=0;
		// Releases the preview while the screen is hidden, so the bitmap's memory can be
		// reclaimed.
		if(sr!=null&&sr.get()!=null){
			sr.enqueue();
			sr.clear();
			sr=null;
			System.gc();
		}
	}

	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.iv_image){
			Intent i=new Intent(this, TemplateActivity.class);
	    	i.putExtra("name",HolidayCardsActivity.class.toString());//用于区分该Activity是从HolidayCardsActivity跳到TemplateActivity	
			startActivity(i);
		}else if(v.getId()==R.id.btn_my_cards){
			Intent i=new Intent(this, MyCardsActivity.class);
	    	i.putExtra("name",HolidayCardsActivity.class.toString());//用于区分该Activity是从HolidayCardsActivity跳到MyCardsActivity	
			startActivity(i);
		}else if(v.getId()==R.id.btn_pre){
			// A null result leaves the current preview in place.
			Bitmap b=getChangeBitmap(hca.getPreType());
			if(b!=null)
				image.setImageBitmap(b);
		}else if(v.getId()==R.id.btn_next){
			Bitmap b=getChangeBitmap(hca.getNextType());
			if(b!=null)
				image.setImageBitmap(b);
		}
	}

	/**
	 * Drops the old reference first, then decodes the raw resource through a try-with-resources
	 * stream so it is always closed. Returns null on a missing resource, OutOfMemoryError or
	 * IOException.
	 */
	private Bitmap getChangeBitmap(int id){
		if(sr!=null&&sr.get()!=null){
			sr.enqueue();
			sr.clear();
			sr=null;
		}
		Bitmap bitmap;
		try(InputStream in=getResources().openRawResource(id)){
			bitmap=BitmapFactory.decodeStream(in);
			sr=new SoftReference<Bitmap>(bitmap);
			return sr.get();
		}catch(Resources.NotFoundException e){
			e.printStackTrace();
		}catch(OutOfMemoryError e){
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}
		return null;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK){
			// Back must be pressed twice to exit; the counter is reset in onPause and ends the
			// whole process. Other keys go on to the system.
			if(++clickCount>=2){
				finish();
				System.exit(0);
			}else{
				Toast.makeText(this, getResources().getString(R.string.click_again), Toast.LENGTH_SHORT).show();
			}
		}
		// Back is always consumed here; any other key is left to the default handling.
		return keyCode==KeyEvent.KEYCODE_BACK||super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
