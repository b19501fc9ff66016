/*
 * Stand-in for GLSP's EMF integration (org.eclipse.glsp.server.emf), which is not on Maven
 * Central. Only what the pin configuration server calls is provided.
 */
package org.eclipse.glsp.server.emf;

import com.google.inject.Inject;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.glsp.server.features.core.model.RequestModelAction;
import org.eclipse.glsp.server.features.core.model.SourceModelStorage;
import org.eclipse.glsp.server.types.GLSPServerException;

/**
 * Source model storage that loads into the editing domain of the session's model state. Loading
 * and saving the source model are left to the subclass.
 */
public abstract class EMFSourceModelStorage implements SourceModelStorage {

	@Inject
	protected EMFModelState modelState;

	/**
	 * Returns the model state's editing domain, creating it on first use.
	 */
	protected EditingDomain getOrCreateEditingDomain() {
		return modelState.getEditingDomain();
	}

	/**
	 * Loads the resource at the URI into the resource set; a resource already in the set is reused.
	 * A resource that cannot be loaded aborts the request with a {@link GLSPServerException}.
	 */
	protected void doLoadSourceModel(final ResourceSet resourceSet, final URI sourceURI,
			final RequestModelAction action) {
		try {
			resourceSet.getResource(sourceURI, true);
		} catch (final RuntimeException e) {
			throw new GLSPServerException("Could not load source model: " + sourceURI, e);
		}
	}

}
