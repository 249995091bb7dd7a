/*
 * Checks that GenderActivity sends each choice to its own registration screen: tapping "Man"
 * starts Register with extra genderx "male", and tapping "Woman" starts RegisterFemale with
 * "female".
 */
package com.dallatra.bemydatezambia;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import helpers.Host;
import helpers.Ui;

@RunWith(RobolectricTestRunner.class)
public class GenderActivityTest {

    @Test
    public void manOpensRegisterAndWomanRegisterFemale() {
        Activity gender = Host.launch(GenderActivity.class);
        Ui.clickText(gender.getWindow().getDecorView(), "Man");
        Intent man = Host.nextStarted();
        assertEquals(Register.class.getName(), man.getComponent().getClassName());
        assertEquals("male", man.getStringExtra("genderx"));

        // A second GenderActivity is launched so that the Woman tap starts from a newly created
        // screen, not the one that already handed off to Register.
        gender = Host.launch(GenderActivity.class);
        Ui.clickText(gender.getWindow().getDecorView(), "Woman");
        Intent woman = Host.nextStarted();
        assertEquals(RegisterFemale.class.getName(), woman.getComponent().getClassName());
        assertEquals("female", woman.getStringExtra("genderx"));
    }
}
