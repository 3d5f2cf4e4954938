/*
 * Implements VolumeDetector with start and stop methods that do nothing.
 */
package com.zalvono.dsvideo;

public class NullVolumeDetector implements VolumeDetector {

    @Override
    public void startDetect() {

    }

    @Override
    public void stopDetect() {

    }
}
