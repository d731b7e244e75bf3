package com.baidu.mobads.appoffers.remote;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;

abstract class VersionedDatabaseHelper
{
  private final File databaseFile;
  private SQLiteDatabase database = null;
  private final SQLiteDatabase.CursorFactory factory;
  private final String fileName;
  private boolean opening = false;
  private final int version;

  public VersionedDatabaseHelper(String paramString, SQLiteDatabase.CursorFactory paramCursorFactory, int paramInt)
  {
    if (paramInt < 1)
      throw new IllegalArgumentException("Version must be >= 1, was " + paramInt);
    this.databaseFile = new File(paramString);
    this.fileName = this.databaseFile.getName();
    this.factory = paramCursorFactory;
    this.version = paramInt;
  }

  public File getDatabaseFile(String paramString)
  {
    return this.databaseFile;
  }

  public synchronized SQLiteDatabase getWritableDatabase()
  {
    SQLiteDatabase localSQLiteDatabase = null;
    if ((this.database != null) && (this.database.isOpen()) && (!this.database.isReadOnly()))
    {
      localSQLiteDatabase = this.database;
    }
    else
    {
      if (this.opening)
        throw new IllegalStateException("getWritableDatabase called recursively");
      try
      {
        this.opening = true;
        if (this.fileName == null)
          localSQLiteDatabase = SQLiteDatabase.create(null);
        else
          localSQLiteDatabase = SQLiteDatabase.openOrCreateDatabase(getDatabaseFile(this.fileName).getPath(), this.factory);
        int j = localSQLiteDatabase.getVersion();
        if (j != this.version)
        {
          localSQLiteDatabase.beginTransaction();
          try
          {
            if (j == 0)
              onCreate(localSQLiteDatabase);
            else
              onUpgrade(localSQLiteDatabase, j, this.version);
            localSQLiteDatabase.setVersion(this.version);
            localSQLiteDatabase.setTransactionSuccessful();
          }
          finally
          {
            localSQLiteDatabase.endTransaction();
          }
        }
        onOpen(localSQLiteDatabase);
      }
      catch (Throwable localThrowable)
      {
        this.opening = false;
        if (localSQLiteDatabase != null)
          localSQLiteDatabase.close();
        throw localThrowable;
      }
      this.opening = false;
      if (this.database != null)
      {
        try
        {
          this.database.close();
        }
        catch (Exception localException)
        {
          // a failure closing the previous instance is ignored
        }
      }
      this.database = localSQLiteDatabase;
    }
    return localSQLiteDatabase;
  }

  public abstract void onOpen(SQLiteDatabase paramSQLiteDatabase);

  public void onUpgrade(SQLiteDatabase paramSQLiteDatabase, int paramInt1, int paramInt2)
  {
  }

  public void onCreate(SQLiteDatabase database)
  {
  }
}
