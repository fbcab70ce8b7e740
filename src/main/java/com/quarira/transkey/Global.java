/*
 * Holds process-wide static settings (version strings, module and support-mode flags, a debug
 * switch) and one helper that logs heap figures. memoryStatusPrint reads JVM Runtime and
 * native-heap values and writes them to the debug log, doing nothing unless debug is true.
 */
package com.quarira.transkey;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

public class Global {
   public final static String majorVersion = "";
   public final static String minorVersion = "";
   public final static String patchVersion = "";
   public static int useModule = 0;
   
   public static int CMVP_MODULE_SUPPORT_MODE = 0;
   
   
   /**
    * Gates memoryStatusPrint; while false, that method returns without logging anything.
    */
   public static boolean debug = false;
   
   @SuppressWarnings("deprecation")
   public static void memoryStatusPrint(Context ctx) {
      
      if (debug) {
         Log.d(PrefStrings.decode(""), CryptoUtil.decode("")
               + Runtime.getRuntime().freeMemory());
         Log.d(PrefStrings.decode(""), CryptoUtil.decode("")
               + Runtime.getRuntime().maxMemory());
         Log.d(PrefStrings.decode(""), CryptoUtil.decode("")
               + Runtime.getRuntime().totalMemory());
         Log.d(PrefStrings.decode(""), CryptoUtil.decode("")
               + android.os.Debug.getNativeHeapFreeSize());
         // These two lines divide by 1024*1024, so they log whole megabytes (5,242,880 bytes logs
         // as 5); the earlier lines log raw byte counts.
         Log.d(PrefStrings.decode(""), CryptoUtil.decode("")
               + android.os.Debug.getNativeHeapAllocatedSize() / (1024 * 1024));
         Log.d(PrefStrings.decode(""), CryptoUtil.decode("")
               + android.os.Debug.getNativeHeapSize() / (1024 * 1024));
         
         long usedInfo = 0;
         long heapSize = 0;
         
         usedInfo = android.os.Debug.getNativeHeapAllocatedSize();
         
         // Below SDK 11, heapSize comes from ActivityManager.getMemoryClass and usedInfo keeps the
         // native allocated size; otherwise both come from Runtime, with used = total - free
         // (64,000,000 total and 16,000,000 free gives 48,000,000).
         if(Build.VERSION.SDK_INT < 11 ) {
            heapSize = ((ActivityManager)ctx.getSystemService(PrefStrings.decode(""))).getMemoryClass();
         } else {
            heapSize = Runtime.getRuntime().totalMemory();
            usedInfo = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
         }
         
         
         Log.d(CryptoUtil.decode(""), PrefStrings.decode("")
               + usedInfo + CryptoUtil.decode("") + heapSize);
         
         
     
      }
   }
}
