/*
 * Serializable record of one queued request: a date, a JSON body, a target URL and an HTTP method,
 * with an id taken from the body.
 */
package br.com.quadevo.mdm.libs.android.core.models;

import br.com.quadevo.mdm.libs.android.core.security.Locker;

import java.io.Serializable;
import java.util.Date;

public class MDMQueueData implements Serializable {
    private String id;
    private Date date;
    private String json;
    private String url;
    private String method;

    public MDMQueueData() {

    }
    public MDMQueueData(Date date, String json, String url, String method ) {
        // The id is the MD5 hex of the JSON, so two entries with the same body share an id; the
        // no-argument constructor leaves the id null.
        this.id = Locker.md5( json );
        this.date = date;
        this.json = json;
        this.url = url;
        this.method = method;
    }

    public String getId() {
        return id;
    }

    public Date getDate() {
        return date;
    }

    public String getJson() {
        return json;
    }

    /**
     * Changing the JSON does not recompute the id, which stays tied to the original body.
     */
    public void setJson(String json) {
        this.json = json;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return String.format("MDMQueue Date: %s JSON: %s URL: %s METHOD: %s",
                this.getDate(), this.getJson(), this.getUrl(), this.getMethod() );
    }

    public String getMethod() {
        return method;
    }
}
