// Stand-in for the device library's low-level SPARK handle.
package com.revrobotics.spark;

import com.revrobotics.CanDeviceHandle;
import com.revrobotics.canbridge.CanBridge;
import com.revrobotics.canbridge.CanBus;

public class SparkLowLevel extends CanDeviceHandle {
  public SparkLowLevel(CanBridge bridge, CanBus bus, int deviceId) {
    super(bridge, bus, 0x02050000, deviceId);
  }

  // The stand-in holds nothing to free.
  public void close() {}
}
