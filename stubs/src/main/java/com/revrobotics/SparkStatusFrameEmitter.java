// Stand-in for the device library's SPARK status emitter.
package com.revrobotics;

import com.revrobotics.spark.SparkBase;

import java.util.UUID;

public class SparkStatusFrameEmitter extends StatusFrameEmitter {
  public SparkStatusFrameEmitter(String descriptor, UUID uuid, SparkBase device, StatusDataCallback callback, OnStopCallback onStop) {
    super(descriptor, uuid, device::getStatusFrames, callback, onStop);
  }

  public interface StatusDataCallback extends StatusFrameEmitter.StatusDataCallback {}
}
