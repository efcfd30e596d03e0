package com.android.vending.controller;

/**
 * Interface for controllers that handle activity results allowing the use of
 * multiple controllers to implement different behavior within a single
 * activity.
 */
public interface ResultsController extends Controller {
    /**
     * Handle an activity result.
     * 
     * @param requestId the id of the request that generated the result.
     * @param resultCode the result code.
     * @param activityAccessor the accessor for the activity.
     */
    public void handleResult(int requestId, int resultCode,
            ActivityAccessor activityAccessor);
}
