/*
 * Stand-in for GLSP's EMF integration (org.eclipse.glsp.server.emf), which is not on Maven
 * Central. Only what the pin configuration server calls is provided.
 */
package org.eclipse.glsp.server.emf;

import java.util.Map;
import java.util.Optional;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.glsp.graph.impl.GModelIndexImpl;

/**
 * Index of the graph elements of one root that also maps ids to the model objects they were built
 * from. The id to object map belongs to the model state and is shared by the indexes of all its
 * roots, since objects are indexed while a new root is filled, before it becomes the current one.
 */
public class EMFModelIndex extends GModelIndexImpl {

	protected final EMFIdGenerator idGenerator;
	protected final Map<String, EObject> idToEObject;

	public EMFModelIndex(final EObject root, final EMFIdGenerator idGenerator,
			final Map<String, EObject> idToEObject) {
		super(root);
		this.idGenerator = idGenerator;
		this.idToEObject = idToEObject;
	}

	/**
	 * Remembers the object under its generated id and returns that id.
	 */
	public String indexEObject(final EObject eObject) {
		final String id = idGenerator.getOrCreateId(eObject);
		idToEObject.put(id, eObject);
		return id;
	}

	/**
	 * Returns the object indexed under the id, or empty when none was.
	 */
	public Optional<EObject> getEObject(final String id) {
		return Optional.ofNullable(idToEObject.get(id));
	}

	/**
	 * Lets a root that already carries this index be found again, so updating the same root twice
	 * reuses it.
	 */
	@Override
	public boolean isAdapterForType(final Object type) {
		return EMFModelIndex.class.equals(type) || super.isAdapterForType(type);
	}

}
