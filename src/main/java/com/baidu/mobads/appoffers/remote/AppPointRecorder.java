/*
 * Records which packages have already earned points, in two SQLite copies built on
 * VersionedDatabaseHelper. One copy lives in the app's private file area and the other under the
 * directory DownloaderTask.getDirectory returns. Each copy is created lazily once per process,
 * kept in a static field, and pruned of old rows right after creation. addPoint first calls
 * hasPoint, so a package already found in either copy is not inserted again. It then writes the
 * same insert to both copies independently, while hasPoint checks the app copy first and queries
 * the other only on a miss.
 */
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
  /**
   * Set on the first call to getSdCardDatabase and reused for the rest of the process; appDatabase
   * is handled the same way by getAppDatabase.
   */
  public static AppPointRecorder sdCardDatabase = null;
  public static AppPointRecorder appDatabase = null;
  public Context context;

  public AppPointRecorder(Context context, String path, SQLiteDatabase.CursorFactory factory, int version)
  {
    super(path, factory, version);
    this.context = context;
  }

  /**
   * Returns true if at least one copy accepted the row, and false when the package was already
   * recorded or both writes failed. A failure in one copy is logged and does not stop the write to
   * the other.
   */
  public static boolean addPoint(Context context, String packageName, long time, int points)
  {
    boolean savedInApp = false;
    boolean savedInSD = false;
    try
    {
      if (hasPoint(context, packageName))
      {
        Logger.debugObjects("DataBase", "point has added before");
        return false;
      }
      String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
      // The package name is stored as the hex of its bytes, the same key hasPoint queries, and the
      // columns are filled in the order onCreate declares them after _id.
      String sql = "insert into D710305596C38C0E(M427BD520F212C1B1,M4242A94C9FF83503,DCB3BB1FAC7C159E) values('" + CipherUtil.toHex(packageName.getBytes()) + "','" + date + "'," + points + ");";
      // The static helpers are built from the application context rather than from whatever
      // context the caller passed.
      Context appContext = context.getApplicationContext();
      Logger.debugObjects("DataBase", sql);
      try
      {
        getAppDatabase(appContext).getWritableDatabase().execSQL(sql);
        savedInApp = true;
      }
      catch (Exception e)
      {
        Logger.debugObjects("DataBase", e);
      }
      try
      {
        getSdCardDatabase(appContext).getWritableDatabase().execSQL(sql);
        savedInSD = true;
      }
      catch (Exception e)
      {
        Logger.debugObjects("DataBase", e);
      }
    }
    catch (Exception e)
    {
      Logger.debugObjects("DataBase", e);
    }
    return savedInApp || savedInSD;
  }

  // removes records older than 90 days
  private void cleanOldRecords()
  {
    try
    {
      SQLiteDatabase database = getWritableDatabase();
      Calendar calendar = Calendar.getInstance();
      calendar.add(Calendar.DATE, -90);
      // The cutoff is now minus 90 days in the same zero-padded year-to-second format that
      // addPoint stores, so the plain text comparison follows date order.
      String sql = "delete from D710305596C38C0E where M4242A94C9FF83503<'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(calendar.getTime()) + "'";
      database.execSQL(sql);
      return;
    }
    catch (Exception e)
    {
      Logger.debugObjects("DataBase", e);
    }
  }

  /**
   * Creates the app-storage copy at schema version 2 on the first call and prunes it; later calls
   * return that instance whatever context is passed.
   */
  private static AppPointRecorder getAppDatabase(Context context)
  {
    if (appDatabase == null)
    {
      File file = context.getFileStreamPath("DF323B150B65FC85264CECF4D28DE44");
      Logger.debugObjects("DataBase", "table path:", file.getPath());
      appDatabase = new AppPointRecorder(context, file.getPath(), null, 2);
      appDatabase.cleanOldRecords();
    }
    return appDatabase;
  }

  private static AppPointRecorder getSdCardDatabase(Context context)
  {
    if (sdCardDatabase == null)
    {
      // Uses the same file name as the app copy, placed under the download directory;
      // DownloadFileFilter skips names containing it.
      sdCardDatabase = new AppPointRecorder(context, DownloaderTask.getDirectory(context) + "/" + "DF323B150B65FC85264CECF4D28DE44", null, 2);
      Logger.debugObjects("DataBase", "table path:", DownloaderTask.getDirectory(context) + "/" + "DF323B150B65FC85264CECF4D28DE44");
      sdCardDatabase.cleanOldRecords();
    }
    return sdCardDatabase;
  }

  /**
   * Returns true if the hex key is found in either copy. An exception in the app query is logged
   * and falls through to the other copy; an exception in the second query is caught by the outer
   * handler, leaving the result from the app copy.
   */
  public static boolean hasPoint(Context context, String packageName)
  {
    boolean findInApp = false;
    boolean findInSD = false;
    try
    {
      String key = CipherUtil.toHex(packageName.getBytes());
      Context appContext = context.getApplicationContext();
      try
      {
        Cursor appCursor = getAppDatabase(appContext).getWritableDatabase().query("D710305596C38C0E", new String[] { "M427BD520F212C1B1" }, "M427BD520F212C1B1 = ? ", new String[] { key }, null, null, null);
        if (appCursor.getCount() > 0)
        {
          Logger.debugObjects("DataBase", "findInApp=true");
          findInApp = true;
        }
        appCursor.close();
      }
      catch (Exception e)
      {
        Logger.debugObjects("DataBase", e);
      }
      // A hit in the app copy is enough, so the second copy is neither opened nor queried.
      if (!findInApp)
      {
        Cursor sdCardCursor = getSdCardDatabase(appContext).getWritableDatabase().query("D710305596C38C0E", new String[] { "M427BD520F212C1B1" }, "M427BD520F212C1B1 = ? ", new String[] { key }, null, null, null);
        if (sdCardCursor.getCount() > 0)
        {
          Logger.debugObjects("DataBase", "findInSD=true");
          findInSD = true;
        }
        sdCardCursor.close();
      }
    }
    catch (Exception e)
    {
      Logger.debugObjects("DataBase", e);
    }
    return findInApp || findInSD;
  }

  /**
   * Runs only when the file's stored version is 0, inside the helper's upgrade transaction.
   */
  @Override
  public void onCreate(SQLiteDatabase database)
  {
    Logger.debugObjects("DataBase", "Table Created");
    StringBuilder sql = new StringBuilder(255);
    sql.append("CREATE TABLE ").append("D710305596C38C0E");
    sql.append("(_id INTEGER PRIMARY KEY , ");
    sql.append("M427BD520F212C1B1").append(" VARCHAR,");
    sql.append("M4242A94C9FF83503").append(" TIMESTAMP,");
    sql.append("DCB3BB1FAC7C159E").append(" INTEGER);");
    database.execSQL(sql.toString());
  }

  @Override
  public void onOpen(SQLiteDatabase database)
  {
  }
}
