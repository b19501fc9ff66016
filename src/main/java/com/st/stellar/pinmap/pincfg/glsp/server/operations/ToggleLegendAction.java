/*
 * Operation of kind "toggleLegend" carrying one optional string. The one-argument constructor
 * stores its uri parameter as that string, and the setter can replace it later.
 */
package com.st.stellar.pinmap.pincfg.glsp.server.operations;

import org.eclipse.glsp.server.operations.Operation;

/**
 * Operation toggling the diagram legend
 *
 */
public class ToggleLegendAction extends Operation {

	public static final String KIND = "toggleLegend";

	private String additionalInformation;

	public ToggleLegendAction() {
		super(KIND);
	}

	public ToggleLegendAction(final String uri) {
		this();
		this.additionalInformation = uri;
	}

	public String getAdditionalInformation() {
		return additionalInformation;
	}

	public void setAdditionalInformation(final String additionalInformation) {
		this.additionalInformation = additionalInformation;
	}
}
