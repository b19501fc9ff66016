/*
 * Checks the language's validator on pin configuration files, turning each issue into a sorted
 * "SEVERITY line message" string. The shipped files must produce no issues. A file built around a
 * small snippet must get one mark for each duplicated function, pin name or pad, plus a warning
 * for a missing register field.
 */
package com.st.stellar.pinmap.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.st.stellar.pinmap.PinCfgStandaloneSetup;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.xtext.resource.XtextResource;
import org.eclipse.xtext.resource.XtextResourceSet;
import org.eclipse.xtext.util.CancelIndicator;
import org.eclipse.xtext.validation.CheckMode;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The checks as the language runs them on a pin configuration file.
 */
class PinCfgValidatorTest {

	@TempDir
	Path dir;

	/**
	 * The language is registered once for the class, so that an XtextResourceSet can load .pincfg
	 * files.
	 */
	@BeforeAll
	static void setup() {
		PinCfgStandaloneSetup.doSetup();
	}

	/**
	 * Sorting makes the comparison independent of the validator's order, so an issue reads, for
	 * example, "ERROR 5 ...".
	 */
	private static List<String> validate(final Path file) {
		final Resource resource = new XtextResourceSet().getResource(URI.createFileURI(file.toAbsolutePath().toString()), true);
		return ((XtextResource) resource).getResourceServiceProvider().getResourceValidator()
				.validate(resource, CheckMode.ALL, CancelIndicator.NullImpl).stream()
				.map(issue -> issue.getSeverity() + " " + issue.getLineNumber() + " " + issue.getMessage()).sorted().toList();
	}

	private Path write(final String text) throws IOException {
		// The library is resolved against the working directory, and its file URI ends in a slash,
		// so the file names are appended directly.
		final Path lib = Paths.get("data/com.st.stellar.model.lib").toAbsolutePath();
		return Files.writeString(dir.resolve("checked.pincfg"), "import \"" + lib.toUri() + "stellar.pinmap\"\nimport \"" + lib.toUri()
				+ "lqfp_board.pincfg\"\npins board LqfpBoard {\n" + text + "}\n");
	}

	@Test
	void staysQuietOnTheShippedFiles() {
		// These paths are relative to the working directory, like the library folder in write.
		for (String file : List.of("lqfp.pincfg", "bga.pincfg", "com.st.stellar.model.lib/lqfp_board.pincfg")) {
			assertEquals(List.of(), validate(Paths.get("data", file)), file);
		}
	}

	@Test
	void marksEachFaultOnTheFilesOwnPinSettings() throws IOException {
		final Path file = write("""
				module Stellar.UART0 {
					TX : pad Stellar.PA0 function Stellar.UART0_TX out fields { Stellar.PA0.MODE = "0" Stellar.PA0.PULL = "none" }
					TX : pad Stellar.PA1 function Stellar.UART0_TX in fields { Stellar.PA1.MODE = "0" }
				}
				module Stellar.GPIO {
					BUTTON : pad Stellar.PB3 function Stellar.GPIO2 in fields { Stellar.PB3.MODE = "0" Stellar.PB3.PULL = "up" }
				}
				""");

		assertEquals(List.of(
				"ERROR 5 Function 'UART0_TX' is assigned to 2 pin settings",
				"ERROR 5 Pin name 'TX' is used by 2 pin settings",
				"ERROR 6 Function 'UART0_TX' is assigned to 2 pin settings",
				"ERROR 6 Pin name 'TX' is used by 2 pin settings",
				// the board's LED on PB3 is in another file: only this file's pin is marked
				"ERROR 9 Pad 'PB3' is used by 2 pin settings",
				"WARNING 6 Register field 'PULL' of pad 'PA1' has no value"), validate(file));
	}
}
