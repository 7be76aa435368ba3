// Stand-in for the device library's detached encoder handle.
package com.revrobotics.encoder;

import com.revrobotics.CanDeviceHandle;
import com.revrobotics.canbridge.CanBridge;
import com.revrobotics.canbridge.CanBus;

public class DetachedEncoder extends CanDeviceHandle {
  public DetachedEncoder(CanBridge bridge, CanBus bus, int deviceId) {
    super(bridge, bus, 0x07050000, deviceId);
  }
}
