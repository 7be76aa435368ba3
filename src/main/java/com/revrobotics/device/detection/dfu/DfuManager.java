package com.revrobotics.device.detection.dfu;

import org.usb4java.ConfigDescriptor;
import org.usb4java.Context;
import org.usb4java.Device;
import org.usb4java.DeviceDescriptor;
import org.usb4java.DeviceHandle;
import org.usb4java.DeviceList;
import org.usb4java.Interface;
import org.usb4java.InterfaceDescriptor;
import org.usb4java.LibUsb;
import org.usb4java.LibUsbException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

/**
 * Lists the USB devices in DFU mode.
 */
public class DfuManager {
  /**
   * Returns one DfuDevice for each alternate setting of each DFU interface (class 0xFE, subclass
   * 0x01) of each USB device. A device that can't be opened to read its serial number is left out.
   */
  public List<DfuDevice> listDevices() {
    List<DfuDevice> devices = new ArrayList<>();
    forEachUsbDevice((device, descriptor) -> {
      List<Integer> alts = new ArrayList<>();
      for (byte i = 0; i < descriptor.bNumConfigurations(); i++) {
        ConfigDescriptor config = new ConfigDescriptor();
        // A configuration that can't be read is skipped; the remaining ones are still searched.
        if (LibUsb.getConfigDescriptor(device, i, config) != LibUsb.SUCCESS) {
          continue;
        }
        for (Interface usbInterface : config.iface()) {
          for (InterfaceDescriptor setting : usbInterface.altsetting()) {
            // The cast is needed because the class field is a signed byte: 0xFE reads as -2 and
            // would never equal the int 254.
            if (setting.bInterfaceClass() == (byte) 0xFE && setting.bInterfaceSubClass() == 0x01) {
              // Masked so alternate settings above 127 stay positive, e.g. byte -1 gives 255.
              alts.add(setting.bAlternateSetting() & 0xFF);
            }
          }
        }
        LibUsb.freeConfigDescriptor(config);
      }
      // Only devices with a DFU interface are opened, so other USB devices are never touched.
      String serial = alts.isEmpty() ? null : readSerial(device, descriptor);
      if (serial != null) {
        // The masks undo sign extension of the 16-bit fields, e.g. a vendor id of 0x8000 stays
        // 32768 rather than -32768.
        alts.forEach(alt -> devices.add(
            new DfuDevice(descriptor.idVendor() & 0xFFFF, descriptor.idProduct() & 0xFFFF, alt, serial)));
      }
    });
    return devices;
  }

  /**
   * Calls the action for each USB device that libusb lists; for none when libusb can't list.
   */
  public static void forEachUsbDevice(BiConsumer<Device, DeviceDescriptor> action) {
    Context context = new Context();
    try {
      if (LibUsb.init(context) != LibUsb.SUCCESS) {
        return;
      }
    } catch (LinkageError | RuntimeException e) {
      // No libusb for this platform
      return;
    }
    DeviceList list = new DeviceList();
    try {
      if (LibUsb.getDeviceList(context, list) < 0) {
        return;
      }
      try {
        for (Device device : list) {
          DeviceDescriptor descriptor = new DeviceDescriptor();
          if (LibUsb.getDeviceDescriptor(device, descriptor) == LibUsb.SUCCESS) {
            // The device and descriptor are valid only inside the action, because the list and its
            // device references are freed right after.
            action.accept(device, descriptor);
          }
        }
      } finally {
        // True also drops the list's reference to each device. The list is freed before the
        // context is exited.
        LibUsb.freeDeviceList(list, true);
      }
    } finally {
      LibUsb.exit(context);
    }
  }

  /**
   * Returns the device's serial-number string, or null when the device can't be opened to read it.
   */
  public static String readSerial(Device device, DeviceDescriptor descriptor) {
    DeviceHandle handle = new DeviceHandle();
    if (LibUsb.open(device, handle) != LibUsb.SUCCESS) {
      return null;
    }
    try {
      return LibUsb.getStringDescriptor(handle, descriptor.iSerialNumber());
    } catch (LibUsbException e) {
      return null;
    } finally {
      // The handle is closed on every path, including a failed string read.
      LibUsb.close(handle);
    }
  }
}
