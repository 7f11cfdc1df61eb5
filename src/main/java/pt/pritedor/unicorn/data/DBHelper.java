/*
 * Owns the app's SQLite database through one shared instance, created on demand from a Context or
 * the application context. It stores outgoing requests with their attached file paths, answered
 * questions keyed by sondagemid and questionid, and cached service lists. Request rows are written
 * by createRequest, stamped with a server id and send time by updateRequest, and read back as
 * Request objects whose file paths come from a second query on the same connection. Times are
 * stored as epoch milliseconds, which clean compares against to purge old requests. The listas
 * table is outside the versioned schema: deleteLista creates it on first use and clean drops it.
 */
package pt.pritedor.unicorn.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import pt.pritedor.unicorn.application.UnicornApplication;
import pt.pritedor.unicorn.connect.XmlUtils;
import pt.pritedor.unicorn.services.ServiceData;

public class DBHelper extends SQLiteOpenHelper {

	public static final String DATABASE_NAME = "unicorn.db";
	
	private HashMap hp;
	/**
	 * Shared instance; closedb closes it and resets it so the next get opens a fresh helper.
	 */
	private static DBHelper _inst;
	/**
	 * The Context from the first call is the one kept; later arguments are ignored while the
	 * instance exists.
	 */
	public static DBHelper get( Context c ) {
		if ( _inst == null ) {
			_inst = new DBHelper( c );
		}
		return _inst;
	}
	public static void closedb() {
		if ( _inst != null ) {
			_inst.close();
		}
		_inst = null;
	}
	
	public static DBHelper get() {
		return get( UnicornApplication.getAppContext() );
	}
	
	private DBHelper(Context context)  {
		// Schema version 7; raising it makes the framework call onUpgrade.
		super(context, DATABASE_NAME , null, 7);
	} 

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Drops come first because onUpgrade reuses this method, so building over an existing
		// schema starts from empty tables.
		db.execSQL("drop table if exists requests");
		db.execSQL("drop table if exists requestfiles");
		db.execSQL("drop table if exists areasinteresse");
		db.execSQL("drop table if exists answeredquestions");
		db.execSQL("create table requests ("
				+ "id integer primary key, "
				+ "type integer, "
				+ "stype text, "
				+ "rid text, "
				+ "title text, "
				+ "description text, "
				+ "data text, "
				+ "created integer, "
				+ "sentdate integer, "
				+ "latitude real, "
				+ "longitude real "
				+ ")");
		db.execSQL("create table requestfiles ("
				+ "id integer primary key, "
				+ "idrequest integer, "
				+ "filepath text "
				+ ")");
		db.execSQL("create table areasinteresse ("
				+ "id integer primary key "
				+ ")");
		db.execSQL("create table answeredquestions ("
				+ "id integer primary key, "
				+ "sondagemid integer, "
				+ "questionid integer, "
				+ "dateofanswer integer "
				+ ")");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change rebuilds the schema from scratch, discarding all stored requests,
		// file rows and answers.
		onCreate(db);
	}		
	
	public void clean() {
		SQLiteDatabase db = getWritableDatabase();
		// The cached lists table is dropped outright; deleteLista recreates it the next time a
		// list is saved.
		db.execSQL("DROP TABLE IF EXISTS listas");
		
		Calendar c = Calendar.getInstance();
		// The cut-off is now minus five days in milliseconds, the same unit as created; run at
		// noon on day 10, rows created before noon on day 5 are removed.
		c.add(Calendar.DATE, -5);
		
		// File rows are deleted first, while their parent requests still exist for the subquery to
		// find.
		db.execSQL("delete from requestfiles where idrequest in ( select id from requests where created < " + c.getTimeInMillis() + " )");
		db.execSQL("delete from requests where created < " + c.getTimeInMillis() );
	}

	public long createRequest(long type, String stype, String title, String description, String data, List<String> files, double lat, double lng, boolean gps) {
		
		SQLiteDatabase db = getWritableDatabase();	
		ContentValues v = new ContentValues();
		v.put("type", type);
		v.put("stype", stype);
		v.put("title", title);
		Log.w("CHECK", "Inserting Record - data=" + data );
		v.put("description", description );		
		v.put("data", data);
		v.put("created", Calendar.getInstance().getTimeInMillis());
		// Without GPS the coordinates are not put, so the columns stay NULL and read back as 0.0.
		if ( gps == true ) {
			v.put("latitude", lat );
			v.put("longitude", lng );
		}
		
		// insert returns the new row id, or -1 if the insert fails; that id links the file rows
		// below.
		long id = db.insert("requests", null, v );
		// Each path becomes its own requestfiles row pointing at the new request, and ascending
		// ids keep the list's order.
		if ( files != null ) {
			for ( String file : files ) {
				v = new ContentValues();
				v.put("idrequest", id);
				v.put("filepath", file);
				db.insert("requestfiles", null, v );
			}
		}
		return id;
	}
	
	public boolean updateRequest(long id, String rid) {
		
		SQLiteDatabase db = getWritableDatabase();
		
		ContentValues v = new ContentValues();
		// SQLite column names are case-insensitive, so sentDate fills the sentdate column; once
		// set, the row no longer counts as unsent in getRequests.
		v.put("sentDate", Calendar.getInstance().getTimeInMillis());
		v.put("rid", rid);  	
		
		db.update("requests", v, "id = ? ", new String[] { Long.toString(id) } );
		return true;
	}	

	public void deleteRequest( long id ) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete("requests", "id = ? ", new String[] { Long.toString(id) } );		
	}
	
	public List<Request> getRequests( boolean onlyNotSent ) {
		List<Request> res = new ArrayList<Request>();
		SQLiteDatabase db = getReadableDatabase();

		// onlyNotSent limits rows to those never stamped by updateRequest; ordering by id returns
		// them in insertion order.
		Cursor c = db.rawQuery("select * from requests " + ( onlyNotSent == true ? "where sentdate is null " : "" ) + " order by id" , null );
		c.moveToFirst();

		while( c.isAfterLast() == false ){
			res.add( getRequest(c,db) );
            c.moveToNext();
        }
        c.close();

		return res;
	}
	
	public Request getRequest( String rid ) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.rawQuery("select * from requests where rid = ?" , new String[] { String.valueOf(rid) } );
		c.moveToFirst();

		Request res = null;
		// Only the first row matching rid is used; with no match the result stays null.
		while( c.isAfterLast() == false ){
            res = getRequest(c,db);
            break;
        }
        c.close();

		return res;
	}
	
	/**
	 * Maps the cursor's current row without moving it. A NULL sentdate reads as 0 and becomes a
	 * null sent date, and NULL coordinates read as 0.0. setData parses the stored XML into fields,
	 * and the file list takes a further query on db.
	 */
	private Request getRequest( Cursor c, SQLiteDatabase db ) {
		Request r = new Request();
		r.setId( c.getLong( c.getColumnIndex("id") ) );
		r.setType(c.getLong( c.getColumnIndex("type") ) );
		r.setStype(c.getString( c.getColumnIndex("stype") ) );
		r.setTitle( c.getString( c.getColumnIndex("title") ) );
		r.setDescription( c.getString( c.getColumnIndex("description") ) );
		r.setData( c.getString( c.getColumnIndex("data") ) );
		r.setCreated( new Timestamp( c.getLong( c.getColumnIndex("created") ) ) );
		r.setLatitude( c.getDouble( c.getColumnIndex("latitude") ) );
		r.setLongitude( c.getDouble( c.getColumnIndex("longitude") ) );
		r.setSentDate( c.getLong( c.getColumnIndex("sentdate") ) != 0l ? new Timestamp( c.getLong( c.getColumnIndex("sentdate") ) ) : null);
		r.setFiles( getRequestFiles(db, r.getId() ) );
		return r;
	}
	
	/**
	 * Returns one latitude/longitude pair for each rid that has a row, in input order. Rids with
	 * no row add nothing, so the result can be shorter than requestIds and positions need not line
	 * up: ids [A, B, C] with B unknown give two pairs, for A and C.
	 */
	public List<ArrayList<Double>> getLatLng(List<String> requestIds) {
		List<ArrayList<Double>> res = new ArrayList<ArrayList<Double>>();
		SQLiteDatabase db = getReadableDatabase();
		for (String rid:requestIds) {
			Cursor c = db.rawQuery("select * from requests where rid = ?" , new String[] { String.valueOf(rid) } );
			c.moveToFirst();

			while( c.isAfterLast() == false ){
				Request r = getRequest(c, db);
				ArrayList<Double> rTmp = new ArrayList<Double>();
				rTmp.add(r.getLatitude());
				rTmp.add(r.getLongitude());
				res.add(rTmp);
	            break;
	        }
			c.close();
		}

		return res;
	}

	public List<String> getRequestFiles( SQLiteDatabase db, long idrequest ) {
		List<String> files = new ArrayList<String>();
		// idrequest is a long, so concatenating it into the SQL adds only digits.
		Cursor c = db.rawQuery("select * from requestfiles where idrequest = " + idrequest + " order by id" , null );
		c.moveToFirst();

		while( c.isAfterLast() == false ){
			files.add( c.getString( c.getColumnIndex("filepath") ) );
            c.moveToNext();
        }
		c.close();
		return files;
	}
	
	/**
	 * Upsert: refreshes the answer time of an existing pair, or inserts a new row when the update
	 * touched none.
	 */
	public void setQuestionAnswered( String sondId, String questionId ) {
		SQLiteDatabase db = getReadableDatabase();		

		ContentValues v = new ContentValues();
		v.put( "sondagemid", sondId );
		v.put( "questionid", questionId );
		v.put( "dateofanswer", Calendar.getInstance().getTimeInMillis() );
		
		int i = db.update( "answeredquestions", v, "sondagemid = ? AND questionid = ?", new String[] { sondId, questionId });
		if ( i == 0 ) {
			db.insertWithOnConflict("answeredquestions", null, v, SQLiteDatabase.CONFLICT_REPLACE);
		}
	}
	
	/**
	 * Looks only at the first row for the pair and returns true only when its answer time is
	 * earlier than min; no row, or an answer at or after min, gives false.
	 */
	public boolean isQuestionAnswered( String sondId, String questionId, Date min ) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.rawQuery("select * from answeredquestions where sondagemid = ? and questionid = ?" , new String[] { String.valueOf(sondId), String.valueOf(questionId) } );
		c.moveToFirst();

		while( c.isAfterLast() == false ){
			Date dateofanswer = new Date( c.getLong( c.getColumnIndex("dateofanswer") ) );
			if ( dateofanswer.before(min) ) {
				c.close();
				return true;
			}
			break;
		}
		c.close();
		return false;		
	}
	
	/**
	 * Replaces every row of listId: deleteLista clears them, creating the table if needed, then
	 * one row per item is inserted with its images stored as Base64 text.
	 */
	public void saveLista( String listId, List<ServiceData> lst ) {
		SQLiteDatabase db = getWritableDatabase();
		
		deleteLista(db,listId);
		
		for ( ServiceData s : lst ) {
			ContentValues v = new ContentValues();
			v.put( "listid", listId );
			v.put( "sourceid", s.getId() );
			v.put( "title", s.getTitle() );
			v.put( "description", s.getDescription() );
			v.put( "image", getFile(s.getImage() ) );
			v.put( "imageb", getFile(s.getImageb() ) );
			v.put( "imagec", getFile(s.getImagec() ) );
			v.put( "characteristics", s.getCharacteristics() );
			v.put( "params", s.getParams() );
			
			db.insert( "listas", null, v );
		}
	}
	
	/**
	 * Null or empty byte arrays map to null, so no empty image text is stored.
	 */
	public String getFile( byte[] image ) {
		if ( image == null || image.length == 0 ) {
			return null;
		}
		return XmlUtils.serialize(image);
	}
	
	/**
	 * Reverses the byte-array overload: null or empty text gives null, anything else is
	 * Base64-decoded.
	 */
	public byte[] getFile( String image ) {
		if ( image == null || image.length() == 0 ) {
			return null;
		}
		return XmlUtils.deserialize(image);
	}
	
	public void deleteLista( SQLiteDatabase db, String listId ) {
		// A null db means the caller holds no handle, so one is fetched here.
		if ( db == null )
			db = getWritableDatabase();
		
		// the lists' table, made on first use (and again after clean drops it)
		db.execSQL("create table if not exists listas ("
				+ "listid text, "
				+ "sourceid integer, "
				+ "title text, "
				+ "description text, "
				+ "image text, "
				+ "imageb text, "
				+ "imagec text, "
				+ "characteristics text, "
				+ "params text "
				+ ")");
		db.delete("listas", "listid = ? ", new String[] { listId } );		
	}

}
