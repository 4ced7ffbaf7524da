package com.sytaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

public class LoginTest extends AppTest {

    @Test
    public void launcherShowsTheLoginFormOnceTheDeviceTokenArrived() {
        LoginActivity login = launchToForm();
        assertTrue(login.findViewById(R.id.btn_submit).isEnabled());
        assertEquals(View.VISIBLE, login.findViewById(R.id.et_login).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.et_pws).getVisibility());
        assertEquals(View.INVISIBLE, login.findViewById(R.id.switchSite).getVisibility());
    }
}
