package com.zaldelix.ctrm;

import static com.zaldelix.ctrm.GameHarness.awaitEngine;
import static com.zaldelix.ctrm.GameHarness.count;
import static com.zaldelix.ctrm.GameHarness.drawFrames;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameBonusTest {
    @Test
    public void bonusDeepLinkIsTakenOnceAfterTheNextFrame() throws Exception {
        Intent bonus = new Intent(Intent.ACTION_VIEW, Uri.parse("ctrm://bonus"));
        ActivityController<CTRMActivity> controller = GameHarness.startGame(bonus);
        CTRMActivity game = controller.get();
        // Zero before any frame: starting with the link alone must not take the bonus.
        assertEquals(0, count("CTRMActivity.takeBonus()"));
        drawFrames(game, 3);
        awaitEngine("CTRMActivity.takeBonus()", 1);
        // The 200 ms sleep gives a possible duplicate call time to print before the exact count of
        // one is checked.
        Thread.sleep(200);
        assertEquals(1, count("CTRMActivity.takeBonus()"));

        // A full stop-and-return cycle with the original intent must not take the bonus again.
        controller.pause().stop().restart().start().resume();
        drawFrames(game, 2);
        Thread.sleep(200);
        assertEquals("coming back to the game is no new bonus", 1, count("CTRMActivity.takeBonus()"));

        controller.pause().stop();
        // The new intent arrives between stop and restart, so the resume that follows is the first
        // to see it.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("ctrm://other")));
        controller.restart().start().resume();
        drawFrames(game, 2);
        Thread.sleep(200);
        assertEquals("another host is no bonus", 1, count("CTRMActivity.takeBonus()"));

        controller.pause().stop();
        // The same bonus link in a new intent counts as a new bonus, so the count must reach two.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("ctrm://bonus")));
        controller.restart().start().resume();
        drawFrames(game, 2);
        awaitEngine("CTRMActivity.takeBonus()", 2);
    }
}
