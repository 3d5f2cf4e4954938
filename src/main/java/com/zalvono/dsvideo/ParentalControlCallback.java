/*
 * Callbacks for the three outcomes of a parental control dialog.
 */
package com.zalvono.dsvideo;

public interface ParentalControlCallback {
    public void OnPinCodeEntered();
    public void OnSkipped();
    public void OnCanceled();
}
