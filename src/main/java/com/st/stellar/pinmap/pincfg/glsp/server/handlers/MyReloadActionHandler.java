/*
 * Answers a reload action by asking for the model to be loaded again. It builds one
 * RequestModelAction for the "pincfg-diagram" type and returns it to be dispatched.
 */
package com.st.stellar.pinmap.pincfg.glsp.server.handlers;

import com.st.stellar.pinmap.pincfg.glsp.server.actions.MyReloadAction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.glsp.server.actions.AbstractActionHandler;
import org.eclipse.glsp.server.actions.Action;
import org.eclipse.glsp.server.features.core.model.RequestModelAction;

public class MyReloadActionHandler extends AbstractActionHandler<MyReloadAction> {

	@Override
	protected List<Action> executeAction(MyReloadAction actualAction) {
		Map<String, String> options = new HashMap<>();
		// The action's extra string becomes the sourceUri option, and a null is stored as it is if
		// the string was never set.
		options.put("sourceUri", actualAction.getAdditionalInformation());
		options.put("diagramType", "pincfg-diagram");

		RequestModelAction request = new RequestModelAction(options);

		return listOf(request);
	}

}
