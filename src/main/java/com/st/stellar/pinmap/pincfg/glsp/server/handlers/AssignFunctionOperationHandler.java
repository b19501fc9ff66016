package com.st.stellar.pinmap.pincfg.glsp.server.handlers;

import com.st.stellar.pinmap.helpers.Pair;
import com.st.stellar.pinmap.helpers.PinCfgHelper;
import com.st.stellar.pinmap.pinCfg.FieldInstance;
import com.st.stellar.pinmap.pinCfg.IOFields;
import com.st.stellar.pinmap.pinCfg.Module;
import com.st.stellar.pinmap.pinCfg.PinCfgFactory;
import com.st.stellar.pinmap.pinCfg.PinCfgPackage;
import com.st.stellar.pinmap.pinCfg.PinConfiguration;
import com.st.stellar.pinmap.pinCfg.PinProperties;
import com.st.stellar.pinmap.pinCfg.PinSetting;
import com.st.stellar.pinmap.pinCfg.PinSettings;
import com.st.stellar.pinmap.pincfg.glsp.server.operations.AssignPinFunctionOperation;
import com.st.stellar.pinmap.pinmapDsl.Configuration;
import com.st.stellar.pinmap.pinmapDsl.Direction;
import com.st.stellar.pinmap.pinmapDsl.FunctionRef;
import com.st.stellar.pinmap.pinmapDsl.Peripheral;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.StrictCompoundCommand;
import org.eclipse.emf.edit.command.AddCommand;
import org.eclipse.emf.edit.command.RemoveCommand;
import org.eclipse.emf.edit.command.SetCommand;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.glsp.server.emf.EMFOperationHandler;
import org.spiritconsorsium.xml.spiritmodel.Spirit.FieldType;

/**
 * Builds one compound EMF command that assigns a function to a pad, or clears the pad when no
 * function is given.
 */
public class AssignFunctionOperationHandler extends EMFOperationHandler<AssignPinFunctionOperation> {

	public AssignFunctionOperationHandler() {}
		
	@Override
	public Optional<Command> createCommand(AssignPinFunctionOperation operation) {
		return assignFunctionToPin(
				operation.getPinConfiguration(),
				operation.getDirection(),
				operation.getPad(),
				operation.getFunction(),
				operation.getPinName());
	}
	
	/**
	 * Every change is appended to a single StrictCompoundCommand, so the whole assignment runs and
	 * undoes as one step; it is pessimistic, as an optimistic one undoes and redoes only its last
	 * command. Returns empty when nothing was appended.
	 */
	private Optional<Command> assignFunctionToPin(PinConfiguration pinConfiguration, Direction direction, Configuration pad, FunctionRef function, String pinName) {
		
		EditingDomain editingDomain = modelState.getEditingDomain();
		StrictCompoundCommand strictCompoundCommand = new StrictCompoundCommand() {{ isPessimistic = true; }};

		var modules = pinConfiguration.getPinSetting().getModules();
			
		if (function != null) {
			// find if the pad is already associated with another peripheral then remove it
			Module previousModule = null;
			// Pads are matched by name. The first module holding a pin on this pad becomes
			// previousModule, and the outer break stops the search once it is found.
			for (var mod : modules) {
				if (previousModule != null)
					break;
				var pins = mod.getPins();
				for(var ps : pins) {
					if (ps.getPad().getName().equals(pad.getName())) {
						previousModule = mod;
						break;
					}
				}
			}
			
			String text ="assign pad " + pad.getName() + "' to function '" + function.getName() + "' as '" + pinName + "' (direction = '" + direction.getLiteral() + "')"; 
			System.out.println(text);
			Peripheral periph = function.getName().getPeripheralRef();
			// The target module is the one named after the function's peripheral. Only the first
			// match is used.
			Optional<Module> module = pinConfiguration.getPinSetting().getModules().stream().filter(it -> 
				it.getName().getName().equals(periph.getName()))
				.findFirst();
			// Looks for a pin setting anywhere in the configuration whose alternate name equals
			// the function name, so that the same function is not defined twice.
			Optional<PinSetting> alreadyDefinedPinSetting = PinCfgHelper.getAllPinSettings(pinConfiguration).stream().filter(it -> 
				it.getConfig().getAlt().getName().equals(function.getName().getName()))
				.findFirst();
			
			Module mod = null;
			if (module.isPresent()) {
				// module already exists, we just have to add a pin
				mod = module.get();
				if (alreadyDefinedPinSetting.isPresent()) {
					// The removal is issued against the target module, even though the match came
					// from every pin setting in the configuration.
					Command commandRemovePin = RemoveCommand.create(editingDomain, mod, PinCfgPackage.eINSTANCE.getModule_Pins(), alreadyDefinedPinSetting.get());
					strictCompoundCommand.append(commandRemovePin);
				}
				
				// remove the previous definition
				// remove the pin from the previous module
				// if the previous module becomes empty, delete it
				if ((previousModule != null) && (mod != previousModule)) {
					var pins = previousModule.getPins();
					// remove the function to the previous module
					for(var ps : pins) {
						if (ps.getPad().getName().equals(pad.getName())) {
							Command commandRemovePin = RemoveCommand.create(editingDomain, previousModule, PinCfgPackage.eINSTANCE.getModule_Pins(), ps);
							strictCompoundCommand.append(commandRemovePin);
							break;
						}
					}
					// if the previous module has no pin anymore, remove it
					if (previousModule.getPins().size() < 2) {
						Command commandRemoveModule = RemoveCommand.create(editingDomain, previousModule.eContainer(), PinCfgPackage.eINSTANCE.getPinSettings_Modules(), previousModule);
						strictCompoundCommand.append(commandRemoveModule);
					}
				}
			}
			else {
				// module does not exist in the system
				// if the pin is defined by another peripheral
				// remove it from this peripheral
				
				// remove the pad from the previous peripheral
				if (previousModule != null) {
					var pins = previousModule.getPins();
					// Unlike the branch above there is no break here, so every pin on this pad is
					// queued for removal.
					for(var ps : pins) {
						if (ps.getPad().getName().equals(pad.getName())) {
							Command commandRemovePin = RemoveCommand.create(editingDomain, previousModule, PinCfgPackage.eINSTANCE.getModule_Pins(), ps);
							strictCompoundCommand.append(commandRemovePin);
						}
					}
				}
				if ((previousModule != null) && (previousModule.getPins().size() < 2)) {
					// remove the previous peripheral (only when the selected pad was its last pin)
					Command commandRemoveModule = RemoveCommand.create(editingDomain, previousModule.eContainer(), PinCfgPackage.eINSTANCE.getPinSettings_Modules(), previousModule);
					strictCompoundCommand.append(commandRemoveModule);
				}
				
				// The new module is only created here. It is attached to the pin settings and
				// named by commands that run when the compound executes.
				mod = PinCfgFactory.eINSTANCE.createModule();
				PinSettings settings = pinConfiguration.getPinSetting();
				Command command = AddCommand.create(editingDomain, settings, PinCfgPackage.eINSTANCE.getPinSettings_Modules(), mod);
				strictCompoundCommand.append(command);
				Command commandSetModuleName = SetCommand.create(editingDomain, mod, PinCfgPackage.eINSTANCE.getModule_Name(), periph);
				strictCompoundCommand.append(commandSetModuleName);
			}
			
			
			PinProperties config = null;
			boolean newConfig = false;

			// A pin matches by pad identity, else by pin name, so that the pin already on the pad is
			// the one found. A freshly created module has no pins yet, so this always finds nothing
			// for it.
			var modPins = mod.getPins();
			var pp = modPins.stream().filter(it -> it.getPad().equals(pad)).findFirst().or(() -> modPins.stream().filter(it -> it.getName().equals(pinName)).findFirst());
			PinSetting ps = null;
			if (pp.isEmpty()) {
				// pp does not exist 
				config = PinCfgFactory.eINSTANCE.createPinProperties();
				newConfig = true;
				ps = PinCfgFactory.eINSTANCE.createPinSetting();
			} else {
				// When the matched setting is the one that already holds the function, it is
				// removed above, so a new setting is built instead of reusing it.
				if (alreadyDefinedPinSetting.equals(pp)) {
					// pp does exists but is the pin removed for the function
					config = PinCfgFactory.eINSTANCE.createPinProperties();
					newConfig = true;
					ps = PinCfgFactory.eINSTANCE.createPinSetting();
				} else {
					// pp does exists so we update the config on it
					ps = pp.get();
					config = ps.getConfig();
				}
			}
			Command commandSetPSName = SetCommand.create(editingDomain, ps, PinCfgPackage.eINSTANCE.getPinSetting_Name(), pinName);
			strictCompoundCommand.append(commandSetPSName);			
			Command commandSetPSPin = SetCommand.create(editingDomain, ps, PinCfgPackage.eINSTANCE.getPinSetting_Pad(), pad);
			strictCompoundCommand.append(commandSetPSPin);			
			Command commandSetAlt = SetCommand.create(editingDomain, config, PinCfgPackage.eINSTANCE.getPinProperties_Alt(), function.getName());
			strictCompoundCommand.append(commandSetAlt);	
			// Maps the DSL direction onto the model direction. INPUT_ALTERNATE becomes INPUT and
			// INPUT_OR_OUTPUT becomes INPUT_OUTPUT. Any other value leaves the direction
			// unchanged.
			switch (direction) {
			case INPUT:
				Command commandSetDirection = SetCommand.create(editingDomain, config, PinCfgPackage.eINSTANCE.getPinProperties_Direction(), com.st.stellar.pinmap.pinCfg.Direction.INPUT);
				strictCompoundCommand.append(commandSetDirection);
				break;
			case INPUT_OR_OUTPUT:
				commandSetDirection = SetCommand.create(editingDomain, config, PinCfgPackage.eINSTANCE.getPinProperties_Direction(), com.st.stellar.pinmap.pinCfg.Direction.INPUT_OUTPUT);
				strictCompoundCommand.append(commandSetDirection);
				break;
			case INPUT_ALTERNATE:
				commandSetDirection = SetCommand.create(editingDomain, config, PinCfgPackage.eINSTANCE.getPinProperties_Direction(), com.st.stellar.pinmap.pinCfg.Direction.INPUT);
				strictCompoundCommand.append(commandSetDirection);
				break;
				
			case INPUT_OUTPUT:
				commandSetDirection = SetCommand.create(editingDomain, config, PinCfgPackage.eINSTANCE.getPinProperties_Direction(), com.st.stellar.pinmap.pinCfg.Direction.INPUT_OUTPUT);
				strictCompoundCommand.append(commandSetDirection);
				break;
			case OUTPUT:
				commandSetDirection = SetCommand.create(editingDomain, config, PinCfgPackage.eINSTANCE.getPinProperties_Direction(), com.st.stellar.pinmap.pinCfg.Direction.OUTPUT);
				strictCompoundCommand.append(commandSetDirection);
				break;
			default:
				break;	
			}
			// A fresh IOFields always replaces the previous one, so earlier register values are
			// dropped in favour of the defaults.
			IOFields iofields = PinCfgFactory.eINSTANCE.createIOFields();
			Command commandSetIOFields = SetCommand.create(editingDomain, ps, PinCfgPackage.eINSTANCE.getPinSetting_IoFields(), iofields);
			strictCompoundCommand.append(commandSetIOFields);

			// create the pin details registers with default values
			PinCfgHelper hlp = PinCfgHelper.instance;
			List<FieldType> fieldsList = new ArrayList<>();
			// The helper returns pairs of field type and default value. Each pair becomes one
			// FieldInstance under the new IOFields.
			List<Pair<FieldType, String>> registers = hlp.getDefaultFieldInstanceList(pinConfiguration, pad, function, fieldsList);
			for(var pair : registers) {
				FieldInstance reg = PinCfgFactory.eINSTANCE.createFieldInstance();
				Command commandSetAttr = SetCommand.create(editingDomain, reg, PinCfgPackage.eINSTANCE.getFieldInstance_Attr(), pair.getKey());
				strictCompoundCommand.append(commandSetAttr);	
				Command commandSetValue = SetCommand.create(editingDomain, reg, PinCfgPackage.eINSTANCE.getFieldInstance_Value(), pair.getValue());
				strictCompoundCommand.append(commandSetValue);	
				Command commandAddRegister = AddCommand.create(editingDomain, iofields, PinCfgPackage.eINSTANCE.getIOFields_Reg(), reg);
				strictCompoundCommand.append(commandAddRegister);	
			}
			
			// New settings are attached last, after all their values are set, so that the add
			// happens only once the setting is fully built.
			if (newConfig) {
				Command commandSetConfig = SetCommand.create(editingDomain, ps, PinCfgPackage.eINSTANCE.getPinSetting_Config(), config);
				strictCompoundCommand.append(commandSetConfig);				
				Command commandSetPins = AddCommand.create(editingDomain, mod, PinCfgPackage.eINSTANCE.getModule_Pins(), ps);
				strictCompoundCommand.append(commandSetPins);
			}
			
			
		} else {
			// find the pin to remove it from the model
			for (var mod : modules) {
				var pins = mod.getPins();
				for(var ps : pins) {
					if (ps.getPad().getName().equals(pad.getName())) {
						Command commandRemovePin = RemoveCommand.create(editingDomain, mod, PinCfgPackage.eINSTANCE.getModule_Pins(), ps);
						strictCompoundCommand.append(commandRemovePin);
						if (pins.size() < 2) {
							// remove the peripheral when no pin remaining
							Command commandRemoveModule = RemoveCommand.create(editingDomain, mod.eContainer(), PinCfgPackage.eINSTANCE.getPinSettings_Modules(), mod);
							strictCompoundCommand.append(commandRemoveModule);
						}
						break;
					}
				}
			}
		}
		// An empty compound, for example when a null function meets an unassigned pad, yields no
		// command rather than a no-op.
		if (strictCompoundCommand.isEmpty()) {
			return Optional.empty();
		}
		return Optional.of(strictCompoundCommand);
	}		
}
