// Stand-in for the device library's encoder queries: a frame alone does not tell the model.
package com.revrobotics;

import com.revrobotics.canbridge.CanMessage;

public class EncoderAdvanced {
  public enum EncoderModel { MAXSPLINE, UNKNOWN }

  public static EncoderModel getEncoderModel(CanMessage message) {
    return EncoderModel.UNKNOWN;
  }
}
