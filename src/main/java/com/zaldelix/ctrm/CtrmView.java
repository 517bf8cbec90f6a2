/*
 * Game surface that sets up fonts, its renderer and a file-backed save manager. The constructor
 * loads two font sets and builds a CtrmRenderer bound to the activity. It hands the view's
 * jniManager to the renderer before setRenderer starts rendering. It then stores the renderer and
 * the save manager in jniManager under "renderer" and "saveManager", the key that hasSaveManager
 * checks.
 */
package com.zaldelix.ctrm;

import android.content.res.AssetManager;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.widget.RelativeLayout;

import com.zf.GameSurfaceView;
import com.zf.cloudstorage.ZNativeCloudStorageDelegate;
import com.zf.cloudstorage.SaveManagerImpl;
import com.zf.font.FontManager;

public class CtrmView extends GameSurfaceView {
    private final String viewName = "CTRMView";

    public CtrmView(FragmentActivity activity, RelativeLayout viewGroup) {
        super(activity, viewGroup);
        setupFonts(activity.getAssets());
        // The cast throws ClassCastException unless the activity is a CTRMActivity, which the
        // renderer needs for queuePendingBonus.
        renderer = new CtrmRenderer((CTRMActivity)activity);
        renderer.jniManager = jniManager;
        setRenderer(renderer);

        jniManager.put("renderer", renderer);

        // The save manager is given this view as its GLSurfaceView, along with a native cloud
        // storage delegate.
        jniManager.put("saveManager", new CtrmFileStorage(this, new ZNativeCloudStorageDelegate()));
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    /**
     * Each size class gets three styles of growing scale; every style starts from setDefaults, so
     * fields not set here keep their default values.
     */
    protected void setupFonts(AssetManager assets) {
		// Semi-transparent dark red used for the BIG styles' shadows; an alpha of 135 out of 255
		// is about 53 percent opacity.
		int bigColor = Color.argb(135, 28, 2, 0);
		FontManager.FontStyle fontChooseSize = new FontManager.FontStyle();
        fontChooseSize.setDefaults();
		fontChooseSize.size = 21;
		fontChooseSize.topOffset = 9;
		fontChooseSize.bottomOffset = 8;
		fontChooseSize.sidePadding = 4;
		fontChooseSize.antialias = true;
		fontChooseSize.charSpacing = -5;
		fontChooseSize.lineSpacing = -12;
		fontChooseSize.spaceWidth = 10;
        fontChooseSize.setShadow(bigColor, 2.1f, .45f, 0.5f, 2f);
        fontChooseSize.setColor(0xffffffff);

		FontManager.FontStyle fontChooseSize2 = new FontManager.FontStyle();
        fontChooseSize2.setDefaults();
		fontChooseSize2.size = 42;
		fontChooseSize2.topOffset = 17;
		fontChooseSize2.bottomOffset = 17;
		fontChooseSize2.sidePadding = 5;
		fontChooseSize2.antialias = true;
		fontChooseSize2.charSpacing = -2;
		fontChooseSize2.lineSpacing = -12;
		fontChooseSize2.spaceWidth = 10;
        // The first shadow value grows with the font size, about a tenth of it: 2.1 at size 21,
        // 4.2 at size 42, 6.5 at size 65.5.
        fontChooseSize2.setShadow(bigColor, 4.2f, .7f, 1f, 4f);
        fontChooseSize2.setColor(0xffffffff);

		FontManager.FontStyle fontChooseSize3 = new FontManager.FontStyle();
        fontChooseSize3.setDefaults();
		fontChooseSize3.size = 65.5f;
		fontChooseSize3.topOffset = 26f;
		fontChooseSize3.bottomOffset = 27f;
		fontChooseSize3.sidePadding = 10f;
		fontChooseSize3.antialias = true;
		fontChooseSize3.charSpacing = -2;
		fontChooseSize3.lineSpacing = -12;
		fontChooseSize3.spaceWidth = 10;
		fontChooseSize3.setShadow(bigColor, 6.5f, 1.05f, 1.4f, 5.6f);
        fontChooseSize3.setColor(0xffffffff);

		FontManager.setFonts(
			FontManager.FontSize.BIG,
			new FontManager.FontStyleSet(
				fontChooseSize,
				fontChooseSize2,
				fontChooseSize3
			)
		);

		// SMALL styles use white text like BIG but set no shadow; their sizes run 17.5, 35 and
		// 54.5.
		FontManager.FontStyle fontChooseSizeSmall = new FontManager.FontStyle();
        fontChooseSizeSmall.setDefaults();
		fontChooseSizeSmall.size = 17.5f;
		fontChooseSizeSmall.topOffset = 6.5f;
		fontChooseSizeSmall.bottomOffset = 8f;
		fontChooseSizeSmall.sidePadding = 1f;
		fontChooseSizeSmall.antialias = true;
		fontChooseSizeSmall.charSpacing = -2;
		fontChooseSizeSmall.lineSpacing = -12;
		fontChooseSizeSmall.spaceWidth = 10;
		fontChooseSizeSmall.setColor(0xffffffff);

		FontManager.FontStyle fontChooseSizeSmall2 = new FontManager.FontStyle();
        fontChooseSizeSmall2.setDefaults();
		fontChooseSizeSmall2.size = 35.0f;
		fontChooseSizeSmall2.topOffset = 13.0f;
		fontChooseSizeSmall2.bottomOffset = 16.0f;
		fontChooseSizeSmall2.sidePadding = 2f;
		fontChooseSizeSmall2.antialias = true;
		fontChooseSizeSmall2.charSpacing = -2;
		fontChooseSizeSmall2.lineSpacing = -12;
		fontChooseSizeSmall2.spaceWidth = 10;
		fontChooseSizeSmall2.setColor(0xffffffff);

		FontManager.FontStyle fontChooseSizeSmall3 = new FontManager.FontStyle();
        fontChooseSizeSmall3.setDefaults();
		fontChooseSizeSmall3.size = 54.5f;
		fontChooseSizeSmall3.topOffset = 20f;
		fontChooseSizeSmall3.bottomOffset = 25f;
		fontChooseSizeSmall3.sidePadding = 4f;
		fontChooseSizeSmall3.antialias = true;
		fontChooseSizeSmall3.charSpacing = -2;
		fontChooseSizeSmall3.lineSpacing = -12;
		fontChooseSizeSmall3.spaceWidth = 10;
		fontChooseSizeSmall3.setColor(0xffffffff);

		FontManager.setFonts(
				FontManager.FontSize.SMALL,
			new FontManager.FontStyleSet(
				fontChooseSizeSmall,
				fontChooseSizeSmall2,
				fontChooseSizeSmall3
			)
		);
    }

    public boolean hasSaveManager() {
        // Returns false when nothing is stored under "saveManager", since instanceof on null is
        // false.
        return jniManager.get("saveManager") instanceof SaveManagerImpl;
    }
}
