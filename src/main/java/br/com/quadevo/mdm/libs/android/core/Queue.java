/*
 * Keeps one in-memory copy of the persisted request queue, loaded from Database on first use.
 * enqueue appends a request and saves the whole queue each time, while refreshQueue swaps the
 * cached copy without saving it. All three methods are synchronized on the class, so their access
 * to the cache does not interleave.
 */
package br.com.quadevo.mdm.libs.android.core;

import android.content.Context;
import android.util.Log;

import br.com.quadevo.mdm.libs.android.core.models.MDMQueue;
import br.com.quadevo.mdm.libs.android.core.models.MDMQueueData;

import java.util.Date;

public final class Queue {

    private static MDMQueue queue;

    public synchronized static void enqueue(String url, String requestBody, String method, Date date, Context context) {

        if (queue == null) {
            queue = Database.read(context, MDMQueue.class);

            if (queue == null) {
                queue = new MDMQueue();
            }
        }

        queue.addData(new MDMQueueData(date, requestBody, url, method));

        Database.save(context, queue, MDMQueue.class);

    }

    public synchronized static MDMQueue getQueue(Context context) {

        if (queue == null) {

            queue = Database.read(context, MDMQueue.class);

            if (queue == null) {

                if (MDMCore.isInDebugMode()) {
                    Log.i("MDM/getQueue", "Queue is null. Creating new one.");
                }

                queue = new MDMQueue();
            }
        }

        return queue;
    }

    public synchronized static void refreshQueue(MDMQueue renewedQueue) {

        // Passing null makes the next enqueue or getQueue call reload the queue from Database.
        queue = renewedQueue;

    }
}
