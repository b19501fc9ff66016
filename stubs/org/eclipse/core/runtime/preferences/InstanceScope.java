/*
 * Stand-in for the Eclipse workspace's preference store (org.eclipse.core.runtime.preferences),
 * the host's part, which throws outside an Eclipse (OSGi) runtime. Each node keeps its values in a
 * properties file of this machine's user, ~/.pincfg-glsp-server/<node>.properties, so that they
 * outlive the server; the system property "pincfg.preferences.dir" names another folder.
 */
package org.eclipse.core.runtime.preferences;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.osgi.service.prefs.BackingStoreException;

public final class InstanceScope {

	public static final InstanceScope INSTANCE = new InstanceScope();

	private InstanceScope() {
	}

	public IEclipsePreferences getNode(final String qualifier) {
		final String dir = System.getProperty("pincfg.preferences.dir",
				Paths.get(System.getProperty("user.home"), ".pincfg-glsp-server").toString());
		return new FileNode(Paths.get(dir, qualifier + ".properties"));
	}

	private static final class FileNode implements IEclipsePreferences {

		private final Path file;
		private final Properties values = new Properties();

		FileNode(final Path file) {
			this.file = file;
			if (Files.isRegularFile(file)) {
				try (InputStream in = Files.newInputStream(file)) {
					values.load(in);
				} catch (final IOException e) {
					throw new IllegalStateException("Cannot read preferences " + file, e);
				}
			}
		}

		@Override
		public void put(final String key, final String value) {
			values.setProperty(key, value);
		}

		@Override
		public String get(final String key, final String def) {
			return values.getProperty(key, def);
		}

		@Override
		public void flush() throws BackingStoreException {
			try {
				Files.createDirectories(file.getParent());
				try (OutputStream out = Files.newOutputStream(file)) {
					values.store(out, null);
				}
			} catch (final IOException e) {
				throw new BackingStoreException("Cannot write preferences " + file, e);
			}
		}
	}
}
