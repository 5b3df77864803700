package com.bridato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import se.pridatra.lp.Emulator;

// Sign-in job, error handling: a gateway that refuses the registration gets its message shown in an exit popup.
public class SignInRefusedTest {

    @Test
    public void showsTheRefusalInAnExitPopup() throws Exception {
        Phone.start("tmo.clw.error.service.not.allowed", null, Long.MAX_VALUE, null);
        assertTrue(Emulator.waitFor(20000, Phone::popupShown));
        assertEquals("Registration refused", Phone.popup());
    }
}
