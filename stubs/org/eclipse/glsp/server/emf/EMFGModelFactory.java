/*
 * Stand-in for GLSP's EMF integration (org.eclipse.glsp.server.emf), which is not on Maven
 * Central. Only what the pin configuration server calls is provided.
 */
package org.eclipse.glsp.server.emf;

import com.google.inject.Inject;

import java.util.UUID;

import org.eclipse.glsp.graph.DefaultTypes;
import org.eclipse.glsp.graph.GGraph;
import org.eclipse.glsp.graph.GModelRoot;
import org.eclipse.glsp.graph.GraphFactory;
import org.eclipse.glsp.server.features.core.model.GModelFactory;

/**
 * Builds a new graph root, lets the subclass fill it and makes it the model state's root.
 */
public abstract class EMFGModelFactory implements GModelFactory {

	@Inject
	protected EMFModelState modelState;

	/**
	 * The root keeps the id of the current root, so the client sees an update of the same diagram.
	 * Updating a root that fillRootElement already set again reuses its index.
	 */
	@Override
	public void createGModel() {
		final GGraph newRoot = GraphFactory.eINSTANCE.createGGraph();
		newRoot.setType(DefaultTypes.GRAPH);
		final GModelRoot currentRoot = modelState.getRoot();
		newRoot.setId(currentRoot != null ? currentRoot.getId() : UUID.randomUUID().toString());
		fillRootElement(newRoot);
		modelState.updateRoot(newRoot);
	}

	protected abstract void fillRootElement(GModelRoot newRoot);

}
