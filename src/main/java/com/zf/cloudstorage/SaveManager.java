package com.zf.cloudstorage;

/**
 * Save storage the engine reaches as "saveManager".
 */
public interface SaveManager {
	/**
	 * Blocks until every pending write has reached storage.
	 */
	void flush();
}
