/*
 * Keeps user-defined folder labels as name/type rows in a SQLite table in its own database. The
 * private insert, delete and update build SQL text by concatenation. Values pass through
 * Class_Relative.format first, and conditions through Class_Relative.formatCondition. The public
 * Add, Del and Modify wrap them and turn any exception into false. The select methods return open
 * cursors that the caller must close.
 */
package cn.talvirix.fof.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class Class_CustomFolderDB extends SQLiteOpenHelper
{  
	  private static final int DATABASE_VERSION = 1; 
	  private static final String DATABASE_NAME = "customfolder";
	  private static final String TABLE_NAME = "customfolder";

	  
	  public Class_CustomFolderDB(Context context) { 
	    super(context, DATABASE_NAME, null, DATABASE_VERSION); 
	  }

	/**
	 * Runs once, when the database file is first created through getWritableDatabase or
	 * getReadableDatabase.
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		String sql="CREATE TABLE " + TABLE_NAME + " (" + 
		           "_ID INTEGER PRIMARY KEY AUTOINCREMENT," +
		    "name TEXT," +
		    " type TEXT)";//新建数据库，用来储存自定义标签文件夹
		db.execSQL(sql);
		  
	}

	/**
	 * Any version change drops the table and recreates it empty, so stored rows are lost.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		String sql="DROP TABLE IF EXISTS " + TABLE_NAME;
		db.execSQL(sql);
		onCreate(db);
	}
	
	/**
	 * info[0] becomes name and info[1] type; with fewer than two entries this throws, and Add
	 * reports false.
	 */
	private void insert(String[] info)
	{
		String[] ss=Class_Relative.format(info);
		SQLiteDatabase db=getWritableDatabase();
		String sql="INSERT INTO " + TABLE_NAME +" (name,type) " + "VALUES " + 
				"('" +ss[0]+ 
				"','" +ss[1]+
				"')";
		 
		db.execSQL(sql); 
	}
	
	private void delete(String condition)
	{
		SQLiteDatabase db=getWritableDatabase();
		String sql="DELETE FROM " + TABLE_NAME +" WHERE " + condition;
		db.execSQL(sql);
	}
	
	
	/**
	 * table holds column/value pairs, so {{"name","a"},{"type","b"}} gives SET
	 * name='a',\ntype='b'. An empty where updates every row. An empty table leaves value1 null,
	 * the statement fails and Modify returns false.
	 */
	private void update(String where,String[][] table)
	{
		String[][] ss=Class_Relative.format(table);

		SQLiteDatabase db=getWritableDatabase();
		String sql="UPDATE " + TABLE_NAME + " SET ";
		String value1=null;
		int i_len=ss.length;
		for(int i=0;i<i_len;i++)
		{
			if(i==0)
				value1=ss[i][0] +"='"+ss[i][1]+"'";
			if(i>0)
				value1=value1+ ",\n" +ss[i][0] +"='"+ss[i][1]+"'";
		}
		String s;
		if(where.length()==0)
			s="";
		else
			s="\n where " +where;
		sql=sql+value1+s;

		db.execSQL(sql);
	}	

	 /**
	  * Returns true only when the insert ran without throwing.
	  */
	 public boolean Add(String[] info)
	 {
		 boolean success=false;
		 try
		 {
			 insert(info);
			 success=true;
		 }
		 catch(Exception e)
		 {
			 success=false;
		 }
		 return success;
	 }
	 
	 /**
	  * The condition is formatted first, then appended after WHERE by delete.
	  */
	 public boolean Del(String condition)
	 {
		 boolean success=false;
		 try
		 {
			 delete(Class_Relative.formatCondition(condition));
			 success=true;
		 }
		 catch(Exception e)
		 {
			 success=false;
		 }
		 return success;
	 }
	 
	 public boolean Modify(String condition,String[][] newinfo)
	 {

		 boolean success=false;
		 try
		 {
			 update(Class_Relative.formatCondition(condition),newinfo);
			 success=true;
		 }
		 catch(Exception e)
		 {
			 success=false;
		 }
		 return success;
	 }
	 
	 public Cursor SelectALL()//查询所有信息,返回值为cursor，column为_ID(int),name(Text),type(Text)
	 {
		 Cursor cursor;//数据库游标
		 SQLiteDatabase db=getReadableDatabase();
		 cursor=db.query(TABLE_NAME, null, null, null, null, null, null);
		 return cursor;
	 }
	 
	 /**
	  * The formatted condition is passed as the where clause with no bound arguments.
	  */
	 public Cursor SelectByCondition(String condition)//根据输入的条件查询，并返回游标，column与SelectALL相同
	 {
		 String s=Class_Relative.formatCondition(condition);
		 
		 Cursor cursor;
		 SQLiteDatabase db=getReadableDatabase();	 
		 cursor=db.query(TABLE_NAME,null,s,null,null,null,null);
		
		 return cursor;
	 }
	 

	  
}
