/*
 * Turns a rename request into a single EMF SetCommand on the given pin setting's name attribute,
 * run through the editing domain. Before the command is built, the new text is converted by the
 * factory of the attribute's own data type. The stored value therefore has whatever type the name
 * attribute declares.
 */
package com.st.stellar.pinmap.pincfg.glsp.server.handlers;

import com.st.stellar.pinmap.pinCfg.PinCfgPackage;
import com.st.stellar.pinmap.pinCfg.PinConfiguration;
import com.st.stellar.pinmap.pinCfg.PinSetting;
import com.st.stellar.pinmap.pincfg.glsp.server.operations.RenamePinOperation;

import java.util.Optional;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EFactory;
import org.eclipse.emf.edit.command.SetCommand;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.glsp.server.emf.EMFOperationHandler;

public class RenamePinOperationHandler extends EMFOperationHandler<RenamePinOperation> {

	public RenamePinOperationHandler() {}
		
	@Override
	public Optional<Command> createCommand(RenamePinOperation operation) {
		return renamePin(
				operation.getPinConfiguration(),
				operation.getPinSetting(),
				operation.getPinName());
	}
	
	private Optional<Command> renamePin(PinConfiguration pinConfiguration, PinSetting pin, String pinName) {
		
		EditingDomain editingDomain = modelState.getEditingDomain();
		// get the name attribute of PinSetting
		
	    EAttribute attribute = PinCfgPackage.eINSTANCE.getPinSetting_Name();
	    EClassifier eClassifier = attribute.getEType();
	    // When the attribute's type is not a data type, no command is built and the rename does
	    // nothing.
	    if (eClassifier instanceof EDataType eDataType) {
	        EFactory eFactory = eDataType.getEPackage().getEFactoryInstance();
	        // For a plain string type the text is kept as it is; a type that cannot parse the text
	        // would fail here, before any command exists.
	        Object newValue = eFactory.createFromString(eDataType, pinName);
	        Command command = SetCommand.create(editingDomain, pin, attribute, newValue);
	        System.out.println("Pin renamed to '" + pinName);
	        return Optional.of(command);
		}
        return Optional.empty();
	}		
}
