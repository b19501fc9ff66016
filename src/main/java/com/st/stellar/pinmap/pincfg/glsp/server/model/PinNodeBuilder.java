/*
 * Builder that creates plain GNode instances for pins. The element type defaults to "pin", and
 * another type string can be passed instead.
 */
package com.st.stellar.pinmap.pincfg.glsp.server.model;

import org.eclipse.glsp.graph.GNode;
import org.eclipse.glsp.graph.GraphFactory;
import org.eclipse.glsp.graph.builder.AbstractGNodeBuilder;

/**
 * Builder for a pin node
 */
public class PinNodeBuilder extends AbstractGNodeBuilder<GNode, PinNodeBuilder> {
	public PinNodeBuilder() {
		this("pin");
	}

	public PinNodeBuilder(final String type) {
		super(type);
	}

	@Override
	protected GNode instantiate() {
		return GraphFactory.eINSTANCE.createGNode();
	}

	@Override
	protected PinNodeBuilder self() {
		return this;
	}


}
