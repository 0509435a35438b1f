/*
 * Forwards each message it receives to a Callback held only by a weak reference, so the handler
 * does not keep the callback alive.
 */
package com.dalmemex.sdk;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class MyHandler extends Handler
{

 /**
  * Callback interface for you to handle messages.
  */
 public interface Callback
 {
  public void handleMessage(Message msg);
 }

 private final WeakReference<Callback> mCallback;

 /**
  * Constructor.
  */
 public MyHandler(Callback callback)
 {
  mCallback = new WeakReference<Callback>(callback);
 }

 @Override
 public void handleMessage(Message msg)
 {
  Callback callback = mCallback.get();
  // Messages that arrive after the callback has been collected are dropped.
  if (callback != null)
   callback.handleMessage(msg);
 }
}
