/*
 * Admission-control listener that clears the native blocked flag for its target's RPC target,
 * priority and FIFO setting when unblock is called.
 */
package com.peldavik.rdma;

import com.peldavik.rpc.admission.Target;
import com.peldavik.rpc.admission.UnblockListener;

class TargetUnblocker implements UnblockListener {
  final RdmaServerWorker worker;
  Target request;

  TargetUnblocker(RdmaServerWorker worker, Target request) {
    this.worker = worker;
    this.request = request;
  }

  @Override
  public void unblock() {
    RdmaBridge.setTargetBlocked(
        request.getRpcTarget(), request.getPriority(), request.getIsFifo(), false);
  }
}
