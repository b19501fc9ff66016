/*
 * Saves the legend state sent by the client as a preference keyed by the path of the pin
 * configuration's resource URI. It does this only while the graphical model indexes an element
 * with the id "legend"; otherwise the action does nothing.
 */
package com.st.stellar.pinmap.pincfg.glsp.server.handlers;

import com.google.inject.Inject;
import com.st.stellar.pinmap.pincfg.glsp.server.model.PinCfgModelState;
import com.st.stellar.pinmap.pincfg.glsp.server.model.PreferenceManager;
import com.st.stellar.pinmap.pincfg.glsp.server.operations.StoreLegendStateAction;

import java.util.List;
import java.util.Optional;

import org.eclipse.glsp.graph.GModelElement;
import org.eclipse.glsp.server.actions.AbstractActionHandler;
import org.eclipse.glsp.server.actions.Action;
import org.eclipse.glsp.server.features.core.model.UpdateModelAction;
import org.eclipse.glsp.server.model.GModelState;

public class PinStoreLegendStateActionHandler extends AbstractActionHandler<StoreLegendStateAction> {

	@Inject
	protected GModelState modelState;

	@Override
	protected List<Action> executeAction(StoreLegendStateAction operation) {
		// The cast throws ClassCastException unless the injected state is a PinCfgModelState.
		PinCfgModelState gpioModelState = (PinCfgModelState) this.modelState;
		Optional<GModelElement> legendGmodel = this.modelState.getIndex().get("legend");
		
		if (legendGmodel.isPresent()) {
			// An empty state is not saved; the current root is sent back in an UpdateModelAction
			// instead, so the client redraws from the server model.
			if (operation.getState().isEmpty()) {
				return listOf(new UpdateModelAction(this.modelState.getRoot()));
			}
			
			PreferenceManager.savePreference(gpioModelState.getPinConfiguration().eResource().getURI().path(), operation.getState());
	
			return none();
		}
		return none();

	}
}
