package com.revrobotics.device.detection.dfu;

/**
 * One alternate setting of a USB DFU interface.
 */
public record DfuDevice(int vid, int pid, int alt, String serial) {}
