/*
 * Decides who may use the performance views: operators and singleplayer sessions may control, and
 * anyone may subscribe once non-operator subscriptions are allowed.
 */
package com.brinemex.serverwarashi.common.network;

public final class PerfAccessPolicy {

  private PerfAccessPolicy() {
  }

  public static boolean canControl(boolean operator, boolean singleplayer) {
    return operator || singleplayer;
  }

  public static boolean canSubscribe(boolean operator, boolean nonOperatorSubscriptionsAllowed,
      boolean singleplayer) {
    return nonOperatorSubscriptionsAllowed || canControl(operator, singleplayer);
  }
}
