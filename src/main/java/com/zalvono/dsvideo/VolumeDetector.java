/*
 * Start and stop hooks for something that watches volume.
 */
package com.zalvono.dsvideo;

public interface VolumeDetector {
	public void startDetect();
	public void stopDetect();

}
