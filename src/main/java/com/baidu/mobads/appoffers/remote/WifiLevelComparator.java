package com.baidu.mobads.appoffers.remote;

import android.net.wifi.ScanResult;

import java.util.Comparator;

 final class WifiLevelComparator
   implements Comparator
 {
   // stronger signal first
   public int compareByLevel(ScanResult paramScanResult1, ScanResult paramScanResult2)
   {
	 return paramScanResult2.level - paramScanResult1.level ;
   }
 
 
   @Override
   public int compare(Object paramObject1, Object paramObject2)
   {
     return compareByLevel((ScanResult)paramObject1, (ScanResult)paramObject2);
   }
 }
