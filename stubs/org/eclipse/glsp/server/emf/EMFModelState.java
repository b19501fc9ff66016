/*
 * Stand-in for GLSP's EMF integration (org.eclipse.glsp.server.emf), which is not on Maven
 * Central. Only what the pin configuration server calls is provided.
 */
package org.eclipse.glsp.server.emf;

import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.glsp.server.model.GModelState;

/**
 * Model state whose commands run on an EMF editing domain holding the source model.
 */
public interface EMFModelState extends GModelState {

	EditingDomain getEditingDomain();

	ResourceSet getResourceSet();

	@Override
	EMFModelIndex getIndex();

}
