/*
 * Minimal open helper, like SQLiteOpenHelper, for a database at an explicit file path.
 * getWritableDatabase keeps one open writable handle and reuses it while it stays open and
 * writable. Otherwise it opens or creates the file and runs onCreate for stored version 0 or
 * onUpgrade for any other mismatch, in one transaction that also stamps the version. It then calls
 * onOpen. Subclasses must implement onOpen, while onCreate and onUpgrade default to doing nothing.
 */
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

  public VersionedDatabaseHelper(String path, SQLiteDatabase.CursorFactory factory, int version)
  {
    if (version < 1)
      throw new IllegalArgumentException("Version must be >= 1, was " + version);
    this.databaseFile = new File(path);
    this.fileName = this.databaseFile.getName();
    this.factory = factory;
    this.version = version;
  }

  /**
   * The name argument is ignored; the result is always the file from the constructor's path.
   */
  public File getDatabaseFile(String name)
  {
    return this.databaseFile;
  }

  public synchronized SQLiteDatabase getWritableDatabase()
  {
    SQLiteDatabase db = null;
    if ((this.database != null) && (this.database.isOpen()) && (!this.database.isReadOnly()))
    {
      db = this.database;
    }
    else
    {
      // synchronized already keeps other threads out, so this flag only trips when onCreate,
      // onUpgrade or onOpen call back into this method.
      if (this.opening)
        throw new IllegalStateException("getWritableDatabase called recursively");
      try
      {
        this.opening = true;
        if (this.fileName == null)
          db = SQLiteDatabase.create(null);
        else
          db = SQLiteDatabase.openOrCreateDatabase(getDatabaseFile(this.fileName).getPath(), this.factory);
        int oldVersion = db.getVersion();
        // Example: AppPointRecorder passes 2, so a new file at 0 gets onCreate and then version 2,
        // while a file at 1 gets onUpgrade(1, 2), a no-op unless overridden.
        if (oldVersion != this.version)
        {
          db.beginTransaction();
          try
          {
            if (oldVersion == 0)
              onCreate(db);
            else
              onUpgrade(db, oldVersion, this.version);
            db.setVersion(this.version);
            db.setTransactionSuccessful();
          }
          finally
          {
            db.endTransaction();
          }
        }
        onOpen(db);
      }
      catch (Throwable t)
      {
        // On failure the flag is reset and the new handle is closed, the cached handle is left as
        // it was, and the error is rethrown.
        this.opening = false;
        if (db != null)
          db.close();
        throw t;
      }
      this.opening = false;
      // The previous handle, closed or read-only by now, is replaced by the new one.
      if (this.database != null)
      {
        try
        {
          this.database.close();
        }
        catch (Exception e)
        {
          // a failure closing the previous instance is ignored
        }
      }
      this.database = db;
    }
    return db;
  }

  public abstract void onOpen(SQLiteDatabase database);

  public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
  {
  }

  public void onCreate(SQLiteDatabase database)
  {
  }
}
