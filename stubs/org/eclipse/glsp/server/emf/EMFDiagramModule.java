/*
 * Stand-in for GLSP's EMF integration (org.eclipse.glsp.server.emf), which is not on Maven
 * Central. Only what the pin configuration server calls is provided.
 */
package org.eclipse.glsp.server.emf;

import com.google.inject.Singleton;

import org.eclipse.glsp.server.di.DiagramModule;

/**
 * Diagram module for EMF source models. The module is installed in each client session's injector,
 * so its singletons are one per session.
 */
public abstract class EMFDiagramModule extends DiagramModule {

	/**
	 * DiagramModule already binds the concrete model state as singleton and GModelState to it;
	 * EMFModelState is linked to the same binding. The source model storage, which GLSP binds
	 * without a scope, is made a singleton so that GLSP and code injecting the concrete storage
	 * share it.
	 */
	@Override
	protected void configureBase() {
		super.configureBase();
		bind(EMFModelState.class).to(bindGModelState());
		bind(bindSourceModelStorage()).in(Singleton.class);
		bind(EMFEditingDomainFactory.class).to(bindEMFEditingDomainFactory());
		bind(EMFIdGenerator.class).to(bindEMFIdGenerator()).in(Singleton.class);
	}

	@Override
	protected abstract Class<? extends EMFModelState> bindGModelState();

	@Override
	protected abstract Class<? extends EMFSourceModelStorage> bindSourceModelStorage();

	protected abstract Class<? extends EMFEditingDomainFactory> bindEMFEditingDomainFactory();

	protected abstract Class<? extends EMFIdGenerator> bindEMFIdGenerator();

}
