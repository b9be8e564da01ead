package com.welderex.reactions;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.live.hootout.R;
import com.welderex.AppFlow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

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

    /** J6: once the host takes the tutorial away, its hint animation no longer runs on the old screen. */
    @Test
    public void tutorialAnimationStopsWhenTakenAway() {
        TutorialHost host = Robolectric.buildActivity(TutorialHost.class).setup().get();
        ReactionTutorialFragment tutorial = ReactionTutorialFragment.newInstance();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tutorial).commitNow();
        View hand = host.findViewById(R.id.text_icon_hand_pointer);

        host.getSupportFragmentManager().beginTransaction().remove(tutorial).commitNow();
        float stopped = hand.getTranslationY();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);

        assertEquals(stopped, hand.getTranslationY(), 0f);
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
