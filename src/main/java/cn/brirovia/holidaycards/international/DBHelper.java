/*
 * Persists cards in one SQLite table that holds a uri, a template name, Java-serialized picture
 * and text areas as blobs, and a time. insert and the deletes close the database when done. The
 * queries leave it open so their cursors stay readable, so callers should call closeDB after
 * finishing with a cursor. insert, the queries and the deletes share the mysql field; they print
 * and swallow exceptions and return -1, null or false instead.
 */
package cn.brirovia.holidaycards.international;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class DBHelper extends SQLiteOpenHelper{
	private static final int VERSION=1;
	private static final String DB_NAME="PhotoCards";
	public static final String TABLE_NAME="cards";
	public static final String _ID="_id";
	public static final String URI="uri";
	public static final String TEMPLATE_NAME="template_name";
	public static final String PICRECT="picrect";
	public static final String TEXTRECT="textrect";
	public static final String TIME="time";
	private SQLiteDatabase mysql;
	public DBHelper(Context context) {
		super(context, DB_NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// TIME is declared LONG, which SQLite gives NUMERIC affinity; _id uses autoincrement, so
		// ids of deleted rows are not reused.
		db.execSQL("CREATE TABLE IF NOT EXISTS "+TABLE_NAME+" ( "+_ID+" INTEGER PRIMARY KEY autoincrement, "+URI+" TEXT,"+TEMPLATE_NAME+" TEXT,"+PICRECT+" BLOB,"+TEXTRECT+" BLOB,"+TIME+" LONG);");
	}

	/**
	 * Has no steps, so raising VERSION leaves existing tables unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	public long insert(String uri,String templateName,PictureRect picRect,TextRect[] textRect,Long time,Context context) {
		long row=-1;
		try {
			mysql = this.getWritableDatabase();

			ContentValues cv = new ContentValues();
			cv.put(URI, uri);
			cv.put(TEMPLATE_NAME, templateName);
			cv.put(PICRECT, objectToBytes(picRect));
			cv.put(TEXTRECT, objectToBytes(textRect));
			cv.put(TIME, time);

			// Passing _ID as the null-column hack lets SQLite accept the row even if every value
			// is null; row stays -1 on failure.
			row=mysql.insert(TABLE_NAME, _ID, cv);

		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(mysql!=null){
				mysql.close();
			}
		}
		return row;
	}

	/**
	 * Every object reachable from obj must be Serializable, or writeObject throws and insert
	 * returns -1.
	 */
	public static byte[] objectToBytes(Object obj)throws Exception{
		ByteArrayOutputStream byteOut=new ByteArrayOutputStream();
		ObjectOutputStream objectOut=new ObjectOutputStream(byteOut); 
		objectOut.writeObject(obj); 
		objectOut.flush();
		return byteOut.toByteArray();
	}
	/**
	 * Inverse of objectToBytes; callers cast the result back to the stored type.
	 */
	public static Object bytesToObject(byte[] bytes)throws Exception{
		ByteArrayInputStream byteIn=new ByteArrayInputStream(bytes); 
		ObjectInputStream objectIn=new ObjectInputStream(byteIn); 
		return objectIn.readObject(); 
	} 

	public Cursor query(Context context) {
		Cursor cursor = null;
		try {
			mysql = this.getWritableDatabase();
			// Newest cards first by time.
			cursor=mysql.rawQuery("select * from "+TABLE_NAME+" order by "+TIME+" desc", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cursor;
	}
	public Cursor queryById(Context context,int id){
		Cursor cursor = null;
		try {
			mysql = this.getWritableDatabase();
			// id is an int, so concatenating it yields only digits and an optional minus sign.
			cursor=mysql.rawQuery("select * from "+TABLE_NAME+" where "+_ID+"="+id, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cursor;
	}
	
	public Cursor queryByUri(Context context,String uri){
		Cursor cursor = null;
		try {
			mysql = this.getWritableDatabase();
			// String.valueOf turns a null uri into the text null, which then matches only rows
			// whose uri is that text.
			cursor=mysql.rawQuery("select * from "+TABLE_NAME+" where "+URI+"=?", new String[]{String.valueOf(uri)});
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cursor;
	}
	public void closeDB(){
		if(mysql!=null)
			mysql.close();
	}
	public boolean delete(Context context,int id){
		int count=0;
		try {
			mysql = this.getWritableDatabase();
			count=mysql.delete(TABLE_NAME, _ID+"=?", new String[]{String.valueOf(id)});
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			closeDB();
		}
		// True when at least one row was removed.
		if(count<1)return false;
		return true;
	}
	public boolean deleteByUri(Context context,Uri uri){
		int count=0;
		try {
			mysql = this.getWritableDatabase();
			// A null uri throws here inside the try, so the call returns false without deleting
			// anything.
			count=mysql.delete(TABLE_NAME, URI+"=?", new String[]{uri.toString()});
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			closeDB();
		}
		if(count<1)return false;
		return true;
		
	}
}
