/*
 * Carries a rename request under the kind "renamePin": the pin setting to change, the new name and
 * the configuration holding it. Fields are set only by the full constructor and read only through
 * getters. The no-argument constructor leaves them null.
 */
package com.st.stellar.pinmap.pincfg.glsp.server.operations;

import com.st.stellar.pinmap.pinCfg.PinConfiguration;
import com.st.stellar.pinmap.pinCfg.PinSetting;

import org.eclipse.glsp.server.operations.Operation;

public class RenamePinOperation extends Operation {

	public static final String KIND = "renamePin";

	private PinSetting pinSetting;
	private String pinName;
	private PinConfiguration pinConfiguration;

	public RenamePinOperation() {
		super(KIND);
	}

	public RenamePinOperation(final PinConfiguration pinConfiguration, final PinSetting pin, final String pinName) {
		this();
		this.pinConfiguration = pinConfiguration;
		this.pinSetting = pin;
		this.pinName = pinName;

	}

	public PinSetting getPinSetting() {
		return pinSetting;
	}

	public PinConfiguration getPinConfiguration() {
		return pinConfiguration;
	}

	public String getPinName() {
		return pinName;
	}
}
