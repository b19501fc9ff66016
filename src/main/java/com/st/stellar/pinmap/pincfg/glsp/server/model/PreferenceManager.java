/*
 * Stores and reads string preferences in the Eclipse instance scope under this bundle's node.
 * savePreference flushes right after each put so the value reaches the backing store; a flush
 * failure is printed and otherwise ignored.
 */
package com.st.stellar.pinmap.pincfg.glsp.server.model;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;

public class PreferenceManager {
	
	private static final String PLUGIN_ID = "com.st.stellar.pinmap.pincfg.glsp.server.model";
	
	public static void savePreference(String key, String value) {
		IEclipsePreferences preferences = InstanceScope.INSTANCE.getNode(PLUGIN_ID);
		preferences.put(key, value);
		
		try {
			preferences.flush();
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}
	}
	
	public static String getPreference(String key, String defValue) {
		IEclipsePreferences preferences = InstanceScope.INSTANCE.getNode(PLUGIN_ID);
		// Returns defValue when the key has never been saved.
		return preferences.get(key, defValue);
	}
}
