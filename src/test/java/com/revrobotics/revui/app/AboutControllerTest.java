/*
 * Boots the full server context from RevuiServer and sends requests to the three about endpoints
 * through MockMvc, with no port opened. Each test checks the response body against a fixed
 * expected value.
 */
package com.revrobotics.revui.app;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import com.revrobotics.revui.server.RevuiServer;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.json.JsonCompareMode;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest(classes = RevuiServer.class)
@AutoConfigureMockMvc
class AboutControllerTest {
    @Autowired
    private MockMvc mockMvc;

    @Test
    void versionIsTheQuotedConstant() throws Exception {
        // The version is sent as a JSON string, so the expected body includes the quote
        // characters.
        mockMvc.perform(get("/v1/about/version")).andExpect(content().string("\"1.0.1\""));
    }

    @Test
    void buildTime() throws Exception {
        // The build time is a bare number compared as exact text, so this literal must change
        // whenever the served value changes.
        mockMvc.perform(get("/v1/about/build-time")).andExpect(content().string("1768259321438"));
    }

    @Test
    void supportedDevicesInOrder() throws Exception {
        // STRICT mode checks array order and rejects extra fields, so reordering the list or
        // adding a property fails the test. The first four entries are unsupported and the five
        // REV-11 devices are supported.
        mockMvc.perform(get("/v1/about/supported-devices")).andExpect(content().json("""
                [{"deviceName":"REV Control Hub","productNumber":"REV-31-1595","isSupported":false},
                 {"deviceName":"REV Driver Hub","productNumber":"REV-31-1596","isSupported":false},
                 {"deviceName":"REV Expansion Hub","productNumber":"REV-31-1153","isSupported":false},
                 {"deviceName":"Android Phones","productNumber":null,"isSupported":false},
                 {"deviceName":"REV SPARK MAX","productNumber":"REV-11-2158","isSupported":true},
                 {"deviceName":"REV SPARK Flex","productNumber":"REV-11-2159","isSupported":true},
                 {"deviceName":"REV Power Distribution Hub","productNumber":"REV-11-1850","isSupported":true},
                 {"deviceName":"REV Pneumatic Hub","productNumber":"REV-11-1852","isSupported":true},
                 {"deviceName":"REV Servo Hub","productNumber":"REV-11-1855","isSupported":true}]
                """, JsonCompareMode.STRICT));
    }
}
