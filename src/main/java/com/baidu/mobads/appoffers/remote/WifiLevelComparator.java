/*
 * Orders Wi-Fi scan results strongest first; for levels -40 and -70, -70 - (-40) = -30, so the -40
 * result sorts earlier.
 */
package com.baidu.mobads.appoffers.remote;

import android.net.wifi.ScanResult;

import java.util.Comparator;

 final class WifiLevelComparator
   implements Comparator
 {
   // stronger signal first
   public int compareByLevel(ScanResult result1, ScanResult result2)
   {
	 return result2.level - result1.level;
   }
 
 
   @Override
   public int compare(Object object1, Object object2)
   {
     return compareByLevel((ScanResult)object1, (ScanResult)object2);
   }
 }
