package com.revrobotics.device.detection;

import com.revrobotics.EncoderAdvanced;
import com.revrobotics.ServoHubAdvanced;
import com.revrobotics.SparkAdvanced;
import com.revrobotics.canbridge.CanBridge;
import com.revrobotics.canbridge.CanBridgeCallback;
import com.revrobotics.canbridge.CanBus;
import com.revrobotics.canbridge.CanMessage;
import com.revrobotics.device.detection.device.DeviceTree;
import com.revrobotics.device.detection.device.DeviceType;
import com.revrobotics.device.detection.device.FRCCanDevice;
import com.revrobotics.device.detection.device.Manufacturer;
import com.revrobotics.device.detection.device.RecognizedDevice;
import com.revrobotics.device.detection.dfu.DfuDevice;
import com.revrobotics.device.detection.dfu.DfuManager;
import com.revrobotics.device.detection.gsusb.GSUsbManager;
import com.revrobotics.device.detection.parsing.CanIdParsing;
import com.revrobotics.devices.PneumaticHub;
import com.revrobotics.devices.PowerHub;
import com.revrobotics.spark.config.SparkParameters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class detects devices by polling USB devices and processing CAN messages and then calls the ScanCallback(s) in response.
 */
public class Detector {
  /**
   * Detector state reaches callback threads only as copies of detectedDevices taken before each
   * thread starts; the plain ArrayLists here are not guarded by any lock.
   */
  private final Logger logger = Logger.getLogger(getClass().getName());
  private final DfuManager dfuManager;
  /**
   * Copy-on-write because updating devices are added and removed from outside the scan loop while
   * iterate and the removal predicate stream over the list.
   */
  private final List<DfuDevice> dfuUpdatingDevices = new CopyOnWriteArrayList<>();
  private final List<StagedCallback> scanCallbacks = new ArrayList<>();
  private final List<DeviceTree> detectedDevices = new ArrayList<>();
  final CanBridge canBridge;
  private final GSUsbManager gsUsbManager;

  /**
   * Creates a new Detector
   * @param bridge the CanBridge
   * @param dfuManager the DfuManager
   */
  public Detector(CanBridge bridge, DfuManager dfuManager, GSUsbManager gsUsbManager) {
    this.canBridge = bridge;
    this.dfuManager = dfuManager;
    this.gsUsbManager = gsUsbManager;
    // Registered through addScanCallback, so it also fires once immediately with the current
    // (initially empty) device list.
    addScanCallback(DetectorStage.DEVICES_DETECTED, (d, n, r, c) -> logger.log(Level.INFO, "Detected devices: " + d));
  }

  /**
   * Returns true if the device is relevant (VID 0x0483, PID 0xDF11, alt 0)
   */
  private boolean isRelevantDfu(DfuDevice device) {
    return device.vid() == 0x0483 && device.pid() == 0xDF11 && device.alt() == 0;
  }

  /**
   * Takes a set of messages, updates the detected DeviceTree objects from it and processes appropriate callbacks
   *
   * @param allFrames the set of messages to process
   */
  public void iterate(AllCanFrames allFrames) {
    List<DfuDevice> dfuDevices = dfuManager.listDevices();

    // Only alt setting 0 of this VID/PID pair counts, so one physical DFU device with several alt
    // settings yields a single tree.
    dfuDevices = dfuDevices.stream().filter(this::isRelevantDfu).toList();
    List<GSUsbManager.GsUsbDevice> gsUsbDevices;
    if(gsUsbManager != null){
      gsUsbDevices = gsUsbManager.listGsUsbDevices();
    }
    else{
      gsUsbDevices = List.of();
    }

    // Removal runs first, against the trees left from the previous call, so a bus or USB device
    // that vanished is reported as removed before anything is added this pass.
    List<DeviceTree> removedDevices = new ArrayList<>(removeDevicesNotInScan(allFrames, dfuDevices, gsUsbDevices));

    List<DeviceTree> addedDevices = new ArrayList<>();
    List<DeviceTree> changedDevices = new ArrayList<>();
    // Check if CAN devices are recognized or changed
    for (CanBusData entry : allFrames.allMessages().values()) {
      // Buses are matched by descriptor; a bus with no tree yet becomes a new tree, or nothing if
      // none of its frames map to a device.
      Optional<DeviceTree> matchingBus = detectedDevices.stream().filter(d -> d.descriptor().equals(entry.descriptor())).findFirst();
      if (matchingBus.isEmpty()) {
        DeviceTree newDevice = addNewDevice(entry);
        if (newDevice != null) {
          addedDevices.add(newDevice);
        }
        continue;
      }
      // If CAN bus exists, check if any new CAN devices appeared
      List<FRCCanDevice> devicesOnBusNow = findCanDevices(entry.descriptor(), entry.messages());
      // A bus whose device set changed is rebuilt from scratch and reported as changed, not as
      // removed plus added.
      if (!matchingBus.get().busMatches(devicesOnBusNow)) {
        detectedDevices.remove(matchingBus.get());
        DeviceTree tree = addNewDevice(entry);
        if (tree != null) {
          changedDevices.add(tree);
        }
        else {
          removedDevices.add(matchingBus.get());
        }
      }
    }

    // Check if DFU devices already exist and add DFU devices if they do not exist
    for (DfuDevice device : dfuDevices) {
      Optional<DeviceTree> matchingDeviceTree = detectedDevices.stream()
              .filter( d -> Objects.equals(d.descriptor(), device.serial()))
              .findFirst();
      if (matchingDeviceTree.isEmpty()) {
        FRCCanDevice dfuDevice = createDfuDevice(device);
        DeviceTree newTree = new DeviceTree(dfuDevice, device.serial(), Collections.emptyList());
        detectedDevices.add(newTree);
        addedDevices.add(newTree);
      }
    }
    // Devices mid-update stay listed even while the DFU scan no longer sees them, such as during a
    // re-enumeration, so clients do not see them vanish and come back.
    for(DfuDevice device : dfuUpdatingDevices){
      if(detectedDevices.stream().noneMatch(tree -> tree.root().descriptor().equals(device.serial()))){
        FRCCanDevice dfuDevice = createDfuDevice(device);
        DeviceTree newTree = new DeviceTree(dfuDevice, device.serial(), Collections.emptyList());
        detectedDevices.add(newTree);
        addedDevices.add(newTree);
      }
    }

    //Check if GSUSB devices exist and also create root device if it doesn't exist
    for (GSUsbManager.GsUsbDevice device : gsUsbDevices){
      Optional<DeviceTree> matchingDeviceTree = detectedDevices.stream()
              .filter(d -> Objects.equals(d.descriptor(), device.descriptor()))
              .findFirst();
      if (matchingDeviceTree.isEmpty()) {
        // A random UUID is minted only when the tree is first created; later scans find the
        // existing tree by descriptor and keep it.
        FRCCanDevice gsUsbDevice = new FRCCanDevice(device.descriptor(), 0, false, RecognizedDevice.GS_USB, UUID.randomUUID());
        DeviceTree newTree = new DeviceTree(gsUsbDevice, device.descriptor(), Collections.emptyList());
        detectedDevices.add(newTree);
        addedDevices.add(newTree);
      }
    }

    // If there are any changes to process, create and start the callback thread to process them in.
    if (!(changedDevices.isEmpty() && addedDevices.isEmpty() && removedDevices.isEmpty())) {
      Thread t = createCallbackThread(addedDevices, removedDevices, changedDevices);
      t.start();
    }
  }

  private Thread createCallbackThread(List<DeviceTree> addedDevices, List<DeviceTree> removedDevices,
                                      List<DeviceTree> changedDevices) {
    // Add callbacks at the time of this iteration of the Runnable start
    ArrayList<StagedCallback> callbacks = new ArrayList<>(scanCallbacks);
    List<DeviceTree> devices = List.copyOf(detectedDevices);
    // The runnable catches exceptions from callbacks and logs them without crashing the runnable/thread
    Thread t = new Thread(() -> {
      try {
        // One exception stops the remaining, later-stage callbacks for this scan, since the catch
        // wraps the whole loop.
        callbacks.forEach(
                stagedCallback -> stagedCallback.callback().onNewScanResult(
                        devices, List.copyOf(addedDevices),
                        List.copyOf(removedDevices), List.copyOf(changedDevices)));
      }
      catch (Exception e) {
        logger.severe("Exception while processing callbacks: " + e.getMessage());
        e.printStackTrace();
      }
    });
    t.setName("Scan callback thread");
    // If the application is told to exit, this thread should be killed immediately.
    t.setDaemon(true);
    return t;
  }

  private static FRCCanDevice createDfuDevice(DfuDevice device) {
    // Every DFU device gets the same name-based UUID; trees are told apart by serial, not by this
    // UUID.
    return new FRCCanDevice(device.serial(), 0, true, RecognizedDevice.DFU, UUID.nameUUIDFromBytes("DFU".getBytes()));
  }

  private List<DeviceTree> removeDevicesNotInScan(AllCanFrames allFrames, List<DfuDevice> dfuDevices, List<GSUsbManager.GsUsbDevice> gsUsbDevices) {
    // Expected input: devices that previously existed plus new added devices since those were added in the previous loop.
    Predicate<DeviceTree> predicate =
            device -> this.frcCanDeviceCanBeRemoved(allFrames, device) || this.dfuDeviceCanBeRemoved(dfuDevices, device) || this.gsUsbDeviceCanBeRemoved(gsUsbDevices, device);

    //Remove disconnected devices and add them to a list to return
    List<DeviceTree> toRemove = detectedDevices.stream().filter(predicate).toList();
    detectedDevices.removeAll(toRemove);

    return toRemove;
  }

  private boolean dfuDeviceCanBeRemoved(List<DfuDevice> dfuDevices, DeviceTree device) {
    // A DFU tree survives while either the USB scan or the updating list still has its serial.
    return isDfuDevice(device)
            && dfuDevices.stream().noneMatch(d -> d.serial().equals(device.descriptor()))
            && dfuUpdatingDevices.stream().noneMatch(d -> d.serial().equals(device.descriptor()));
  }

  private boolean frcCanDeviceCanBeRemoved(AllCanFrames allFrames, DeviceTree device) {
    return RecognizedDevice.isCan(device.root().type()) && !allFrames.allMessages().containsKey(device.descriptor());
  }

  private boolean gsUsbDeviceCanBeRemoved(List<GSUsbManager.GsUsbDevice> gsUsbDevices, DeviceTree device){
    return RecognizedDevice.isGsUsb(device.root().type()) && gsUsbDevices.stream().noneMatch(d -> d.descriptor().equals(device.descriptor()));
  }

  private boolean isDfuDevice(DeviceTree device) {
    if(device.root() == null){
      return false;
    }
    return device.root().type() == RecognizedDevice.DFU;
  }

  /**
   * Return a DeviceTree given a set of CanBusData
   * @param frames the messages to deduce a tree of devices from
   * @return a single DeviceTree that represents the set of messages given
   */
  private DeviceTree addNewDevice(CanBusData frames) {
    List<FRCCanDevice> devices = this.findCanDevices(frames.descriptor(), frames.messages());
    if (!devices.isEmpty()) {
      FRCCanDevice root = this.findRoot(frames.descriptor(), devices);
      devices.remove(root);
      DeviceTree device = new DeviceTree(root, frames.descriptor(), devices);
      detectedDevices.add(device);
      return device;
    }
    return null;
  }

  /**
   * Go through a bus and find the root device - one that is not a lone CAN device - of the tree
   * @param descriptor The bus the devices are on
   * @param devices The set of devices
   */
  private FRCCanDevice findRoot(String descriptor, List<FRCCanDevice> devices) {
    // TODO: Think about multi-bus
    CanBus bus = this.canBridge.getBusOrNull(descriptor);
    for (FRCCanDevice device : devices) {
      // Asks each candidate whether it is the USB bridge for this bus; the first device that
      // answers yes becomes the root.
      boolean isBridge = device != null && device.type() != null && switch(device.type()) {
        case DFU -> true;
        case GS_USB -> true;
        case SPARK_FLEX, SPARK_MAX, UNKNOWN_SPARK -> SparkAdvanced.checkIfUsbBridge(this.canBridge, bus, device.id());
        case SERVO_HUB -> ServoHubAdvanced.checkIfUsbBridge(this.canBridge, bus, device.id());
        case PDH -> PowerHub.checkIfUsbBridge(this.canBridge, bus, device.id());
        case PH -> PneumaticHub.checkIfUsbBridge(this.canBridge, bus, device.id());
        case UNKNOWN_ENCODER, MAXSPLINE_ENCODER, ROBORIO, CONTROL_HUB, EXPANSION_HUB,
             REV_FIRMWARE_INTERFACE,
             SWYFT_DEVICE, REDUX_DEVICE, STUDICA_DEVICE, FUSION_DEVICE, THRIFTY_DEVICE, CTRE_DEVICE -> false;
      };

      if (isBridge) {
        return device;
      }
    }
    // With no bridge found the first parsed device is the root; the caller guarantees the list is
    // not empty.
    return devices.getFirst();
  }

  /**
   * Get the UUID for a device
   */
  public static UUID deviceUUID(int id, DeviceType type, Manufacturer manufacturer) {
    String text = Integer.toHexString(id) + type.name() + manufacturer.name();
    return UUID.nameUUIDFromBytes(text.getBytes());
  }

  /**
   * Returns a list of FRCCanDevices given a set of messages.
   * @param descriptor the bus the messages are from
   * @param messages the messages to look through
   * @return a list of FRCCanDevices corresponding to the messages given
   */
  private List<FRCCanDevice> findCanDevices(String descriptor, List<CanMessage> messages) {
    List<FRCCanDevice> canDevices = new ArrayList<>();
    for (CanMessage message : messages) {
      int deviceId = CanIdParsing.parseDeviceId(message.messageId());
      DeviceType deviceType = CanIdParsing.parseDeviceType(message.messageId());
      Manufacturer manufacturer = CanIdParsing.manufacturer(message.messageId());
      boolean isBootloader = false;
      RecognizedDevice recognizedDevice = RecognizedDevice.fromCanInfo(manufacturer, deviceType);
     
      if (recognizedDevice == RecognizedDevice.UNKNOWN_SPARK) {
        // The bits above the low 6 are compared, so the device id field is ignored and only frames
        // of this one exact message kind mark a Spark; any other Spark frame is skipped.
        if ((message.messageId() & 0x1FFFFFC0) != 0x0205B800) {
          continue;
        }
        CanBus bus = this.canBridge.getBusOrNull(descriptor);
        recognizedDevice = this.getSparkModel(this.canBridge, bus, message, deviceId);
      }
       if (recognizedDevice == RecognizedDevice.UNKNOWN_ENCODER) {
            if ((message.messageId() & 0x1FFFFFC0) != 0x0705B800) {
              continue;
            }
            CanBus bus = this.canBridge.getBusOrNull(descriptor);
            recognizedDevice = this.getEncoderModel(this.canBridge, bus, message, deviceId);
          }
      if (recognizedDevice == RecognizedDevice.SERVO_HUB) {
        // For these devices the masked id separates normal firmware frames from bootloader frames;
        // frames matching neither value are skipped.
        if ((message.messageId() & 0x1FFFFFC0) == 0x0C05B800) {
          isBootloader = false;
        }
        else if ((message.messageId() & 0x1FFFFFC0) == 0x0C05B000) {
          isBootloader = true;
        }
        else {
          continue;
        }
      }
      if (recognizedDevice == RecognizedDevice.PDH) {
        if ((message.messageId() & 0x1FFFFFC0) == 0x08051800) {
          isBootloader = false;
        }
        else if ((message.messageId() & 0x1FFFFFC0) == 0x0805B000) {
          isBootloader = true;
        }
        else {
          continue;
        }
      }
      if (recognizedDevice == RecognizedDevice.PH) {
        if ((message.messageId() & 0x1FFFFFC0) == 0x09051800) {
          isBootloader = false;
        }
        else if ((message.messageId() & 0x1FFFFFC0) == 0x0905B000) {
          isBootloader = true;
        }
        else {
          continue;
        }
      }
    
      FRCCanDevice device = new FRCCanDevice(descriptor, deviceId, isBootloader,
              recognizedDevice, deviceUUID(deviceId, deviceType, manufacturer));
      // One frame per device is enough, so later frames from a device already listed are dropped,
      // with frcEquals as the test.
      if (canDevices.stream().noneMatch(device::frcEquals)) {
        canDevices.add(device);
      }
    }
    return canDevices;
  }

  private static RecognizedDevice getSparkModel(CanBridge bridge, CanBus bus, CanMessage firstMessage, int canId) {
    SparkAdvanced.SparkModel model = SparkAdvanced.getModel(firstMessage);
    if (model == SparkAdvanced.SparkModel.SPARK_MAX) {
      return RecognizedDevice.SPARK_MAX;
    }
    else if (model == SparkAdvanced.SparkModel.SPARK_FLEX) {
      return RecognizedDevice.SPARK_FLEX;
    }
    else if (model == SparkAdvanced.SparkModel.UNKNOWN) {
      // Only when the frame cannot tell the model is the device itself queried over the bus; no
      // firmware reply leaves it as UNKNOWN_SPARK.
      SparkAdvanced.SparkFirmwareVersion version = SparkAdvanced.getFirmwareVersion(bridge, bus, canId);
      if (version == null) {
        return RecognizedDevice.UNKNOWN_SPARK;
      }
      int versionParameter = SparkAdvanced.readParameterInt32(bridge, bus, canId, SparkParameters.kProductId.value);
      return RecognizedDevice.getSparkTypeFromProductId(versionParameter);
    }
    return RecognizedDevice.UNKNOWN_SPARK;
  }

  private static RecognizedDevice getEncoderModel(CanBridge bridge, CanBus bus, CanMessage firstMessage, int canId) {
    EncoderAdvanced.EncoderModel model = EncoderAdvanced.getEncoderModel(firstMessage);

    return switch (model) {
      case MAXSPLINE -> RecognizedDevice.MAXSPLINE_ENCODER;
      case UNKNOWN -> RecognizedDevice.UNKNOWN_ENCODER;
    };
  }

  /**
   * Adds a new CanBridgeCallback.
   * @param callback the CanBridgeCallback to add
   * @return the added CanBridgeCallback
   * @see CanBridgeCallback
   */
  public CanBridgeCallback addCanBridgeCallback(CanBridgeCallback callback) {
    return this.canBridge.addCallback(callback);
  }

  /**
   * Removes a CanBridgeCallback.
   *
   * @param callback the CanBridgeCallback to remove
   */
  public void removeCanBridgeCallback(CanBridgeCallback callback) {
    this.canBridge.removeCallback(callback);
  }

  /**
   * Adds a ScanCallback.
   *
   * @param scanCallback the ScanCallback to add
   * @return the added ScanCallback
   * @see ScanCallback
   */
  public ScanCallback addScanCallback(DetectorStage stage, ScanCallback scanCallback) {
    this.scanCallbacks.add(new StagedCallback(stage, scanCallback));
    // Keeps callbacks ordered by stage so DEVICES_DETECTED handlers run before INITIALIZING and
    // FULLY_INITIALIZED ones.
    this.scanCallbacks.sort(Comparator.comparingInt(stagedCallback -> stagedCallback.stage().index));
    // A new callback is replayed at once on the caller's thread, with every current device
    // reported as new.
    scanCallback.onNewScanResult(List.copyOf(this.detectedDevices), List.copyOf(this.detectedDevices), Collections.emptyList(), Collections.emptyList());
    return scanCallback;
  }

  public void addDfuUpdatingDevice(DfuDevice device) {
    dfuUpdatingDevices.add(device);
  }

  public void removeDfuUpdatingDevice(DfuDevice device) {
    dfuUpdatingDevices.remove(device);
  }

  /**
   * Closes/disables the utility, removing and stopping all callbacks
   */
  public void close() {
    // Callback threads that are already running keep their own copy of the callbacks and still
    // finish.
    this.scanCallbacks.clear();
    this.detectedDevices.clear();
  }

  /**
   * Removes a ScanCallback.
   * @param callback the ScanCallback to remove
   * @see ScanCallback
   */
  public void removeCallback(ScanCallback callback) {
    this.scanCallbacks.removeIf(stagedCallback -> stagedCallback.callback() == callback);
  }

  /**
   * A functional interface for callbacks that handle the detected devices.
   */
  public interface ScanCallback {
    /**
     *
     * @param devices all detected devices
     * @param newDevices the devices that are detected that were not previously detected
     * @param removedDevices the devices that were previously detected that are no longer detected
     * @param changedDevices the devices that have had multiple devices added to or removed from them
     */
    void onNewScanResult(List<DeviceTree> devices, List<DeviceTree> newDevices, List<DeviceTree> removedDevices, List<DeviceTree> changedDevices);
  }

  /**
   * Stage which scan result callbacks are called from. ScanCallbacks are executed in order.
   */
  public enum DetectorStage {
    DEVICES_DETECTED(0), INITIALIZING(1), FULLY_INITIALIZED(2);

    final int index;
    DetectorStage(int index) {
      this.index = index;
    }
  }

  private record StagedCallback(DetectorStage stage, ScanCallback callback) {}
}
