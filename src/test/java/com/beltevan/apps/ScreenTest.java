package com.beltevan.apps;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** The screen opens as the start opens it and lists the playlist's rows. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    @Test
    public void opensWithTitleRowsAndControls() throws Exception {
        Start.freshProcess();
        Audio587780 screen = Start.launch().get();

        assertEquals("Audio", screen.getSupportActionBar().getTitle().toString());
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // The podcast feed can't be fetched here, so it is left out of the expanded list.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Morning", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals("Radio", ((TextView) list.getChildAt(3).findViewById(R.id.title)).getText().toString());
        assertEquals("No track selected", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }
}
