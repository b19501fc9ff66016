/*
 * Plays the diagram client inside the test JVM. It builds the server from the same modules as the
 * launcher, connects itself as the client, and runs the protocol and session initialization. Every
 * action the server sends is recorded in a queue, and next takes actions from it in order. open
 * requests a diagram, and state, setting and pad read the live model of the session. The static
 * helpers copy the shipped data, write test configurations, and walk the returned diagram tree.
 */
package com.st.stellar.pinmap.pincfg.glsp.server;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.st.stellar.pinmap.PinCfgStandaloneSetup;
import com.st.stellar.pinmap.helpers.PinCfgHelper;
import com.st.stellar.pinmap.pinCfg.PinSetting;
import com.st.stellar.pinmap.pincfg.glsp.server.model.PinCfgModelState;
import com.st.stellar.pinmap.pinmapDsl.ConfigurablePin;
import com.st.stellar.pinmap.pinmapDsl.Configuration;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.eclipse.glsp.graph.GLabel;
import org.eclipse.glsp.graph.GModelElement;
import org.eclipse.glsp.graph.GModelRoot;
import org.eclipse.glsp.server.actions.Action;
import org.eclipse.glsp.server.actions.ActionMessage;
import org.eclipse.glsp.server.di.ServerModule;
import org.eclipse.glsp.server.features.core.model.ComputedBoundsAction;
import org.eclipse.glsp.server.features.core.model.RequestBoundsAction;
import org.eclipse.glsp.server.features.core.model.RequestModelAction;
import org.eclipse.glsp.server.features.core.model.SetModelAction;
import org.eclipse.glsp.server.features.core.model.UpdateModelAction;
import org.eclipse.glsp.server.protocol.GLSPClient;
import org.eclipse.glsp.server.protocol.GLSPServer;
import org.eclipse.glsp.server.protocol.InitializeClientSessionParameters;
import org.eclipse.glsp.server.protocol.InitializeParameters;
import org.eclipse.glsp.server.session.ClientSession;
import org.eclipse.glsp.server.session.ClientSessionManager;

/**
 * A client session of the server in this JVM: the client records what the server sends and answers
 * requestBounds as the diagram editor does.
 */
class PinCfgSession implements GLSPClient {

	static {
		// Runs once when the class loads, so the languages are registered before any session
		// parses a file.
		PinCfgStandaloneSetup.doSetup();
	}

	/**
	 * The action kinds declared as handled by this client when the session is initialized.
	 */
	private static final List<String> CLIENT_KINDS = List.of(RequestBoundsAction.KIND, SetModelAction.KIND,
			UpdateModelAction.KIND, "setPopupModel", "setTypeHints", "setDirtyState", "setContextActions");

	/**
	 * Filled by process on the server's threads and emptied by next on the test thread.
	 * LinkedBlockingQueue is safe to use from both.
	 */
	private final BlockingQueue<Action> received = new LinkedBlockingQueue<>();
	private final GLSPServer server;
	final ClientSession session;

	PinCfgSession() throws Exception {
		final Injector injector = Guice.createInjector(new ServerModule().configureDiagramModule(new PinCfgDiagramModule()));
		server = injector.getInstance(GLSPServer.class);
		server.connect(this);
		final InitializeParameters init = new InitializeParameters();
		init.setApplicationId("test");
		init.setProtocolVersion("1.0.0");
		// Each get waits for its step to finish. The client session must exist before getSession
		// can find it under the id "client".
		server.initialize(init).get();
		server.initializeClientSession(new InitializeClientSessionParameters("client", "pincfg-diagram", CLIENT_KINDS)).get();
		session = injector.getInstance(ClientSessionManager.class).getSession("client").orElseThrow();
	}

	@Override
	public void process(final ActionMessage message) {
		// Answering a bounds request at once, with no bounds and the same revision, lets the
		// server go on and send the model as if an editor had laid it out.
		if (message.getAction() instanceof RequestBoundsAction request) {
			send(new ComputedBoundsAction(List.of(), List.of(), List.of(), request.getNewRoot().getRevision()));
		}
		// Every action is recorded, including the bounds request that was just answered.
		received.add(message.getAction());
	}

	void send(final Action action) {
		server.process(new ActionMessage("client", action));
	}

	/**
	 * The next action of that type the server sends, those before it dropped.
	 */
	<A extends Action> A next(final Class<A> type) throws InterruptedException {
		while (true) {
			// Each wait lasts at most 20 seconds, so an action that never comes fails the test
			// with AssertionError instead of hanging it.
			final Action action = received.poll(20, TimeUnit.SECONDS);
			if (action == null) {
				throw new AssertionError("no " + type.getSimpleName() + " received");
			}
			if (type.isInstance(action)) {
				return type.cast(action);
			}
		}
	}

	GModelRoot open(final Path file) throws InterruptedException {
		send(new RequestModelAction(Map.of("sourceUri", file.toString(), "diagramType", "pincfg-diagram")));
		return next(SetModelAction.class).getNewRoot();
	}

	PinCfgModelState state() {
		// The model state lives in the session's own injector, so every PinCfgSession has its own
		// model.
		return session.getInjector().getInstance(PinCfgModelState.class);
	}

	/**
	 * Dispatches on the session as the editor host does with operations carrying model objects.
	 */
	void dispatch(final Action action) throws Exception {
		// Goes straight to the session's dispatcher instead of through server.process. A failing
		// action therefore surfaces from get as an ExecutionException, and the wait is limited to
		// 20 seconds.
		session.getActionDispatcher().dispatch(action).get(20, TimeUnit.SECONDS);
	}

	/**
	 * A copy of the shipped pin map, boards and configurations.
	 */
	static Path copyData(final Path dir) throws IOException {
		// A relative path, resolved against the working directory.
		final Path data = Paths.get("data");
		try (Stream<Path> files = Files.walk(data)) {
			for (Path file : files.toList()) {
				// Mirrors the tree, so data/a/b.pincfg becomes dir/a/b.pincfg. Files.walk lists a
				// directory before its contents, so each folder exists before its files are copied
				// into it.
				final Path copy = dir.resolve(data.relativize(file).toString());
				if (Files.isDirectory(file)) {
					Files.createDirectories(copy);
				} else {
					Files.copy(file, copy);
				}
			}
		}
		return dir;
	}

	/**
	 * The pin setting of that name, in the configuration or its board.
	 */
	PinSetting setting(final String name) {
		// Looks in the configuration's own modules and in those of its included board. It returns
		// the first match by name, or null so that tests can assert that a setting is gone.
		return PinCfgHelper.getAllPinSettings(state().getPinConfiguration()).stream()
				.filter(it -> it.getName().equals(name)).findFirst().orElse(null);
	}

	/**
	 * The pad of that name on the board's package.
	 */
	Configuration pad(final String name) {
		// Finds the pad through the ConfigurablePin entries of the package's pins. A name that no
		// pin references fails with NoSuchElementException.
		return PinCfgHelper.instance.getPack(state().getPinConfiguration()).getPins().stream()
				.flatMap(pin -> pin.getPinConfigurations().stream())
				.filter(cfg -> cfg instanceof ConfigurablePin cp && cp.getRef().getName().equals(name))
				.map(cfg -> ((ConfigurablePin) cfg).getRef()).findFirst().orElseThrow();
	}

	static GLabel label(final GModelElement root, final String text) {
		// Returns the first label in depth-first order whose text equals text, or null when there
		// is none.
		return all(root).filter(it -> it instanceof GLabel label && text.equals(label.getText()))
				.map(GLabel.class::cast).findFirst().orElse(null);
	}

	/**
	 * Writes a configuration beside the shipped ones, importing the pin map and the board file.
	 */
	static Path write(final Path dir, final String name, final String board, final String text) throws IOException {
		// Both imports point into com.st.stellar.model.lib, which copyData has filled, and the
		// board name is joined to that folder.
		return Files.writeString(dir.resolve(name), "import \"com.st.stellar.model.lib/stellar.pinmap\"\n"
				+ "import \"com.st.stellar.model.lib/" + board + "\"\n" + text);
	}

	static Stream<GModelElement> all(final GModelElement root) {
		// Pre-order walk: each element comes before its children, and the children keep their
		// order.
		return Stream.concat(Stream.of(root), root.getChildren().stream().flatMap(PinCfgSession::all));
	}

	static List<GModelElement> ofType(final GModelElement root, final String type) {
		return all(root).filter(it -> type.equals(it.getType())).toList();
	}
}
