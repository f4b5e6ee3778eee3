package com.weldanix.auth;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Build-time policy embedded in the jar. Missing or unreadable policy data
 * falls back to requiring authentication without developer bypasses.
 */
public record BuildPolicy(boolean authenticationRequired, boolean developerBypassAllowed) {
    public static BuildPolicy load() {
        Properties properties = new Properties();
        try (InputStream input = BuildPolicy.class.getResourceAsStream("/build-policy.properties")) {
            if (input == null) {
                return new BuildPolicy(true, false);
            }
            properties.load(input);
        } catch (IOException exception) {
            return new BuildPolicy(true, false);
        }
        // Absent keys fall back to authentication required and no bypass. Any value other than
        // "true", ignoring case, reads as false.
        return new BuildPolicy(
                Boolean.parseBoolean(properties.getProperty("authentication.required", "true")),
                Boolean.parseBoolean(properties.getProperty("developer.bypass.allowed", "false"))
        );
    }
}
