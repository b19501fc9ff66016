package com.st.stellar.pinmap.pincfg.glsp.server;

import java.util.List;

import org.eclipse.glsp.server.diagram.BaseDiagramConfiguration;
import org.eclipse.glsp.server.types.EdgeTypeHint;
import org.eclipse.glsp.server.types.ShapeTypeHint;

/**
 * Diagram configuration of the pin configuration editor. Every shape type is declared with all
 * editing features (repositionable, deletable, resizable, reparentable) disabled, and no edge
 * types are defined.
 */
public class PinCfgDiagramConfiguration extends BaseDiagramConfiguration {

	@Override
	public List<ShapeTypeHint> getShapeTypeHints() {
		// Only the types listed here get a shape hint. PIN_NAME, PIN_FUNCTION and the other label
		// or child types are absent, so the client applies its defaults to them.
		return List.of(new ShapeTypeHint(PinCfgModelTypes.PIN, false, false, false, false),
				       new ShapeTypeHint(PinCfgModelTypes.PACKAGE, false, false, false, false),
				       new ShapeTypeHint(PinCfgModelTypes.AXIS_INDEX, false, false, false, false),
				       new ShapeTypeHint(PinCfgModelTypes.LQFP_GRAPH, false, false, false, false),
				       new ShapeTypeHint(PinCfgModelTypes.LQFP_PIN, false, false, false, false),
				       new ShapeTypeHint(PinCfgModelTypes.LQFP_PACKAGE, false, false, false, false),
				       new ShapeTypeHint(PinCfgModelTypes.LQFP_PIN_ERROR, false, false, false, false),
				       new ShapeTypeHint(PinCfgModelTypes.LQFP_LEGEND_TYPE, false, false, false, false),
                       new ShapeTypeHint(PinCfgModelTypes.LEGEND_TYPE, false, false, false, false));
	}

	/**
	 * Returning an empty list means the client offers no edge creation tools.
	 */
	@Override
	public List<EdgeTypeHint> getEdgeTypeHints() {
		// no edge types are defined
		return List.of();
	}
}
