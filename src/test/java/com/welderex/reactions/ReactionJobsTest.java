package com.welderex.reactions;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.live.hootout.R;
import com.welderex.AppFlow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReactionJobsTest {

    /**
     * J6: the reaction tutorial (no screen of the app hosts it yet) shows its animated hint and
     * tells its host it is dismissed when the user taps "next".
     */
    @Test
    public void tutorialTellsHostWhenDismissed() {
        TutorialHost host = Robolectric.buildActivity(TutorialHost.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, ReactionTutorialFragment.newInstance()).commitNow();

        host.findViewById(R.id.btn_next).performClick();

        AppFlow.until(() -> host.dismissed > 0);
        assertEquals(1, host.dismissed);
    }

    /** A screen hosting the tutorial, as the fragment requires of its host. */
    public static class TutorialHost extends AppCompatActivity implements ReactionTutorialFragment.TutorialActionListener {
        int dismissed;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
            setContentView(new FrameLayout(this));
        }

        @Override
        public void onTutorialDismissed() {
            dismissed++;
        }

        @Override
        public void onTutorialShown() {
        }
    }
}
