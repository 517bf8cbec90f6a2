/*
 * A FileProvider subclass that adds no behaviour of its own.
 */
package com.zf;

import android.support.v4.content.FileProvider;

public class ZFileProvider extends FileProvider {
}
