/*
 * Holds the user-visible dialog texts, with built-in defaults, and lets JavaScript override them
 * by key.
 */
package com.obbelio;

import com.facebook.react.bridge.ReadableMap;

import java.lang.reflect.Field;

public class I18n {
    // ---------- properties
    public String exceedingMaxDurationAlertTitle = "ExampleApp";
    public String exceedingMaxDurationAlertMessage = "This video is over the {0} minute limit.";
    public String exceedingMaxDurationAlertBtnText = "Reselect";

    public String invalidateVideoAlertTitle = "ExampleApp";
    public String invalidateVideoAlertMessage = "Please select a valid video file.";
    public String invalidateVideoAlertBtnText = "Reselect";

    // ---------- public methods
    public void set(ReadableMap newI18n) {
        // Every declared field is a candidate key, so a map key must exactly match a field name to
        // replace its text.
        Field[] fields = I18n.class.getDeclaredFields();
        for (Field field : fields) {
            String newValue = newI18n.getString(field.getName());
            // Null or blank values are skipped, which keeps the default text for that field.
            if (!Utils.isNullOrWhiteSpaceString(newValue)) {
                try {
                    field.set(this, newValue);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
