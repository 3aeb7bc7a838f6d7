package com.ellenor.scrapbook.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmServiceState extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Проверяем состояние сервиса, и при необходимости запускаем его снова
        // Check service state, and if needed start again
        final Intent send_intent = new Intent(context, PushService.class);
        // Unlike AlarmProxy, this sends no data and no extras. The action alone tells the push
        // service what to do.
        send_intent.setAction("CHECK_SERVICE_STATE");
        context.startService(send_intent);
    }
}
