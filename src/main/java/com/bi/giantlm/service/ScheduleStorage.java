/*
 * Persists pending RedemptionService retry alarms in SharedPreferences as one JSON object. Each
 * key is an intent data URI and each value is a [delay, scheduled time] pair. saveSchedule adds or
 * overwrites an entry when a retry is armed, clearSchedule drops it when the service receives that
 * URI, and restoreSchedule re-arms every stored entry, for example after boot.
 */
package com.bi.giantlm.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ScheduleStorage {
    /**
     * If the stored text fails to parse, an empty object is returned. Any later save or clear then
     * overwrites the whole stored schedule with it.
     */
    private static JSONObject get(Context ctx) {
        try {
            SharedPreferences pref = ctx.getSharedPreferences(RedemptionService.class.getSimpleName(), Context.MODE_PRIVATE);
            return new JSONObject(pref.getString("schedule", "{}"));
        } catch (JSONException e) {
            Log.e(ScheduleStorage.class.getSimpleName(), "Failed to open schedule", e);
            return new JSONObject();
        }
    }

    /**
     * commit() writes synchronously, so the change is on disk before the caller goes on.
     */
    private static void set(Context ctx, JSONObject schedule) {
        SharedPreferences pref = ctx.getSharedPreferences(RedemptionService.class.getSimpleName(), Context.MODE_PRIVATE);
        pref.edit().putString("schedule", schedule.toString()).commit();
    }

    /**
     * Rebuilds each intent from the URI key and the delay, and sets its alarm for the stored time.
     * A time that has already passed makes AlarmManager fire at once. A malformed entry is logged
     * and skipped without stopping the loop.
     */
    public static void restoreSchedule(Context context) {
        JSONObject s = get(context);
        Iterator<?> iter = s.keys();
        while(iter.hasNext()) {
            try {
                String key = (String) iter.next();
                JSONArray entry = s.getJSONArray(key);
                Uri data = Uri.parse(key);
                long delay = entry.getLong(0);
                long time = entry.getLong(1);
                Intent intent = new Intent(context, RedemptionService.class)
                        .setData(data)
                        .putExtra(RedemptionService.EXTRA_INVOCATION_DELAY, delay);
                RedemptionService.startAlarm(context, intent, time);
                Log.d(RedemptionService.class.getSimpleName(), "Restore schedule: " + data.getPath() + " in " + delay + " (at " + time + ")");
            } catch (JSONException e) {
                Log.e(ScheduleStorage.class.getSimpleName(), e.toString(), e);
            }
        }
    }

    /**
     * Keyed by the data string, so each item and operation pair keeps only its latest retry.
     */
    public static void saveSchedule(Context context, Intent intent, long scheduledTime) {
        JSONObject s = get(context);
        JSONArray entry = new JSONArray();
        entry.put(intent.getLongExtra(RedemptionService.EXTRA_INVOCATION_DELAY, 0));
        entry.put(scheduledTime);
        try {
            s.put(intent.getDataString(), entry);
            set(context, s);
        } catch (JSONException e) {
            Log.e(ScheduleStorage.class.getSimpleName(), e.toString(), e);
        }
    }

    /**
     * Removing a missing key leaves the object unchanged, but it is still written back.
     */
    public static void clearSchedule(Context context, Intent intent) {
        JSONObject s = get(context);
        s.remove(intent.getDataString());
        set(context, s);
    }
}
