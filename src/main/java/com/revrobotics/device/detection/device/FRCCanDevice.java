package com.revrobotics.device.detection.device;

import java.util.Objects;
import java.util.UUID;

/**
 * One device found on a bus or on USB.
 */
public record FRCCanDevice(String descriptor, int id, boolean isBootloader, RecognizedDevice type, UUID uuid) {
  /**
   * True for the same device on the bus: same id and same uuid (made from id, device type and
   * manufacturer).
   */
  public boolean frcEquals(FRCCanDevice other) {
    // Descriptor, isBootloader and type are not compared, so they may differ between two matching
    // devices.
    return id == other.id && Objects.equals(uuid, other.uuid);
  }
}
