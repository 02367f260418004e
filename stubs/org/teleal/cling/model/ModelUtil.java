/*
 * Stand-in for Cling 1.0 (org.teleal.cling), written for this project from the project's calls.
 */
package org.teleal.cling.model;

/**
 * Facts about the platform the stack runs on.
 */
public class ModelUtil {

    /**
     * True on an Android emulator, whose images carry a "generic" build fingerprint.
     */
    public static final boolean ANDROID_EMULATOR = "Dalvik".equals(System.getProperty("java.vm.name"))
            && android.os.Build.FINGERPRINT.startsWith("generic");
}
