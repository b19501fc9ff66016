package com.st.stellar.pinmap.pincfg.glsp.server;

import com.google.inject.Inject;
import com.st.stellar.pinmap.pincfg.glsp.server.actions.MyReloadAction;
import com.st.stellar.pinmap.pincfg.glsp.server.model.PinCfgSourceModelStorage;

import java.util.Optional;

import org.eclipse.glsp.server.actions.ActionDispatcher;
import org.eclipse.glsp.server.di.ClientId;
import org.eclipse.glsp.server.features.core.model.ModelSubmissionHandler;
import org.eclipse.glsp.server.features.sourcemodelwatcher.FileWatcher;
import org.eclipse.glsp.server.gmodel.GModelStorage;
import org.eclipse.glsp.server.model.GModelState;
import org.eclipse.glsp.server.session.ClientSessionManager;
import org.eclipse.glsp.server.utils.ClientOptionsUtil;

/**
 * This extension of {@link FileWatcher} notifies the client when an external event occurs such as
 * the source file having changed.
 */
public class PinCfgFileWatcher extends FileWatcher {

	@Inject
	protected ModelSubmissionHandler modelSubmissionHandler;
	@Inject
	protected GModelStorage          modelStorage;
	@Inject
	protected PinCfgSourceModelStorage sourceModelStorage;

	@Inject
	public PinCfgFileWatcher(ClientSessionManager sessionManager, @ClientId String clientId) {
		super(sessionManager, clientId);
	}

	public PinCfgFileWatcher(ClientSessionManager sessionManager, ActionDispatcher actionDispatcher) {
		super(sessionManager, actionDispatcher);
	}

	public PinCfgFileWatcher(ClientSessionManager sessionManager, ActionDispatcher actionDispatcher,
			GModelState modelState) {
		super(sessionManager, actionDispatcher, modelState);
	}

	/**
	 * This extension will be in charge to dispatch the {@link MyReloadAction} with the URI
	 * information related to the source and diagram that shall be updated from outside.
	 */
	@Override
	protected void notifyClient(ClientNotification clientNotification) {
		// The source URI is read from the client options each time, so it reflects the options of
		// the current session's model state.
		Optional<String> sourceUri = ClientOptionsUtil.getSourceUri(modelState.getClientOptions());
		if (sourceUri.isPresent()) {
			MyReloadAction request = new MyReloadAction();
			request.setAdditionalInformation(sourceUri.get());
			actionDispatcher.dispatch(request);
		}
	}

}
