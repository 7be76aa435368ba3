// Stand-in for the device library's low-level Servo Hub handle.
package com.revrobotics.servohub;

import com.revrobotics.CanDeviceHandle;
import com.revrobotics.canbridge.CanBridge;
import com.revrobotics.canbridge.CanBus;

public class ServoHubLowLevel extends CanDeviceHandle {
  public ServoHubLowLevel(CanBridge bridge, CanBus bus, int deviceId) {
    super(bridge, bus, 0x0C050000, deviceId);
  }

  // The stand-in holds nothing to free.
  public void close() {}
}
