/*
 * Checks the text SportModule returns: distance for 1000 steps in kilometres (unit 0) or miles
 * (unit 1), then with a 170 height, and calories from steps alone or with height and weight. It
 * also checks that unit 2 and each negative step, height or weight input give "-1".
 */
package com.quadetec.ms.sdk;

import static org.junit.Assert.assertEquals;

import com.quadetec.ms.sdk.modules.SportModule;

import org.junit.Test;

/** SportModule's distance and calorie arithmetic. */
public class SportModuleTest {
    private final SportModule sport = new SportModule();

    @Test
    public void distanceInKilometresOrMilesRoundsDown() {
        assertEquals("0.6", sport.getDistance(1000, 0));
        assertEquals("0.37", sport.getDistance(1000, 1));
        // Unit code 2 is neither kilometres nor miles, so a "-1" result is expected rather than a
        // distance.
        assertEquals("-1", sport.getDistance(1000, 2));
        assertEquals("0.69", sport.getDistanceWithHeight(1000, 170, 0));
        assertEquals("0.43", sport.getDistanceWithHeight(1000, 170, 1));
    }

    @Test
    public void caloriesAndNegativeInputs() {
        assertEquals("40", sport.getCalorie(1000));
        assertEquals("433", sport.getCalorieWithHeightAndWeight(10000, 170, 60));
        assertEquals("-1", sport.getCalorie(-1));
        assertEquals("-1", sport.getDistanceWithHeight(100, -1, 0));
        assertEquals("-1", sport.getCalorieWithHeightAndWeight(1, 1, -1));
    }
}
