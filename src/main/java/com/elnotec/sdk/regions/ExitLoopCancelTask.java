/*
 * RegionManager.reset posts this after removing the pending exit check; running it only logs the
 * cancellation.
 */
package com.elnotec.sdk.regions;

import com.elnotec.system.logging.Logger2;

public final class ExitLoopCancelTask implements Runnable {
  final RegionManager regionManager;

  public ExitLoopCancelTask(RegionManager regionManager) {
    this.regionManager = regionManager;
  }

  @Override
  public final void run() {
    Logger2.debug("Exit loop cancelled by region manager reset");
  }
}
