/*
 * Builds the device-detection pipeline around one CAN bridge and starts it as soon as it is
 * constructed. A Detector, a message polling service, a heartbeat sender and a REVLib device
 * manager are combined into one DeviceManager. Callers can then reach the detector, the manager or
 * the DFU manager, or run code against a raw bus.
 */
package com.revrobotics.device.detection;

import com.revrobotics.canbridge.CanBridge;
import com.revrobotics.canbridge.CanBus;
import com.revrobotics.device.detection.dfu.DfuManager;
import com.revrobotics.device.detection.gsusb.GSUsbManager;
import com.revrobotics.device.detection.polling.MessagePollingService;

public class DeviceDaemon {

  private final Detector detector;
  private final DeviceManager deviceManager;
  private final CanBridge canBridge;
  private final DfuManager dfuManager;

  public DeviceDaemon(CanBridge canBridge, DfuManager dfuManager, GSUsbManager gsUsbManager) {
    this.dfuManager = dfuManager;
    this.detector = new Detector(canBridge, dfuManager, gsUsbManager);
    // The same canBridge feeds the detector, the polling service and the heartbeat sender, so all
    // three work against one bridge.
    var messagePollingService = new MessagePollingService(canBridge);
    var revLibDeviceManager = new REVLibDeviceManager();
    var sender = new HeartbeatSender(canBridge);
    this.deviceManager = new DeviceManager(detector, messagePollingService, sender, revLibDeviceManager);
    this.deviceManager.startIfNotRunning();
    this.canBridge = canBridge;
  }

  public Detector getDetector() {
    return this.detector;
  }

  public DeviceManager getDeviceManager() {
    return this.deviceManager;
  }

  /**
   * The descriptor is resolved to a bus on every call, and the action's result is returned
   * unchanged.
   */
  public <R> R doWithRawCanBridge(String descriptor, WithRawCanBridge<R> action) {
    CanBus bus = this.canBridge.getBusOrNull(descriptor);
    return action.withRawCanBridge(this.canBridge, bus);
  }

  public DfuManager getDfuManager() {
    return this.dfuManager;
  }

  /**
   * Callback used by doWithRawCanBridge; R is whatever the action returns.
   */
  public interface WithRawCanBridge<R> {
    R withRawCanBridge(CanBridge bridge, CanBus bus);
  }
}
