package com.zalvono.dsvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.VerticalGridView;

import com.zalvono.dsvideo.model.VideoItem;
import com.zalvono.dsvideo.net.WebApiConnectionManager;
import com.zalvono.dsvideo.ui.CollectionAddActivity;
import com.zalvono.host.HostRun;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The collections screen that a video's details open (CollectionAddActivity, with the extras
 * the details screen hands on: the video and the collections that hold it) lists the user's own
 * collections checked as given; checking one adds the video on the server, clearing one removes
 * it (WCM collectionAddVideo, collectionDeleteVideo), and the result asks the caller to refresh.
 * The test starts this screen itself, after a TV login.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostRun.TaskActivityShadow.class)
public class TvCollectionAddTest {

    @After
    public void forgetLogins() {
        StartTest.forgetLogins();
    }

    @Test
    public void checkingAddsAndClearingRemovesTheVideo() throws Exception {
        TvStartTest.tv("5656", TvStartTest.login("5656", "admin", "admin-pass"));
        // Copper Sky (id 2), which the watch list (built-in id -2) and Weekend (3) hold
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CollectionAddActivity.class)
                .putExtra("video_id", "2").putExtra("video_type", "movie")
                .putStringArrayListExtra("collection_ids", new ArrayList<>(List.of("-2", "3")));
        Activity activity = Robolectric.buildActivity(CollectionAddActivity.class, intent).setup().get();
        GuidedStepSupportFragment step = (GuidedStepSupportFragment) ((CollectionAddActivity) activity)
                .getSupportFragmentManager().findFragmentById(android.R.id.content);
        idleUntil(() -> !step.getActions().isEmpty());
        StringBuilder shown = new StringBuilder();
        for (GuidedAction action : step.getActions()) {
            shown.append(action.getTitle()).append(action.isChecked() ? " [x] " : " [ ] ");
        }
        assertEquals("Favorites [ ] Watch list [x] Weekend [x] ", shown.toString());      // no smart collection

        click(step, "Favorites");
        click(step, "Weekend");
        idleUntil(() -> holds("-1", "2") && !holds("3", "2"));
        assertTrue(holds("-2", "2"));
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("refresh", false));
    }

    private static void click(GuidedStepSupportFragment step, String title) {
        VerticalGridView list = step.getGuidedActionsStylist().getActionsGridView();
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            if (((TextView) item.findViewById(R.id.guidedactions_item_title)).getText().toString().equals(title)) {
                item.performClick();
            }
        }
    }

    /** Whether the server's collection holds the video, as the app reads a collection. */
    private static boolean holds(String collection, String video) {
        try {
            for (VideoItem item : WebApiConnectionManager.getInstance().getCollectionVideos(collection, 0, -1).getItems()) {
                if (item.getId().equals(video)) {
                    return true;
                }
            }
            return false;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }
}
