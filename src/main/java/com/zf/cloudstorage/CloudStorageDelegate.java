package com.zf.cloudstorage;

/**
 * Receives cloud storage events for the save manager.
 */
public interface CloudStorageDelegate {
}
