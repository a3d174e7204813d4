package com.calretec.action.entity;

/**
 * One row of the points lists (points screen, more details, task centre): what it was for, when,
 * and the points gained, e.g. "+10".
 */
public class IntegrationMoreDetailResponseEntity {

    public String title;
    public String time;
    public String integration;

    public IntegrationMoreDetailResponseEntity(String title, String time, String integration) {
        this.title = title;
        this.time = time;
        this.integration = integration;
    }
}
