package com.st.stellar.pinmap.pincfg.glsp.server;

import com.st.stellar.pinmap.PinCfgStandaloneSetup;

import org.apache.commons.cli.ParseException;
import org.eclipse.glsp.server.di.ServerModule;
import org.eclipse.glsp.server.launch.DefaultCLIParser;
import org.eclipse.glsp.server.launch.SocketGLSPServerLauncher;

/**
 * Starts the pin configuration diagram server on the socket given by --port.
 */
public class PinCfgServerLauncher {

	public static void main(final String[] args) throws ParseException {
		// registers the pin map language, then the pin configuration language
		PinCfgStandaloneSetup.doSetup();

		final DefaultCLIParser parser = new DefaultCLIParser(args, "pincfg-glsp-server");
		final ServerModule serverModule = new ServerModule().configureDiagramModule(new PinCfgDiagramModule());
		new SocketGLSPServerLauncher(serverModule).start(parser.parseHostname(), parser.parsePort());
	}
}
