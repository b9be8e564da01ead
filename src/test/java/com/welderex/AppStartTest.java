/*
 * Drives app start-up through AppFlow.start, which sets up the launcher activity and returns the
 * intent it starts next, then checks which screen that intent names.
 */
package com.welderex;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import com.welderex.onboarding.OnboardingActivity;
import com.welderex.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void firstStartGoesToLanguageChoice() {
        // With the static user prefix cleared, the launcher is expected to route to language
        // choice.
        AppUtils.userPrefix = null;
        assertEquals(LanguageSelectActivity.class.getName(), AppFlow.start().getComponent().getClassName());
    }

    @Test
    public void loggedInUserWhoFollowsNoHashtagIsOnboarded() throws Exception {
        SignedInUser.login(ApplicationProvider.getApplicationContext(), "starter");
        Intent next = AppFlow.start();
        assertEquals(OnboardingActivity.class.getName(), next.getComponent().getClassName());
        // Opening the intent checks the onboarding screen can be created, started and resumed.
        AppFlow.open(next);
    }
}
