/*
 * On a broadcast, cancels the shared polling task when it exists but is not running, then starts
 * the location service.
 */
package com.melrevio.mac30driver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

public class ReceiverCall extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        // A missing or running task ends the call here; a pending or finished one goes on.
        if (DataService.pollingTask == null || DataService.pollingTask.getStatus() == AsyncTask.Status.RUNNING)
            return;
        try {
            DataService.pollingTask.cancel(true);
        }catch(Exception ee){}
        context.startService(new Intent(context,LocationService.class));
    }
}
