/*
 * Records files handled by the app in a SQLite table, one row per file. Each row holds the fields
 * listed in the comment above delete, plus the operation time. The create and insert statements
 * are kept as Base64 text and decoded with the package's Base64 before they run. Writes go through
 * private insert, delete and update, which concatenate SQL and stamp OperatingTime from getTime;
 * the public Add, Del and Modify return false on any exception. Queries return cursors filtered by
 * a formatted or raw condition, by a bound original path or by a bound file type, or ordered by
 * operation time.
 */
package cn.talvirix.fof.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.sql.Date;
import java.text.SimpleDateFormat;

public class Class_DBManager extends SQLiteOpenHelper
{  
	  private static final int DATABASE_VERSION = 1; 
	  private static final String DATABASE_NAME = "fofinfo";
	  private static final String TABLE_NAME = "fofinfo";
	  
	  /**
	   * Public name of the id column, for callers reading the returned cursors.
	   */
	  public final static String FIELD_id = "_id";
	  
	  public Class_DBManager(Context context) { 
	    super(context, DATABASE_NAME, null, DATABASE_VERSION); 
	  }

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// The statement text is decoded at run time, just before execution.
		String sql2="Q1JFQVRFIFRBQkxFIGZvZmluZm8gKF9JRCBJTlRFR0VSIFBSSU1BUlkgS0VZIEFVVE9JTkNSRU1FTlQsT3JpX1BhdGggVEVYVCxOZXdfUGF0aCBURVhULElzRm9sZGVyIFRFWFQsQ2hlY2tTdW0gVEVYVCxFbmNvZGVNZXRob2QgVEVYVCxLZXlfTUQ1IFRFWFQsT3BlcmF0aW5nVGltZSBURVhULEZpbGVUeXBlIFRFWFQp";
		String sql=new String(Base64.decode(sql2));
		db.execSQL(sql);
		  
	}

	/**
	 * Dropping and recreating on a version change discards all records.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		String sql="DROP TABLE IF EXISTS " + TABLE_NAME;
		db.execSQL(sql);
		onCreate(db);
	}
	
	/**
	 * The fixed-width yyyy-MM-dd HH:mm:ss text sorts lexically in time order, which the ordering
	 * in SelectOrderByTimeDesc relies on. It uses the device's default time zone.
	 */
	private static String getTime()//获得当前系统时间，用于插入新数据时,OperatingTime记录其操作的时间   
    {   
        Long time=System.currentTimeMillis();     
        Date date=new Date(time);   
        SimpleDateFormat sfd=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");   
        return sfd.format(date);  
    }
	
	/**
	 * Expects at least seven entries in the index order documented below. The current time is
	 * placed between info[5] and info[6], so callers never supply it.
	 */
	private void insert(String[] info)
	{
		String[] ss=Class_Relative.format(info);
		SQLiteDatabase db=getWritableDatabase();
		String sql2="SU5TRVJUIElOVE8gZm9maW5mbyAoT3JpX1BhdGgsTmV3X1BhdGgsSXNGb2xkZXIsQ2hlY2tTdW0sRW5jb2RlTWV0aG9kLEtleV9NRDUsT3BlcmF0aW5nVGltZSxGaWxlVHlwZSkgVkFMVUVT";
		String sql=new String(Base64.decode(sql2))+"('" +ss[0]+ 
				"','" +ss[1]+
				"','" +ss[2]+
				"','" +ss[3]+
				"','" +ss[4]+
				"','" +ss[5]+
				"','" +getTime()+
				"','" +ss[6]+
				"')";
		db.execSQL(sql);
	}
	
	/*
 	 * 插入信息包括：
	 * info[0]: Ori_Path 原始路径
	 * info[1]: New_Path 隐藏路径
	 * info[2]: IsFolder 是否是文件夹
	 * info[3]: CheckSum 数据校验值
	 * info[4]: EncodeMethod 加密算法
	 * info[5]: Key_MD5  key的哈希值
     * info[6]: FileType 文件类型
	 *从0开始下标
	 */
	
	private void delete(String condition)
	{
		SQLiteDatabase db=getWritableDatabase();
		String sql="DELETE FROM " + TABLE_NAME +" WHERE " + condition;
		db.execSQL(sql);
	}
	
	
	/**
	 * Every update also refreshes OperatingTime, which moves a modified row to the front of
	 * SelectOrderByTimeDesc. For example, {{"CheckSum","x"}} gives SET
	 * CheckSum='x',\nOperatingTime='<now>'. With an empty table, value1 is null, the statement
	 * fails and Modify returns false.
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
		value1=value1+ ",\n" +"OperatingTime" +"='"+getTime()+"'";
		
		sql=sql+value1+s;
		
		db.execSQL(sql);
	}	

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
	  * The condition goes through formatCondition before delete appends it after WHERE.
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
	 
	 public Cursor SelectALL()//查询所有信息,返回值为cursor，column为_id(int),Ori_Path(Text),New_Path(Text),IsFolder(Text),CheckSum(Text),
	 //OperatingTime(Time)
	 {
		 Cursor cursor;//数据库游标
		 SQLiteDatabase db=getReadableDatabase();
		 cursor=db.query(TABLE_NAME, null, null, null, null, null, null);
		 return cursor;
	 }
	 
	 public Cursor SelectByCondition(String condition)//根据输入的条件查询，并返回游标，column与SelectALL相同
	 {
		 
		 String s=Class_Relative.formatCondition(condition);
		 Cursor cursor;
		 SQLiteDatabase db=getReadableDatabase();	 
		 cursor=db.query(TABLE_NAME,null,s,null,null,null,null);
		 return cursor;
	 }
	 
	 /**
	  * Matches the path exactly through a bound argument, so the value is neither formatted nor
	  * parsed as SQL.
	  */
	 public Cursor SelectByOri_Name(String ori_name)
	 {
		 SQLiteDatabase db=getReadableDatabase();
		 String condition="Ori_Path=?";
		 Cursor cursor;
		 cursor=db.query(TABLE_NAME, null,condition, new String[]{ori_name}, null, null, null);
		 return cursor;
	 }
	 
	 /**
	  * Same bound-argument match, on FileType.
	  */
	 public Cursor SelectByFileType(String filetype)
	 {
		 SQLiteDatabase db=getReadableDatabase();
		 Cursor cursor=db.query(TABLE_NAME, null,"FileType=?", new String[]{filetype}, null, null, null);
		 return cursor;
	 }
	 
	 /**
	  * Unlike SelectByCondition, this uses the condition as given, without formatCondition; a null
	  * condition returns all rows, latest operation first.
	  */
	 public Cursor SelectOrderByTimeDesc(String condition)
	 {
		 SQLiteDatabase db=getReadableDatabase();
		 Cursor cursor=db.query(TABLE_NAME, null,condition, null, null, null, "OperatingTime desc");
		 return cursor;
	 }

	  
}
