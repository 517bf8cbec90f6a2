/*
 * Enforces play-time and spending limits for guests and minors. init builds the single instance
 * from the application context, and its constructor registers an ActivityRunningTimeCounter for
 * the game activity and loads play times saved in earlier sessions. When the game activity
 * resumes, guests and minors see an info dialog; once it is confirmed, a Timer runs step every
 * minute, and pausing or destroying the activity cancels that Timer. step adds the counter's
 * running time to the stored totals, writes them back, and calls the event listener's onTimeOver
 * once the guest or daily limit is spent. Clock and calendar values come from Settings, and
 * setUserData switches off guest mode and disables everything for users aged 18 or more.
 */
package com.talrator.common.antiaddiction;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.talrator.common.Log;
import com.talrator.common.Settings;
import com.talrator.core.R;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A single enum constant gives one holder per process; get returns null until init has run.
 */
public enum AntiAddictionManager {
    INSTANCE;
    private AntiAddictionManagerInstance instance;

    /**
     * Repeated calls keep the first instance. The application context is stored so the manager
     * does not hold on to an activity.
     */
    public void init(Context context) {
        if(instance == null){
            instance = new AntiAddictionManagerInstance(context.getApplicationContext());
        }
    }

    public AntiAddictionManagerInstance get() {
        return instance;
    }

    public static class AntiAddictionManagerInstance implements Application.ActivityLifecycleCallbacks {
        /**
         * Limits are in milliseconds: 3,600,000 for guests, while minors get 5,400,000 on weekdays
         * and 10,800,000 on Saturday or Sunday.
         */
        public static final long GUEST_MODE_TIME_LIMIT_MS = 60 * 60 * 1000; //60 minutes
        public static final long UNDERAGE_TIME_LIMIT = 90 * 60 * 1000;      //90 minutes
        public static final long UNDERAGE_TIME_LIMIT_WEEKEND = 180 * 60 * 1000;      //3 hours
        public static final String PREFS_KEY_MONTHLY_PURCHASE_AMOUNT = "monthly_purchase_amount";
        public static final String PREFS_KEY_MONTHLY_PURCHASE_AMOUNT_SAVED_TIMESTAMP = "monthly_purchase_amount_saved_timestamp";
        public static final String PREFS_KEY_GUEST_MODE_STARTED_TIMESTAMP = "guest_mode_started_timestamp";
        public static final String PREFS_KEY_DAILY_PLAYTIME_SAVED_TIMESTAMP = "daily_playtime_saved_timestamp";
        public static final String PREFS_KEY_TOTAL_RUNNING_TIME = "total_running_time";
        public static final String PREFS_KEY_GUEST_RUNNING_TIME = "guest_running_time";
        public static final String PREFS_KEY_DAILY_RUNNING_TIME = "daily_running_time";
        private static final long INTERVAL = 60 * 1000; //1 minute
        private static final String PREFS_NAME_PREFIX = "my_antiaddiction_";
        /**
         * The default reaction is a dialog that cannot be cancelled, and its only button calls
         * finishAffinity, which closes the task's activities. The dialog is built inside
         * runOnUiThread because onTimeOver can arrive on the Timer thread.
         */
        private AntiAddictionEventListener listener = new AntiAddictionEventListener() {
            @Override
            public void onTimeOver(final Activity act) {
                Log.i("MySDK_AA", "AntiAddiction manager default event listener says: your time is up");
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(act);
                        // The order of these checks decides the message: a logged-in minor gets
                        // the playing-late text at night and the max-playtime text otherwise.
                        // Guests get their own text, and every other user gets the default text.
                        if (!isGuestMode() && getUserAge() < 18 && !isNightTime()) {
                            builder.setTitle(R.string.my_aa_dialog_title);
                            builder.setMessage(R.string.my_aa_dialog_msg_max_playtime_reached);
                        } else if (!isGuestMode() && getUserAge() < 18 && isNightTime()) {
                            builder.setTitle(R.string.my_aa_dialog_title);
                            builder.setMessage(R.string.my_aa_dialog_msg_playing_late);
                        } else if (isGuestMode()) {
                            builder.setTitle(R.string.my_aa_dialog_title);
                            builder.setMessage(R.string.my_aa_dialog_msg_max_playtime_reached_guest);
                        } else {
                            builder.setTitle(R.string.my_aa_dialog_title);
                            builder.setMessage(R.string.my_aa_dialog_msg_max_playtime_reached_default);
                        }

                        builder.setCancelable(false);
                        builder.setPositiveButton(R.string.my_aa_btn_confirm,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        act.finishAffinity();
                                    }
                                });
                        builder.show();
                    }
                });
            }
        };
        /**
         * Every user counts as a guest until setGuestMode(false) or setUserData is called.
         */
        private boolean guestMode = true;
        /**
         * The placeholder has age 0, so before login the spending caps and single-payment cap both
         * come out as 0.
         */
        private UserData userData = new UserData.Builder("", 0).build();
        /**
         * Refreshed each time the game activity resumes. It gives the dialogs a window to attach
         * to without keeping a destroyed activity alive.
         */
        private WeakReference<Activity> activityRef;
        private Timer timer;
        private ActivityRunningTimeCounter counter;
        /**
         * Totals from earlier sessions, loaded once at construction. The counter's current session
         * time is added on top of each one when a figure is needed.
         */
        private long prevSessionsRunningTime = 0;
        private long prevSessionsGuestRunningTime = 0;
        private long prevSessionsDailyRunningTime = 0;
        private boolean enabled = true;
        /**
         * Keeps a second info dialog from stacking on top of the first when the activity resumes
         * again while one is still showing.
         */
        private boolean isInfoDialogVisible = false;
        private AntiAddictionStepListener stepListener;

        private Context appContext;

        private AntiAddictionManagerInstance(Context context) {
            appContext = context;
            // The counter is registered for lifecycle events so that it tracks foreground time of
            // the activity whose name is set in Settings.
            counter = ActivityRunningTimeCounter.getInstance(Settings.Instance.getGameActivityName());
            ((Application) appContext).registerActivityLifecycleCallbacks(counter);

            SharedPreferences prefs = getPrefs();
            prevSessionsRunningTime = prefs.getLong(PREFS_KEY_TOTAL_RUNNING_TIME, 0);
            prevSessionsGuestRunningTime = prefs.getLong(PREFS_KEY_GUEST_RUNNING_TIME, 0);
            prevSessionsDailyRunningTime = prefs.getLong(PREFS_KEY_DAILY_RUNNING_TIME, 0);
        }

        /**
         * A fresh task is needed for each Timer because a TimerTask can be scheduled only once.
         * The task runs on the Timer's own thread, so step and the listener it calls run off the
         * UI thread.
         */
        private TimerTask createTimerTask() {
            return new TimerTask() {
                @Override
                public void run() {
                    if (enabled) {
                        step();
                    }
                }
            };
        }

        public void setContext(Context context) {
            appContext = context.getApplicationContext();
        }

        /**
         * Unregisters both callbacks, puts the counter on hold so no more time accrues, and stops
         * the Timer. Nothing in this class sets enabled back to true, and isGuestMode returns
         * false from then on.
         */
        public void disable() {
            enabled = false;
            Log.i("MySDK_AA", "Going to disable AntiAddictionManager");
            ((Application) appContext).unregisterActivityLifecycleCallbacks(counter);
            ((Application) appContext).unregisterActivityLifecycleCallbacks(this);
            counter.pause();
            if (timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
            }
        }

        @Override
        public void onActivityResumed(final Activity activity) {
            if (isMainActivity(activity)) {
                // Updated before the enabled check, so the reference stays current in every case.
                activityRef = new WeakReference<>(activity);
            }

            if (enabled && isMainActivity(activity)) {
                checkAndShowRestrictions(new AntiAddictionRestrictionCheckListener() {
                    @Override
                    public void onCheckCompleted() {
                        // The null check stops a second Timer from starting if the check completes
                        // twice. The first step runs after 1000 ms and then every 60,000 ms.
                        if (timer == null) {
                            timer = new Timer();
                            timer.scheduleAtFixedRate(createTimerTask(), 1000, INTERVAL);
                        }
                    }
                });
            }
        }

        /* default */

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (enabled && isMainActivity(activity)) {
                // Stopping the Timer while the activity is in the background stops the periodic
                // checks. Setting it to null lets the next resume create a new one, since a
                // cancelled Timer cannot be reused.
                if (timer != null) {
                    timer.cancel();
                    timer.purge();
                    timer = null;
                }
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (enabled && isMainActivity(activity)) {
                if (timer != null) {
                    timer.cancel();
                    timer.purge();
                    timer = null;
                }
            }
        }

        public void setEventListener(AntiAddictionEventListener listener) {
            this.listener = listener;
        }

        public void setGuestMode(boolean guestMode) {
            this.guestMode = guestMode;
            // Turning guest mode on runs step at once on the caller's thread, so the guest limit
            // is checked right away instead of waiting for the next tick.
            if (guestMode) {
                step();
            }
        }

        public void setUserData(UserData userData) {
            this.userData = userData;

            // Guest mode is switched off before any disable. For example, age 20 leads to
            // disable(), after which getUserRemainingPlaytime returns Long.MAX_VALUE.
            setGuestMode(false);

            if (userData.getAge() >= 18) {
                disable();
            }
        }

        public void checkAndShowRestrictions(final AntiAddictionRestrictionCheckListener listener) {
            if (userData == null) {
                listener.onCheckCompleted();
                return;
            }

            int age = getUserAge();

            // A guest sees the guest info dialog. onCheckCompleted, and so the start of the Timer,
            // runs only when the confirm button is tapped.
            if (isGuestMode()) {
                final Runnable showDialog = new Runnable() {
                    @Override
                    public void run() {
                        isInfoDialogVisible = true;

                        AlertDialog.Builder builder = new AlertDialog.Builder(activityRef.get());
                        builder.setCancelable(false);
                        builder.setTitle(R.string.my_aa_dialog_title);
                        builder.setMessage(R.string.my_aa_dialog_msg_after_login_guest);
                        builder.setPositiveButton(R.string.my_aa_btn_confirm,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        isInfoDialogVisible = false;
                                        listener.onCheckCompleted();
                                    }
                                });
                        builder.show();
                    }
                };

                if (!isInfoDialogVisible) {
                    activityRef.get().runOnUiThread(showDialog);
                }
            } else if (age < 18) {
                final Runnable showDialog = new Runnable() {
                    @Override
                    public void run() {
                        isInfoDialogVisible = true;

                        AlertDialog.Builder builder = new AlertDialog.Builder(activityRef.get());
                        builder.setCancelable(false);
                        builder.setTitle(R.string.my_aa_dialog_title);
                        // The message is picked by age bracket: age 5 gets the under-8 text, 12
                        // the under-16 text and 17 the under-18 text.
                        builder.setMessage(age < 8 ? R.string.my_aa_dialog_msg_after_login_under_8 : age < 16 ? R.string.my_aa_dialog_msg_after_login_under_16 : R.string.my_aa_dialog_msg_after_login_under_18);
                        builder.setPositiveButton(R.string.my_aa_btn_confirm,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        isInfoDialogVisible = false;
                                        listener.onCheckCompleted();
                                    }
                                });
                        builder.show();
                    }
                };

                // If an info dialog is already showing, this call's listener is not invoked. The
                // visible dialog's button calls the listener it captured earlier.
                if (!isInfoDialogVisible) {
                    activityRef.get().runOnUiThread(showDialog);
                }
            } else {
                listener.onCheckCompleted();
            }
        }

        public boolean isGuestMode() {
            // Gives false after disable even if the guestMode flag is still true.
            return enabled && guestMode;
        }

        public int getUserAge() {
            return userData.getAge();
        }

        public double getUserMonthlyPurchaseAmount() {
            SharedPreferences prefs = getPrefs();
            // When no timestamp is stored, the default is the current time, so the first read
            // never triggers a reset.
            long lastPurchaseTimestamp = prefs.getLong(PREFS_KEY_MONTHLY_PURCHASE_AMOUNT_SAVED_TIMESTAMP, getCurrentTimeInMillis());

            if (!isSameMonth(lastPurchaseTimestamp, getCurrentTimeInMillis())) {
                resetMonthlyPurchaseLimit();
            }

            // The reset's apply updates the in-memory preferences at once, so this read sees 0
            // right after a month change.
            return prefs.getFloat(PREFS_KEY_MONTHLY_PURCHASE_AMOUNT, 0);
        }

        public void registerPurchase(double amount) {
            SharedPreferences prefs = getPrefs();
            SharedPreferences.Editor editor = prefs.edit();
            // The amount is stored as a float and added to the stored total. Each purchase also
            // moves the month timestamp to the current time.
            editor.putFloat(PREFS_KEY_MONTHLY_PURCHASE_AMOUNT, (float) (prefs.getFloat(PREFS_KEY_MONTHLY_PURCHASE_AMOUNT, 0) + amount));
            editor.putLong(PREFS_KEY_MONTHLY_PURCHASE_AMOUNT_SAVED_TIMESTAMP, getCurrentTimeInMillis());
            editor.apply();
        }

        /**
         * The monthly cap depends on the age bracket: under 8 gets nothing, under 16 gets 200 and
         * under 18 gets 400. For example, a 14-year-old who has spent 120 this month gets 80.
         */
        public double getRemainingBalance() {
            if (getUserAge() < 8) {
                return 0;
            } else if (getUserAge() < 16) {
                return 200 - getUserMonthlyPurchaseAmount();
            } else if (getUserAge() < 18) {
                return 400 - getUserMonthlyPurchaseAmount();
            }

            return Double.MAX_VALUE;
        }

        /**
         * The same age brackets as getRemainingBalance, giving a per-payment cap of 0, 50 or 100.
         * Adults are uncapped.
         */
        public int getUserMaxSinglePaymentAmount() {
            if (getUserAge() < 8) {
                return 0;
            } else if (getUserAge() < 16) {
                return 50;
            } else if (getUserAge() < 18) {
                return 100;
            }

            return Integer.MAX_VALUE;
        }

        public long getUserRemainingPlaytime() {
            // Guest mode takes priority over age. For minors, the Settings flag bypasses the
            // limits. For example, a 15-year-old with 70 minutes played on a weekday gets
            // 5,400,000 − 4,200,000 = 1,200,000 ms.
            if (isGuestMode()) {
                return GUEST_MODE_TIME_LIMIT_MS - getGuestModeSpentPlaytime();
            } else if (getUserAge() < 18 && !Settings.Instance.isIgnoreTimeLimits()) {
                if (isNightTime()) {
                    Log.i("MySDK_AA", "It is night time. Minors should go to bed.");
                    // At night the result is 0 no matter how much time is left, so step reports
                    // time over.
                    return 0;
                }

                if (isWeekend()) {
                    return UNDERAGE_TIME_LIMIT_WEEKEND - getPlaytimeForToday();
                }

                return UNDERAGE_TIME_LIMIT - getPlaytimeForToday();
            }

            return Long.MAX_VALUE;
        }

        public boolean isWeekend() {
            // Uses the calendar from Settings, not the device-zone Calendar used by isSameDay.
            Calendar chinaCalendar = Settings.Instance.getCurrentChinaCalendar();
            if (chinaCalendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || chinaCalendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                return true;
            }
            return false;
        }

        public boolean isNightTime() {
            Calendar chinaCalendar = Settings.Instance.getCurrentChinaCalendar();
            // Night covers hours 22–23 and 0–7: 21:59 is not night, 22:00 is, and 08:00 is not.
            return chinaCalendar.get(Calendar.HOUR_OF_DAY) < 8 || chinaCalendar.get(Calendar.HOUR_OF_DAY) >= 22;
        }

        public void setStepListener(AntiAddictionStepListener stepListener) {
            this.stepListener = stepListener;
        }

        private boolean isMainActivity(Activity activity) {
            return activity.getClass().getCanonicalName().equals(Settings.Instance.getGameActivityName());
        }

        private void startGuestMode() {
            SharedPreferences prefs = getPrefs();
            if (prefs.contains(PREFS_KEY_GUEST_MODE_STARTED_TIMESTAMP)) {
                //15 days
                if (prefs.getLong(PREFS_KEY_GUEST_MODE_STARTED_TIMESTAMP, getCurrentTimeInMillis()) - getCurrentTimeInMillis() >= 15L * 24 * 60 * 60 * 1000) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putLong(PREFS_KEY_GUEST_MODE_STARTED_TIMESTAMP, getCurrentTimeInMillis());
                    editor.apply();
                }

                if (prevSessionsGuestRunningTime + counter.getRunningTimeMs() > GUEST_MODE_TIME_LIMIT_MS) {
                    if (activityRef != null && activityRef.get() != null) {
                        listener.onTimeOver(activityRef.get());
                    }
                }
            } else {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong(PREFS_KEY_GUEST_MODE_STARTED_TIMESTAMP, getCurrentTimeInMillis());
                editor.apply();
            }
        }

        /**
         * Runs on the Timer thread once a minute, or on the calling thread from setGuestMode. It
         * logs the current figures and every stored preference, then saves the totals and checks
         * the limits.
         */
        private void step() {
            if (stepListener != null) {
                stepListener.onStep();
            }

            Log.i("MySDK_AA", "Step executed");
            // Called for its side effect: shows the no-connection dialog when server time is unavailable
            getCurrentTimeInMillis();

            Log.i("MySDK_AA", "Remaining playtime: " + getUserRemainingPlaytime());
            Log.i("MySDK_AA", "Running time: " + counter.getRunningTimeMs());
            Log.i("MySDK_AA", "Total running time: " + getTotalPlayTime());
            Log.i("MySDK_AA", "Daily running time: " + getPlaytimeForToday());

            SharedPreferences prefs = getPrefs();
            Map<String, ?> all = prefs.getAll();
            Log.i("MySDK_AA", "SharedPrefs all data:");
            for (Map.Entry<String, ?> item : all.entrySet()) {
                Log.i("MySDK_AA", item.getKey() + ": " + item.getValue().toString());
            }

            if (isGuestMode()) {
                long guestRunningTime = prevSessionsGuestRunningTime + counter.getRunningTimeMs();
                // Example: 50 minutes from earlier guest sessions plus 11 minutes this session is
                // 61 minutes, which is over the 60-minute guest limit. Once the limit is passed,
                // the stored guest time is no longer updated.
                if (guestRunningTime > GUEST_MODE_TIME_LIMIT_MS) {
                    if (activityRef != null && activityRef.get() != null) {
                        listener.onTimeOver(activityRef.get());
                    }
                } else {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putLong(PREFS_KEY_GUEST_RUNNING_TIME, guestRunningTime);
                    editor.apply();
                }
            } else {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong(PREFS_KEY_TOTAL_RUNNING_TIME, prevSessionsRunningTime + counter.getRunningTimeMs());
                // getPlaytimeForToday may first reset the daily total when the server day has
                // changed since the last saved day.
                editor.putLong(PREFS_KEY_DAILY_RUNNING_TIME, getPlaytimeForToday());
                editor.apply();

                // Checked after saving, so the totals written include the tick that spent the
                // limit.
                if (getUserRemainingPlaytime() <= 0) {
                    if (activityRef != null && activityRef.get() != null) {
                        listener.onTimeOver(activityRef.get());
                    }
                }
            }
        }

        private long getGuestModeSpentPlaytime() {
            SharedPreferences prefs = getPrefs();
            // Reads the value that step writes once a minute, so it can lag behind the counter by
            // up to one interval.
            return prefs.getLong(PREFS_KEY_GUEST_RUNNING_TIME, 0);
        }

        /**
         * Day boundaries come from server time, split by the device's default time zone via
         * Calendar.getInstance. With no saved timestamp (0), the first call resets and stamps the
         * day. Without server time (0) the day is unknown, so nothing is reset.
         */
        private long getPlaytimeForToday() {
            SharedPreferences prefs = getPrefs();
            long lastSavedPlaytimeTimestamp = prefs.getLong(PREFS_KEY_DAILY_PLAYTIME_SAVED_TIMESTAMP, 0);
            long now = getCurrentTimeInMillis();

            if (now > 0 && !isSameDay(lastSavedPlaytimeTimestamp, now)) {
                resetDailyPlaytime();
            }

            return prevSessionsDailyRunningTime + counter.getRunningTimeMs();
        }

        private long getTotalPlayTime() {
            return prevSessionsRunningTime + counter.getRunningTimeMs();
        }

        /**
         * Compares year and day of year in the device's default time zone. For example, 23:30 and
         * 00:10 the next day give false.
         */
        private boolean isSameDay(long timestamp1, long timestamp2) {
            final Calendar calendar1 = Calendar.getInstance();
            calendar1.setTimeInMillis(timestamp1);
            final Calendar calendar2 = Calendar.getInstance();
            calendar2.setTimeInMillis(timestamp2);
            return calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR) && calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR);
        }

        /**
         * Compares year and month the same way, so the 31st and the 1st of the next month give
         * false.
         */
        private boolean isSameMonth(long timestamp1, long timestamp2) {
            final Calendar calendar1 = Calendar.getInstance();
            calendar1.setTimeInMillis(timestamp1);
            final Calendar calendar2 = Calendar.getInstance();
            calendar2.setTimeInMillis(timestamp2);
            return calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR) && calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH);
        }

        private void resetMonthlyPurchaseLimit() {
            Log.i("MySDK_AA", "Resetting monthly purchase limit");
            SharedPreferences.Editor editor = getPrefs().edit();
            editor.putLong(PREFS_KEY_MONTHLY_PURCHASE_AMOUNT_SAVED_TIMESTAMP, getCurrentTimeInMillis());
            editor.putFloat(PREFS_KEY_MONTHLY_PURCHASE_AMOUNT, 0);
            editor.apply();
        }

        /**
         * Clears only the in-memory total from earlier sessions and stamps the new day. The stored
         * daily key is rewritten on the next step.
         */
        private void resetDailyPlaytime() {
            Log.i("MySDK_AA", "Resetting daily play time");
            SharedPreferences.Editor editor = getPrefs().edit();
            editor.putLong(PREFS_KEY_DAILY_PLAYTIME_SAVED_TIMESTAMP, getCurrentTimeInMillis());
            prevSessionsDailyRunningTime = 0;
            editor.apply();
        }

        /**
         * Returns server time once Settings has read its JSON. Otherwise it returns 0, which
         * callers treat as an unknown time.
         */
        private long getCurrentTimeInMillis() {

            if (Settings.Instance.isJsonRead()) {
                Log.i("AntiAddiction", "Current Time requested, returning " + Settings.Instance.getCurrentServerTimeInMilliseconds());
                return Settings.Instance.getCurrentServerTimeInMilliseconds();
            } else {
                // The builder is created on the calling thread but shown through runOnUiThread.
                // Its button finishes the task and ends the process with System.exit(0).
                final AlertDialog.Builder builder = new AlertDialog.Builder(activityRef.get());
                builder.setTitle(R.string.my_aa_dialog_title);
                builder.setMessage(R.string.my_aa_dialog_msg_no_connection);
                builder.setPositiveButton(R.string.my_common_btn_close_game,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                activityRef.get().finishAffinity();
                                System.exit(0);
                            }
                        });
                builder.setCancelable(false);
                Runnable showDialog = new Runnable() {
                    @Override
                    public void run() {
                        builder.show();
                    }
                };

                activityRef.get().runOnUiThread(showDialog);
            }

            return 0;
        }

        /**
         * Every key lives in this one file, which is private to the app.
         */
        private SharedPreferences getPrefs() {
            return appContext.getSharedPreferences("my_antiaddiction_data", Context.MODE_PRIVATE);
        }

        /**
         * May be invoked on the Timer thread, so any implementation that touches views must switch
         * to the UI thread itself.
         */
        public interface AntiAddictionEventListener {
            void onTimeOver(Activity act);
        }

        /**
         * An immutable record built through Builder. Only age is read by the manager, and it
         * drives every limit.
         */
        public static class UserData {
            private final String name;
            private final int age;

            private UserData(Builder builder) {
                name = builder.name;
                age = builder.age;
            }

            public String getName() {
                return name;
            }

            public int getAge() {
                return age;
            }

            public static class Builder {
                private final String name;
                private final int age;

                public Builder(String name, int age) {
                    this.name = name;
                    this.age = age;
                }

                public UserData build() {
                    return new UserData(this);
                }
            }
        }
    }
}
