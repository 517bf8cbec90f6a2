/*
 * Stand-in for the Xiaomi ads SDK (not part of this project): only the members the game shell
 * calls.
 */
package com.miui.zeus.mimo.sdk.ad;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miui.zeus.mimo.sdk.listener.MimoAdListener;
import com.miui.zeus.mimo.sdk.listener.MimoRewardVideoListener;
import com.xiaomi.ad.common.pojo.AdType;

/**
 * Ads load at once: the main thread hears of it next. Shown, an ad is a plain placeholder view with the word "Ad" in the container;
 * a click on it clicks and dismisses the ad, and a splash dismisses itself after a few seconds. A
 * rewarded video starts in show() and ends once show() has returned, as a video that plays a while.
 */
public class AdWorkerFactory {
    public static final long SPLASH_MS = 3000;

    public static IAdWorker getAdWorker(Context context, ViewGroup container, MimoAdListener listener, AdType type) {
        return new ViewAdWorker(context, container, listener, type);
    }

    public static IRewardVideoAdWorker getRewardVideoAdWorker(Context context, String adId, AdType type) {
        return new RewardVideoAdWorker();
    }

    private static void later(Runnable report) {
        new Handler(Looper.getMainLooper()).post(report);
    }

    private static class ViewAdWorker implements IAdWorker {
        private final Context context;
        private final ViewGroup container;
        private final MimoAdListener listener;
        private final AdType type;
        private boolean ready;
        private View shown;

        ViewAdWorker(Context context, ViewGroup container, MimoAdListener listener, AdType type) {
            this.context = context;
            this.container = container;
            this.listener = listener;
            this.type = type;
        }

        @Override
        public void load(String adId) {
            // The adId is ignored and the load never fails: after one main-thread turn it always
            // reports onAdLoaded(1). The Mimo SDK instead fetches an ad for that id and can answer
            // with onAdFailed.
            later(() -> {
                ready = true;
                listener.onAdLoaded(1);
            });
        }

        @Override
        public void loadAndShow(String adId) {
            listener.onAdLoaded(1);
            show();
        }

        @Override
        public void show() {
            ready = false;
            TextView ad = new TextView(context);
            ad.setText("Ad");
            ad.setTextSize(48);
            ad.setTextColor(Color.WHITE);
            ad.setGravity(Gravity.CENTER);
            ad.setBackgroundColor(type == AdType.AD_SPLASH ? Color.rgb(255, 105, 0) : Color.rgb(0, 90, 200));
            ad.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onAdClick();
                    dismiss(v);
                }
            });
            shown = ad;
            container.addView(ad, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            listener.onAdPresent();
            if (type == AdType.AD_SPLASH) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismiss(ad);
                    }
                }, SPLASH_MS);
            }
        }

        private void dismiss(View ad) {
            if (shown == ad) {
                shown = null;
                container.removeView(ad);
                listener.onAdDismissed();
            }
        }

        @Override
        public boolean isReady() {
            return ready;
        }

        @Override
        public void recycle() {
            ready = false;
        }
    }

    private static class RewardVideoAdWorker implements IRewardVideoAdWorker {
        private MimoRewardVideoListener listener;
        private boolean ready;

        @Override
        public void setListener(MimoRewardVideoListener listener) {
            this.listener = listener;
        }

        @Override
        public void load() {
            later(() -> {
                ready = true;
                listener.onAdLoaded(1);
            });
        }

        @Override
        public void show() {
            ready = false;
            listener.onAdPresent();
            listener.onVideoStart();
            later(() -> {
                listener.onVideoComplete();
                listener.onAdDismissed();
            });
        }

        @Override
        public boolean isReady() {
            return ready;
        }

        @Override
        public void recycle() {
            ready = false;
        }
    }
}
