/*
 * Stand-in for GLSP's EMF integration (org.eclipse.glsp.server.emf), which is not on Maven
 * Central. Only what the pin configuration server calls is provided.
 */
package org.eclipse.glsp.server.emf;

import org.eclipse.emf.common.command.BasicCommandStack;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;
import org.eclipse.emf.edit.provider.ReflectiveItemProviderAdapterFactory;
import org.eclipse.emf.edit.provider.resource.ResourceItemProviderAdapterFactory;

/**
 * Editing domain with a {@link BasicCommandStack}, so the dirty state follows its save point. The
 * reflective item providers let AddCommand, SetCommand and RemoveCommand work on any EMF object,
 * without generated edit code.
 */
public class DefaultEditingDomainFactory implements EMFEditingDomainFactory {

	@Override
	public EditingDomain createEditingDomain() {
		final ComposedAdapterFactory adapterFactory = new ComposedAdapterFactory();
		adapterFactory.addAdapterFactory(new ResourceItemProviderAdapterFactory());
		adapterFactory.addAdapterFactory(new ReflectiveItemProviderAdapterFactory());
		return new AdapterFactoryEditingDomain(adapterFactory, new BasicCommandStack(), createResourceSet());
	}

	/**
	 * Extension point for the resource set the domain's resources are loaded into.
	 */
	protected ResourceSet createResourceSet() {
		return new ResourceSetImpl();
	}

}
