/*
 * Serializable pair of an app's name space and category, set once by the constructor; only the
 * name space can be read back.
 */
package br.com.quadevo.mdm.libs.android.appbehavior.models;

import java.io.Serializable;

public class MDMUserApp implements Serializable {
    private String nameSpace;
    private String category;

    public MDMUserApp(String nameSpace, String category) {
        this.nameSpace = nameSpace;
        this.category = category;
    }

    public String getNameSpace() {
        return nameSpace;
    }
}
