package com.rendara.proactivanet.androidagent.warnings;

/**
 * One row of the warnings screen: a missing permission or setting, with its code from
 * utils/Constants (NO_WARNINGS when nothing is missing).
 */
public class Warning {

    private int idWarning;
    private String title;
    private String description;

    public Warning(int idWarning, String title, String description) {
        this.idWarning = idWarning;
        this.title = title;
        this.description = description;
    }

    public int getIdWarning() {
        return idWarning;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
