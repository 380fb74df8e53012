package com.gh.gameinstaller;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.gh.gameinstaller.gyazq.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchScreenShowsTheGameFromConfig() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("twst", ((TextView) activity.findViewById(R.id.activity_main_game_name)).getText().toString());
        assertEquals("游戏版本:1.0", ((TextView) activity.findViewById(R.id.activity_main_version)).getText().toString());
    }
}
