/*
 * Robolectric tests for the help screen. They set the static ad type in AppUtility before building
 * each activity, then check the action bar title, the help text and the two ad slots. The second
 * test runs one offline-then-retry sequence over both GalleryActivity and HelpActivity. It uses
 * the connectivity switch shared through Support.
 */
package com.ixvoro.allvideo.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.ads.AdView;
import com.ixvoro.allvideo.downloader.Utility.AppUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {
    @Test
    public void helpShowsItsTitleTheHelpTextAndTheAdSlot() {
        // ad_type is static and is read while the activity is being built, so it must be set
        // before buildActivity. With "fb", the first slot receives an AdView child.
        AppUtility.ad_type = "fb";
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertEquals("Help", activity.getSupportActionBar().getTitle().toString());
        // The help text is the first child of the coordinator layout's first child, so a change to
        // the layout nesting breaks this lookup.
        ViewGroup content = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.coordinatorLayout)).getChildAt(0);
        String text = ((TextView) content.getChildAt(0)).getText().toString();
        assertTrue(text.contains("Video Search") && text.contains("download button"));
        assertTrue(((ViewGroup) activity.findViewById(R.id.lyt_ad_view_1)).getChildAt(0) instanceof AdView);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lyt_ad_view_2).getVisibility());
    }

    @Test
    public void galleryAndHelpOfflineShowSnackbarWhoseRetryOnlineFillsTheAdSlot() {
        AppUtility.ad_type = "startapp";
        // Each pass calls setOnline(false) first, because the previous pass left the shared switch
        // online.
        for (Class<? extends AppCompatActivity> screen : new Class[]{GalleryActivity.class, HelpActivity.class}) {
            Support.setOnline(false);
            AppCompatActivity activity = Robolectric.buildActivity(screen).setup().get();
            TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
            assertEquals(activity.getString(R.string.no_internet_connection), text.getText().toString());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.lyt_ad_view_1).getVisibility());

            Support.setOnline(true);
            // The switch is turned online before the retry is clicked, so the retry sees a
            // connection.
            activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
            assertEquals(View.GONE, activity.findViewById(R.id.lyt_ad_view_1).getVisibility());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.lyt_ad_view_2).getVisibility());
        }
    }
}
