package com.revrobotics.device.detection.gsusb;

import com.revrobotics.device.detection.dfu.DfuManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the gs_usb CAN adapters (VID:PID 1D50:606F) on USB.
 */
public class GSUsbManager {
  public List<GsUsbDevice> listGsUsbDevices() {
    List<GsUsbDevice> devices = new ArrayList<>();
    DfuManager.forEachUsbDevice((device, descriptor) -> {
      // Both ids are below 0x8000, so the signed shorts compare equal to these ints without a
      // mask.
      if (descriptor.idVendor() == 0x1D50 && descriptor.idProduct() == 0x606F) {
        String serial = DfuManager.readSerial(device, descriptor);
        // An adapter whose serial can't be read is left out, since the serial is its descriptor.
        if (serial != null) {
          devices.add(new GsUsbDevice(serial));
        }
      }
    });
    return devices;
  }

  /**
   * A gs_usb adapter; its descriptor is its serial-number string.
   */
  public record GsUsbDevice(String descriptor) {}
}
