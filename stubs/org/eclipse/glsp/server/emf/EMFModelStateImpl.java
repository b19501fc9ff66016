/*
 * Stand-in for GLSP's EMF integration (org.eclipse.glsp.server.emf), which is not on Maven
 * Central. Only what the pin configuration server calls is provided.
 */
package org.eclipse.glsp.server.emf;

import com.google.inject.Inject;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.glsp.graph.GModelRoot;
import org.eclipse.glsp.graph.GraphFactory;
import org.eclipse.glsp.graph.util.RootAdapterUtil;
import org.eclipse.glsp.server.model.DefaultGModelState;

/**
 * GLSP model state on an EMF editing domain. The domain's command stack replaces GLSP's own once
 * the domain exists, so execute, undo, redo and the dirty state of DefaultGModelState all follow
 * it.
 */
public class EMFModelStateImpl extends DefaultGModelState implements EMFModelState {

	@Inject
	protected EMFEditingDomainFactory editingDomainFactory;

	@Inject
	protected EMFIdGenerator idGenerator;

	protected EditingDomain editingDomain;

	/**
	 * Shared by the indexes of every root, so objects indexed while a new root is filled stay
	 * reachable once it replaces the old one.
	 */
	protected final Map<String, EObject> idToEObject = new HashMap<>();

	public EMFModelStateImpl() {
		super();
	}

	/**
	 * Creates the domain on first call and hands its command stack to DefaultGModelState.
	 */
	@Override
	public EditingDomain getEditingDomain() {
		if (editingDomain == null) {
			editingDomain = editingDomainFactory.createEditingDomain();
			setCommandStack(editingDomain.getCommandStack());
		}
		return editingDomain;
	}

	@Override
	public ResourceSet getResourceSet() {
		return getEditingDomain().getResourceSet();
	}

	/**
	 * Creating the domain first keeps a command from landing on GLSP's initial stack.
	 */
	@Override
	public void execute(final Command command) {
		getEditingDomain();
		super.execute(command);
	}

	/**
	 * Before the first root there is an index on an empty graph, so objects can already be indexed
	 * while that root is built.
	 */
	@Override
	public EMFModelIndex getIndex() {
		if (!(index instanceof EMFModelIndex)) {
			index = getOrUpdateIndex(GraphFactory.eINSTANCE.createGGraph());
		}
		return (EMFModelIndex) index;
	}

	@Override
	protected EMFModelIndex getOrUpdateIndex(final GModelRoot newRoot) {
		return RootAdapterUtil.getOrCreate(newRoot, root -> new EMFModelIndex(root, idGenerator, idToEObject),
				EMFModelIndex.class);
	}

}
