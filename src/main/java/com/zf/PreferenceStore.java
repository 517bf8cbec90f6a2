/*
 * Keeps a string-keyed settings store in an in-memory map loaded once from SharedPreferences, so
 * every read is answered from the map without touching storage. Each write or removal changes the
 * map at once and queues the same edit on the shared Editor through the executor. That edit is
 * written to storage only if its commit flag is true or a later commit runs. commitAsync queues a
 * commit behind the pending edits, and waitForPendingWrites blocks until the executor has no
 * unfinished tasks. The most recently constructed store is published in the static instance field.
 */
package com.zf;

import android.content.Context;
import android.content.SharedPreferences;

import com.zf.util.ThreadPools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

public class PreferenceStore {

	private ThreadPoolExecutor executor;
	private SharedPreferences.Editor editor;
	public static PreferenceStore instance;

	/**
	 * Holds values of whatever type was stored or loaded; the typed getters below check that type.
	 */
	private Map<String, Object> values;

    public PreferenceStore(Context context, String name) {
        executor = ThreadPools.newThreadPool(1, 59);
        SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        values = new HashMap<>();
        Map<String, ?> map = prefs.getAll();
        // The getAll entries are copied into a mutable map because later writes change this map in
        // place.
        if (map != null) {
            for (Map.Entry<String, ?> entry : map.entrySet()) {
                values.put(entry.getKey(), entry.getValue());
            }
        }
        editor = prefs.edit();
        instance = this;
    }

    public boolean contains(String key) {
        return values.containsKey(key);
    }

    public void clear(final boolean commit) {
        // The map is emptied at once, so reads see no keys even before the queued clear reaches
        // the editor.
        values.clear();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                editor.clear();
                if (commit) {
                    editor.commit();
                }
            }
        });
    }

    public void removeWithPrefix(final String prefix, final boolean commit) {
        // Matching keys are collected first because removing entries from the map while iterating
        // its entry set would throw ConcurrentModificationException. The same list is then handed
        // to the queued task.
        final ArrayList<String> keys = new ArrayList<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            String key = entry.getKey();
            if (key.startsWith(prefix)) {
                keys.add(key);
            }
        }
        for (String key : keys) {
            values.remove(key);
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                for (String key : keys) {
                    editor.remove(key);
                }
                if (commit) {
                    editor.commit();
                }
            }
        });
    }

    public void remove(final String key, final boolean commit) {
        values.remove(key);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                editor.remove(key);
                if (commit) {
                    editor.commit();
                }
            }
        });
    }

    public void putBoolean(final String key, final boolean value, final boolean commit) {
        values.put(key, value);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                editor.putBoolean(key, value);
                if (commit) {
                    editor.commit();
                }
            }
        });
    }

    public void putString(final String key, final String value, final boolean commit) {
        values.put(key, value);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                editor.putString(key, value);
                if (commit) {
                    editor.commit();
                }
            }
        });
    }

    public void putLong(final String key, final long value, final boolean commit) {
        values.put(key, value);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                editor.putLong(key, value);
                if (commit) {
                    editor.commit();
                }
            }
        });
    }

    public void putInt(final String key, final int value, final boolean commit) {
        values.put(key, value);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                editor.putInt(key, value);
                if (commit) {
                    editor.commit();
                }
            }
        });
    }

    public void putFloat(final String key, final float value, final boolean commit) {
        values.put(key, value);

        executor.execute(new Runnable() {

            @Override
            public void run() {
                editor.putFloat(key, value);
                if (commit) {
                    editor.commit();
                }
            }

        });
    }

    public void commitAsync() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                commit();
            }
        });
    }

    /**
     * Commits on the caller's thread, so edits still waiting in the executor are not included.
     */
    public void commit() {
        editor.commit();
    }

    public void waitForPendingWrites() {
        try {
            // Polls every half second until every task submitted to the executor has completed. An
            // interrupt or any other exception ends the wait early after the stack trace is
            // printed.
            while (executor.getTaskCount() != executor.getCompletedTaskCount()) {
                Thread.sleep(500);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean getBoolean(String key, boolean defaultVal) {
        Object value = values.get(key);
        // Only a stored Boolean counts; any other type, such as the string "true", yields the
        // default.
        if (value != null && value instanceof Boolean) {
            return (Boolean) value;
        }
        return defaultVal;
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultVal) {
        Object value = values.get(key);
        // Any stored type is converted with toString, so an int 3 reads back as "3".
        if (value != null) {
            return value.toString();
        }
        return defaultVal;
    }

    public float getFloat(String key, float defaultVal) {
        Object value = values.get(key);
        if (value != null && value instanceof Number) {
            return ((Number) value).floatValue();
        }
        return defaultVal;
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defaultVal) {
        Object val = values.get(key);
        // Any Number is accepted and narrowed, so a stored long 5000000000 reads back as 705032704
        // through intValue.
        if (val != null && val instanceof Number) {
            return ((Number) val).intValue();
        }
        return defaultVal;
    }

    public long getLong(String key, long defaultVal) {
        Object val = values.get(key);
        // Unlike getInt and getFloat, only a stored Long qualifies; a value written with
        // putInt("k", 3, false) returns the default here.
        if (val != null && val instanceof Long) {
            return (Long)val;
        }
        return defaultVal;
    }

}
