package com.google.android.net;

public class ParentalControlState {
    // true if the user has parental controls on.
    public boolean isEnabled;

    // Url to redirect user to configure (or play with) parental controls.
    public String redirectUrl;

    /**
     * The no-arg form leaves isEnabled false and redirectUrl null.
     */
    public ParentalControlState() {
    }

    public ParentalControlState(boolean isEnabled, String redirectUrl) {
        this.isEnabled = isEnabled;
        this.redirectUrl = redirectUrl;
    }
}
