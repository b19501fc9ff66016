/*
 * Carries the new popup state under the kind "popupStateChange". The no-argument form leaves the
 * state false.
 */
package com.st.stellar.pinmap.pincfg.glsp.server.operations;

import org.eclipse.glsp.server.operations.Operation;

public class PopupStateChangeOperation extends Operation {

	public static final String KIND = "popupStateChange";

	private boolean state;
	private String pinName;
	
	public PopupStateChangeOperation() {
		super(KIND);
	}

	public PopupStateChangeOperation(boolean state) {
		this();
		this.state = state;
	}


	public boolean getState() {
		return state;
	}

	

}
