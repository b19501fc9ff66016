package com.st.stellar.pinmap.pincfg.glsp.server.handlers;

import com.google.inject.Inject;
import com.st.stellar.pinmap.helpers.PinCfgHelper;
import com.st.stellar.pinmap.pinCfg.PinCfgPackage;
import com.st.stellar.pinmap.pincfg.glsp.server.model.PinCfgModelState;
import com.st.stellar.pinmap.pinmapDsl.Configuration;

import java.util.Optional;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.edit.command.SetCommand;
import org.eclipse.glsp.graph.GModelElement;
import org.eclipse.glsp.server.emf.EMFModelIndex;
import org.eclipse.glsp.server.emf.EMFOperationHandler;
import org.eclipse.glsp.server.features.directediting.ApplyLabelEditOperation;
import org.eclipse.glsp.server.types.GLSPServerException;

/**
 * Handles Direct-Edit Label Operations - only pin name labels are handled,
 * other labels are ignored.
 */
public class PinCfgApplyLabelEditHandler extends EMFOperationHandler<ApplyLabelEditOperation> {

	/**
	 * Injected as PinCfgModelState so that the pin configuration is reachable.
	 */
	@Inject
	protected PinCfgModelState modelState;


	@Override
	public Optional<Command> createCommand(ApplyLabelEditOperation operation) {
		Optional<GModelElement> label = modelState.getIndex().get(operation.getLabelId());
		if (label.isEmpty()) {
			// An unknown label id is treated as an error, not ignored.
			throw new GLSPServerException("Label with ID " + operation.getLabelId() + " not found");
		}

		// The type is matched by substring, so any label type containing "pin-name" is handled
		// here.
		if (label.get().getType().contains("pin-name")) {
			return handlePinRename(label.get(), operation.getText());
		}

			
		return Optional.empty();
	}



	/**
	 * Renames the configured pin setting of the pin owning the edited label
	 */
	private Optional<Command> handlePinRename(GModelElement label, final String text) {
		EMFModelIndex index = modelState.getIndex();

		// The label's parent id is resolved to the EObject, the pad under which the generators
		// index a configured pin's node; a power or special pin indexes under its Pin, and a pin
		// without a pin setting has nothing to rename.
		Optional<EObject> maybePad = index.getEObject(label.getParent().getId());
		
		if (maybePad.orElse(null) instanceof Configuration pad) {
			// get the pin name from the model
			var pinInModel = PinCfgHelper.instance.getConfiguredPins(modelState.getPinConfiguration().getPinSetting()).stream().filter(it -> it.getPad().equals(pad)).findFirst();
			return pinInModel.map(pinSetting -> SetCommand.create(modelState.getEditingDomain(), 
					pinSetting, 
					PinCfgPackage.eINSTANCE.getPinSetting_Name(), text));
		}
		return Optional.empty();
	}
}
