/*
 * Builds the GLSP graph for a ball-grid-array package: a package node sized from the pins' row
 * letters, north/south/west/east axis labels, a legend, and one node per pin. generatePins is the
 * entry point: it gathers the PinSettings of all modules and calls generatePackage, which sets the
 * enabled row letters and deltaY and draws unconfigured pins through generatePin. It then adds
 * each configured pin with addConfiguredPin, styled by the messages from generateErrors. Pin
 * placement subtracts deltaY, so generatePackage must run before any pin is placed.
 * generatePackage and addConfiguredPin log exceptions and report null or false; other Throwables
 * are rethrown.
 */
package com.st.stellar.pinmap.pincfg.glsp.server.model;

import com.google.inject.Inject;
import com.st.stellar.pinmap.generator.GeneratePinmapView;
import com.st.stellar.pinmap.helpers.PinCfgHelper;
import com.st.stellar.pinmap.helpers.Utils;
import com.st.stellar.pinmap.pinCfg.Module;
import com.st.stellar.pinmap.pinCfg.PinConfiguration;
import com.st.stellar.pinmap.pinCfg.PinSetting;
import com.st.stellar.pinmap.pinmapDsl.ConfigurablePin;
import com.st.stellar.pinmap.pinmapDsl.Configuration;
import com.st.stellar.pinmap.pinmapDsl.Family;
import com.st.stellar.pinmap.pinmapDsl.NotConnectedPin;
import com.st.stellar.pinmap.pinmapDsl.Package;
import com.st.stellar.pinmap.pinmapDsl.Pin;
import com.st.stellar.pinmap.pinmapDsl.PinConfig;
import com.st.stellar.pinmap.pinmapDsl.SpecialPin;
import com.st.stellar.pinmap.pinmapDsl.SystemFunctionPin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.glsp.graph.GModelElement;
import org.eclipse.glsp.graph.GNode;
import org.eclipse.glsp.graph.builder.impl.GLabelBuilder;
import org.eclipse.glsp.graph.builder.impl.GLayoutOptions;
import org.eclipse.glsp.graph.builder.impl.GNodeBuilder;
import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.Extension;
import org.eclipse.xtext.xbase.lib.Functions;
import org.eclipse.xtext.xbase.lib.InputOutput;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.eclipse.xtext.xbase.lib.ListExtensions;

public class GeneratePinSettingsBGA extends GeneratePinSettings {
	
	/**
	 * generatePins replaces this injected value with Utils.instance before drawing; generatePin
	 * also reads it.
	 */
	@Inject
	@Extension
	private Utils utils;
	
	private final GeneratePinmapView genPinmapView = new GeneratePinmapView();
	
	/**
	 * Pin cells are 40x40 with a 3-unit gap, so one grid step is 43 units on both axes.
	 */
	public final int pinWidthBGA = 40;
	public final int pinHeightBGA = 40;
	public final int pinMarginWidthBGA = 3;
	public final int pinMarginHeightBGA = 3;
	/**
	 * Integer division: 40 / 3 gives 13.
	 */
	public final int fontSizeBGA = (this.pinWidthBGA / 3);
	
	@Inject
	@Extension
	private PinCfgHelper pinCfgHelper;
	
	/**
	 * Thirty row labels, A to AK, with I, O, Q, S, X, Z and AI absent.
	 */
	private final String rowLetters = "A,B,C,D,E,F,G,H,J,K,L,M,N,P,R,T,U,V,W,Y,AA,AB,AC,AD,AE,AF,AG,AH,AJ,AK";
	private final List<String> rowLettersListOrdered = Arrays.asList(rowLetters.split(","));
	/**
	 * Reversed view, so index 0 is AK and index 29 is A; row labels and getY index into this list.
	 */
	private final List<String> rowLettersList = ListExtensions.reverseView(this.rowLettersListOrdered);
	
	/**
	 * Filled by generatePackage with the letters from A up to the highest letter used by the
	 * package's pins.
	 */
	public List<String> rowEnabledLetters = new ArrayList<String>();
	
	// Number of unused rows at the start of the reversed row list
	private int deltaY;

	/**
	 * Both helper fields are reset to the shared singletons first, so later steps do not depend on
	 * injection having run.
	 */
	@Override
	public boolean generatePins(GModelElement newRoot, PinCfgModelState modelState, PinConfiguration pinConfiguration) {
		this.pinCfgHelper = PinCfgHelper.instance;
		this.utils = Utils.instance;
		
		EList<Module> modules = PinCfgHelper.getAllModules(pinConfiguration.getPinSetting());	
		Package pack = this.pinCfgHelper.getPack(pinConfiguration);
		
		// Without modules, only the package and its unconfigured pins are drawn, and the result is
		// whether the package node could be built.
		if (modules.size() > 0) {
			List<PinSetting> configuredPins = IterableExtensions.toList(IterableExtensions.flatMap(modules, (Module m) -> m.getPins()));
			// The package node is the parent for every pin node, both here and in generatePin.
			GModelElement packageNode = this.generatePackage(newRoot, modelState, pack, configuredPins, "");
	
			GeneratePinSettings.PinSettingsErrorManager errorsMap = this.generateErrors(packageNode, modelState, configuredPins);
			boolean status = true;
			for (PinSetting pin : configuredPins) {
				// Every pin is added even after one fails; the status then stays false.
				status = this.addConfiguredPin(pack, packageNode, modelState, pin, errorsMap) && status;
			}
			return status;
		}

		GModelElement generatedPackage = this.generatePackage(newRoot, modelState, this.pinCfgHelper.getPack(pinConfiguration.getPinSetting()), CollectionLiterals.<PinSetting>newArrayList(), "");
		return (generatedPackage != null);
	}

	@Override
	public boolean addConfiguredPin(final Package pack, final GModelElement newRoot, final PinCfgModelState modelState, final PinSetting ps, final GeneratePinSettings.PinSettingsErrorManager errorsMap) {
		try {
			Pin pin = PinCfgHelper.getPinForConfiguration(ps);
			// Horizontal centre: the template column times 43, minus half a pin width. For column
			// 2: 2 * 43 - 20 = 66.
			int x_template = (this.genPinmapView.getX(pin) * (this.pinWidthBGA + this.pinMarginWidthBGA));
			int x = (x_template - this.pinWidthBGA / 2);
			
			// Rows are shifted up by deltaY so the first enabled row starts at the top; y is then
			// that row times 43 plus 30 (3 * 40 / 4). For a template row of 16 with deltaY 15: 1 *
			// 43 + 30 = 73.
			int y_template = (this.genPinmapView.getY(pin) - this.deltaY);
			int y = (y_template * (this.pinHeightBGA + this.pinMarginHeightBGA));
			int delta = (3 * this.pinHeightBGA / 4);
			y += delta;
			String id = modelState.getIndex().indexEObject(ps.getPad());
			
			Configuration config = ps.getPad();
						
			ArrayList<String> cssClasses = CollectionLiterals.<String>newArrayList();
			ArrayList<String> nodeClasses = CollectionLiterals.<String>newArrayList();
			
			// Board pins get the "board" class and all others "cPin"; a severity class may be
			// appended below.
			boolean isBoard = this.isBoardPin(ps);
			if (isBoard) {
				cssClasses.add("board");
			} else {
				cssClasses.add("cPin");
			}
			
			PinNodeBuilder pinNode = null;
			
			String padName = this.utils.getCfgName((config), 4);
			
			// The error manager maps each PinSetting to three message collections, one per
			// severity.
			Collection<String> errors = errorsMap.errors.get(ps);
			Collection<String> warnings = errorsMap.warnings.get(ps);
			Collection<String> infos = errorsMap.infos.get(ps);
			
			final Functions.Function1<GModelElement, Boolean> _function = (GModelElement it) -> {
				return Boolean.valueOf(it.getId().equals(id));
			};
			// An existing child with the same indexed id means the pin was already drawn; nothing
			// new is added and the method still returns true.
			GModelElement graphObject = IterableExtensions.<GModelElement>findFirst(newRoot.getChildren(), _function);
			if (graphObject == null) {
				// Only the highest severity present is recorded: errors win over warnings, and
				// warnings over infos. Pins with any message use the "pin-error" node type instead
				// of "pin".
				if (((errors.size() > 0) || (warnings.size() > 0) || (infos.size() > 0))) {
					pinNode = new PinNodeBuilder("pin-error");
					pinNode.addArgument("name", ps.getPad().getName());
					
					if (errors.size() > 0) {
						pinNode.addArgument("error", IterableExtensions.join(errors, ","));
						nodeClasses.add("error");
						cssClasses.add("error");
					}
					else {
						if (warnings.size() > 0) {
							pinNode.addArgument("warning", IterableExtensions.join(warnings, ","));
							nodeClasses.add("warning");
							cssClasses.add("warning");
						} else {
							if (infos.size() > 0) {
								pinNode.addArgument("info", IterableExtensions.join(infos, ","));
								nodeClasses.add("info");
								cssClasses.add("info");
							}
						}
					}
					
					GLabelBuilder _position = new GLabelBuilder("pin-name").addCssClass("configured-text")
							.text(padName)
							.id(id + "_pin_label");
					
					int _length = padName.length();
					// The label x offset is (4 - length) * 2 + 6, so shorter names shift right:
					// length 4 gives 6, length 2 gives 10, length 6 gives 2. The y offset is 40 /
					// 4 + 3 = 13.
					int _minus = (4 - _length);
					EList<GModelElement> _children = newRoot.getChildren();
					PinNodeBuilder _size = pinNode.id(id)
						.addCssClasses(cssClasses)
						.add(_position
								.position(_minus * 2 + 6, this.pinWidthBGA / 4 + 3)
								.build())
						.size(this.pinWidthBGA, this.pinHeightBGA);
					_children.add(_size.position(x, y).build());
				} else {
					pinNode = new PinNodeBuilder("pin").id(id);
					pinNode.addArgument("name", ps.getPad().getName());
						
					GLabelBuilder _position = new GLabelBuilder("pin-name")
							.addCssClass("configured-text")
							.text(padName)
							.id(id + "_pin_label");
						
					int _length = padName.length();
					int _minus = (4 - _length);
					EList<GModelElement> _children = newRoot.getChildren();
					PinNodeBuilder _size = pinNode.addCssClasses(cssClasses)
							.add(_position
								.position(_minus * 2 + 6,this.pinWidthBGA / 4 + 3)
								.build())
							.size(this.pinWidthBGA, this.pinHeightBGA);
					_children.add(_size.position(x, y).build());
				}
			} else {
				InputOutput.println("coucou");
			}
			
			return true;
		} catch (final Throwable _t) {
			// Checked and runtime exceptions are logged and become a false result; Errors are
			// rethrown unchanged.
			if (_t instanceof Exception) {
				LOGGER.error("Could not draw pin setting " + ps.getName(), _t);
				return false;
			} else {
				throw Exceptions.sneakyThrow(_t);
			}
		}
	}
	
	/**
	 * Places the legend 150 units left of the package's right edge and 60 above it, passing the
	 * width and the stored state to the client.
	 */
	public void generateLegend(final GModelElement newRoot, final PinCfgModelState modelState, final double width) {
		this.pinCfgHelper = PinCfgHelper.instance;
		
		PinNodeBuilder node = new PinNodeBuilder("legend")
				.position(width - 150, -60)
				.id("legend");
		node.addArgument("width", width);
		String state = this.getCurrentLegendState(modelState);
		node.addArgument("state", state);
		
		newRoot.getChildren().add(node.build());
	}
	 
	public String getCurrentLegendState(final PinCfgModelState modelState) {
		// The preference key is the path of the configuration resource's URI, so each file keeps
		// its own legend state; "false" is returned when none is stored.
		String key = modelState.getPinConfiguration().eResource().getURI().path();
		return PreferenceManager.getPreference(key, "false");
	}
	
	@Override
	public GModelElement generatePackage(final GModelElement newRoot, final PinCfgModelState modelState,
			final Package p, final List<PinSetting> ps,
			final String backgroundImagePath) {
				
		GModelElement tryValue = null;
		try {
			GModelElement res = null;
			String id = modelState.getIndex().indexEObject(p);
			
			// Counts the letter rows: digits are stripped from each pin name and the letter's
			// position in A..AK, plus one, is kept as a maximum. A letter not in the list gives
			// indexOf -1, adds 0 and has no effect.
			int nbColumns = 0;
			EList<Pin> _pins = p.getPins();
			for (Pin pin : _pins) {
				String pName = pin.getName();
				String letter = pName.replaceAll("[0-9]","");
				int column_number = this.rowLettersListOrdered.indexOf(letter) + 1;
				nbColumns = Math.max(nbColumns, column_number);
			}
			
			// One extra slot is added, so the loops below run for i from 1 to the highest used
			// letter. If pins reach "R" (position 15), nbColumns becomes 16 and letters A to R are
			// enabled.
			nbColumns += 1;
			
			for (int i = 1; i < nbColumns ; i++) {
				String letter = this.rowLettersListOrdered.get(i-1);
				this.rowEnabledLetters.add(letter);
			}
			
			// With A to R enabled, deltaY = 30 - 15 = 15, the number of unused entries at the
			// front of the reversed list.
			this.deltaY = this.rowLettersList.size() - this.rowEnabledLetters.size();
			
			// The grid is drawn square, with the row count taken from the letter count; for 16 the
			// package is 43 * 16 = 688 units wide and high.
			int nbRows = nbColumns;
				
			int width = (this.pinWidthBGA + this.pinMarginWidthBGA) * nbColumns;
			int height = (this.pinHeightBGA + this.pinMarginHeightBGA) * nbRows;
			
			ArrayList<String> cssClasses = CollectionLiterals.<String>newArrayList();
			cssClasses.add("gpiocfg-package");
			
			final GLabelBuilder packageLabel = new GLabelBuilder("package-name");
			EObject _eContainer = p.eContainer();
			// The package's container must be a Family; any other container throws, which the
			// catch below turns into a null result.
			String packageText = ((Family)_eContainer).getLabel() + p.getName();
			
			GLabelBuilder packageName = packageLabel.text(packageText)
				.id("packageId")
				.addCssClasses(cssClasses)
				.position((width / 2), (-2 * this.pinWidthBGA));
			
			newRoot.getChildren().add(packageName.build());
				
			final GNodeBuilder packageNodeBuilder = new GNodeBuilder("package")
					.id(id)
					.addCssClass("pincfg-package")
					.size(width, height)
					.position(0, 0);

			final GNode packageNode = packageNodeBuilder.build();
			
			// The legend is added before the package node, so it comes first among the root's
			// children.
			this.generateLegend(newRoot, modelState, width);
			
			// Add the node to the root:
			res = packageNode;
			newRoot.getChildren().add(res);
			
			EList<Pin> _pins_1 = p.getPins();
			for (final Pin pinGroup : _pins_1) {
				{
					// Only the first pin configuration decides how a pin is drawn; not-connected
					// pins get no node.
					final PinConfig pinConfig = pinGroup.getPinConfigurations().get(0);
					
					if (! (pinConfig instanceof NotConnectedPin)) {	
						this.generatePin(res, modelState, ps, pinGroup);
					}
				}			
			}
			
			// Column numbers 1 to nbColumns - 1 are drawn above the package at y = -12 and below
			// it; for nbRows 16 the south row sits at 17 * 43 - 40 + 8 = 699.
			for (int i = 1; i < nbColumns; i++) {
				newRoot.getChildren().add(new GNodeBuilder("axis-index")
						.add(new GLabelBuilder("label")
								.text( i + "" )
								.build()
						)
						.addCssClass("axis-index-north")
						.position((i * (this.pinWidthBGA + this.pinMarginWidthBGA)) - 5, -12).build()
				);
				newRoot.getChildren().add(new GNodeBuilder("axis-index")
					.addCssClass("axis-index-south")
					.add(new GLabelBuilder("label")
							.text( i + "" )
							.build()
					)
					.layout("vbox", Map.of("paddingRight", 5))
					.position((i * (this.pinWidthBGA + this.pinMarginWidthBGA)) - 5, (nbRows + 1) * (this.pinHeightBGA + this.pinMarginHeightBGA)- this.pinWidthBGA + 8).build()
				);
			}
			
			// Walks rows bottom-up and reads the reversed list at i + deltaY - 1. With deltaY 15
			// and 15 enabled rows, i = 15 reads index 29 ("A") and i = 1 reads index 15 ("R"), so
			// the highest letter is at the top.
			for (int i = this.rowEnabledLetters.size(); i > 0; i--) {
				String indexName = rowLettersList.get(i + this.deltaY - 1);
				final GLabelBuilder westLabel = new GLabelBuilder("label")
					.text(indexName);
				int label_length_offset = indexName.length() * 5;
				// Longer labels move left by 5 units per character, so "A" starts at 25 and "AB"
				// at 20.
				int posxWest = 30 - label_length_offset;
				newRoot.getChildren().add(new GNodeBuilder("axis-index")
					.addCssClass("axis-index-west")
					.add(westLabel
							.position(posxWest, 0)
							.build()
					)
					.layout("hbox")
					.layoutOptions(new GLayoutOptions().vAlign("center"))
					.position(-this.pinWidthBGA + this.pinMarginWidthBGA, i * (this.pinHeightBGA + this.pinMarginHeightBGA)).build()
				);
				newRoot.getChildren().add(new GNodeBuilder("axis-index")
						.addCssClass("axis-index-east")
						.add(new GLabelBuilder("label")
							.text( indexName )
							.build()
						)
						.layout("hbox", Map.of("hAlign", 0))
						.position((nbRows + 1) * (this.pinWidthBGA + this.pinMarginWidthBGA)- this.pinWidthBGA + this.pinMarginWidthBGA, i * (this.pinHeightBGA + this.pinMarginHeightBGA)).build()
					);
			}
			
			
			tryValue = res;
		} catch (final Throwable _t) {
			// Checked and runtime exceptions are logged and give null; Errors are rethrown
			// unchanged.
			if (_t instanceof Exception) {
				LOGGER.error("Could not draw the package", _t);
				return null;
			} else {
				throw Exceptions.sneakyThrow(_t);
			}
		}
		return tryValue;
	}
	
	/**
	 * Strips every letter and parses the rest, so "AB12" gives 12; a name with no digits throws
	 * NumberFormatException.
	 */
	public int getX(final Pin pin) {
		String id = pin.getName();
		String number = id.replaceAll("[a-zA-Z]","");
		return Integer.parseInt(number);
	}
	
	public int getY(final Pin pin) {
		String id = pin.getName();
		String letter = id.replaceAll("[0-9]","");
		// Index in the reversed list minus deltaY: with deltaY 15, "R" gives 0 and "A" gives 14. A
		// letter not in the list gives -1 before the shift.
		int y_index = this.rowLettersList.indexOf(letter);
		return y_index - this.deltaY;
	}
	 
	/**
	 * Draws one pin node only if it is special, system-function, or configurable with no matching
	 * PinSetting; configured pins are left to addConfiguredPin. The result is true only when a
	 * node was added.
	 */
	public boolean generatePin(final GModelElement newRoot, final PinCfgModelState modelState, final List<PinSetting> ps, final Pin pin) {
		String type = null;
		PinSetting foundPin = null;
		
		final PinConfig pinConfig = pin.getPinConfigurations().get(0);
		
		String id = modelState.getIndex().indexEObject(pin);
		
		String name = pin.getName();
		
		if (SpecialPin.class.isInstance(pinConfig)) {
			type = "special-pin";
		} else {
			if (SystemFunctionPin.class.isInstance(pinConfig)) {
				type = "systemfunction-pin";
			} else {
					if (ConfigurablePin.class.isInstance(pinConfig)) {
						final ConfigurablePin cfg = ConfigurablePin.class.cast(pinConfig);
					// For configurable pins, the id and name come from the referenced pad, so they
					// match the ids addConfiguredPin builds from a PinSetting's pad.
					id = modelState.getIndex().indexEObject(cfg.getRef());
					name = cfg.getRef().getName();
					
					final Functions.Function1<PinSetting, Boolean> _function = (PinSetting it) -> {
						String _name = it.getPad().getName();
						String _name_1 = cfg.getRef().getName();
						return Boolean.valueOf(_name.equals(_name_1));
					};
					// Matching is by pad name only; the first PinSetting whose pad has the same
					// name counts as configured, and then type stays null.
					foundPin = IterableExtensions.<PinSetting>findFirst(ps, _function);
					if (foundPin == null) {
						type = "configurable-pin";
					}
				}
			}
		}
		
		boolean added = false;
		if (type != null) {
			// The label text comes from the pin's first configuration, while the node name may
			// come from the referenced pad.
			String padName = this.utils.getCfgName((pinConfig), 4);
						
			// Same placement as addConfiguredPin, so configured and unconfigured pins line up on
			// one grid.
			int x_template = (this.genPinmapView.getX(pin) * (this.pinWidthBGA + this.pinMarginWidthBGA));
			int x = (x_template - this.pinWidthBGA / 2);
					
			int y_template = (this.genPinmapView.getY(pin) - this.deltaY);
			int y = (y_template * (this.pinHeightBGA + this.pinMarginHeightBGA));
			int delta = (3 * this.pinHeightBGA / 4);
			y += delta;
			
			GNodeBuilder pinNode = new GNodeBuilder("pin");	
			pinNode.addArgument("name", name);
			
			GLabelBuilder padLabel = new GLabelBuilder("label")
					.text(padName);
			
			int _length = padName.length();
			int _minus = (4 - _length);
			EList<GModelElement> _children = newRoot.getChildren();
			// The pin type becomes the CSS class; the label uses the same short-name centring as
			// configured pins.
			GNodeBuilder _size = pinNode.id(id)
					.addCssClass(type)
					.add(padLabel
						.position(_minus * 2 + 6, this.pinWidthBGA / 4 + 3)
						.id(id + "_pin_label")
						.build())
					.size(this.pinWidthBGA, this.pinHeightBGA);
			added = _children.add(_size.position(x,y).build());
		}
		
		return added;
	}
}
