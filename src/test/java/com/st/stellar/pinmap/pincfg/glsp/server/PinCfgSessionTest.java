/*
 * Tests drive a pin configuration diagram session through a client helper, always in the same way:
 * open a data file copied into a temporary folder, send or dispatch actions, and read the next
 * reply of an expected type. They cover the pad popup, the legend state kept across sessions, a
 * new model after a change on disk, the empty context menu, and direct calls to the model state,
 * popup factory and LQFP generator. The last test also checks that a save after a reload writes to
 * the reloaded file.
 */
package com.st.stellar.pinmap.pincfg.glsp.server;

import static com.st.stellar.pinmap.pincfg.glsp.server.PinCfgSession.ofType;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.st.stellar.pinmap.helpers.PinCfgHelper;
import com.st.stellar.pinmap.pinCfg.PinSetting;
import com.st.stellar.pinmap.pincfg.glsp.server.model.GeneratePinSettingsLQFP;
import com.st.stellar.pinmap.pincfg.glsp.server.model.PinCfgModelState;
import com.st.stellar.pinmap.pincfg.glsp.server.model.PinCfgSourceModelStorage;
import com.st.stellar.pinmap.pincfg.glsp.server.operations.PopupStateChangeOperation;
import com.st.stellar.pinmap.pincfg.glsp.server.operations.RenamePinOperation;
import com.st.stellar.pinmap.pincfg.glsp.server.operations.StoreLegendStateAction;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.glsp.graph.GModelElement;
import org.eclipse.glsp.graph.GModelRoot;
import org.eclipse.glsp.graph.GPreRenderedElement;
import org.eclipse.glsp.graph.util.GraphUtil;
import org.eclipse.glsp.server.actions.SaveModelAction;
import org.eclipse.glsp.server.actions.SetDirtyStateAction;
import org.eclipse.glsp.server.features.contextactions.RequestContextActions;
import org.eclipse.glsp.server.features.contextactions.SetContextActions;
import org.eclipse.glsp.server.features.core.model.SetModelAction;
import org.eclipse.glsp.server.features.core.model.UpdateModelAction;
import org.eclipse.glsp.server.features.popup.RequestPopupModelAction;
import org.eclipse.glsp.server.features.popup.SetPopupModelAction;
import org.eclipse.glsp.server.types.EditorContext;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PinCfgSessionTest {

	/**
	 * A fresh folder for each test, so a test that rewrites a file never changes the shipped data
	 * or another test's copy.
	 */
	@TempDir
	Path dir;

	@BeforeEach
	void copyData() throws Exception {
		PinCfgSession.copyData(dir);
	}

	/**
	 * The popup request names the pad by the id the index gives its model object, so the pad is
	 * indexed first; the HTML of the popup body is read from the root's second child.
	 */
	private static String popup(final PinCfgSession client, final String padName) throws Exception {
		final String id = client.state().getIndex().indexEObject(client.pad(padName));
		client.send(new RequestPopupModelAction(id, GraphUtil.bounds(0, 0, 10, 10)));
		final GModelRoot popup = client.next(SetPopupModelAction.class).getNewRoot();
		return ((GPreRenderedElement) popup.getChildren().get(1)).getCode();
	}

	@Test
	void showsThePadFunctionsInAPopupUnlessOneIsOpen() throws Exception {
		final PinCfgSession client = new PinCfgSession();
		client.open(dir.resolve("bga.pincfg"));

		// A configured pad shows its module and function in bold, and the other functions it
		// offers in italics, as checked on the next line.
		final String configured = popup(client, "PA0");
		assertTrue(configured.contains("<b>SPI0</b>") && configured.contains("(out) <b>SPI0_SCK</b>"), configured);
		assertTrue(configured.contains("<em>UART0</em><br/>&#160;&#160;&#160;(out) UART0_TX"), configured);
		final String free = popup(client, "PA3");
		assertTrue(free.startsWith("<div class=\"sprotty-popup-body\"><b>B2: Port A 3</b>") && free.contains("GPIO3"), free);
		assertFalse(free.contains("<b>UART0</b>"), free);

		// The PA1 request is sent while a popup is marked open and its reply is never read; the
		// later read still has to return PA2's popup.
		client.dispatch(new PopupStateChangeOperation(true));
		client.send(new RequestPopupModelAction(client.state().getIndex().indexEObject(client.pad("PA1")), GraphUtil.bounds(0, 0, 1, 1)));
		client.dispatch(new PopupStateChangeOperation(false));
		assertTrue(popup(client, "PA2").contains("Port A 2"));
	}

	@Test
	void storesTheLegendStateForTheNextBgaModel() throws Exception {
		final Path bga = dir.resolve("bga.pincfg");
		final PinCfgSession client = new PinCfgSession();
		client.open(bga);

		// An empty state is still answered with a model update.
		client.send(new StoreLegendStateAction(""));
		assertNotNull(client.next(UpdateModelAction.class));
		client.dispatch(new StoreLegendStateAction("expanded"));

		// A second session on the same file sees the state that the first stored, so the state
		// outlives the session that set it.
		final GModelRoot reopened = new PinCfgSession().open(bga);
		assertEquals("expanded", ofType(reopened, "legend").get(0).getArgs().get("state"));
	}

	@Test
	void sendsTheModelAgainWhenTheFileChangesOnDisk() throws Exception {
		final Path lqfp = dir.resolve("lqfp.pincfg");
		final PinCfgSession client = new PinCfgSession();
		client.open(lqfp);

		// Only the file on disk changes; nothing is sent, yet a new model with the renamed label
		// has to arrive.
		Files.writeString(lqfp, Files.readString(lqfp).replace("TX :", "CONSOLE :"));
		assertNotNull(PinCfgSession.label(client.next(SetModelAction.class).getNewRoot(), "CONSOLE"));
	}

	@Test
	void answersTheContextMenuWithoutItems() throws Exception {
		final PinCfgSession client = new PinCfgSession();
		client.open(dir.resolve("lqfp.pincfg"));

		client.send(new RequestContextActions("context-menu", new EditorContext()));
		assertTrue(client.next(SetContextActions.class).getActions().isEmpty());
	}

	@Test
	void answersTheHostsCalls() throws Exception {
		// a folder whose name holds a space, as a file path has it and a URI does not
		final Path lqfp = PinCfgSession.copyData(dir.resolve("my configs")).resolve("lqfp.pincfg");
		final PinCfgSession client = new PinCfgSession();
		client.open(lqfp);
		final PinCfgModelState state = client.state();
		final PinSetting tx = client.setting("TX");

		// The pin's graph element is found both from the setting and from its pad, and it must be
		// the same element.
		final GModelElement pin = state.getPinElement(tx).orElseThrow();
		assertEquals("PA0", pin.getArgs().get("name"));
		assertEquals(pin, state.getModelElement(tx.getPad()).orElseThrow());
		final PinCfgPopupModelFactory popups = client.session.getInjector().getInstance(PinCfgPopupModelFactory.class);
		assertEquals("Pad: PA0<br/>Pin: PA0<br/>Direction: out", popups.generateTitle(tx));
		assertEquals("PinSetting: TX", popups.generateBody(tx));
		final GeneratePinSettingsLQFP generator = new GeneratePinSettingsLQFP();
		assertTrue(generator.getTooltip(PinCfgHelper.getPinForConfiguration(tx))
				.startsWith(" onmousemove=\"showTooltip(evt, '<b>PA0_2: Port A 0</b><br/><pre>   UART0_TX<br/>"));
		assertEquals("errors:\nwarnings:\n", generator.generateReport().toString());

		Files.writeString(lqfp, Files.readString(lqfp).replace("TX :", "CONSOLE :"));
		// Reading this model reply here means the later reads do not pick it up.
		client.next(SetModelAction.class);
		client.session.getInjector().getInstance(PinCfgSourceModelStorage.class).reloadSourceModel();
		assertNotNull(client.setting("CONSOLE"));
		// the reloaded file is the one that a save writes
		client.dispatch(new RenamePinOperation(client.state().getPinConfiguration(), client.setting("CONSOLE"), "DEBUG"));
		client.next(UpdateModelAction.class);
		client.send(new SaveModelAction());
		// Dirty-state replies are read until one reports a clean model, which shows the save has
		// gone through.
		while (client.next(SetDirtyStateAction.class).isDirty()) {
			// the one of the rename
		}
		assertTrue(Files.readString(lqfp).contains("DEBUG : pad Stellar.PA0"), Files.readString(lqfp));
	}
}
