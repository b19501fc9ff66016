/*
 * Short texts drawn in the pins of the diagram.
 */
package com.st.stellar.pinmap.helpers;

import com.st.stellar.pinmap.pinmapDsl.ConfigurablePin;
import com.st.stellar.pinmap.pinmapDsl.Configuration;
import com.st.stellar.pinmap.pinmapDsl.Package;
import com.st.stellar.pinmap.pinmapDsl.Pin;
import com.st.stellar.pinmap.pinmapDsl.SpecialPin;
import com.st.stellar.pinmap.pinmapDsl.SystemFunctionPin;

import org.eclipse.emf.ecore.EObject;

public class Utils {

	public static final Utils instance = new Utils();

	public static Pin getPinForConfiguration(final Package pack, final Configuration pad) {
		return PinCfgHelper.instance.getPinForConfiguration(pack, pad);
	}

	/**
	 * The name of the pad, special or system function of a pad or pin configuration ("NC" for a
	 * pin not connected), cut to at most max characters.
	 */
	public String getCfgName(final EObject cfg, final int max) {
		String name = "NC";
		if (cfg instanceof Configuration pad) {
			name = pad.getName();
		} else if (cfg instanceof ConfigurablePin cp) {
			name = cp.getRef().getName();
		} else if (cfg instanceof SpecialPin sp) {
			name = sp.getRef().getName();
		} else if (cfg instanceof SystemFunctionPin sfp) {
			name = sfp.getRef().getName();
		}
		return name.length() > max ? name.substring(0, max) : name;
	}
}
