/*
 * Routes broadcasts: the reminder action delivers the daily notification, and any other action it
 * receives only reschedules the reminder.
 */
package app.lanreria.adventurepark;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class ReminderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (LearningReminders.ACTION.equals(intent.getAction())) {
            LearningReminders.deliverDaily(context);
        } else {
            LearningReminders.reschedule(context);
        }
    }
}
