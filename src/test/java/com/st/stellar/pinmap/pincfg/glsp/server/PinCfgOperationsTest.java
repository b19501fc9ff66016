/*
 * Exercises the edit operations of the diagram server on a fresh copy of lqfp.pincfg in each test.
 * Each test dispatches or sends an operation and waits for the UpdateModelAction that follows the
 * change. It then checks the live PinConfiguration in the session's model state, and usually the
 * new diagram root as well. The tests cover assigning and clearing a pad's function, with their
 * effects on modules and other pin settings, plus renaming, label editing, undo and redo, and
 * saving.
 */
package com.st.stellar.pinmap.pincfg.glsp.server;

import static com.st.stellar.pinmap.pincfg.glsp.server.PinCfgSession.label;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.st.stellar.pinmap.pinCfg.Module;
import com.st.stellar.pinmap.pinCfg.PinConfiguration;
import com.st.stellar.pinmap.pinCfg.PinSetting;
import com.st.stellar.pinmap.pincfg.glsp.server.operations.AssignPinFunctionOperation;
import com.st.stellar.pinmap.pincfg.glsp.server.operations.RenamePinOperation;
import com.st.stellar.pinmap.pinmapDsl.Configuration;
import com.st.stellar.pinmap.pinmapDsl.Direction;
import com.st.stellar.pinmap.pinmapDsl.FunctionRef;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.eclipse.glsp.graph.GModelRoot;
import org.eclipse.glsp.server.actions.SaveModelAction;
import org.eclipse.glsp.server.actions.SetDirtyStateAction;
import org.eclipse.glsp.server.features.core.model.UpdateModelAction;
import org.eclipse.glsp.server.features.directediting.ApplyLabelEditOperation;
import org.eclipse.glsp.server.features.undoredo.RedoAction;
import org.eclipse.glsp.server.features.undoredo.UndoAction;
import org.eclipse.glsp.server.types.GLSPServerException;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The operations on the shipped LQFP configuration: UART0 { TX on PA0, RX on PA1 }, SPI0 { SCK on
 * PA4 }, and the board's GPIO { LED on PB3 }.
 */
class PinCfgOperationsTest {

	@TempDir
	Path dir;

	/**
	 * Both fields are set again before each test. pc is the model object that the operations edit
	 * in place, so modules and module read the changes without reloading.
	 */
	PinCfgSession client;
	PinConfiguration pc;

	@BeforeEach
	void open() throws Exception {
		PinCfgSession.copyData(dir);
		client = new PinCfgSession();
		client.open(dir.resolve("lqfp.pincfg"));
		pc = client.state().getPinConfiguration();
	}

	/**
	 * A null function clears the pad, and then the reference and the direction are both null. A
	 * function is looked up by name among the pad's own functions, and a name the pad lacks fails
	 * the test through orElseThrow.
	 */
	private GModelRoot assign(final String padName, final String function, final String pinName) throws Exception {
		final Configuration pad = client.pad(padName);
		final FunctionRef ref = function == null ? null
				: pad.getFunctions().stream().filter(it -> it.getName().getName().equals(function)).findFirst().orElseThrow();
		// The operation carries model objects, so it goes through the session's dispatcher, not
		// the client protocol. Waiting for UpdateModelAction makes sure the edit has been applied
		// before the checks run.
		client.dispatch(new AssignPinFunctionOperation(pc, pad, ref, ref == null ? null : ref.getDirection(), pinName));
		return client.next(UpdateModelAction.class).getNewRoot();
	}

	private List<String> modules() {
		return pc.getPinSetting().getModules().stream().map(it -> it.getName().getName()).toList();
	}

	private Module module(final String name) {
		return pc.getPinSetting().getModules().stream().filter(it -> it.getName().getName().equals(name)).findFirst().orElseThrow();
	}

	@Test
	void assignsAFunctionInANewModuleWithTheDefaultRegisters() throws Exception {
		// PA2 has no setting yet. GPIO2 creates a GPIO module, appended after UART0 and SPI0, and
		// the new setting gets the pad's default register values MODE=0 and PULL=up, with
		// direction INPUT_OUTPUT.
		final GModelRoot root = assign("PA2", "GPIO2", "G2");

		assertEquals(List.of("UART0", "SPI0", "GPIO"), modules());
		final PinSetting g2 = client.setting("G2");
		assertEquals("PA2", g2.getPad().getName());
		assertEquals("GPIO2", g2.getConfig().getAlt().getName());
		assertEquals(com.st.stellar.pinmap.pinCfg.Direction.INPUT_OUTPUT, g2.getConfig().getDirection());
		assertEquals(List.of("MODE=0", "PULL=up"),
				g2.getIoFields().getReg().stream().map(it -> it.getAttr().getName() + "=" + it.getValue()).toList());
		assertNotNull(label(root, "G2"));
	}

	@Test
	void movesThePadOutOfItsModuleAndDropsTheModuleLeftEmpty() throws Exception {
		// SCK was the only setting of SPI0, so moving PA4 to GPIO0 leaves SPI0 empty, and the
		// module is removed.
		assign("PA4", "GPIO0", "G0");

		assertEquals(List.of("UART0", "GPIO"), modules());
		assertNull(client.setting("SCK"));
		assertEquals("PA4", client.setting("G0").getPad().getName());
	}

	@Test
	void movesAFunctionAlreadyUsedToTheNewPad() throws Exception {
		// UART0_TX was on PA0 as TX. Assigning it to PA3 removes TX and appends TX2 after RX.
		assign("PA3", "UART0_TX", "TX2");

		assertNull(client.setting("TX"));
		assertEquals(List.of("RX", "TX2"), module("UART0").getPins().stream().map(PinSetting::getName).toList());
		assertEquals("PA3", client.setting("TX2").getPad().getName());
	}

	@Test
	void givesThePadOfAnotherPinOfTheModuleTheFunctionUsedThere() throws Exception {
		// PA1 held RX. Giving it UART0_TX under the name TX removes both the old TX on PA0 and RX,
		// which leaves one setting in UART0.
		assign("PA1", "UART0_TX", "TX");

		assertEquals(List.of("TX"), module("UART0").getPins().stream().map(PinSetting::getName).toList());
		assertEquals("PA1", client.setting("TX").getPad().getName());
		assertEquals("UART0_TX", client.setting("TX").getConfig().getAlt().getName());
	}

	@Test
	void clearsAPadWithoutFunctionAndThenItsEmptyModule() throws Exception {
		// Clearing PA1 removes RX but keeps UART0, which still holds TX; clearing PA0 next removes
		// TX and then the empty UART0.
		GModelRoot root = assign("PA1", null, null);
		assertNull(client.setting("RX"));
		assertNull(label(root, "RX"));
		assertEquals(List.of("UART0", "SPI0"), modules());

		assign("PA0", null, null);
		assertEquals(List.of("SPI0"), modules());
	}

	@Test
	void undoesAndRedoesAnOperation() throws Exception {
		assign("PA4", "GPIO0", "G0");

		// Undo restores both the SCK setting and the SPI0 module. Redo applies the move again, and
		// each step sends a fresh UpdateModelAction.
		client.send(new UndoAction());
		assertNotNull(label(client.next(UpdateModelAction.class).getNewRoot(), "SCK"));
		assertEquals(List.of("UART0", "SPI0"), modules());

		client.send(new RedoAction());
		assertNotNull(label(client.next(UpdateModelAction.class).getNewRoot(), "G0"));
		assertNull(client.setting("SCK"));
	}

	@Test
	void renamesAPinSetting() throws Exception {
		client.dispatch(new RenamePinOperation(pc, client.setting("TX"), "DEBUG_TX"));

		assertNotNull(label(client.next(UpdateModelAction.class).getNewRoot(), "DEBUG_TX"));
		assertEquals("PA0", client.setting("DEBUG_TX").getPad().getName());
	}

	@Test
	void renamesThePinSettingOfAnEditedPinNameLabel() throws Exception {
		// This edit goes through send, the client protocol path, so the server finds the pin
		// setting from the label id alone.
		final String labelId = label(client.state().getRoot(), "RX").getId();
		client.send(new ApplyLabelEditOperation(labelId, "CONSOLE_RX"));

		assertNotNull(label(client.next(UpdateModelAction.class).getNewRoot(), "CONSOLE_RX"));
		assertEquals("PA1", client.setting("CONSOLE_RX").getPad().getName());

		// a power pin has no pin setting to rename
		client.dispatch(new ApplyLabelEditOperation(label(client.state().getRoot(), "VDD").getId(), "POWER"));
		assertNull(client.setting("POWER"));

		// a BGA pin shows its pad's name
		final PinCfgSession bga = new PinCfgSession();
		// A second, separate session on the BGA file. The label of the PA0 pin shows the pad's
		// name, and editing it renames the pin setting on that pad.
		bga.send(new ApplyLabelEditOperation(label(bga.open(dir.resolve("bga.pincfg")), "PA0").getId(), "CLOCK"));
		bga.next(UpdateModelAction.class);
		assertEquals("PA0", bga.setting("CLOCK").getPad().getName());
	}

	@Test
	void refusesALabelEditOfAnUnknownLabel() {
		// dispatch waits on a Future, so the server's GLSPServerException arrives wrapped as the
		// cause of an ExecutionException.
		final ExecutionException error = assertThrows(ExecutionException.class,
				() -> client.dispatch(new ApplyLabelEditOperation("nothing", "X")));
		assertInstanceOf(GLSPServerException.class, error.getCause());
	}

	@Test
	void savesTheConfigurationAndLeavesTheLibraryAlone() throws Exception {
		final Path board = dir.resolve("com.st.stellar.model.lib/lqfp_board.pincfg");
		// The board file is read before the edit so the test can check later that saving left it
		// byte for byte the same.
		final byte[] boardBefore = Files.readAllBytes(board);
		assign("PA2", "GPIO2", "G2");

		client.send(new SaveModelAction());
		// The assignment itself sends a dirty state of true. The loop skips messages until the
		// first false one, which follows the save.
		while (client.next(SetDirtyStateAction.class).isDirty()) {
			// the one of the assignment
		}

		final String saved = Files.readString(dir.resolve("lqfp.pincfg"));
		assertTrue(saved.contains("G2 : pad Stellar.PA2 function Stellar.GPIO2 inout"), saved);
		assertArrayEquals(boardBefore, Files.readAllBytes(board));
		// A new session reads the saved file from disk, which shows that the G2 setting survives a
		// reload.
		final PinCfgSession reopened = new PinCfgSession();
		assertNotNull(label(reopened.open(dir.resolve("lqfp.pincfg")), "G2"));
	}
}
