package com.zf.cloudstorage;

/**
 * Cloud storage delegate handing events to the engine.
 */
public class ZNativeCloudStorageDelegate implements CloudStorageDelegate {
}
