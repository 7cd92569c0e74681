package com.velvetor;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// Started by MainActivity: removes the player's notification when the app's task is swiped away.
public class CloseNotif extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		// Id 1 must match the id the player's notification was posted with.
		MainActivity.getNotificationManager().cancel(1);
		stopSelf();
	}
}
