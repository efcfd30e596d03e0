package com.android.vending;

import com.android.vending.controller.ActivityAccessor;

/**
 * An interface for an action that can call the next action in a chain.
 */
public interface ChainAction {
  /**
   * Executes the action.
   *
   * @param activity The activity to perform the action on.
   */
  public void runAction(ActivityAccessor activity);

  /**
   * Connects this ChainAction to the next ChainAction in the chain.
   *
   * @param next The next ChainAction in the chain. Can be {@code null}.
   */
  public void setNext(ChainAction next);
}
