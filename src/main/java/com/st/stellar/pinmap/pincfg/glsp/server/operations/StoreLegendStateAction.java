/*
 * Carries the legend state string the client sends under the kind "storeLegendState", to be stored
 * for the opened file. The no-argument constructor leaves the state null.
 */
package com.st.stellar.pinmap.pincfg.glsp.server.operations;

import org.eclipse.glsp.server.actions.Action;

public class StoreLegendStateAction extends Action {

	public static final String KIND = "storeLegendState";

	private String state;

	public StoreLegendStateAction() {
		super(KIND);
	}

	public StoreLegendStateAction(final String state) {
		this();
		this.state = state;
	}

	public String getState() {
		return state;
	}
}
