package com.revrobotics.device.detection.device;

import java.util.List;

/**
 * The devices of one bus or USB device: the root is the bus's USB bridge, or the first device found.
 */
public record DeviceTree(FRCCanDevice root, String descriptor, List<FRCCanDevice> children) {
  /**
   * True when the bus holds exactly the root and the children.
   */
  public boolean busMatches(List<FRCCanDevice> devicesOnBusNow) {
    // The size check rules out extra devices on the bus. With no children, only a one-device bus
    // whose device matches the root passes.
    return devicesOnBusNow.size() == children.size() + 1
        && devicesOnBusNow.stream().allMatch(d -> root.frcEquals(d) || children.stream().anyMatch(d::frcEquals));
  }
}
