/*
 * Holds the pin configuration loaded from the source file alongside the EMF model state, plus a
 * popup flag. It maps semantic objects back to their diagram elements through the model index.
 * Lookups use the object's own ID or a label ID formed by appending "_pin_label"; a label match
 * returns the label's container, so callers get the pin node.
 */
package com.st.stellar.pinmap.pincfg.glsp.server.model;

import com.st.stellar.pinmap.pinCfg.PinConfiguration;
import com.st.stellar.pinmap.pinCfg.PinSetting;

import java.util.Optional;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.glsp.graph.GModelElement;
import org.eclipse.glsp.server.emf.EMFModelStateImpl;

public class PinCfgModelState extends EMFModelStateImpl {
	
	
	protected PinConfiguration pinConfiguration;
	
	/**
	 * Starts false and is read and written only through its accessors.
	 */
	private boolean popupState = false;

	
	public PinCfgModelState() {
		super();
		
		

	}
	
	public void setPinConfiguration(final PinConfiguration pinConfiguration) {
		this.pinConfiguration = pinConfiguration;
	}
	
	public PinConfiguration getPinConfiguration() {
		return pinConfiguration;
	}
	
	
	/**
	 * Example: if the object indexes to "p12" and only "p12_pin_label" exists in the diagram, the
	 * label's parent node is returned.
	 */
	public Optional<GModelElement> getModelElement(final EObject obj) {
		Optional<GModelElement> elt = null;
		final String id = getIndex().indexEObject(obj);

		elt = getIndex().get(id);
		if (elt.isPresent()) {
			return elt;
		}
		
		final String idLabel = id + "_pin_label";
		elt = getIndex().get(idLabel);
		if (elt.isPresent()) {
			final GModelElement parent = GModelElement.class.cast(elt.get().eContainer());
			return Optional.of(parent);
		}
		
		return Optional.empty();
	}
	

	/**
	 * Only the label route is tried, and it is keyed on the setting's pad rather than the setting
	 * itself.
	 */
	public Optional<GModelElement> getPinElement(final PinSetting obj) {
		Optional<GModelElement> elt = null;
		final String id = getIndex().indexEObject(obj.getPad());
		

		
		final String idLabel = id + "_pin_label";
		elt = getIndex().get(idLabel);
		if (elt.isPresent()) {
			final GModelElement parent = GModelElement.class.cast(elt.get().eContainer());
			return Optional.of(parent);
		}
		
		return Optional.empty();
	}


	public  boolean getPopupState() {
		return popupState;
	}


	public void setPopupState(boolean state) {
		popupState = state;
	}
	
}
