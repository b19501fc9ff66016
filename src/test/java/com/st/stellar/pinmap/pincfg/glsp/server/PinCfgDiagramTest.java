/*
 * Opens .pincfg files through an in-process diagram session and checks the graph model that the
 * server sends back. The checks cover LQFP pins placed on their sides, the BGA grid with its axes
 * and pin positions, the single error label shown when no package can be drawn, and the marking of
 * pins that validation reports. Before each test, copyData fills a fresh temporary directory with
 * the shipped data, so files a test writes or edits never reach another test. The arg and named
 * helpers read element arguments by name from the returned tree.
 */
package com.st.stellar.pinmap.pincfg.glsp.server;

import static com.st.stellar.pinmap.pincfg.glsp.server.PinCfgSession.all;
import static com.st.stellar.pinmap.pincfg.glsp.server.PinCfgSession.label;
import static com.st.stellar.pinmap.pincfg.glsp.server.PinCfgSession.ofType;
import static com.st.stellar.pinmap.pincfg.glsp.server.PinCfgSession.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.glsp.graph.GLabel;
import org.eclipse.glsp.graph.GModelElement;
import org.eclipse.glsp.graph.GModelRoot;
import org.eclipse.glsp.graph.GNode;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PinCfgDiagramTest {

	/**
	 * JUnit creates a new empty directory for each test and deletes it afterwards.
	 */
	@TempDir
	Path dir;

	@BeforeEach
	void copyData() throws Exception {
		PinCfgSession.copyData(dir);
	}

	private static GModelRoot open(final Path file) throws Exception {
		return new PinCfgSession().open(file);
	}

	/**
	 * String.valueOf turns a missing argument into the text "null", which lets a test assert that
	 * an argument is absent by comparing with "null".
	 */
	private static String arg(final GModelElement element, final String name) {
		return String.valueOf(element.getArgs().get(name));
	}

	private static GModelElement named(final List<GModelElement> nodes, final String name) {
		// orElseThrow makes a pin missing from the list fail the test with NoSuchElementException
		// rather than return null.
		return nodes.stream().filter(it -> name.equals(arg(it, "name"))).findFirst().orElseThrow();
	}

	@Test
	void drawsTheLqfpPackageWithEachPinOnItsSide() throws Exception {
		final GModelRoot root = open(dir.resolve("lqfp.pincfg"));

		assertEquals(1, ofType(root, "LQFP_package").size());
		assertTrue(ofType(root, "LQFP_legend").size() > 0);
		final List<GModelElement> pins = ofType(root, "LQFP_pin");
		// sixteen pins, four a side, the one not connected left out
		assertEquals(15, pins.size());
		// Collectors.toMap throws IllegalStateException on a repeated key, so this step also
		// checks that no two LQFP pins share a name.
		final Map<String, String> sides = pins.stream().collect(Collectors.toMap(it -> arg(it, "name"), it -> arg(it, "side")));
		// Eight sample pins, two for each of the four sides. The third argument of assertEquals
		// puts the pin name into the failure message.
		Map.of("VDD_1", "west", "PA2", "west", "VSS_5", "south", "PA4", "south", "RESET_9", "east", "PB1", "east",
				"XTAL_13", "north", "VDD_16", "north").forEach((name, side) -> assertEquals(side, sides.get(name), name));
		// a configured pin carries the name of its pin setting, its number and its direction
		final GModelElement tx = named(pins, "PA0");
		// The children are the pin's labels in order. The third label has no text, so
		// String.valueOf renders it as "null"; the direction is carried in its arguments, which
		// the next assertion reads.
		assertEquals(List.of("2", "TX", "null"), tx.getChildren().stream().map(it -> String.valueOf(((GLabel) it).getText())).toList());
		assertEquals("out_west", arg(tx.getChildren().get(2), "direction"));
		// PB3 holds the board's own setting, so its pin carries the extra "board" CSS class.
		assertTrue(named(pins, "PB3").getCssClasses().contains("board"));
	}

	@Test
	void drawsTheBgaGridWithLetteredRowsAndNumberedColumns() throws Exception {
		final GModelRoot root = open(dir.resolve("bga.pincfg"));

		assertEquals(1, ofType(root, "package").size());
		assertEquals("false", arg(ofType(root, "legend").get(0), "state"));
		final List<String> axes = ofType(root, "axis-index").stream().map(it -> ((GLabel) it.getChildren().get(0)).getText()).toList();
		// Each column number and each row letter gives two axis-index elements. They are listed in
		// the order of the depth-first walk in PinCfgSession.all.
		assertEquals(List.of("1", "1", "2", "2", "3", "3", "4", "4", "A", "A", "B", "B", "C", "C", "D", "D"), axes);
		final List<GModelElement> pins = ofType(root, "pin");
		// A 4 by 4 grid has sixteen places, and fifteen pin elements are expected.
		assertEquals(15, pins.size());
		// columns run left to right, the first row A lowest
		final GNode a1 = (GNode) named(pins, "A1");
		final GNode a4 = (GNode) named(pins, "A4");
		final GNode d1 = (GNode) named(pins, "D1");
		assertEquals(a1.getPosition().getY(), a4.getPosition().getY());
		assertTrue(a4.getPosition().getX() > a1.getPosition().getX());
		// Diagram y grows downward, so a larger y for A1 than for D1 means row A is drawn below
		// row D.
		assertTrue(a1.getPosition().getY() > d1.getPosition().getY());
		assertEquals("RESE", ((GLabel) named(pins, "C1").getChildren().get(0)).getText());
		final GModelElement sck = named(pins, "PA0");
		// A pin whose pad has a setting carries exactly one CSS class, and its first child is the
		// label of type pin-name.
		assertEquals(List.of("cPin"), sck.getCssClasses());
		assertEquals("pin-name", sck.getChildren().get(0).getType());
	}

	@Test
	void drawsAnErrorWhereNoPackageCanBeDrawn() throws Exception {
		final Path noBoard = Files.writeString(dir.resolve("noboard.pincfg"), "pins { }");
		final Path empty = Files.writeString(dir.resolve("empty.pincfg"), "");
		// Board files go under com.st.stellar.model.lib because write prepends that folder to the
		// board import it adds.
		Files.writeString(dir.resolve("com.st.stellar.model.lib/unversioned.pincfg"),
				"import \"stellar.pinmap\" board Unversioned package Stellar.BGA16 { }");
		final Path noVersion = write(dir, "noversion.pincfg", "unversioned.pincfg", "pins board Unversioned { }");
		Files.writeString(dir.resolve("com.st.stellar.model.lib/broken.pinmap"),
				"family Broken \"B\" { pad P \"P\" { } bga B { pin X : pad P } }");
		Files.writeString(dir.resolve("com.st.stellar.model.lib/broken.pincfg"),
				"import \"broken.pinmap\" board BrokenBoard version \"1\" package Broken.B { }");
		final Path broken = write(dir, "broken.pincfg", "broken.pincfg", "pins board BrokenBoard { }");

		// All four cases give the same result: the root has one child, a label of type
		// LQFP_package-name with the fixed message. The file path is added to each failure message
		// to show which case failed.
		for (Path file : List.of(noBoard, empty, noVersion, broken)) {
			final GModelRoot root = open(file);
			assertEquals(List.of("LQFP_package-name"), root.getChildren().stream().map(GModelElement::getType).toList(), file.toString());
			assertEquals("Cannot open pinmap diagram editor...", ((GLabel) root.getChildren().get(0)).getText());
		}
	}

	@Test
	void marksThePinsThatTheChecksReport() throws Exception {
		// The text breaks one rule per pin. PA0 is used twice, the name TX is used twice, UART0_TX
		// is assigned twice, and MISO on PA2 sets no register fields.
		final GModelRoot root = open(write(dir, "errors.pincfg", "bga_board.pincfg", """
				pins board BgaBoard {
					module Stellar.UART0 {
						TX : pad Stellar.PA0 function Stellar.UART0_TX out fields { Stellar.PA0.MODE = "0" Stellar.PA0.PULL = "none" }
						TX : pad Stellar.PA1 function Stellar.UART0_RX in fields { Stellar.PA1.MODE = "0" Stellar.PA1.PULL = "none" }
						TX2 : pad Stellar.PA3 function Stellar.UART0_TX out fields { Stellar.PA3.MODE = "0" }
					}
					module Stellar.SPI0 {
						SCK : pad Stellar.PA0 function Stellar.SPI0_SCK out fields { Stellar.PA0.MODE = "0" Stellar.PA0.PULL = "none" }
						MISO : pad Stellar.PA2 function Stellar.SPI0_MISO in
					}
				}"""));

		final List<GModelElement> marked = ofType(root, "pin-error");
		assertTrue(arg(named(marked, "PA0"), "error").contains("Pad 'PA0' is used by 2 pin settings"));
		assertTrue(arg(named(marked, "PA1"), "error").contains("Pin name 'TX' is used by 2 pin settings"));
		assertTrue(arg(named(marked, "PA3"), "error").contains("Function 'UART0_TX' is assigned to 2 pin settings"));
		final GModelElement miso = named(marked, "PA2");
		// Several warnings arrive in one comma-separated argument in no fixed order, so they are
		// split, sorted and joined again before the comparison.
		assertEquals("Register field 'MODE' of pad 'PA2' has no value,Register field 'PULL' of pad 'PA2' has no value",
				List.of(arg(miso, "warning").split(",")).stream().sorted().collect(Collectors.joining(",")));
		// PA2 has only warnings, so it has no error argument, and arg reads that as "null".
		assertEquals("null", arg(miso, "error"));
	}

	@Test
	void marksTheLqfpPinsOfADuplicatedName() throws Exception {
		final GModelRoot root = open(write(dir, "errors.pincfg", "lqfp_board.pincfg", """
				pins board LqfpBoard {
					module Stellar.UART0 {
						TX : pad Stellar.PA0 function Stellar.UART0_TX out fields { Stellar.PA0.MODE = "0" Stellar.PA0.PULL = "none" }
						TX : pad Stellar.PA1 function Stellar.UART0_RX in fields { Stellar.PA1.MODE = "0" Stellar.PA1.PULL = "none" }
					}
				}"""));

		final List<GModelElement> marked = ofType(root, "LQFP_pin-error");
		// On an LQFP package the two pins of the duplicated name TX are marked, in the order of
		// the tree walk.
		assertEquals(List.of("PA0", "PA1"), marked.stream().map(it -> arg(it, "name")).toList());
		assertTrue(marked.stream().allMatch(it -> arg(it, "error").equals("Pin name 'TX' is used by 2 pin settings")));
		// A marked pin is drawn as LQFP_pin-error in place of LQFP_pin, not in addition to it,
		// while the setting's label TX is still drawn.
		assertTrue(all(root).noneMatch(it -> "LQFP_pin".equals(it.getType()) && "PA0".equals(arg(it, "name"))));
		assertNotNull(label(root, "TX"));
	}
}
