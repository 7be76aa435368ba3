// Stand-in for the device library's Pneumatic Hub handle.
package com.revrobotics.devices;

import com.revrobotics.CanDeviceHandle;
import com.revrobotics.canbridge.CanBridge;
import com.revrobotics.canbridge.CanBus;

public class PneumaticHub extends CanDeviceHandle {
  public PneumaticHub(CanBridge bridge, CanBus bus, int deviceId) {
    super(bridge, bus, 0x09050000, deviceId);
  }

  public static boolean checkIfUsbBridge(CanBridge bridge, CanBus bus, int id) {
    return PowerHub.checkIfUsbBridge(bridge, bus, id);
  }
}
