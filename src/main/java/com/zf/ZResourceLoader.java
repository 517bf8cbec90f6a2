package com.zf;

import android.app.Activity;
import android.content.res.AssetManager;

import com.zf.util.Logger;
import com.zf3.core.ServiceLocator;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

// implement getting and storing of ressources via android's api
public class ZResourceLoader {
	private AssetManager m_assetManager;
	private Activity m_activity;
	public static final String TAG = "ZResourceLoader";
	static final String external = "external://";
	static final String internal = "internal://";
	static final String assets = "assets://";
	static final String absolute = "/";

	public ZResourceLoader() {
		m_activity = ServiceLocator.getInstance().getCurrentActivity();
		m_assetManager = m_activity.getAssets();
	}

	// "internal://" paths are read from the app's files dir, absolute paths from the file system,
	// anything else from the assets
	private static InputStream getInputStream(Activity androidActivity, AssetManager assetManager, String filename) throws IOException {
		InputStream inputStream = null;

		if (filename.startsWith(internal)) {
			String relativePath = filename.replace(internal, "");
			File file = new File(androidActivity.getFilesDir(), relativePath);

			try {
				inputStream = new FileInputStream(file);
			} catch (Exception e) {
				Logger.warn(ZResourceLoader.TAG, e.getMessage());
				// A null stream makes loadData fail on available(), which its catch turns into a
				// null result.
				return null;
			}
		}
		else if (filename.startsWith(absolute))
			inputStream = new FileInputStream(new File(filename));
		else {
			// Asset manager resolves file names relative to asset root, but the c++ code
			// has no way of knowing this; so strip the prefix:
			String path = filename.startsWith(assets) ? filename.replace(assets, "") : filename;
			inputStream = assetManager.open(path);
		}

		return inputStream;
	}

	private static void quietlyClose(InputStream inputStream) {
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// Loads the whole content of a file from the assets, the internal storage or an absolute path
	public byte[] loadData(String filename) {
		byte[] resourceData = null;

		InputStream inputStream = null;
		try {
			inputStream = getInputStream(m_activity, m_assetManager, filename);

			// The buffer is sized from available(); readFully then fills exactly that many bytes
			// or throws EOFException, which the catch turns into null.
			resourceData = new byte[inputStream.available()];
			new DataInputStream(inputStream).readFully(resourceData);

		} catch (Exception e) {
			resourceData = null;
			Logger.error(ZResourceLoader.TAG, "Can't load data: " + filename);
			e.printStackTrace();
		} finally {
			// Runs on success and failure alike; quietlyClose ignores a null stream.
			quietlyClose(inputStream);
		}
		return resourceData;
	}
	
	public void saveData(byte[] data, String filename) {
		try {
			OutputStream out = null;

			if (filename.startsWith(internal) || filename.startsWith(external)) {
				boolean isInternal = filename.startsWith(internal);
				filename = filename.replace(isInternal ? internal : external, "");
				String folderPath = filename.substring(0, Math.max(filename.lastIndexOf('/'), 0));
				String fileName = filename.substring(filename.lastIndexOf('/') + 1);
				File storageDir = isInternal ? m_activity.getFilesDir() : m_activity
						.getExternalFilesDir(null);
				File folder = new File(storageDir, folderPath);
				// Missing parent folders are created before the output stream is opened.
				folder.mkdirs();
				File file = new File(folder, fileName);
				out = new BufferedOutputStream(new FileOutputStream(file));
			} else if (filename.startsWith(absolute))
				out = new BufferedOutputStream(new FileOutputStream(new File(filename)));
			else
				Logger.error(ZResourceLoader.TAG, "No rule for writing");
			// With no matching prefix, out is still null here, so this write throws and the catch
			// logs "Can't save data".
			out.write(data);
			out.close();
		} catch (Exception e) {
			Logger.error(ZResourceLoader.TAG, "Can't save data: " + filename);
			e.printStackTrace();
		}
	}

	public void remove(String filename) {
		File delFile = null;
		if (filename.startsWith(internal))
			delFile = new File(m_activity.getFilesDir(), filename.replace(internal, ""));
		else if (filename.startsWith(absolute))
			delFile = new File(filename);
		else {
			// Assets are read-only, so neither deletion nor creation is offered for them.
			Logger.error(ZResourceLoader.TAG, "Can't remove anything from assets");
			return;
		}
		delFile.delete();
	}

	public void removeFolder(String folderName) {
		String path = null;
		if (folderName.startsWith(internal))
			path = new File(m_activity.getFilesDir(), folderName.replace(internal, "")).getPath();
		else if (folderName.startsWith(absolute))
			path = folderName;
		else {
			Logger.error(ZResourceLoader.TAG, "Can't remove anything from assets");
			return;
		}
		final File folder = new File(path);
		if (folder.exists()) {
			final File[] files = folder.listFiles();
			// Only direct children are deleted; folder.delete then succeeds only if nothing is
			// left, so nested subfolders keep it in place.
			for (File f : files)
				f.delete();
			folder.delete();
		}
	}

	public void createFolder(String path) {
		File folder = null;
		if (path.startsWith(internal))
			folder = new File(m_activity.getFilesDir(), path.replace(internal, ""));
		else if (path.startsWith(absolute))
			folder = new File(path);
		else {
			Logger.error(ZResourceLoader.TAG, "Can't create anything in assets");
			return;
		}
		folder.mkdirs();
	}

	public String getCachePath() {
		try {
			return m_activity.getCacheDir().getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null is returned when the lookup throws.
		return null;
	}
	
	public String getInternalStoragePath() {
		try {
			return m_activity.getFilesDir().getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public boolean isFileExists(String filename) {
		File file = null;
		if (filename.startsWith(internal)) {
			String relativePath = filename.replace(internal, "");
			file = new File(m_activity.getFilesDir(), relativePath);
		} else if (filename.startsWith(absolute))
			file = new File(filename);
		else
			return true;
		return file.exists();
	}

	// Load all files with the same filename prefix and extension in the given folder.
	// Returns the result in the form a file name array.
	public String[] getFiles(String foldername, String fileNamePrefix, String extension) {
		List<String> files = new ArrayList<String>();
		if (foldername.startsWith(internal)) {
			String relativePath = foldername.replace(internal, "");
			File folder = new File(m_activity.getFilesDir(), relativePath);
			File[] listOfFiles = folder.listFiles();
			// listFiles returns null when the folder is missing or not a directory, leaving the
			// list empty.
			if (listOfFiles != null)
				for (File file : listOfFiles) {
					String fileName = file.getName();
					// With prefix "save" and extension ".dat", "save1.dat" is kept and "save1.bak"
					// is skipped.
					if (fileName.startsWith(fileNamePrefix) && fileName.endsWith(extension))
						files.add(fileName);
				}
		} else
			Logger.error(TAG, "Folder not exists");

		// No match yields null rather than an empty array.
		if (files.size() == 0)
			return null;
		String[] filesStringArray = new String[files.size()];
		files.toArray(filesStringArray);
		return filesStringArray;
	}
}
