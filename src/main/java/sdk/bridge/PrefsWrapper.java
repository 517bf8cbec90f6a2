/*
 * Exposes a PreferenceStore through typed get and put methods that pass straight through. Each
 * write's sync flag is either chosen by the caller or fixed here.
 */
package sdk.bridge;

import com.zf.PreferenceStore;

/**
 * Wrapper around PreferenceStore.
 */
public class PrefsWrapper
{
	public static native void bq ();
	public static native void bq (String key);

	/**
	 * Public and final, so callers can reach the store directly; it is set once in the
	 * constructor.
	 */
	final public PreferenceStore sdkCore;
	public PrefsWrapper (PreferenceStore store) { sdkCore = store; }

	public String getString (String key, String def) { return sdkCore.getString(key, def); }
	public String getString (String key) { return sdkCore.getString(key); }
	public void putString (String key, String value, boolean sync) { sdkCore.putString(key, value, sync); }

	public int getInt (String key, int def) { return sdkCore.getInt(key, def); }
	public int getInt (String key) { return sdkCore.getInt(key); }
	public void putInt (String key, int value, boolean sync) { sdkCore.putInt(key, value, sync); }

	public float getFloat (String key, float def) { return sdkCore.getFloat(key, def); }
	public void putFloat (String key, float value, boolean sync) { sdkCore.putFloat(key, value, sync); }

	public long getLong (String key, long def) { return sdkCore.getLong(key, def); }
	public void putLong (String key, long value, boolean sync) { sdkCore.putLong(key, value, sync); }

	public boolean getBoolean (String key, boolean def) { return sdkCore.getBoolean(key, def); }
	/**
	 * putBoolean and setBoolean both write with sync false; putBooleanFlagged is the only boolean
	 * write that lets the caller choose.
	 */
	public void putBoolean (String key, boolean value) { sdkCore.putBoolean(key, value, false); }
	public void putBooleanFlagged (String key, boolean value, boolean sync) { sdkCore.putBoolean(key, value, sync); }
	public void setBoolean (String key, boolean value) { sdkCore.putBoolean(key, value, false); }

	public boolean hasKey (String key) { return sdkCore.contains(key); }
	public void commit () { sdkCore.commit(); }
	/**
	 * flush uses the store's asynchronous commit, while commit uses the plain one.
	 */
	public void flush () { sdkCore.commitAsync(); }
	public void clearAll () { sdkCore.clear(true); }
	/**
	 * This clears the store, passing flag to clear where clearAll always passes true.
	 */
	public void setFlag (boolean flag) { sdkCore.clear(flag); }
}
