/*
 * Holds the type strings that tag the graph elements of the pin configuration diagrams.
 * PinCfgDiagramConfiguration declares shape hints for nine of them; the name, id, direction and
 * function labels have none.
 */
package com.st.stellar.pinmap.pincfg.glsp.server;

/**
 * Gathers the node types used by the pin configuration diagrams.
 */
@SuppressWarnings("unused")
public final class PinCfgModelTypes {

	/**
	 * The private constructor stops instances from being created, so the class only serves as a
	 * holder of constants.
	 */
	private PinCfgModelTypes() {
	};

	public static final String PACKAGE              = "package";
	public static final String AXIS_INDEX           = "axis-index";
	public static final String PIN                  = "pin";
	public static final String PIN_NAME             = "pin-name";
	public static final String PIN_FUNCTION         = "pin-fct";
	public static final String PIN_ID               = "pin-id";
	public static final String PIN_DIRECTION        = "pin-direction";
	public static final String PACKAGE_NAME         = "package-name";
	public static final String PIN_ERROR            = "pin-error";
	public static final String LEGEND_TYPE          = "legend";

	/**
	 * Each LQFP type is the plain type with "LQFP_" in front, for example "pin" and "LQFP_pin", so
	 * the two sets never share a value.
	 */
	public static final String LQFP_GRAPH           = "LQFP_graph";
	public static final String LQFP_PACKAGE         = "LQFP_package";
	public static final String LQFP_PACKAGE_NAME    = "LQFP_package-name";
	public static final String LQFP_PIN             = "LQFP_pin";
	public static final String LQFP_PIN_NAME        = "LQFP_pin-name";
	public static final String LQFP_PIN_ID          = "LQFP_pin-id";
	public static final String LQFP_PIN_DIRECTION   = "LQFP_pin-direction";
	public static final String LQFP_PIN_ERROR       = "LQFP_pin-error";
	public static final String LQFP_LEGEND_TYPE     = "LQFP_legend";
}
