/*
 * Test receiver that registers with the app's LocalBroadcastManager for the given actions and
 * keeps each matching intent in arrival order. Tests call await, which idles the main looper to
 * deliver pending local broadcasts, then hands back the first match and removes it, so the next
 * await for that action finds the next one.
 */
package com.rennoro.nineten;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Records the app's local broadcasts of the given actions, in the order they arrive. */
class Broadcasts extends BroadcastReceiver {
    /**
     * CopyOnWriteArrayList lets await iterate and remove while onReceive may add, without a
     * ConcurrentModificationException.
     */
    final List<Intent> received = new CopyOnWriteArrayList<>();

    Broadcasts(Context context, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // A filter without categories rejects any intent that carries one, so adding
        // CATEGORY_DEFAULT lets intents with that category match too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** Runs the main looper until a broadcast of the action arrives, and takes it off the list. */
    Intent await(String action) throws InterruptedException {
        // Up to 500 rounds with a 10 ms pause, about 5 seconds, before the test fails and lists
        // what did arrive.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) {
                    received.remove(intent);
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        fail("no broadcast " + action + " in " + received);
        return null;
    }
}
