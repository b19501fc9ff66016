/*
 * Declares a GLSP response action of kind "reloadActionResponse" that adds no fields of its own to
 * ResponseAction.
 */
package com.st.stellar.pinmap.pincfg.glsp.server.actions;

import org.eclipse.glsp.server.actions.ResponseAction;

public class MyReloadResponseAction extends ResponseAction {

	/** Constructs a new response action. */
	public MyReloadResponseAction() {
		super(ID);
	}
	
	public static final String ID = "reloadActionResponse";

}
