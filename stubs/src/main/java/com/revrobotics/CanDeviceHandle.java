// Stand-in for the device library's common part of a device handle: the latest status frames that
// one device (its kind is bits 16-28 of its frame ids) sent on a bus of the stand-in bridge.
package com.revrobotics;

import com.revrobotics.canbridge.CanBridge;
import com.revrobotics.canbridge.CanBus;
import com.revrobotics.canbridge.CanMessage;

import java.util.List;

public class CanDeviceHandle {
  private final CanBridge bridge;
  private final CanBus bus;
  private final int deviceKind;
  private final int deviceId;

  protected CanDeviceHandle(CanBridge bridge, CanBus bus, int deviceKind, int deviceId) {
    this.bridge = bridge;
    this.bus = bus;
    this.deviceKind = deviceKind;
    this.deviceId = deviceId;
  }

  public List<CanMessage> getStatusFrames() {
    return bridge.latestFrames(bus, deviceKind, deviceId);
  }
}
