/*
 * Checks the first screen after launch: Home's car list button opens CarListFragment, which fills
 * in brand views. Its my-centre button opens MyCenterFragment, showing the signed-out nickname
 * text.
 */
package com.misarex.carclient;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;

import org.junit.Test;

/** S1: the app starts on Home, which opens booking and my centre. */
public class StartTest extends JobTest {
    @Test
    public void homeOpensBookingAndMyCentre() {
        waitForScreen(HomeFragment.class);
        tap(R.id.carListBtn);
        waitForScreen(CarListFragment.class);
        waitFor(() -> ((ViewGroup) view(R.id.brandBgView)).getChildCount() > 0);
        activity.getSupportFragmentManager().popBackStackImmediate();
        waitForScreen(HomeFragment.class);
        tap(R.id.myCenterBtn);
        waitForScreen(MyCenterFragment.class);
        assertEquals("未登录", text(R.id.nicknameLbl));
    }
}
