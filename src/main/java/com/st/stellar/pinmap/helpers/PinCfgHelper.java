/*
 * Navigation of a pin configuration: the package of its board, the package pin of a pad, the
 * modules and pin settings of the configuration and of its included board, and the default
 * register values of a pad.
 */
package com.st.stellar.pinmap.helpers;

import com.st.stellar.pinmap.pinCfg.Board;
import com.st.stellar.pinmap.pinCfg.Module;
import com.st.stellar.pinmap.pinCfg.PinConfiguration;
import com.st.stellar.pinmap.pinCfg.PinSetting;
import com.st.stellar.pinmap.pinCfg.PinSettings;
import com.st.stellar.pinmap.pinmapDsl.ConfigurablePin;
import com.st.stellar.pinmap.pinmapDsl.Configuration;
import com.st.stellar.pinmap.pinmapDsl.FunctionRef;
import com.st.stellar.pinmap.pinmapDsl.Package;
import com.st.stellar.pinmap.pinmapDsl.Pin;
import com.st.stellar.pinmap.pinmapDsl.PinConfig;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.spiritconsorsium.xml.spiritmodel.Spirit.FieldType;

public class PinCfgHelper {

	public static final PinCfgHelper instance = new PinCfgHelper();

	public Package getPack(final PinConfiguration pinConfiguration) {
		return getPack(pinConfiguration.getPinSetting());
	}

	/**
	 * A board carries its package; other settings use the package of their included board, null
	 * when they include none.
	 */
	public Package getPack(final PinSettings pinSettings) {
		if (pinSettings instanceof Board board) {
			return board.getPack();
		}
		if (pinSettings.getIncludedBoard() == null) {
			return null;
		}
		return pinSettings.getIncludedBoard().getPack();
	}

	/**
	 * Returns the package pin that can take this pad, or null when none can.
	 */
	public Pin getPinForConfiguration(final Package pack, final Configuration pad) {
		for (Pin pin : pack.getPins()) {
			for (PinConfig cfg : pin.getPinConfigurations()) {
				if (cfg instanceof ConfigurablePin cp && cp.getRef() == pad) {
					return pin;
				}
			}
		}
		return null;
	}

	/**
	 * The pin of a setting's pad, in the package of the settings (configuration or board) holding
	 * it.
	 */
	public static Pin getPinForConfiguration(final PinSetting pinSetting) {
		final PinSettings settings = (PinSettings) pinSetting.eContainer().eContainer();
		return instance.getPinForConfiguration(instance.getPack(settings), pinSetting.getPad());
	}

	/**
	 * The modules of the settings, then those of the included board.
	 */
	public static EList<Module> getAllModules(final PinSettings pinSettings) {
		final EList<Module> modules = new BasicEList<>(pinSettings.getModules());
		if (pinSettings.getIncludedBoard() != null) {
			modules.addAll(pinSettings.getIncludedBoard().getModules());
		}
		return modules;
	}

	public static List<PinSetting> getAllPinSettings(final PinConfiguration pinConfiguration) {
		return instance.getConfiguredPins(pinConfiguration.getPinSetting());
	}

	public List<PinSetting> getConfiguredPins(final PinSettings pinSettings) {
		final List<PinSetting> pins = new ArrayList<>();
		for (Module module : getAllModules(pinSettings)) {
			pins.addAll(module.getPins());
		}
		return pins;
	}

	/**
	 * One pair of register field and reset value per field of the pad; each field is also added to
	 * fieldsList.
	 */
	public List<Pair<FieldType, String>> getDefaultFieldInstanceList(final PinConfiguration pinConfiguration,
			final Configuration pad, final FunctionRef functionRef, final List<FieldType> fieldsList) {
		final List<Pair<FieldType, String>> registers = new ArrayList<>();
		for (FieldType field : pad.getFields()) {
			fieldsList.add(field);
			registers.add(new Pair<>(field, field.getResetValue()));
		}
		return registers;
	}
}
