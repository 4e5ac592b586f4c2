/*
 * Serializable record of one stored value: its key, its data string, whether it is marked
 * encrypted, and a date. All four are set by the constructor, and only the date has no getter.
 */
package br.com.quadevo.mdm.libs.android.core.models;

import java.io.Serializable;
import java.util.Date;

public class MDMData implements Serializable {
    private String key;
    private String data;
    private Boolean encrypted;
    private Date date;

    public MDMData(String key, String data, Boolean encrypted, Date date) {
        this.key = key;
        this.data = data;
        this.encrypted = encrypted;
        this.date = date;
    }

    public String getKey() {
        return key;
    }

    public String getData() {
        return data;
    }

    public Boolean getEncrypted() {
        return encrypted;
    }
}
