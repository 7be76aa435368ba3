// Stand-in for the device library's SPARK parameter list: only the parameter the detector reads.
package com.revrobotics.spark.config;

public enum SparkParameters {
  kProductId(0);

  public final int value;

  SparkParameters(int value) {
    this.value = value;
  }
}
