/*
 * Base game activity that hosts a GameSurfaceView built by the subclass and forwards lifecycle,
 * key, sensor, activity-result and new-intent calls to it, posting a matching event on the
 * ServiceLocator event bus for most of them. The static created flag lets only the first instance
 * initialise, and later instances finish at once. Push extras from intents are copied into static
 * ZPushes fields. The system bars are kept hidden by a stored runnable that is reapplied on focus
 * and visibility changes. Destroying the initialised instance flushes saves and ends the process.
 */
package com.zf;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.zf.modules.device.ZSystemInfo;
import com.zf.pushes.ZPushes;
import com.zf.util.Logger;
import com.zf3.core.ActivityStateTracker;
import com.zf3.core.ServiceLocator;
import com.zf3.core.events.ActivityCreatedEvent;
import com.zf3.core.events.ActivityResultEvent;
import com.zf3.core.events.ActivityStartedEvent;
import com.zf3.core.events.ActivityStoppedEvent;
import com.zf3.core.events.GameActivityOnDestroyCalled;
import com.zf3.core.events.GameActivityOnPauseCalled;
import com.zf3.core.events.GameActivityOnResumeCalled;
import com.zf3.core.events.NewIntentEvent;

import java.util.Map;
import java.util.TreeMap;

public abstract class ZActivity extends FragmentActivity implements SensorEventListener {
    /**
     * Shared by all instances and set by the one that finished onCreate; it is cleared only in
     * that instance's onDestroy, so a duplicate's destroy leaves it set.
     */
    protected static boolean created = false;
    public GameSurfaceView gameView;
    /**
     * True only for the instance that passed the single-instance check; every lifecycle forward
     * tests it because a duplicate finishes before gameView is created.
     */
    protected boolean initialized = false;
    /**
     * Set on back key down so that onKeyUp acts only on a press whose down event reached this
     * activity.
     */
    private boolean backPressed = false;
    private IntentInterpreter intentInterpreter;
    /**
     * Stays null below API 16, which makes each reapply site a no-op there.
     */
    private Runnable systemUiRunnable = null;

    protected abstract GameSurfaceView createGameView(RelativeLayout rootLayout);

    /**
     * Chooses one intent as the push source. The stored activity intent wins only when it differs
     * from the argument and still has hasUnhandledPush=true; otherwise the argument is used if it
     * has isPush=true, else none. Example: stored intent A without the flag, new intent B with
     * isPush=true, so B's extras fill ZPushes.
     */
    private void handlePushIntent(Intent intent) {
        Intent newIntent = getIntent();
        if (newIntent == intent || !newIntent.getBooleanExtra("hasUnhandledPush", false)) {
            if (intent.getBooleanExtra("isPush", false)) {
                newIntent = intent;
            } else {
                newIntent = null;
            }
        }
        if (newIntent != null) {
            ZPushes.pushType = newIntent.getIntExtra("pushType", ZPushes.PushType.None.ordinal());
            ZPushes.pushId = newIntent.getIntExtra("requestCode", -1);
            ZPushes.pushTitle = newIntent.getStringExtra("title");
            ZPushes.pushMessage = newIntent.getStringExtra("message");
            // Clears the flag so a later call does not report the same push again.
            newIntent.putExtra("hasUnhandledPush", false);
        } else {
            ZPushes.pushType = ZPushes.PushType.None.ordinal();
            ZPushes.pushId = -1;
            ZPushes.pushTitle = "";
            ZPushes.pushMessage = "";
        }
        // In onCreate the interpreter has just been cleared, so this branch only runs for later
        // intents once an interpreter is set.
        if (intentInterpreter != null) {
            gameView.addEvent(intentInterpreter.interpret(intent));
        }
    }

    @SuppressLint({"InlinedApi", "NewApi"})
    private void hideSystemUi() {
        if (android.os.Build.VERSION.SDK_INT >= 16) {
            // The current flags are kept and fullscreen is added to them; API 19 and later also
            // hide navigation in sticky immersive mode.
            int uiFlags = getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_FULLSCREEN;
            if (android.os.Build.VERSION.SDK_INT >= 19) {
                uiFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            }
            final int uiFlags2 = uiFlags;
            // The flags are captured in a runnable so focus changes, visibility changes and
            // scheduleSystemUiHide can reapply them.
            systemUiRunnable = new Runnable() {
                @Override
                public void run() {
                    getWindow().getDecorView().setSystemUiVisibility(uiFlags2);
                }
            };
            systemUiRunnable.run();
        } else {
            // The title feature must be requested before setContentView, which onCreate calls only
            // after this method.
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // On API 11 to 15 the listener is registered but does nothing, because no runnable exists
        // there.
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                public void onSystemUiVisibilityChange(int visibility) {
                    // The system bars are showing again, so the hide flags are reapplied.
                    if (visibility == View.SYSTEM_UI_FLAG_VISIBLE && systemUiRunnable != null) {
                        systemUiRunnable.run();
                    }
                }
            });
        }
    }

    @SuppressLint({"InlinedApi", "NewApi"})
    private void showNotKeepActivitiesWarning() {
        // Both maps use the same keys, so any key found in titles also has a message in caps.
        final Map<String, String> titles = new TreeMap<String, String>();
        titles.put("en", "Warning");
        titles.put("ru", "\u0412\u043D\u0438\u043C\u0430\u043D\u0438\u0435");
        titles.put("fr", "Attention ");
        titles.put("de", "Warnung");
        titles.put("ko", "\uACBD\uACE0");
        titles.put("zh", "\u8B66\u544A");
        titles.put("ja", "\u8B66\u544A");
        titles.put("es", "\u00A1Advertencia!");
        titles.put("it", "Attenzione");
        titles.put("nl", "Let op");
        titles.put("br", "Aviso");
        titles.put("tr", "Uyar\u0131");
        titles.put("he", "\u05D0\u05D6\u05D4\u05E8\u05D4");
        titles.put("ar", "\u062A\u062D\u0630\u064A\u0631");

        final Map<String, String> caps = new TreeMap<String, String>();
        caps.put("en", "Please disable the \"Do not keep activities\" option in the device settings (Settings -> Developer options -> Do not keep activities)."); //English
        caps.put("ru", "В настройках устройства выключите параметр «Не сохранять операции» (Настройки -> Параметры разработчика -> Не сохранять операции)."); //Russian
        caps.put("fr", "Désactivez l'option \"Ne pas garder les activités\" dans les paramètres de l'appareil (Paramètres -> Options pour les développeurs -> Ne pas conserver activités)."); //French
        caps.put("de", "Bitte deaktivieren Sie die \"Aktivitäten nicht beibehalten\"-Option in den Einstellungen des Geräts (Einstellungen -> Entwickleroptionen -> Aktionen nicht speichern)."); //German
        caps.put("ko", "장치 설정에서 “액티비티 유지 안함” 옵션을 비활성화시키세요 (설정 -> 개발자 옵션 -> 액티비티 유지 안함)"); //Korean
        caps.put("zh", "请在设备设置里取消“不要保存活动”选项 （设置－＞开发商选项－＞不要保存活动）。"); //Chinese (Simplified)
        caps.put("ja", "端末の設定の「アクティビティを保持しない」オプションを無効にしてください (「設定」→「開発者向けオプション」→「アクティビティを保持しない」)。"); //Japanese
        caps.put("es", "Deshabilita la opción \"No mantener actividades\" en los ajustes del dispositivo (Ajustes -> Opciones del desarrollo -> Destruir actividades)."); //Spanish
        caps.put("it", "Disattiva l'opzione \"Non conservare le attività\" nelle impostazioni del dispositivo (Impostazioni -> Opzioni sviluppatore -> Non conservare attività)."); //Italian
        caps.put("nl", "Schakel de optie 'Activiteiten niet opslaan' uit in de apparaatinstellingen (Instellingen -> Opties voor ontwikkelaars -> Activiteiten niet opslaan)."); //Dutch
        caps.put("br", "Desative a opção \"Não manter atividades\" nas configurações do dispositivo (Configurações -> Opções do desenvolvedor -> Não manter atividades)."); //Portuguese (Brazil)
        caps.put("tr", "Cihaz ayarlarında (Ayarlar -> Geliştirici seçenekleri -> Etkinlikleri saklama) \"Etkinlikleri saklama\" seçeneğini lütfen devre dışı bırakın."); //Turkish
        caps.put("he", "בטל את האפשרות \"אל תשמור פעילויות\" בהגדרות המכשיר (הגדרות > אפשרויות מפתח > אל תשמור פעילויות)."); //Hebrew
        caps.put("ar", "الرجاء تعطيل الخيار \"عدم الاحتفاظ بالأنشطة\" في إعدادات الجهاز (الإعدادات -> خيارات المطور -> عدم الاحتفاظ بالأنشطة)."); //Arabic

        String country = ZSystemInfo.getLocaleStatic();
        // A locale code without a translation falls back to English.
        if(!titles.containsKey(country))
            country = "en";
        int dni = 0;
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // The setting lives in Settings.Global from API 17 and in Settings.System before that;
            // a missing value reads as 0.
            dni = Settings.Global.getInt(getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0);
        } else {
            dni = Settings.System.getInt(getContentResolver(), Settings.System.ALWAYS_FINISH_ACTIVITIES, 0);
        }
        // Any nonzero value means the developer option to finish activities is on, and only then
        // is the dialog shown.
        if (dni != 0) {
            new AlertDialog.Builder(this).setTitle(titles.get(country)).setMessage(caps.get(country)).setNeutralButton("Ok", null).show();
        }
    }

    protected void clearIntentInterpreter() {
        setIntentInterpreter(null);
    }

    /**
     * Kept here for push handling and also handed to the game view when it already exists.
     */
    public void setIntentInterpreter(IntentInterpreter intentInterpreter) {
        this.intentInterpreter = intentInterpreter;
        if (gameView != null) {
            gameView.setIntentInterpreter(intentInterpreter);
        }
    }

    /**
     * Reapplies the hide flags 500 ms later on the UI thread; below API 16 nothing is posted.
     */
    public void scheduleSystemUiHide() {
        if (systemUiRunnable != null) {
            getWindow().getDecorView().postDelayed(systemUiRunnable, 500L);
        }
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The video request code marks the return from video playback. The native callback is
        // queued on the game view rather than called from here.
        if (requestCode == ZVideoPlayer.PLAY_VIDEO_REQUEST) {
            gameView.queueEvent(new Runnable() {
                public void run() {
                    ZVideoActivity.nativePlaybackFinished();
                }
            });
        }
        // Every result, the video one included, goes to the game view first and is then posted on
        // the event bus.
        gameView.dispatchActivityResult(requestCode, resultCode, data);
        ServiceLocator.getInstance().getEventBus().post(new ActivityResultEvent(requestCode, resultCode, data));
    }

    @SuppressLint({"InlinedApi", "NewApi"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log("ZActivity", "blood-activity");
        // Only one game activity may live at a time; extra instances close at once.
        if (created) {
            Logger.log("ZActivity", "destroing half-blood-activity");
            finish();
            return;
        }

        // Runs before setContentView so that the pre-16 window feature request is accepted.
        hideSystemUi();
        showNotKeepActivitiesWarning();
        // Both flags are set before the view is built, so this instance counts as the live one
        // from here on.
        initialized = true;
        created = true;
        RelativeLayout rootLayout = new RelativeLayout(this);
        // The subclass builds the view and may use the root layout; the view is added to it
        // afterwards.
        gameView = createGameView(rootLayout);
        // Also resets the interpreter inside the new game view.
        clearIntentInterpreter();
        rootLayout.addView(gameView);

        handlePushIntent(this.getIntent());

        setContentView(rootLayout);

        final Window win = getWindow();
        if (win != null) {
            // The screen stays on while this window is shown.
            win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Hardware volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The tracker is registered before the created event is posted.
        ServiceLocator.getInstance().register(new ActivityStateTracker());

        ServiceLocator.getInstance().getEventBus().post(new ActivityCreatedEvent());
    }

    @Override
    protected void onDestroy() {
        // A duplicate instance skips all teardown, so created and the live instance's view are
        // left untouched.
        if (initialized) {
            created = false;
            Logger.log("ZActivity", "blood-activity destroyed");
            gameView.destroy();
            ServiceLocator.getInstance().getEventBus().post(new GameActivityOnDestroyCalled());
        }

        super.onDestroy();
        if (initialized) {
            // After the framework teardown, saves are flushed and the process exits with status 0,
            // so nothing of this process runs on after the activity is gone.
            gameView.flushSaves();
            System.runFinalization();
            System.exit(0);
        }
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return super.onGenericMotionEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back, menu and search are consumed on key down; back only records the press, and the
            // action happens on key up.
            case KeyEvent.KEYCODE_BACK:
                backPressed = true;
                return true;

            case KeyEvent.KEYCODE_MENU:
                return true;

            case KeyEvent.KEYCODE_SEARCH:
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // A back key-up without a recorded key-down falls through to the default handling.
                if (backPressed) {
                    backPressed = false;
                    gameView.pressBack();
                    return true;
                }
                break;

            case KeyEvent.KEYCODE_MENU:
                // Menu is forwarded on key up only.
                gameView.pressMenu();
                return true;

            case KeyEvent.KEYCODE_SEARCH:
                return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Runs before setIntent, so getIntent still returns the previous intent, and a pending
        // hasUnhandledPush on it takes priority over the new one.
        handlePushIntent(intent);
        gameView.handleBillingIntent(intent);
        // Later getIntent calls see the new intent.
        setIntent(intent);
        ServiceLocator.getInstance().getEventBus().post(new NewIntentEvent());
    }

    @Override
    public void onPause() {
        if (initialized) {
            // The game view and event listeners are paused before the framework pause runs, while
            // resume, start and stop forward after the framework call.
            gameView.onPause();
            ServiceLocator.getInstance().getEventBus().post(new GameActivityOnPauseCalled());
        }
        super.onPause();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Billing is reconnected each time the activity comes back from stopped.
        if (initialized) gameView.connectBilling();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // An empty bundle carries no saved game state, so the view is not asked to restore it.
        if (savedInstanceState.isEmpty())
            return;

        gameView.restoreState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (initialized) {
            gameView.onResume();
            ServiceLocator.getInstance().getEventBus().post(new GameActivityOnResumeCalled());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // The game view writes its own state into the bundle that is later passed back to
        // onRestoreInstanceState.
        gameView.saveState(savedInstanceState);
    }

    @Override
    public boolean onSearchRequested() {
        // Returning false keeps the system search UI from opening, to match the consumed search
        // key.
        return false;
    }

    public void onSensorChanged(SensorEvent event) {
        // The display rotation goes with every reading so that the view gets each sensor value
        // along with the current screen orientation.
        final int screenOrientation = getWindowManager().getDefaultDisplay().getRotation();
        gameView.dispatchSensorEvent(event, screenOrientation);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (initialized) {
            gameView.start();
            ServiceLocator.getInstance().getEventBus().post(new ActivityStartedEvent());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (initialized) {
            gameView.stop();
            ServiceLocator.getInstance().getEventBus().post(new ActivityStoppedEvent());
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus, for example after the settings warning dialog closes, reapplies the
        // hidden system UI.
        if (hasFocus && systemUiRunnable != null) {
            systemUiRunnable.run();
        }
    }
}
