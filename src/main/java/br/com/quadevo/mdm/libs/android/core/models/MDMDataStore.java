package br.com.quadevo.mdm.libs.android.core.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MDMDataStore implements Serializable {
    private List<MDMData> data;

    /**
     * The list is created on first access, so this never returns null.
     */
    public List<MDMData> getData() {
        if( data == null ) {
            data = new ArrayList<>();
        }
        return data;
    }

    public void add(MDMData data) {
        this.getData().add(data);
    }
}
