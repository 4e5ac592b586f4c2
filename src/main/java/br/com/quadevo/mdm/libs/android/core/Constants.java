/*
 * Holds one shared string constant named for the current date.
 */
package br.com.quadevo.mdm.libs.android.core;

public class Constants {

    public static String CURRENT_DATE_KEY = "#currentDate#";

}
