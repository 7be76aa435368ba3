// Stand-in for the CAN bridge driver's receive callback.
package com.revrobotics.canbridge;

public interface CanBridgeCallback {
  void onMessage(CanBus bus, CanMessage message);
}
