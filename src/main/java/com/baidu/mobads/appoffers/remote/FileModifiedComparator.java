/*
 * Sorts File objects by last-modified time, oldest first, with equal times broken by larger size
 * first; non-File elements throw ClassCastException in compare.
 */
package com.baidu.mobads.appoffers.remote;

import java.io.File;
import java.util.Comparator;

class FileModifiedComparator  implements Comparator
{
  final DownloaderTask task;

  FileModifiedComparator(DownloaderTask task)
  {
    this.task = task;
  }

  // oldest first; for equal times, larger file first
  public  int compareByModified(File file1, File file2)
  {
    long diff = file1.lastModified() - file2.lastModified();
    if (diff == 0)
    {
      // Example: equal times with file1 at 100 bytes and file2 at 40 gives lengthDiff -60, so -1
      // and file1 first; returning signs avoids narrowing a long to int.
      long lengthDiff = file2.length() - file1.length();
      return lengthDiff < 0 ? -1 : (lengthDiff > 0 ? 1 : 0);
    }
    return diff < 0 ? -1 : 1;
  }

  @Override
  public int compare(Object object1, Object object2)
  {
    return compareByModified((File)object1, (File)object2);
  }
}
