/*
 * Records the popup flag sent by the client in the shared PinCfgModelState and returns no EMF
 * command, so the model itself is not edited.
 */
package com.st.stellar.pinmap.pincfg.glsp.server.handlers;

import com.st.stellar.pinmap.pincfg.glsp.server.model.PinCfgModelState;
import com.st.stellar.pinmap.pincfg.glsp.server.operations.PopupStateChangeOperation;

import java.util.Optional;

import org.eclipse.emf.common.command.Command;
import org.eclipse.glsp.server.emf.EMFOperationHandler;

public class PopupStateChangeOperationHandler extends EMFOperationHandler<PopupStateChangeOperation> {

	
	
	private Optional<Command> popupStateChanged(boolean state) {

		// The cast assumes the shared model state is a PinCfgModelState, and any other type throws
		// ClassCastException.
		PinCfgModelState gpioModelState = (PinCfgModelState) this.modelState;
		
		gpioModelState.setPopupState(state);
		return Optional.empty();
	}

	@Override
	public Optional<Command> createCommand(PopupStateChangeOperation operation) {
		popupStateChanged(operation.getState());
		return Optional.empty();
	}
	
}
