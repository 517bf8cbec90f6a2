/*
 * Shows a Xiaomi splash ad in its own activity, then replaces itself with the game activity named
 * in settings. onCreate checks three gates in order: splash ads allowed, the SDK initialized
 * (initializing it on demand), and a non-empty "ads_splash_id" meta-data value. If any gate fails,
 * it goes straight to next(). Otherwise it builds an ad worker over the layout container and loads
 * and shows the ad on the UI thread. Each path that leaves the splash in this code sets mCanJump
 * before calling next(): ad dismissed, ad failed, init missing or an exception.
 */
package com.talrator.advertising;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.miui.zeus.mimo.sdk.ad.AdWorkerFactory;
import com.miui.zeus.mimo.sdk.ad.IAdWorker;
import com.miui.zeus.mimo.sdk.listener.MimoAdListener;
import com.talrator.common.ExceptionHandler;
import com.talrator.common.Log;
import com.talrator.common.Settings;
import com.xiaomi.ad.common.pojo.AdType;

public class SplashAdActivity extends Activity
{
    /**
     * Created in onCreate and used from the UI-thread runnable to load and show the ad.
     */
    private IAdWorker mWorker;
    /**
     * Gate read by launchNextIntent: while it is false, a call to next() only sets it, so the
     * activity switch happens on the following call.
     */
    private boolean mCanJump;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (!Settings.Instance.isSplashAdAllowed())
        {
            Log.e("MySDK_Ads", "Splash ads not allowed, skipping.");
            mCanJump = true;
            next();
            return;
        }

        if (!XiaomiAdInit.isInitialized())
        {
            Log.i("MySDK_Ads", "Splash Ad: Xiaomi Mimo SDK is not initialized. Going to initialize it.");
            // The SDK init takes an Application, so the application context is cast to it.
            Application app = (Application) getApplicationContext();
            XiaomiAdInit.initializeSDK(app);
        }

        final String splashAdId = XiaomiAdInit.getValueFromManifest(getApplication(), "ads_splash_id");

        if (splashAdId == null || splashAdId.isEmpty())
        {
            Log.e("MySDK_Ads", "Splash ad ID empty. Skipping splash ad.");
            mCanJump = true;
            next();
            return;
        }

        // Must come before findViewById, since the container exists only once this layout is
        // inflated.
        setContentView(R.layout.xiaomi_splash_container);

        final ViewGroup container = findViewById(R.id.splash_ad_container);

        try
        {
            // Of the listener's callbacks, only onAdDismissed and onAdFailed leave the splash; the
            // others only log.
            mWorker = AdWorkerFactory.getAdWorker(this, container, new MimoAdListener()
            {
                @Override
                public void onAdPresent()
                {
                    Log.i("MySDK_Ads", "Xiaomi Splash: onAdPresent");
                }

                @Override
                public void onAdClick()
                {
                    Log.i("MySDK_Ads", "Xiaomi Splash: onAdClick");
                }

                @Override
                public void onAdDismissed()
                {
                    Log.i("MySDK_Ads", "Xiaomi Splash: onAdDismissed");
                    mCanJump = true;
                    next();
                }

                @Override
                public void onAdFailed(String message)
                {
                    Log.e("MySDK_Ads", "Xiaomi Splash: ad fail message : " + message);
                    mCanJump = true;
                    next();
                }

                @Override
                public void onAdLoaded(int size)
                {
                    Log.i("MySDK_Ads", "Xiaomi Splash: onAdLoaded");
                }

                @Override
                public void onStimulateSuccess()
                {
                    Log.i("MySDK_Ads", "Xiaomi Splash: onStimulateSuccess");
                }
            }, AdType.AD_SPLASH);

            // initializeSDK sets this flag as soon as its init call returns, before any success
            // callback, so this confirms only that init was called.
            if (XiaomiAdInit.isInitialized())
            {
                Log.i("MySDK_Ads", "Xiaomi Mimo SDK is initialized. Going to loadAndShow Splash ad.");
                // loadAndShow runs on the UI thread, and an exception it throws is caught here and
                // moves on to the game, like an ad failure.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mWorker.loadAndShow(splashAdId);
                        }
                        catch (Exception e)
                        {
                            ExceptionHandler.HandleException(getClass().getName(), "onCreate", e, true);
                            mCanJump = true;
                            next();
                        }
                    }
                });
            }
            else
            {
                Log.w("MySDK_Ads", "Xiaomi Mimo SDK is not initialized when trying to loadAndShow Splash ad. Skipping Splash ad.");
                mCanJump = true;
                next();
            }
        }
        catch (Exception e)
        {
            // A failure while creating the worker also moves on to the game instead of leaving an
            // empty splash screen.
            ExceptionHandler.HandleException(getClass().getName(), "onCreate", e, true);
            mCanJump = true;
            next();
        }
    }

    /**
     * Figure out the intent to start the next activity. Splash ad is realized in its own activity,
     * if there is no ad to show we need to determine the next activity to show. This is calculated
     * from the meta-data tag "com_talrator_game_activity" in AndroidManifest.xml.
     *
     * @return Next activity intent.
     * @throws ClassNotFoundException The activity name given in "com_talrator_game_activity" cannot be found.
     */
    private Intent getNextActivityIntent() throws ClassNotFoundException
    {
        Intent intent = new Intent();
        Log.d("MySDK_Ads", "Setting next activity to the activity set in AndroidManifest.xml meta-data 'com_talrator_game_activity': " + Settings.Instance.getGameActivityName());
        // The class name comes from the "com_talrator_game_activity" meta-data; an unknown name
        // throws ClassNotFoundException.
        intent.setClass(this, Class.forName(Settings.Instance.getGameActivityName()));

        return intent;
    }

    /**
     * Starts the given intent and closes this activity only when mCanJump is set; otherwise it
     * just sets the flag and starts nothing.
     */
    private void launchNextIntent(Intent i)
    {
        if (mCanJump)
        {
            try
            {
                startActivity(i);
                // finish() takes the splash off the back stack, so Back from the game does not
                // return here; overridePendingTransition(0, 0) then suppresses the switch
                // animation.
                finish();
                overridePendingTransition(0, 0);
            }
            catch (ActivityNotFoundException e)
            {
                Log.e("MySDK_Ads", "Failed to find next activity! Unable to continue.");
                e.printStackTrace();
                // With no activity to start, the splash simply closes.
                finish();
            }
        }
        else
        {
            mCanJump = true;
        }
    }

    /**
     * Resolves the next intent and hands it to launchNextIntent; if the configured class cannot be
     * loaded, the activity finishes without starting anything.
     */
    private void next()
    {
        Intent intent;
        try
        {
            intent = getNextActivityIntent();
        }
        catch (ClassNotFoundException e)
        {
            Log.e("MySDK_Ads", "Failed to find game activity " + Settings.Instance.getGameActivityName() + ", unable to continue.");
            e.printStackTrace();
            finish();
            return;
        }

        launchNextIntent(intent);
    }
}
