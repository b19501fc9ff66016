/*
 * Stand-in for the Eclipse workspace's preference store (org.eclipse.core.runtime.preferences),
 * the host's part, which throws outside an Eclipse (OSGi) runtime: a node of string preferences.
 */
package org.eclipse.core.runtime.preferences;

import org.osgi.service.prefs.BackingStoreException;

public interface IEclipsePreferences {

	void put(String key, String value);

	String get(String key, String def);

	/**
	 * Writes the node's values to its backing store.
	 */
	void flush() throws BackingStoreException;
}
