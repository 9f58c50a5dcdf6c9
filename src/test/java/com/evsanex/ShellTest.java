package com.evsanex;

import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.evsanex.hlscreens.EvsaNexFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/** The start and the jobs of the shell (S1 to S9). */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    @Test
    public void s1_startOpensTheHomeLibraryWithItsCategoriesFromTheServer() {
        AppCompatActivity activity = AppHost.<AppCompatActivity>launchAccepted().get();
        Fragment home = activity.getSupportFragmentManager().findFragmentByTag("evsanex");
        assertTrue(home instanceof EvsaNexFragment);
        assertTrue(AppHost.waitFor(() -> AppHost.texts(home.getView()).contains("Classics")));
    }
}
