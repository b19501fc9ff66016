/*
 * Carries a request to assign a function to a pin: the owning configuration, the pad, the function
 * reference, the direction and the pin name. All fields are set once by the full constructor and
 * read only through getters. The kind string "assignPinFunction" identifies the operation, and the
 * no-argument constructor leaves every field null.
 */
package com.st.stellar.pinmap.pincfg.glsp.server.operations;

import com.st.stellar.pinmap.pinCfg.PinConfiguration;
import com.st.stellar.pinmap.pinmapDsl.Configuration;
import com.st.stellar.pinmap.pinmapDsl.Direction;
import com.st.stellar.pinmap.pinmapDsl.FunctionRef;

import org.eclipse.glsp.server.operations.Operation;

public class AssignPinFunctionOperation extends Operation {

	public static final String KIND = "assignPinFunction";

	private FunctionRef functionRef;
	private Direction direction;
	private Configuration pad;
	private String pinName;
	private PinConfiguration pinConfiguration;

	public AssignPinFunctionOperation() {
		super(KIND);
	}

	public AssignPinFunctionOperation(final PinConfiguration pinConfiguration, final Configuration pad, final FunctionRef functionRef, final Direction direction, final String pinName) {
		this();
		this.pinConfiguration = pinConfiguration;
		this.functionRef = functionRef;
		this.direction = direction;
		this.pad = pad;
		this.pinName = pinName;
	}

	/**
	 * Returns the FunctionRef; the getter name simply drops the "Ref".
	 */
	public FunctionRef getFunction() {
		return functionRef;
	}

	public Direction getDirection() {
		return direction;
	}

	public Configuration getPad() {
		return pad;
	}

	public PinConfiguration getPinConfiguration() {
		return pinConfiguration;
	}

	public String getPinName() {
		return pinName;
	}
}
