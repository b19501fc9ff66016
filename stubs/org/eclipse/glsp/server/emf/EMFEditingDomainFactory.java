/*
 * Stand-in for GLSP's EMF integration (org.eclipse.glsp.server.emf), which is not on Maven
 * Central. Only what the pin configuration server calls is provided.
 */
package org.eclipse.glsp.server.emf;

import org.eclipse.emf.edit.domain.EditingDomain;

/**
 * Creates the editing domain of a client session; the model state asks for it once, on first use.
 */
public interface EMFEditingDomainFactory {

	EditingDomain createEditingDomain();

}
