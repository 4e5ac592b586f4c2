/*
 * Callback contract with a single no-argument completion method, onFinished.
 */
package br.com.quadevo.mdm.libs.android.core;

public interface MDMInitializable {

    void onFinished();

}
