/*
 * Saves and loads game data for numbered slots, keeping the save file in a per-user folder on
 * external storage. backup tags the map with the current user id and writes it on the inherited
 * executor. restore reads a slot, checks that tag against the current user, and returns the
 * entries without the tag, or null.
 */
package com.zaldelix.ctrm;

import android.opengl.GLSurfaceView;
import android.os.Environment;

import com.zf.billing.talrator.ZTalratorHelper;
import com.zf.cloudstorage.CloudStorageDelegate;
import com.zf.cloudstorage.SaveManagerImpl;
import com.zf.util.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CtrmFileStorage extends SaveManagerImpl {
	public CtrmFileStorage(GLSurfaceView glSurfaceView, CloudStorageDelegate delegate) {
		super(glSurfaceView, delegate);
	}

	@Override
	public File getSaveFile() {
		// Returns null when external storage is not mounted; otherwise the folder is created on
		// demand.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			String userId = ZTalratorHelper.getUserId();
			File extDir = new File(Environment.getExternalStorageDirectory(), "ZaldeLix/Cut the Rope Magic/" + userId);
			extDir.mkdirs();
			return new File(extDir, "ctrm.zsf");
		} else {
			return null;
		}
	}

	@Override
	public void backup(final Map<String, Object> data, final int slot) {
		Logger.log("CTRMFileStorage", "Backup called " + slot);

		// Runs asynchronously, so the caller's map is tagged and written after backup has
		// returned.
		exe.execute(new Runnable() {
			@Override
			public void run() {
				Logger.log("CTRMFileStorage", "Real backup called" + slot);
				// Tag the save with the current user so restore can reject foreign saves
				data.put("CUTTHEROPEMAGIC", "????/" + ZTalratorHelper.getUserId());
				if (writeToSlot(slot, data)) {
					Logger.log("CTRMFileStorage", "Backup done " + slot);
				} else {
					Logger.log("CTRMFileStorage", "Backup failed " + slot);
				}
			}
		});

	}

	@Override
	public Iterator<Map.Entry<String, Object>> restore(int slot) {
		Logger.log("CTRMFileStorage", "Restore called " + slot);
		Map<String, Object> map = readFromSlot(slot);
		if (map == null) {
			return null;
		}
		// A copy is edited, so removing the tag leaves the map returned by readFromSlot untouched.
		final Map<String, Object> restored = new HashMap<>(map);
		if (restored.containsKey("CUTTHEROPEMAGIC") && restored.get("CUTTHEROPEMAGIC").equals("????/" + ZTalratorHelper.getUserId())) {
			Logger.log("CTRMFileStorage", "Restore done " + slot);
			restored.remove("CUTTHEROPEMAGIC");
			return restored.entrySet().iterator();
		}
		Logger.log("CTRMFileStorage", "Restore broken " + slot);
		return null;
	}
}
