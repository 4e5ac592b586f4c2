/*
 * Serializable container for a list of queued MDMQueueData entries.
 */
package br.com.quadevo.mdm.libs.android.core.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MDMQueue implements Serializable {
    private List<MDMQueueData> data;

    public List<MDMQueueData> getData() {
        // The list is created on first access, so addData never works on null, and a later
        // setData(null) resets it to a fresh empty list.
        if( data == null ) {
            data = new ArrayList<>();
        }
        return data;
    }

    public void setData(List<MDMQueueData> data) {
        this.data = data;
    }

    public void addData(MDMQueueData data) {
        this.getData().add(data);
    }

    @Override
    public String toString() {
        // Reads the field directly, so it prints data=null if no list was ever created.
        return "MDMQueue{" +
                "data=" + data +
                '}';
    }
}
