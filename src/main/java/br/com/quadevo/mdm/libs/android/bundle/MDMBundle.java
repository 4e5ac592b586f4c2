package br.com.quadevo.mdm.libs.android.bundle;

import android.content.Context;

import br.com.quadevo.mdm.libs.android.ad.MDMAd;
import br.com.quadevo.mdm.libs.android.appbehavior.MDMAppBehavior;
import br.com.quadevo.mdm.libs.android.core.Database;
import br.com.quadevo.mdm.libs.android.core.MDMCore;
import br.com.quadevo.mdm.libs.android.core.Queue;
import br.com.quadevo.mdm.libs.android.core.http.HttpRequest;
import br.com.quadevo.mdm.libs.android.core.models.MDMQueue;
import br.com.quadevo.mdm.libs.android.core.models.MDMQueueData;

public final class MDMBundle {

    public static void start(Context applicationContext){

        MDMAd.start(applicationContext);
        MDMAppBehavior.start(applicationContext);
        sendQueue(applicationContext);

    }

    /**
     * Runs on MDMCore's single-thread executor after the work queued by the starts above, so what
     * they enqueue goes out in the same run. What fails stays queued for the next start.
     */
    private static void sendQueue(final Context applicationContext){

        MDMCore.getExecutor().execute(new Runnable() {
            @Override
            public void run() {

                // Holding Queue's lock keeps enqueue from other threads out of the loop.
                synchronized (Queue.class) {

                    MDMQueue rest = new MDMQueue();

                    for (MDMQueueData data : Queue.getQueue(applicationContext).getData()) {

                        if (HttpRequest.send(data.getJson(), data.getUrl(), data.getMethod(), applicationContext) == null) {
                            rest.addData(data);
                        }

                    }

                    Queue.refreshQueue(rest);
                    Database.save(applicationContext, rest, MDMQueue.class);

                }

            }
        });

    }

}
