package com.android.vending.controller;

/**
 * Base interface for controllers that handle requests from an activity,
 * allowing the use of multiple controllers to implement different behavior
 * within a single activity.
 */
public interface Controller {

    /**
     * Handle a request from the activity view code.
     * 
     * @param requestId the id of the request that came from the activity.
     * @param activityAccessor the accessor for the activity.
     */
    public void handleRequest(int requestId, ActivityAccessor activityAccessor);
}
