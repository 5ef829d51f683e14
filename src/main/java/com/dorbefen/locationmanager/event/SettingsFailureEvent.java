/*
 * Carries a settings failure as an error string and a message, each returned as given.
 */
package com.dorbefen.locationmanager.event;

public class SettingsFailureEvent {

    private final String error;
    private final String message;

    public SettingsFailureEvent(String error, String message) {
        this.error = error;
        this.message = message;
    }

    public String getError() {
        return error;
    }

    public String getMessage() {
        return message;
    }
}
