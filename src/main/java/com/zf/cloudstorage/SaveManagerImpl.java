/*
 * Stores save slots in saves.zsf under the app's files directory, as one serialized map from slot
 * number to a key-value map. Each write reads the whole file, replaces one slot and writes it all
 * back. writeToSlot and readFromSlot are synchronized, so these read-modify-write cycles do not
 * interleave. backup queues a write on exe, restore reads on the calling thread, and flush waits
 * for queued backups.
 */
package com.zf.cloudstorage;

import android.opengl.GLSurfaceView;

import com.zf.util.Logger;
import com.zf.util.ThreadPools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Keeps numbered save slots in one file. Backups are written on exe, one at a time and in order.
 */
public class SaveManagerImpl implements SaveManager {
	private static final String TAG = "SaveManager";

	protected final ThreadPoolExecutor exe = ThreadPools.newThreadPool(1, 59);
	protected final GLSurfaceView glSurfaceView;
	protected final CloudStorageDelegate delegate;

	public SaveManagerImpl(GLSurfaceView glSurfaceView, CloudStorageDelegate delegate) {
		this.glSurfaceView = glSurfaceView;
		this.delegate = delegate;
	}

	public File getSaveFile() {
		return new File(glSurfaceView.getContext().getFilesDir(), "saves.zsf");
	}

	public void backup(final Map<String, Object> data, final int slot) {
		exe.execute(new Runnable() {
			@Override
			public void run() {
				if (!writeToSlot(slot, data)) {
					Logger.error(TAG, "Backup failed " + slot);
				}
			}
		});
	}

	public Iterator<Map.Entry<String, Object>> restore(int slot) {
		Map<String, Object> map = readFromSlot(slot);
		// Returns null for a slot that was never written or when the file cannot be read.
		return map == null ? null : map.entrySet().iterator();
	}

	public synchronized boolean writeToSlot(int slot, Map<String, Object> data) {
		File file = getSaveFile();
		if (file == null) {
			return false;
		}
		HashMap<Integer, HashMap<String, Object>> slots = readSlots(file);
		// The slot holds a copy of the map, so later changes to the caller's map are not saved.
		// Every value must be Serializable, or the write fails and returns false.
		slots.put(slot, new HashMap<>(data));
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(slots);
			return true;
		} catch (Exception e) {
			Logger.error(TAG, "Can't write " + file + ": " + e);
			return false;
		}
	}

	public synchronized Map<String, Object> readFromSlot(int slot) {
		File file = getSaveFile();
		if (file == null) {
			return null;
		}
		return readSlots(file).get(slot);
	}

	@SuppressWarnings("unchecked")
	private HashMap<Integer, HashMap<String, Object>> readSlots(File file) {
		if (file.exists()) {
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
				return (HashMap<Integer, HashMap<String, Object>>) in.readObject();
			} catch (Exception e) {
				Logger.error(TAG, "Can't read " + file + ": " + e);
			}
		}
		// A missing or unreadable file reads as having no slots.
		return new HashMap<>();
	}

	@Override
	public void flush() {
		try {
			// The empty task is queued behind earlier backups, and get() returns once it has run.
			// With the single in-order worker the class comment describes, every earlier backup
			// has then finished. Interrupts and failures are printed, not thrown.
			exe.submit(new Runnable() {
				@Override
				public void run() {
				}
			}).get();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
