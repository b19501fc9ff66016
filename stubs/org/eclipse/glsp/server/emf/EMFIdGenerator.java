/*
 * Stand-in for GLSP's EMF integration (org.eclipse.glsp.server.emf), which is not on Maven
 * Central. Only what the pin configuration server calls is provided.
 */
package org.eclipse.glsp.server.emf;

import org.eclipse.emf.ecore.EObject;

/**
 * Gives model objects the ids their graph elements are built with.
 */
public interface EMFIdGenerator {

	/**
	 * Returns the same id for the same object on every call.
	 */
	String getOrCreateId(EObject element);

}
