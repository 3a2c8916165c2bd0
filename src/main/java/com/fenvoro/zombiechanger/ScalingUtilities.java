/*
 * Declares only a nested enum whose two constants name scaling modes: crop or fit.
 */
package com.fenvoro.zombiechanger;

public class ScalingUtilities {

    public static enum ScalingLogic {
        CROP, FIT
    }

}
