package com.revrobotics.device.detection.device;

/**
 * FRC CAN manufacturer codes, bits 16-23 of a CAN id.
 */
public enum Manufacturer {
  BROADCAST(0), NI(1), LUMINARY_MICRO(2), DEKA(3), CTR_ELECTRONICS(4), REV_ROBOTICS(5), GRAPPLE(6),
  MINDSENSORS(7), TEAM_USE(8), KAUAI_LABS(9), COPPERFORGE(10), PLAYING_WITH_FUSION(11), STUDICA(12),
  THE_THRIFTY_BOT(13), REDUX_ROBOTICS(14), ANDYMARK(15), VIVID_HOSTING(16), VERTOS_ROBOTICS(17),
  SWYFT_ROBOTICS(18), LUMYN_LABS(19),
  /** Every other code */
  RESERVED(-1);

  /**
   * Parsed codes lie in 0 to 255. Any code without a constant, such as 20 or above, maps to
   * RESERVED, whose -1 never matches.
   */
  public final int code;
  Manufacturer(int code) {
    this.code = code;
  }
}
