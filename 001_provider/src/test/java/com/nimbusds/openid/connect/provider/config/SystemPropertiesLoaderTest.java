/*
 * Writes a temporary properties file and points systemPropertiesFile at it. It then runs the
 * listener's start-up with a null event and expects the file's key to appear as a system property.
 */
package com.nimbusds.openid.connect.provider.config;


import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;


/**
 * The system properties listener loads the file named by the legacy
 * {@code systemPropertiesFile} through the URL-based source.
 */
public class SystemPropertiesLoaderTest {


	@Test
	public void loadsSystemPropertiesFile(@TempDir final Path dir) throws Exception {

		Path file = dir.resolve("extra.properties");
		Files.writeString(file, "test.systemPropertiesLoader.key = 33\n");
		System.setProperty("systemPropertiesFile", file.toString());
		try {
			// Passing null for the event means the loading path must work without a servlet
			// context.
			new SystemPropertiesLoader().contextInitialized(null);
			assertEquals("33", System.getProperty("test.systemPropertiesLoader.key"));
		} finally {
			// System properties are JVM-wide, so all three are removed to keep other tests in the
			// same JVM unaffected. systemPropertiesURL is cleared too in case the listener set it.
			System.clearProperty("systemPropertiesFile");
			System.clearProperty("systemPropertiesURL");
			System.clearProperty("test.systemPropertiesLoader.key");
		}
	}
}
