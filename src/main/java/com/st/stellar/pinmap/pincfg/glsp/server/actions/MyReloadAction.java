/*
 * Defines a GLSP action of kind "reloadAction" that carries one optional string, which the reload
 * handler passes on as the model's source URI.
 */
package com.st.stellar.pinmap.pincfg.glsp.server.actions;

import org.eclipse.glsp.server.actions.Action;

public class MyReloadAction extends Action {

	public MyReloadAction() {
		super(KIND);
	}

	public static final String KIND = "reloadAction";
	private String additionalInformation;
	
    public String getAdditionalInformation() {
		return additionalInformation;
	}

	public void setAdditionalInformation(String additionalInformation) {
		this.additionalInformation = additionalInformation;
	}

}
