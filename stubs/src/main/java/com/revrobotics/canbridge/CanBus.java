// Stand-in for the CAN bridge driver's bus: a bus opened on a USB adapter. usbDeviceId is the CAN id
// of the device whose USB port carries the bus, -1 for a plain adapter.
package com.revrobotics.canbridge;

public record CanBus(String descriptor, int usbDeviceId) {}
