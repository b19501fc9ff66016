/*
 * Stand-in for GLSP's EMF integration (org.eclipse.glsp.server.emf), which is not on Maven
 * Central. Only what the pin configuration server calls is provided.
 */
package org.eclipse.glsp.server.emf;

import com.google.inject.Inject;

import org.eclipse.glsp.server.operations.BasicOperationHandler;
import org.eclipse.glsp.server.operations.Operation;

/**
 * Operation handler whose createCommand builds EMF commands on the model state's editing domain.
 * GLSP's OperationActionHandler executes the returned command on the model state, hence on the
 * domain's command stack.
 */
public abstract class EMFOperationHandler<O extends Operation> extends BasicOperationHandler<O> {

	@Inject
	protected EMFModelState modelState;

}
