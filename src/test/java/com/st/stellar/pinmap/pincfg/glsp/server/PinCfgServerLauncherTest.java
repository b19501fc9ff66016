/*
 * Starts the server the way a user would, through PinCfgServerLauncher.main, in a background
 * thread on a free port, and talks to it over a TCP socket. Messages are JSON-RPC bodies framed by
 * Content-Length headers. The test initializes the server and checks the action kinds it declares
 * for pincfg-diagram. It then opens a client session, requests type hints, and checks the shape
 * hints and the empty edge hints in the setTypeHints reply.
 */
package com.st.stellar.pinmap.pincfg.glsp.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The server as the launcher starts it, spoken to over its socket as a client does.
 */
class PinCfgServerLauncherTest {

	private DataInputStream in;
	private OutputStream out;

	/**
	 * The header carries the length of the body in UTF-8 bytes, not in characters, followed by a
	 * blank line and then the body.
	 */
	private void write(final String json) throws IOException {
		final byte[] body = json.getBytes(StandardCharsets.UTF_8);
		out.write(("Content-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		out.write(body);
		out.flush();
	}

	private JsonObject read() throws IOException {
		int length = 0;
		// Header lines are read up to the empty line that ends them. substring(15) skips the 15
		// characters of "Content-Length:", and trim removes the space after the colon.
		for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
			if (line.startsWith("Content-Length:")) {
				length = Integer.parseInt(line.substring(15).trim());
			}
		}
		// readNBytes blocks until exactly length bytes have arrived or the stream ends.
		final byte[] body = in.readNBytes(length);
		return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
	}

	private JsonObject response(final int id) throws IOException {
		// Notifications and responses to other ids are skipped. The loop returns only on the
		// response that matches id.
		for (JsonObject message = read();; message = read()) {
			if (message.has("id") && message.get("id").getAsInt() == id) {
				return message;
			}
		}
	}

	@Test
	void servesThePinConfigurationDiagramOnItsPort() throws Exception {
		final int port;
		// Binding port 0 lets the system choose a free port, which is closed again right away so
		// the server can bind it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		final Thread server = new Thread(() -> {
			try {
				PinCfgServerLauncher.main(new String[] { "--port", String.valueOf(port) });
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		// As a daemon thread, the running server cannot keep the test JVM alive after the test
		// ends.
		server.setDaemon(true);
		server.start();
		Socket socket = null;
		// The server needs time to start, so connection attempts are retried every 100 ms. After
		// about 100 failed tries, roughly ten seconds, the last refusal is rethrown.
		for (int tries = 0; socket == null; tries++) {
			try {
				socket = new Socket("localhost", port);
			} catch (IOException refused) {
				if (tries > 100) {
					throw refused;
				}
				Thread.sleep(100);
			}
		}
		try (Socket client = socket) {
			in = new DataInputStream(client.getInputStream());
			out = client.getOutputStream();

			write("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"initialize\",\"params\":{\"applicationId\":\"test\",\"protocolVersion\":\"1.0.0\"}}");
			// serverActions is keyed by diagram type. Each kind is matched together with its
			// quotes so that it cannot match inside a longer name.
			final String kinds = response(1).getAsJsonObject("result").getAsJsonObject("serverActions").get("pincfg-diagram").toString();
			for (String kind : List.of("requestModel", "storeLegendState", "popupStateChange", "assignPinFunction", "renamePin", "reloadAction")) {
				assertTrue(kinds.contains('"' + kind + '"'), kinds);
			}
			write("{\"jsonrpc\":\"2.0\",\"id\":2,\"method\":\"initializeClientSession\",\"params\":{\"clientSessionId\":\"c\","
					+ "\"diagramType\":\"pincfg-diagram\",\"clientActionKinds\":[\"setTypeHints\"]}}");
			assertFalse(response(2).has("error"));
			// process is a notification with no id. The server's answer arrives as its own
			// message, which read takes as the next one.
			write("{\"jsonrpc\":\"2.0\",\"method\":\"process\",\"params\":{\"clientId\":\"c\",\"action\":{\"kind\":\"requestTypeHints\",\"requestId\":\"r\"}}}");

			final JsonObject action = read().getAsJsonObject("params").getAsJsonObject("action");
			assertEquals("setTypeHints", action.get("kind").getAsString());
			final Set<String> shapes = new HashSet<>();
			for (JsonElement hint : action.getAsJsonArray("shapeHints")) {
				shapes.add(hint.getAsJsonObject().get("elementTypeId").getAsString());
			}
			assertTrue(shapes.containsAll(List.of("pin", "package", "legend", "axis-index", "LQFP_pin", "LQFP_package", "LQFP_legend")), shapes.toString());
			assertEquals(new JsonArray(), action.getAsJsonArray("edgeHints"));
		}
	}
}
