// Stand-in for the device library's Power Distribution Hub handle.
package com.revrobotics.devices;

import com.revrobotics.CanDeviceHandle;
import com.revrobotics.canbridge.CanBridge;
import com.revrobotics.canbridge.CanBus;

public class PowerHub extends CanDeviceHandle {
  public PowerHub(CanBridge bridge, CanBus bus, int deviceId) {
    super(bridge, bus, 0x08050000, deviceId);
  }

  public static boolean checkIfUsbBridge(CanBridge bridge, CanBus bus, int id) {
    return bus != null && bus.usbDeviceId() == id;
  }
}
