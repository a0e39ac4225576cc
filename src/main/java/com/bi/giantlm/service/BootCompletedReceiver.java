/*
 * Handles a broadcast in three steps. First it re-arms the retry alarms saved by ScheduleStorage.
 * It then starts a RedemptionService verify request for each item id returned by clearing the
 * stored verification time limits. Finally it registers the weekly update alarm.
 */
package com.bi.giantlm.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bi.giantlm.content.Storage;
import com.bi.giantlm.content.model.WalletItem;

public class BootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ScheduleStorage.restoreSchedule(context);
        Storage storage = Storage.getInstance(context);
        Iterable<String> restIds = storage.clearVerificationTimeLimits();
        // One WalletItem is reused for every id. This works because createVerifyIntent reads the
        // id into the URI string at once, so later setId calls do not change intents already sent.
        WalletItem item = new WalletItem();
        for (String id : restIds) {
            Log.d(BootCompletedReceiver.class.getSimpleName(), "Force-verify voucher: ID " + id);
            item.setId(id);
            context.startService(RedemptionService.createVerifyIntent(context, item));
        }
        UpdateService.registerAlarm(context);
    }
}
