/*
 * Serializable holder for a list of MDMUserApp entries and the date it was last updated. There is
 * no list setter, so entries are added through the live list that getApps returns.
 */
package br.com.quadevo.mdm.libs.android.appbehavior.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MDMUserApps implements Serializable {
    private List<MDMUserApp> apps;
    /**
     * Stays null until setUpdateDate is called.
     */
    private Date updateDate;

    /**
     * The list is created on first access, so this never returns null.
     */
    public List<MDMUserApp> getApps() {
        if( apps == null ) {
            apps = new ArrayList<>();
        }
        return apps;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }
}
