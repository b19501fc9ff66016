/*
 * Makes the default editing domain create an XtextResourceSet, so its resources are loaded into an
 * Xtext resource set rather than a plain EMF one.
 */
package com.st.stellar.pinmap.pincfg.glsp.server.model;

import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.glsp.server.emf.DefaultEditingDomainFactory;
import org.eclipse.xtext.resource.XtextResourceSet;

public class XtextEditingDomainFactory extends DefaultEditingDomainFactory{
	
	
	@Override
	protected ResourceSet createResourceSet() {
		return new XtextResourceSet();
	}

}
