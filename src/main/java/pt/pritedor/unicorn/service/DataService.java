package pt.pritedor.unicorn.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import pt.pritedor.unicorn.data.DBHelper;
import pt.pritedor.unicorn.data.Request;

/**
 * Background service that sends the stored requests every ten seconds until it is destroyed.
 */
public class DataService extends Service {
	// Indicates whether onRebind should be used
	boolean mAllowRebind;
	int mStartMode;       // indicates how to behave if the service is killed
	IBinder mBinder;
	private boolean isExecuting = false;
	/**
	 * Volatile because onDestroy writes it on the main thread and the polling thread reads it.
	 */
	private volatile boolean isRunning = false;
	private boolean isPolling = false;

	@Override
	public void onCreate() {
		// The service is being created
		isRunning = true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (isPolling) return mStartMode; // one polling thread for the service, however often it is started
		isPolling = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				do {
					try {
						// Ten seconds between rounds. The first send happens only after the first
						// wait.
						Thread.sleep(10000);
					} catch (Exception e) {
						//Do nothing
					}
					// Checked after the sleep, so a destroyed service sends no further batch.
					if (isRunning && !isExecuting) executeThread();
				} while (isRunning);
				stopSelf();
			}
		}).start();

		return mStartMode;
	}

	private void executeThread() {
		isExecuting = true;
        // Requests are sent one after another on the polling thread, with no feedback receiver.
        for (Request request : DBHelper.get().getRequests(true)) {
			request.send(null);
		}
		isExecuting = false;
	}

	// A client is binding to the service with bindService()
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	// Called when all clients have unbound with unbindService()
	@Override
	public boolean onUnbind(Intent intent) {
		return mAllowRebind;
	}

	// Called when a client is binding to the service with bindService()
	@Override
	public void onRebind(Intent intent) {

	}

	// Called when The service is no longer used and is being destroyed
	@Override
	public void onDestroy() {
		isRunning = false; // its polling thread ends at its next round
	}
}
