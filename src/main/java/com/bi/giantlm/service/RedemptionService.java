/*
 * Runs redeem and verify operations on wallet items. Each operation is requested by a start intent
 * whose data URI carries the item id and the operation name. Redeem tasks go straight to the
 * shared executor. Verify tasks wait in LocatorListener until a location fix, a connection failure
 * or a 5-second timeout, and then run with whatever location was found. A task that fails with a
 * SocketException is re-sent by alarm with a doubling delay, and that alarm is recorded in
 * ScheduleStorage so it can be re-armed after boot.
 */
package com.bi.giantlm.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.bi.giantlm.activity.frag.ProcessorFragment;
import com.bi.giantlm.content.Storage;
import com.bi.giantlm.content.WalletSetProcessor;
import com.bi.giantlm.content.model.WalletItem;
import com.bi.util.TaskExecutor;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class RedemptionService extends Service {
    /**
     * The extra holds the last retry delay in milliseconds. scheduleRetry doubles it, and
     * restoreSchedule puts it back on restored intents.
     */
    static final String EXTRA_INVOCATION_DELAY = ".INVOCATION_DELAY";
    private static final String LOG_TAG = "redemption";
    /**
     * Created in onCreate and disposed in onDestroy. It is shared by every verify request this
     * service instance receives.
     */
    private LocatorListener locatorListener;

    /**
     * The URI path ends with the item id followed by "verify". onStartCommand reads both parts
     * back from the path segments.
     */
    public static Intent createVerifyIntent(Context context, WalletItem item) {
        return new Intent(context, RedemptionService.class)
                .setData(Uri.parse("content://galbevel.co.id/murahgila/" + item.getId() + "/verify"));
    }

    public static Intent createRedeemIntent(Context context, WalletItem item) {
        return new Intent(context, RedemptionService.class)
                .setData(Uri.parse("content://galbevel.co.id/murahgila/" + item.getId() + "/redeem"));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        locatorListener = new LocatorListener(this);
    }

    @Override
    public void onDestroy() {
        locatorListener.dispose();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        List<String> dataPath = intent.getData().getPathSegments();
        String id = null;
        // -1024 is a sentinel meaning "no operation parsed". It stays set when the path does not
        // have exactly three segments or the operation name is unknown.
        int newStatus = -1024; // no such status
        if (dataPath != null && dataPath.size() == 3) {
            id = dataPath.get(1);
            String operation = dataPath.get(2);
            if (operation.equals("redeem")) {
                newStatus = WalletItem.STATUS_REDEEM;
            } else if (operation.equals("verify")) {
                newStatus = WalletItem.STATUS_VERIFIED;
            } else {
                newStatus = -1024;
            }
        }

        // Runs before validation, so the saved schedule entry for this URI is removed even when
        // the request is then rejected. A retry that is still needed is saved again by
        // scheduleRetry.
        ScheduleStorage.clearSchedule(this, intent);

        if (id == null || newStatus == -1024) {
            Log.e(RedemptionService.class.getSimpleName(), "Need a valid data URI to start");
            Log.d(RedemptionService.class.getSimpleName(), "Starter URI: " + intent.getDataString());
            return START_NOT_STICKY;
        }
        // Only items already held in Storage can be processed. An id with no stored item ends the
        // request without running a task.
        WalletItem item = findWalletItem(id);
        if (item == null) {
            Log.e(RedemptionService.class.getSimpleName(), "Need a valid data URI to start");
            Log.d(RedemptionService.class.getSimpleName(), "Starter URI: " + intent.getDataString());
            return START_NOT_STICKY;
        }

        // The processor is built with the target status. The Task also keeps the start id and the
        // intent, so it can stop the service and repeat the request later.
        Task task = newTask(intent, startId, item, newStatus);
        // STATUS_VERIFIED (verify) needs the location client. These tasks queue until a fix, a failure or
        // the timeout releases them.
        if (newStatus == WalletItem.STATUS_VERIFIED) {
            locatorListener.addTask(task);
            Log.d(LOG_TAG, "New verification task (" + id + ") added to locator queue ["  + startId + "]");
        } else {
            ProcessorFragment.getExecutor().execute(task);
            Log.d(LOG_TAG, "New non-verification task (" + id + ") added to executor immediately ["  + startId + "]");
        }

        return START_NOT_STICKY;
    }

    private Task newTask(Intent intent, int startId, WalletItem item, int newStatus) {
        WalletSetProcessor processor = new WalletSetProcessor(this, item, newStatus);
        return new Task(startId, processor, intent);
    }

    /**
     * Only network failures reach here, from onPostExecute. The first retry waits 4000 ms and each
     * later one doubles the delay carried in the intent: 4000, 8000, 16000 and so on.
     */
    private void scheduleRetry(Intent curIntent) {
        long delayMillis = curIntent.getLongExtra(EXTRA_INVOCATION_DELAY, 0);
        if (delayMillis == 0) {
            delayMillis = 4000;
        } else {
            delayMillis = delayMillis * 2;
        }

        // The cap is 3.5 days, which is 302,400,000 ms. 4000 × 65536 = 262,144,000 ms still fits,
        // but the next value, 524,288,000 ms, does not. So at most 17 retries are scheduled, and
        // after that the request is dropped.
        if (delayMillis <= (AlarmManager.INTERVAL_DAY * 3.5)) {
            Log.d(RedemptionService.class.getSimpleName(), "Schedule retry for "
                    + curIntent.getData().getPath() + " in " + (delayMillis / 1000) + " s");
            long scheduledTime = System.currentTimeMillis() + delayMillis;
            // Copies the data URI and extras of the failed intent and overwrites the delay. The
            // next failure therefore doubles from this value.
            Intent intent = new Intent(curIntent).putExtra(EXTRA_INVOCATION_DELAY, delayMillis);
            startAlarm(this, intent, scheduledTime);
            ScheduleStorage.saveSchedule(this, intent, scheduledTime);
        }
    }

    /**
     * The PendingIntent uses request code 0, so intents differing only in extras map to the same
     * PendingIntent. A new alarm for the same URI replaces the old one, and FLAG_UPDATE_CURRENT
     * gives it the new delay extra. RTC alarms do not wake a sleeping device.
     */
    static void startAlarm(Context ctx, Intent intent, long timeRtc) {
        PendingIntent pintent = PendingIntent
                .getService(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarm = (AlarmManager) ctx.getSystemService(ALARM_SERVICE);
        alarm.set(AlarmManager.RTC, timeRtc, pintent);
    }

    /**
     * Linear scan over all stored items. The first item with an equal id wins, and null is
     * returned when nothing matches.
     */
    private WalletItem findWalletItem(String itemId) {
        ArrayList<WalletItem> items = Storage.getInstance(this).getWalletItems();
        WalletItem item = null;
        for (WalletItem i : items) {
            if (i.getId().equals(itemId)) {
                item = i;
                break;
            }
        }
        return item;
    }

    /**
     * location is filled in by LocatorListener before a verify task is executed. Redeem tasks keep
     * it null, so setLocation is skipped for them.
     */
    private final class Task implements TaskExecutor.Task {
        private final int startId;
        private final WalletSetProcessor processor;
        private final Intent intent;
        private Location location;

        private Task(int startId, WalletSetProcessor processor, Intent intent) {
            this.startId = startId;
            this.processor = processor;
            this.intent = intent;
        }

        @Override
        public void doInBackground() {
            if (location != null) {
                processor.setLocation(
                        location.getLatitude(),
                        location.getLongitude(),
                        location.getTime());
            }
            processor.execute();
        }

        @Override
        public void onPostExecute() {
            // Only a SocketException from the processor triggers a retry. Other errors end the
            // request without another attempt.
            if (processor.getError() instanceof SocketException) {
                scheduleRetry(intent);
            }
            // stopSelf(startId) only stops the service if no newer start arrived. A task finishing
            // early therefore does not kill queued work.
            stopSelf(startId);
        }
    }

    /**
     * Holds verify tasks until a location decision is made, then hands every queued task to the
     * executor at once. Its handler is created on the thread that builds the listener, which is
     * onCreate here, and it delivers the timeout message.
     */
    private static class LocatorListener implements
            GooglePlayServicesClient.ConnectionCallbacks,
            GooglePlayServicesClient.OnConnectionFailedListener,
            LocationListener,
            Handler.Callback {
        private LocationClient locationClient;
        private Handler handler;
        private Queue<Task> taskQueue = new LinkedList<Task>();

        public LocatorListener(Context context) {
            locationClient = new LocationClient(context, this, this);
            handler = new Handler(this);
        }

        /**
         * Location updates are removed only while connected. disconnect is called in every case.
         */
        public void dispose() {
            if (locationClient.isConnected()) {
                locationClient.removeLocationUpdates(this);
            }
            locationClient.disconnect();
        }

        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            // Location is not essential
            onLocationChanged(null);
        }

        @Override
        public void onConnected(Bundle bundle) {
            // A cached fix releases the queue at once. Without one, it requests high-accuracy
            // updates every second and posts a 5-second timeout, and whichever comes first, a fix
            // or handleMessage, drains the queue.
            Location lastKnownLocation = locationClient.getLastLocation();
            if (lastKnownLocation == null) {
                locationClient.requestLocationUpdates(
                        LocationRequest.create()
                                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                                .setInterval(1000),
                        this);
                // Set timeout
                handler.sendEmptyMessageDelayed(0, 5000);
                Log.d(LOG_TAG, "No last known location, start location service");
            } else {
                onLocationChanged(lastKnownLocation);
                Log.d(LOG_TAG, "Use last known location");
            }
        }

        @Override
        public void onDisconnected() {
            // Location is not essential
            onLocationChanged(null);
        }

        /**
         * Drains the whole queue and gives every queued task the same location. With null, tasks
         * keep a null location and the processor runs without coordinates.
         */
        @Override
        public void onLocationChanged(Location location) {
            Task task;
            while ((task = taskQueue.poll()) != null) {
                if (location != null) {
                    task.location = location;
                }
                ProcessorFragment.getExecutor().execute(task);
                Log.d(LOG_TAG, "Verification task added to executor [" + task.startId + "] with" + (location == null ? "out" : "") + " location");
            }
        }

        /**
         * Each call queues the task and then either resolves the queue right away on a connected
         * client or starts a connection whose callback will resolve it.
         */
        public void addTask(Task task) {
            taskQueue.add(task);
            // connect() does nothing on a connected client, so the queue is resolved here instead.
            if (locationClient.isConnected()) {
                onConnected(null);
            } else if (!locationClient.isConnecting()) {
                locationClient.connect();
            }
        }

        @Override
        public boolean handleMessage(Message message) {
            // Every message is treated as the location timeout. Tasks still queued run without a
            // location, and an empty queue makes this a no-op.
            Log.d(LOG_TAG, "Timeout since first connected");
            onLocationChanged(null);
            return true;
        }
    }

}
