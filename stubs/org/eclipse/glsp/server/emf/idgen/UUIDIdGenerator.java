/*
 * Stand-in for GLSP's EMF integration (org.eclipse.glsp.server.emf), which is not on Maven
 * Central. Only what the pin configuration server calls is provided.
 */
package org.eclipse.glsp.server.emf.idgen;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.glsp.server.emf.EMFIdGenerator;

/**
 * Gives each object a random UUID, kept for as long as the object itself is alive. A reloaded
 * resource has new objects and so new ids.
 */
public class UUIDIdGenerator implements EMFIdGenerator {

	// EObjects use identity equality, so two equal-looking objects get different ids
	private final Map<EObject, String> ids = new WeakHashMap<>();

	@Override
	public String getOrCreateId(final EObject element) {
		return ids.computeIfAbsent(element, it -> UUID.randomUUID().toString());
	}

}
