package com.baidu.mobads.appoffers.remote;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.baidu.mobads.appoffers.remote.util.Logger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

// Point records are kept in two copies: one in app storage and one in the download directory.
public final class AppPointRecorder extends VersionedDatabaseHelper
{
  public static AppPointRecorder sdCardDatabase = null;
  public static AppPointRecorder appDatabase = null;
  public Context context;

  public AppPointRecorder(Context paramContext, String paramString, SQLiteDatabase.CursorFactory paramCursorFactory, int paramInt)
  {
    super(paramString, paramCursorFactory, paramInt);
    this.context = paramContext;
  }

  public static boolean addPoint(Context paramContext, String paramString, long paramLong, int paramInt)
  {
    boolean savedInApp = false;
    boolean savedInSD = false;
    try
    {
      if (hasPoint(paramContext, paramString))
      {
        Object[] arrayOfObject4 = new Object[2];
        arrayOfObject4[0] = "DataBase";
        arrayOfObject4[1] = "point has added before";
        Logger.debug(arrayOfObject4);
        return false;
      }
      Date localDate = new Date(paramLong);
      String str1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(localDate);
      String str2 = "insert into D710305596C38C0E(M427BD520F212C1B1,M4242A94C9FF83503,DCB3BB1FAC7C159E) values('" + CipherUtil.toHex(paramString.getBytes()) + "','" + str1 + "'," + paramInt + ");";
      Context localContext = paramContext.getApplicationContext();
      Object[] arrayOfObject1 = new Object[2];
      arrayOfObject1[0] = "DataBase";
      arrayOfObject1[1] = str2;
      Logger.debug(arrayOfObject1);
      try
      {
        getAppDatabase(localContext).getWritableDatabase().execSQL(str2);
        savedInApp = true;
      }
      catch (Exception localException2)
      {
        Object[] arrayOfObject2 = new Object[2];
        arrayOfObject2[0] = "DataBase";
        arrayOfObject2[1] = localException2;
        Logger.debug(arrayOfObject2);
      }
      try
      {
        getSdCardDatabase(localContext).getWritableDatabase().execSQL(str2);
        savedInSD = true;
      }
      catch (Exception localException3)
      {
        Object[] arrayOfObject3 = new Object[2];
        arrayOfObject3[0] = "DataBase";
        arrayOfObject3[1] = localException3;
        Logger.debug(arrayOfObject3);
      }
    }
    catch (Exception localException1)
    {
      Object[] arrayOfObject5 = new Object[2];
      arrayOfObject5[0] = "DataBase";
      arrayOfObject5[1] = localException1;
      Logger.debug(arrayOfObject5);
    }
    return savedInApp || savedInSD;
  }

  // removes records older than 90 days
  private void cleanOldRecords()
  {
    try
    {
      SQLiteDatabase localSQLiteDatabase = getWritableDatabase();
      Calendar localCalendar = Calendar.getInstance();
      localCalendar.add(5, -90);
      String str = "delete from D710305596C38C0E where M4242A94C9FF83503<'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(localCalendar.getTime()) + "'";
      localSQLiteDatabase.execSQL(str);
      return;
    }
    catch (Exception localException)
    {
      Object[] arrayOfObject = new Object[2];
      arrayOfObject[0] = "DataBase";
      arrayOfObject[1] = localException;
      Logger.debug(arrayOfObject);
    }
  }

  private static AppPointRecorder getAppDatabase(Context paramContext)
  {
    if (appDatabase == null)
    {
      File localFile = paramContext.getFileStreamPath("DF323B150B65FC85264CECF4D28DE44");
      Object[] arrayOfObject = new Object[3];
      arrayOfObject[0] = "DataBase";
      arrayOfObject[1] = "table path:";
      arrayOfObject[2] = localFile.getPath();
      Logger.debug(arrayOfObject);
      appDatabase = new AppPointRecorder(paramContext, localFile.getPath(), null, 2);
      appDatabase.cleanOldRecords();
    }
    return appDatabase;
  }

  private static AppPointRecorder getSdCardDatabase(Context paramContext)
  {
    if (sdCardDatabase == null)
    {
      sdCardDatabase = new AppPointRecorder(paramContext, DownloaderTask.getDirectory(paramContext) + "/" + "DF323B150B65FC85264CECF4D28DE44", null, 2);
      Object[] arrayOfObject = new Object[3];
      arrayOfObject[0] = "DataBase";
      arrayOfObject[1] = "table path:";
      arrayOfObject[2] = DownloaderTask.getDirectory(paramContext) + "/" + "DF323B150B65FC85264CECF4D28DE44";
      Logger.debug(arrayOfObject);
      sdCardDatabase.cleanOldRecords();
    }
    return sdCardDatabase;
  }

  public static boolean hasPoint(Context paramContext, String paramString)
  {
    boolean findInApp = false;
    boolean findInSD = false;
    try
    {
      String str = CipherUtil.toHex(paramString.getBytes());
      Context localContext = paramContext.getApplicationContext();
      try
      {
        Cursor localCursor1 = getAppDatabase(localContext).getWritableDatabase().query("D710305596C38C0E", new String[] { "M427BD520F212C1B1" }, "M427BD520F212C1B1 = ? ", new String[] { str }, null, null, null);
        if (localCursor1.getCount() > 0)
        {
          Logger.debug(new Object[] { "DataBase", "findInApp=true" });
          findInApp = true;
        }
        localCursor1.close();
      }
      catch (Exception localException2)
      {
        Logger.debug(new Object[] { "DataBase", localException2 });
      }
      if (!findInApp)
      {
        Cursor localCursor2 = getSdCardDatabase(localContext).getWritableDatabase().query("D710305596C38C0E", new String[] { "M427BD520F212C1B1" }, "M427BD520F212C1B1 = ? ", new String[] { str }, null, null, null);
        if (localCursor2.getCount() > 0)
        {
          Logger.debug(new Object[] { "DataBase", "findInSD=true" });
          findInSD = true;
        }
        localCursor2.close();
      }
    }
    catch (Exception localException1)
    {
      Logger.debug(new Object[] { "DataBase", localException1 });
    }
    return findInApp || findInSD;
  }

  @Override
  public void onCreate(SQLiteDatabase paramSQLiteDatabase)
  {
    Object[] arrayOfObject = new Object[2];
    arrayOfObject[0] = "DataBase";
    arrayOfObject[1] = "Table Created";
    Logger.debug(arrayOfObject);
    StringBuilder localStringBuilder = new StringBuilder(255);
    localStringBuilder.append("CREATE TABLE ").append("D710305596C38C0E");
    localStringBuilder.append("(_id INTEGER PRIMARY KEY , ");
    localStringBuilder.append("M427BD520F212C1B1").append(" VARCHAR,");
    localStringBuilder.append("M4242A94C9FF83503").append(" TIMESTAMP,");
    localStringBuilder.append("DCB3BB1FAC7C159E").append(" INTEGER);");
    paramSQLiteDatabase.execSQL(localStringBuilder.toString());
  }

  @Override
  public void onOpen(SQLiteDatabase paramSQLiteDatabase)
  {
  }
}
