/*
 * Boots the Spring application and supplies the DeviceDaemon, built with a new CanBridge,
 * DfuManager and GSUsbManager.
 */
package com.revrobotics.revui.server;

import com.revrobotics.canbridge.CanBridge;
import com.revrobotics.device.detection.DeviceDaemon;
import com.revrobotics.device.detection.dfu.DfuManager;
import com.revrobotics.device.detection.gsusb.GSUsbManager;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * Starts the REVUI backend: the REST endpoints and device detection.
 */
@SpringBootApplication(scanBasePackages = "com.revrobotics.revui")
public class RevuiServer {
    public static void main(String[] args) {
        SpringApplication.run(RevuiServer.class, args);
    }

    @Bean
    public DeviceDaemon deviceDaemon() {
        // Component scanning covers only com.revrobotics.revui, so the detection classes reach the
        // context through this bean.
        return new DeviceDaemon(new CanBridge(), new DfuManager(), new GSUsbManager());
    }
}
