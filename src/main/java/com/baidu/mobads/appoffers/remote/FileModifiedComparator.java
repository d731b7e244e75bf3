package com.baidu.mobads.appoffers.remote;

import java.io.File;
import java.util.Comparator;

class FileModifiedComparator  implements Comparator
{
  final DownloaderTask task;

  FileModifiedComparator(DownloaderTask paramDownloaderTask)
  {
    this.task = paramDownloaderTask;
  }

  // oldest first; for equal times, larger file first
  public  int compareByModified(File paramFile1, File paramFile2)
  {
    long diff = paramFile1.lastModified() - paramFile2.lastModified();
    if (diff == 0)
    {
      long lengthDiff = paramFile2.length() - paramFile1.length();
      return lengthDiff < 0 ? -1 : (lengthDiff > 0 ? 1 : 0);
    }
    return diff < 0 ? -1 : 1;
  }

  @Override
  public int compare(Object paramObject1, Object paramObject2)
  {
    return compareByModified((File)paramObject1, (File)paramObject2);
  }
}
