/*
 * Checks promo and news lists for changes and posts a notification for each kind that changed.
 * Each start runs a background task that snapshots the stored list, fetches it again and compares.
 * Once the task finishes, notifications are posted if that kind is enabled and the service is
 * stopped with its start id. registerAlarm schedules the starts weekly, and the static setters
 * switch each kind on or off.
 */
package com.bi.giantlm.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.bi.giantlm.activity.AbstractActivity;
import com.bi.giantlm.activity.NewsActivity;
import com.bi.giantlm.activity.PromoActivity;
import com.bi.giantlm.activity.frag.ProcessorFragment;
import com.bi.giantlm.content.NewsGetProcessor;
import com.bi.giantlm.content.PromoGetProcessor;
import com.bi.giantlm.content.Storage;
import com.bi.giantlm.content.model.News;
import com.bi.giantlm.content.model.PromoItem;
import com.bi.util.TaskExecutor;

import id.co.galbevel.lebihmurah.R;

import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class UpdateService extends Service {
    /**
     * Static flags live only in process memory. They start as true again whenever the process
     * restarts, whatever was set before.
     */
    private static boolean promoNotificationEnabled = true;
    private static boolean newsNotificationEnabled = true;
    private Storage storage;

    @Override
    public void onCreate() {
        super.onCreate();
        storage = Storage.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        ProcessorFragment.getExecutor().execute(new TaskExecutor.Task() {
            private boolean newsUpdated = false;
            private boolean promoUpdated = false;

            // Fetches run on the executor's background step. Notifications are posted only in
            // onPostExecute, after both checks are done.
            @Override
            public void doInBackground() {
                // The || short-circuits: when express shows a change, extra is not fetched in this
                // run. News likewise skips type 2 when type 1 changed.
                promoUpdated = isPromoUpdated(PromoItem.TYPE_EXPRESS) ||
                        isPromoUpdated(PromoItem.TYPE_EXTRA);
                newsUpdated = isNewsUpdated(1) ||
                        isNewsUpdated(2);
            }

            @Override
            public void onPostExecute() {
                if (promoUpdated && promoNotificationEnabled) {
                    String info = getString(R.string.msg_new_promo);
                    notifyUser(R.string.stat_notify_new_promo, info, info, PromoActivity.class);
                }
                if (newsUpdated && newsNotificationEnabled) {
                    String info = getString(R.string.msg_new_news);
                    notifyUser(R.string.stat_notify_new_news, info, info, NewsActivity.class);
                }
                // Stops with this start's id, so a newer start keeps the service alive.
                stopSelf(startId);
            }
        });

        return START_NOT_STICKY;
    }

    /**
     * The title resource id doubles as the notification id. A new promo or news notification
     * therefore replaces the previous one of its kind, and the setters can cancel it by the same
     * id.
     */
    private void notifyUser(int titleRes, CharSequence content, CharSequence tickerText, Class<? extends AbstractActivity> activityCls) {
        Intent intent = new Intent(this, activityCls)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // TaskStackBuilder adds the activity's declared parent stack, so Back from the
        // notification goes to the parent rather than leaving the app.
        PendingIntent pintent = TaskStackBuilder.create(this)
                .addNextIntentWithParentStack(intent)
                .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_notify_default)
                .setContentTitle(getString(titleRes))
                .setContentText(content)
                .setContentIntent(pintent)
                .setAutoCancel(true)
                .setTicker(tickerText)
                .build();

        NotificationManager notifier = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notifier.notify(titleRes, notification);
    }

    /**
     * A change is reported when the list size differs or, at equal sizes, when the first id
     * differs. For example, 5 old and 6 new items give true, 5 and 5 with the same first id give
     * false, and two empty lists give false. An item changed at any later position is not
     * detected.
     */
    private boolean isNewsUpdated(int type) {
        List<News> olds = storage.getNews(type);
        new NewsGetProcessor(this, type, false).execute();
        List<News> news = storage.getNews(type);
        return olds.size() == news.size() ? olds.size() > 0 ?
                !olds.get(0).getId().equals(news.get(0).getId()) :
                false :
                true;
    }

    /**
     * Uses the same size-then-first-id rule as isNewsUpdated, applied to promo items of the given
     * type.
     */
    private boolean isPromoUpdated(int type) {
        List<PromoItem> olds = storage.getPromoItems(type);
        new PromoGetProcessor(this, type).execute();
        List<PromoItem> news = storage.getPromoItems(type);
        return olds.size() == news.size() ? olds.size() > 0 ?
                !olds.get(0).getId().equals(news.get(0).getId()) :
                false :
                true;
    }

    /**
     * Sets the first trigger to Friday 09:00 in GMT+07 of the current calendar week. Seconds and
     * milliseconds keep their current values. If that moment is already past, one week is added.
     * For example, on Saturday the Friday just gone is before today, so the alarm moves to the
     * next Friday.
     */
    public static void registerAlarm(Context context) {
        GregorianCalendar today = new GregorianCalendar(
                TimeZone.getTimeZone("GMT+07"));
        GregorianCalendar calendar = (GregorianCalendar) today.clone();
        calendar.set(GregorianCalendar.HOUR_OF_DAY, 9);
        calendar.set(GregorianCalendar.MINUTE, 0);
        calendar.set(GregorianCalendar.DAY_OF_WEEK, GregorianCalendar.FRIDAY);

        // Calculate alarm interval
        long repeatInterval = AlarmManager.INTERVAL_DAY * 7;
        if (calendar.before(today)) {
            Log.d("ganteng", "Calendar calculation is going backward");
            calendar.add(GregorianCalendar.WEEK_OF_MONTH, 1);
        } else {
            Log.d("ganteng", "Calendar calculation is going forward");
        }
        Log.d("ganteng", "Alarm for " + calendar.getTime());

        // Set alarm
        PendingIntent pintent = PendingIntent
                .getService(context, 0, new Intent(context, UpdateService.class), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarm = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        // The inexact repeat lets the system shift the weekly delivery. Because the intent and
        // request code are always the same, registering again replaces the earlier alarm instead
        // of adding one.
        alarm.setInexactRepeating(AlarmManager.RTC,
                calendar.getTimeInMillis(), repeatInterval, pintent);
    }

    /**
     * Disabling also cancels the promo notification already shown, using its title id. Enabling
     * affects only later updates.
     */
    public static void setPromoNotification(Context ctx, boolean enabled) {
        promoNotificationEnabled = enabled;
        if (!enabled) {
            NotificationManager man = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
            man.cancel(R.string.stat_notify_new_promo);
        }
    }

    /**
     * Same as the promo setter, but for the news notification id.
     */
    public static void setNewsNotification(Context ctx, boolean enabled) {
        newsNotificationEnabled = enabled;
        if (!enabled) {
            NotificationManager man = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
            man.cancel(R.string.stat_notify_new_news);
        }
    }
}
