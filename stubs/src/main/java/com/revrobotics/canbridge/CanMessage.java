// Stand-in for the CAN bridge driver's CAN frame.
package com.revrobotics.canbridge;

public record CanMessage(int messageId, byte[] data) {
  public static CanMessage createClassic(int messageId, byte[] data) {
    return new CanMessage(messageId, data);
  }
}
