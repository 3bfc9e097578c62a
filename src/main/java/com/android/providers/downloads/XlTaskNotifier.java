/*
 * Process-wide singleton that turns task status events into in-app local broadcasts. Each
 * broadcast carries the task id under XlTaskId and a mapped status code under status.
 * notifyTaskStatusChanged builds the Bundle, transEventToStatus maps the event number, and
 * sendServiceBroadcast posts it with the Context captured when the instance was first created. The
 * other notify methods do nothing.
 */
package com.android.providers.downloads;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class XlTaskNotifier {
  private static volatile XlTaskNotifier mInst;
  private Context mContext;
  public static final String XLTASKID = "XlTaskId";
  public static final int NOTIFY_EVENT_TASK_SUCCESS = 1;
  public static final int NOTIFY_EVENT_TASK_STOPED = 2;
  public static final int NOTIFY_EVENT_TASK_FAILED = 3;
  public static final int NOTIFY_EVENT_TASK_CREATED = 4;
  public static final int NOTIFY_EVENT_SUB_TASK_COMPLETED = 5;
  public static final int NOTIFY_EVENT_SUB_TASK_DELETED = 6;
  public static final int NOTIFY_EVENT_SUB_TASK_CANCELED = 7;
  
  private XlTaskNotifier(Context context) {
    mContext = context;
  }
  
  public static XlTaskNotifier getInstanceFor(Context context) {
    if (mInst == null) {
      synchronized (XlTaskNotifier.class) {
        if (mInst == null) {
          // Only the first caller's Context is kept; later calls with a different Context get this
          // same instance.
          mInst = new XlTaskNotifier(context);
        }
      }
    }
    
    return mInst;
  }
  
  private void sendServiceBroadcast(Bundle data) {
    if (mContext == null) {
      return;
    }
    // Local broadcasts stay inside this app's process, so only receivers registered with
    // LocalBroadcastManager for this action see them.
    LocalBroadcastManager localBroadcastMgr = LocalBroadcastManager.getInstance(mContext); 
    if (localBroadcastMgr != null) {
      Intent localIntent = new Intent("com.cyvolio.downloadlibsdk.action.LOCAL_BROADCAST");
      localIntent.putExtras(data);
      localBroadcastMgr.sendBroadcast(localIntent);
    }
  }
  
  /**
   * Maps event constants to status numbers: TASK_FAILED (3) gives 491, TASK_SUCCESS (1) and
   * SUB_TASK_COMPLETED (5) give 200, and any other value, such as TASK_CREATED (4), gives 190.
   */
  private int transEventToStatus(int event) {
    if (event == NOTIFY_EVENT_TASK_FAILED) {
      return 491;
    } else if (event == NOTIFY_EVENT_TASK_SUCCESS) {
      return 200;
    } else if (event == NOTIFY_EVENT_SUB_TASK_COMPLETED) {
      return 200;
    }

    return 190;
  }
  public void notifyPriorGroupSubtask(long taskId, String parentPath) {
  }
  
  public void notifyGroupTaskCreated(long taskId) {
  }

  public void notifyGroupTaskResumed(long taskId) {
  }

  public void notifyTaskStatusChanged(long taskId, int status) {
    Bundle data = new Bundle();
    data.putLong(XLTASKID, taskId);
    // The status argument is treated as an event constant and converted, so passing 1 broadcasts
    // status 200 and passing 2 broadcasts 190.
    data.putInt("status", transEventToStatus(status));
    sendServiceBroadcast(data);
  }
  
  public void notifyUrlChanged(long taskId, String newUrl) {
  }

  public void notifySubtaskStatusChanged(long taskId, int event) {
  }

  public void notifyQueryDummyTaskUrl(long taskId) {
  }
  
  public void notifyBtSubtaskTraceId(long taskId, int subIndex, String tarceId) {
  }
}
