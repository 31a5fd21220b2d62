/*
 * Lazily creates one process-wide holder of the sign-in SharedPreferences file. A static lock
 * ensures that concurrent first calls build it only once.
 */
package app.signin;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.concurrent.GuardedBy;

public final class SignInPrefs {
   @GuardedBy("sLk")
   public static SignInPrefs sInstance;
   public static final ReentrantLock sSingletonLock = new ReentrantLock();
   public final ReentrantLock mLk = new ReentrantLock();
   @GuardedBy("mLk")
   public final SharedPreferences mPrefs;

   public SignInPrefs(Context context) {
      // Mode 0 is private access, so only this app can read the file.
      mPrefs = context.getSharedPreferences("com.google.android.gms.signin", 0);
   }

   public static SignInPrefs getInstance(Context context) {
      java.util.Objects.requireNonNull(context);
      ReentrantLock lock = sSingletonLock;
      lock.lock();

      SignInPrefs instance;
      try {
         if (sInstance == null) {
            // The application context is stored rather than the caller's, so an Activity passed in
            // is not kept alive by the singleton.
            sInstance = new SignInPrefs(context.getApplicationContext());
         }

         instance = sInstance;
      } finally {
         lock.unlock();
      }

      return instance;
   }
}
