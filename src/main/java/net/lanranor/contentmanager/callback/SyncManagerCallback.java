package net.lanranor.contentmanager.callback;

/**
 * Continues a sync chain after a step's request has succeeded.
 */
public interface SyncManagerCallback {

	void finishPost();

	void finishDelete();
}
