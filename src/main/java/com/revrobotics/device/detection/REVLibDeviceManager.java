/*
 * Keeps one open REVLib handle for each detected SPARK and each Servo Hub outside bootloader, in
 * step with the detector. A callback at the INITIALIZING stage walks every tree after each scan.
 * It opens handles for devices that are not yet in the maps, then closes and drops the handles of
 * devices the scan no longer lists.
 */
package com.revrobotics.device.detection;

import com.revrobotics.canbridge.CanBus;
import com.revrobotics.device.detection.DeviceManager.FullDeviceIdentifier;
import com.revrobotics.device.detection.device.DeviceTree;
import com.revrobotics.device.detection.device.FRCCanDevice;
import com.revrobotics.device.detection.device.RecognizedDevice;
import com.revrobotics.servohub.ServoHub;
import com.revrobotics.servohub.ServoHubLowLevel;
import com.revrobotics.spark.SparkBase;
import com.revrobotics.spark.SparkLowLevel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps an open device library handle for every detected SPARK and Servo Hub.
 */
public class REVLibDeviceManager {
  /**
   * Static, so every instance shares these maps. The key is the bus descriptor plus the device
   * uuid, so the same id on two buses gets two handles. A SPARK gets a handle whatever its
   * bootloader flag is.
   */
  public static final Map<FullDeviceIdentifier, SparkLowLevel> sparks = new ConcurrentHashMap<>();
  public static final Map<FullDeviceIdentifier, ServoHubLowLevel> servoHubs = new ConcurrentHashMap<>();

  /**
   * After each scan, opens a handle for each new SPARK and Servo Hub (not in bootloader), and
   * closes and drops the handles of devices no longer detected.
   */
  public void registerToDetector(Detector detector) {
    detector.addScanCallback(Detector.DetectorStage.INITIALIZING, (devices, added, removed, changed) -> {
      Set<FullDeviceIdentifier> detected = new HashSet<>();
      for (DeviceTree tree : devices) {
        CanBus bus = detector.canBridge.getBusOrNull(tree.descriptor());
        // The root is appended after the children, so a SPARK that is the tree's root also gets a
        // handle.
        List<FRCCanDevice> treeDevices = new ArrayList<>(tree.children());
        treeDevices.add(tree.root());
        for (FRCCanDevice device : treeDevices) {
          var identifier = new FullDeviceIdentifier(tree.descriptor(), device.uuid());
          if (device.type() == RecognizedDevice.SPARK_MAX || device.type() == RecognizedDevice.SPARK_FLEX
              || device.type() == RecognizedDevice.UNKNOWN_SPARK) {
            detected.add(identifier);
            // computeIfAbsent keeps the existing handle across scans, so a device that stays on
            // the bus is opened only once.
            sparks.computeIfAbsent(identifier, i -> new SparkBase(detector.canBridge, bus, device.id()));
          } else if (device.type() == RecognizedDevice.SERVO_HUB && !device.isBootloader()) {
            detected.add(identifier);
            servoHubs.computeIfAbsent(identifier, i -> new ServoHub(detector.canBridge, bus, device.id()));
          }
        }
      }
      // The stale keys are copied to a list first, so the map is not changed while its key set is
      // being streamed. remove hands back the handle, which is then closed.
      sparks.keySet().stream().filter(i -> !detected.contains(i)).toList().forEach(i -> sparks.remove(i).close());
      servoHubs.keySet().stream().filter(i -> !detected.contains(i)).toList().forEach(i -> servoHubs.remove(i).close());
    });
  }
}
