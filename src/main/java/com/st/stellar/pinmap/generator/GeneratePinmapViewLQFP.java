/*
 * The pin map view of an LQFP package: its pins are placed by GeneratePinSettingsLQFP, from the
 * number at the end of their names.
 */
package com.st.stellar.pinmap.generator;

public class GeneratePinmapViewLQFP {
}
