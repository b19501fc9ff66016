/*
 * Draws an LQFP chip as GLSP graph nodes: a square package body with its name label and a legend,
 * and nodes for the connected pins placed around its four sides. generatePins gathers the
 * PinSettings of all modules, finds the package and hands both to generatePackage. generatePackage
 * sizes the body from the pin count, computes the messages once, and calls generatePin for each
 * pin whose first configuration is not a NotConnectedPin. generatePin then picks between the
 * configured and the not-configured drawing, depending on whether some setting names the same pin.
 * Both drawing methods parse the pin's trailing number to choose a side and a position, and they
 * add the finished node to the given root.
 */
package com.st.stellar.pinmap.pincfg.glsp.server.model;

import com.google.inject.Inject;
import com.st.stellar.pinmap.generator.GeneratePinmapViewLQFP;
import com.st.stellar.pinmap.helpers.PinCfgHelper;
import com.st.stellar.pinmap.helpers.Utils;
import com.st.stellar.pinmap.pinCfg.PinConfiguration;
import com.st.stellar.pinmap.pinCfg.PinSetting;
import com.st.stellar.pinmap.pinmapDsl.ConfigurablePin;
import com.st.stellar.pinmap.pinmapDsl.Family;
import com.st.stellar.pinmap.pinmapDsl.LQFPPackage;
import com.st.stellar.pinmap.pinmapDsl.NotConnectedPin;
import com.st.stellar.pinmap.pinmapDsl.Package;
import com.st.stellar.pinmap.pinmapDsl.Pin;
import com.st.stellar.pinmap.pinmapDsl.PinConfig;
import com.st.stellar.pinmap.pinmapDsl.SpecialPin;
import com.st.stellar.pinmap.pinmapDsl.SystemFunctionPin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.glsp.graph.GModelElement;
import org.eclipse.glsp.graph.GNode;
import org.eclipse.glsp.graph.builder.impl.GLabelBuilder;
import org.eclipse.glsp.graph.builder.impl.GNodeBuilder;
import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.Extension;
import org.eclipse.xtext.xbase.lib.Functions;
import org.eclipse.xtext.xbase.lib.IterableExtensions;

/**
 * Pins form one counter-clockwise ring. With N pins and div = N / 4, numbers 1..div run down the
 * west side, the next div run left to right along the south side, the next div run up the east
 * side, and the rest run right to left along the north side.
 */
public class GeneratePinSettingsLQFP extends GeneratePinSettings {
	@Inject
	@Extension
	private Utils utils;

	private final GeneratePinmapViewLQFP genPinmapView = new GeneratePinmapViewLQFP();

	/**
	 * Horizontal size of a pin cell. With pinMarginWidthLQFP it gives the east name-label shift of
	 * 7 + 24 = 31 and the west direction-tag shift of -24 / 2 = -12.
	 */
	public final int pinWidthLQFP = 24;

	/**
	 * Vertical size of a pin cell. With pinMarginHeightLQFP it gives the step 2 * 3 + 12 = 18
	 * between neighbouring pins on every side, and the package body uses the same step.
	 */
	public final int pinHeightLQFP = 12;

	public final int pinMarginWidthLQFP = 7;

	/**
	 * Evaluates to 24 / 2 = 12.
	 */
	public final int fontSizeLQFP = this.pinWidthLQFP / 2;

	public final int pinMarginHeightLQFP = 3;

	/**
	 * Added to every pin's x after the side-specific position, so it shifts the whole ring. For
	 * example, a west pin computed at (-3, 90) is placed at (-28, 75).
	 */
	public final int generalOffsetXLQFP = -25;

	/**
	 * Added to every pin's y at the very end, in the same way as the x offset.
	 */
	public final int generalOffsetYLQFP = -15;

	/**
	 * generatePins and generateLegend replace the injected value with PinCfgHelper.instance before
	 * they use it.
	 */
	@Inject
	@Extension
	private PinCfgHelper pinCfgHelper;

	@Override
	public boolean generatePins(final GModelElement root, final PinCfgModelState modelState,
			final PinConfiguration pinConfiguration) {
		// Overwrites the injected helper, so getPack below runs on the shared instance.
		this.pinCfgHelper = PinCfgHelper.instance;
		final EList<com.st.stellar.pinmap.pinCfg.Module> modules = PinCfgHelper
				.getAllModules(pinConfiguration.getPinSetting());
		List<PinSetting> configuredPins = CollectionLiterals.<PinSetting>newArrayList();
		// With no modules, configuredPins stays an empty list, and every pin is then drawn as not
		// configured.
		if (modules.size() > 0) {
			configuredPins = IterableExtensions
					.<PinSetting>toList(IterableExtensions
							.<com.st.stellar.pinmap.pinCfg.Module, PinSetting>flatMap(modules, module -> module.getPins()));
		}
		final Package p = this.pinCfgHelper.getPack(pinConfiguration.getPinSetting());
		// Passes an empty background path, which generatePackage here never reads. The result is
		// true unless generatePackage caught an Exception and returned null.
		final GModelElement ret = this.generatePackage(root, modelState, p, configuredPins, "");
		return (ret != null);
	}

	@Override
	public GModelElement generatePackage(final GModelElement parent, final PinCfgModelState modelState,
			final Package p, final List<PinSetting> configuredPins, final String backgroundImagePath) {
		try {
			final String id = modelState.getIndex().indexEObject(p);
			// Integer division truncates: 64 pins give 16 per side, and 66 pins also give 16.
			final int nbColumns = (p.getPins().size() / 4);
			final int nbRows = nbColumns;
			final int pinSize = Math.min(this.pinWidthLQFP, this.pinHeightLQFP);
			// With 16 rows and pinSize = min(24, 12) = 12, width = (12 + 2 * 3) * 16 + 3 = 291.
			// Height uses the same formula, so the body is square.
			final int width = (((pinSize + (2 * this.pinMarginHeightLQFP)) * nbRows) + this.pinMarginHeightLQFP);
			final int height = (((pinSize + (2 * this.pinMarginHeightLQFP)) * nbRows) + this.pinMarginHeightLQFP);
			final ArrayList<String> cssClasses = CollectionLiterals.<String>newArrayList("gpiocfg-package");
			// The legend is positioned from the body width, so it must be computed after width.
			final GModelElement legend = this.generateLegend(parent, modelState, width);
			final GLabelBuilder builder = new GLabelBuilder("LQFP_package-name");
			final EObject container = p.eContainer();
			// The package's container is cast to Family. If it is anything else, the
			// ClassCastException is caught below and the method returns null.
			final String familyName = ((Family) container).getName();
			final String packageName = familyName + p.getName();
			// The package name label is centred at (width / 2, height / 2), for example (145, 145)
			// for width 291.
			final GNodeBuilder packageBuilder = new GNodeBuilder("LQFP_package")
					.size(width, width).add(legend).add(
							builder.text(packageName).id("packageId").addCssClasses(cssClasses)
									.position((width / 2), (height / 2)).build())
					.id(id);
			final GNode packageNode = packageBuilder.build();
			// The body is added to parent before any pin. generateConfiguredPin later searches
			// these same children by id.
			parent.getChildren().add(packageNode);
			// Messages for all configured pins are computed once here and shared by every
			// generatePin call.
			final PinSettingsErrorManager errorsMap = this.generateErrors(parent, modelState, configuredPins);
			EList<Pin> _pins = p.getPins();
			for (final Pin pin : _pins) {
				// Only the first configuration decides whether a pin is skipped. A pin with no
				// configurations makes get(0) throw, which ends in the catch below.
				final PinConfig config = pin.getPinConfigurations().get(0);
				if (!(config instanceof NotConnectedPin)) {
					this.generatePin(parent, modelState, configuredPins, pin, errorsMap);
				}
			}
			this.generateLegend(parent, modelState, width);
			return packageNode;
		} catch (final Throwable _t) {
			if (_t instanceof Exception) {
				LOGGER.error("Could not draw the package", _t);
				return null;
			} else {
				throw Exceptions.sneakyThrow(_t);
			}
		}
	}

	/**
	 * Adds a legend node to parent at x = width + 12, y = -50, which is right of and above the
	 * body. For example, width 291 puts it at (303, -50). The width also travels with the node as
	 * its "width" argument, and the node is returned.
	 */
	public GModelElement generateLegend(final GModelElement parent, final PinCfgModelState modelState,
			final int width) {
		this.pinCfgHelper = PinCfgHelper.instance;
		final PinNodeBuilder builder = new PinNodeBuilder("LQFP_legend");
		final PinNodeBuilder node = builder.position((width + (this.pinWidthLQFP / 2)), (-50));
		node.addArgument("width", width);
		final GNode res = node.build();
		parent.getChildren().add(res);
		return res;
	}

	public boolean generatePin(final GModelElement root, final PinCfgModelState modelState,
			final List<PinSetting> configuredPins, final Pin pin, final PinSettingsErrorManager errorsMap) {
		// Matches a setting when its pin's name equals this pin's name. A setting whose pin has a
		// null name never matches.
		final Functions.Function1<PinSetting, Boolean> _function = it -> {
			final Pin p = PinCfgHelper.getPinForConfiguration(it);
			return Boolean.valueOf((p.getName() != null) && p.getName().equals(pin.getName()));
		};
		// Only the first matching setting is used, even if several settings name the same pin.
		final PinSetting ps = IterableExtensions.<PinSetting>findFirst(configuredPins, _function);
		if ((ps == null)) {
			return this.generateNotConfiguredPin(root, modelState, pin, errorsMap);
		} else {
			final EObject container = pin.eContainer();
			// The pin's container is cast to Package so that generateConfiguredPin can resolve the
			// setting's pad within it.
			return this.generateConfiguredPin(((Package) container), root, modelState,
					ps, errorsMap);
		}
	}

	/**
	 * Draws a pin that no setting uses. It returns false and adds nothing when the pin name does
	 * not end in an underscore and digits; otherwise it returns the result of adding the node to
	 * root.
	 */
	public boolean generateNotConfiguredPin(final GModelElement root, final PinCfgModelState modelState, final Pin pin,
			final PinSettingsErrorManager errorsMap) {
		boolean _xblockexpression = false;
		{
			final ArrayList<String> cssClasses = CollectionLiterals.<String>newArrayList();
			final ArrayList<String> cssNodeClasses = CollectionLiterals.<String>newArrayList();
			cssClasses.add("pinNone");
			cssNodeClasses.add("pinNone");
			PinConfig _get = pin.getPinConfigurations().get(0);
			final PinConfig c = _get;
			int i = 0;
			int j = 0;
			// The greedy .* means only the last underscore-number pair counts: "X_1_23" yields 23.
			final Pattern pinPattern = Pattern.compile("^.*_([0-9]+)$");
			final Matcher m = pinPattern.matcher(pin.getName());
			boolean _xifexpression = false;
			if (m.find()) {
				boolean _xblockexpression_1 = false;
				{
					final EObject container = pin.eContainer();
					int _size = ((LQFPPackage) container).getPins().size();
					// div is the number of pins per side, for example 16 for 64 pins.
					final int div = (_size / 4);
					final String pinNumber = m.group(1);
					// A digit run too long for int throws NumberFormatException, which reaches the
					// catch in generatePackage.
					final int index = Integer.parseInt(pinNumber);
					// Pins are numbered along the sides in the order west, south, east, north
					String side = "";
					// With div 16, numbers 1..16 go west, 17..32 south, 33..48 east, and 49 and
					// above north. A number of 0 also falls to west.
					if ((index <= div)) {
						side = "west";
					} else {
						if (((index <= (2 * div)) && (index > div))) {
							side = "south";
						} else {
							if (((index <= (3 * div)) && (index > (2 * div)))) {
								side = "east";
							} else {
								if ((index > (3 * div))) {
									side = "north";
								}
							}
						}
					}
					PinNodeBuilder nodeBuilder = null;
					GLabelBuilder nameBuild = null;
					GLabelBuilder labelBuild = null;
					GLabelBuilder directionBuild = null;
					labelBuild = null;
					// Special and system-function pins get the same three labels: the referenced
					// function's name, the pin number, and a direction tag such as "<direction
					// name>_west". Their node also gets the nonConfigurablePin class.
					final boolean _isInstance = SpecialPin.class.isInstance(c);
					if (_isInstance) {
						final String id = modelState.getIndex().indexEObject(pin);
						nodeBuilder = new PinNodeBuilder("LQFP_pin").id(id);
						nodeBuilder.addArgument("side", side);
						nodeBuilder.addArgument("name", pin.getName());
						final SpecialPin sp = SpecialPin.class.cast(c);
						final String direction = GeneratePinSettings.directionNames.get(sp.getDirection()) + "_" + side;
						cssNodeClasses.add("nonConfigurablePin");
						nameBuild = new GLabelBuilder("LQFP_pin-name").text(sp.getRef().getName())
								.id((id + "_pin_name"));
						nameBuild.addArgument("side", side);
						labelBuild = new GLabelBuilder("LQFP_pin-id")
								.text(this.getPinNameLQFP(pin)).id((id + "_pin_label"));
						labelBuild.addArgument("side", side);
						directionBuild = new GLabelBuilder(
								"LQFP_pin-direction").id((id + "_pin_direction"));
						directionBuild.addArgument("direction", direction);
					} else {
						final boolean _isInstance_1 = SystemFunctionPin.class.isInstance(c);
						if (_isInstance_1) {
							final String id = modelState.getIndex().indexEObject(pin);
							nodeBuilder = new PinNodeBuilder("LQFP_pin").id(id);
							nodeBuilder.addArgument("side", side);
							nodeBuilder.addArgument("name", pin.getName());
							final SystemFunctionPin sp = SystemFunctionPin.class.cast(c);
							final String direction = GeneratePinSettings.directionNames.get(sp.getDirection()) + "_" + side;
							cssNodeClasses.add("nonConfigurablePin");
							nameBuild = new GLabelBuilder("LQFP_pin-name").text(sp.getRef().getName())
									.id((id + "_pin_name"));
							nameBuild.addArgument("side", side);
							labelBuild = new GLabelBuilder("LQFP_pin-id")
									.text(this.getPinNameLQFP(pin)).id((id + "_pin_label"));
							labelBuild.addArgument("side", side);
							directionBuild = new GLabelBuilder(
									"LQFP_pin-direction").id((id + "_pin_direction"));
							directionBuild.addArgument("direction", direction);
						} else {
							// A not-connected pin shows only the fixed "not connected" name label,
							// with no number or direction label.
							final boolean _isInstance_2 = NotConnectedPin.class.isInstance(c);
							if (_isInstance_2) {
								final String id = modelState.getIndex().indexEObject(pin);
								nodeBuilder = new PinNodeBuilder("LQFP_pin").id(id);
								nodeBuilder.addArgument("side", side);
								nodeBuilder.addArgument("name", pin.getName());
								nameBuild = new GLabelBuilder("LQFP_pin-name")
										.text("not connected").id((id + "_pin_name"));
								nameBuild.addArgument("side", side);
							} else {
								// A configurable pin is indexed by cp.getRef() rather than by the
								// pin itself, and is named after that reference. It gets only the
								// pin-number label.
								final boolean _isInstance_3 = ConfigurablePin.class.isInstance(c);
								if (_isInstance_3) {
									final ConfigurablePin cp = ConfigurablePin.class.cast(c);
									final String id = modelState.getIndex().indexEObject(cp.getRef());
									nodeBuilder = new PinNodeBuilder("LQFP_pin").id(id);
									nodeBuilder.addArgument("side", side);
									nodeBuilder.addArgument("name", cp.getRef().getName());
									labelBuild = new GLabelBuilder("LQFP_pin-id")
											.text(this.getPinNameLQFP(pin)).id((id + "_pin_label"));
									labelBuild.addArgument("side", side);
								}
							}
						}
					}
					int diffx_name = 0;
					int diffy_name = 0;
					// West: x = 0 * 38 - 3 = -3 and y = index * 18, so index 5 gives (-3, 90). The
					// labels keep their default position, and the direction tag sits at (-12, 1).
					if ((index <= div)) {
						i = 0;
						j = index;
						final int _i_1 = i;
						i = (_i_1 * ((this.pinMarginWidthLQFP * 2) + this.pinWidthLQFP));
						i = (i - 3);
						final int _j = j;
						j = (_j * ((this.pinMarginHeightLQFP * 2) + this.pinHeightLQFP));
						diffy_name = 1;
						diffx_name = (-this.pinWidthLQFP / 2);
						side = "west";
						if ((labelBuild != null)) {
							nodeBuilder.add(labelBuild.addCssClasses(cssClasses).build());
						}
						if ((nameBuild != null)) {
							nodeBuilder.add(nameBuild.addCssClasses(cssClasses).build());
						}
						if ((directionBuild != null)) {
							nodeBuilder.add(directionBuild
									.position(diffx_name, diffy_name).build());
						}
					} else {
						if (((index <= (2 * div)) && (index > div))) {
							// South: y = 18 * (div + 1) + 3 + 1, one step below the west column,
							// and x = (index - div) * 18 + 12. For div 16, index 17 gives (30,
							// 310). The name label moves right by 15 and the direction tag down by
							// 26.
							j = (((this.pinHeightLQFP + (2 * this.pinMarginHeightLQFP)) * (div + 1)) + this.pinMarginHeightLQFP);
							j = (j + 1);
							i = (index - div);
							i = (i * (this.pinHeightLQFP + (2 * this.pinMarginHeightLQFP)));
							i = (i + this.pinHeightLQFP);
							diffy_name = (this.pinWidthLQFP + 2);
							diffx_name = 0;
							side = "south";
							if ((labelBuild != null)) {
								nodeBuilder.add(labelBuild.addCssClasses(cssClasses).build());
							}
							if ((nameBuild != null)) {
								nodeBuilder.add(nameBuild
										.addCssClasses(cssClasses).position(
												(this.pinMarginHeightLQFP + this.pinHeightLQFP), 0).build());
							}
							if ((directionBuild != null)) {
								nodeBuilder.add(directionBuild
										.position(diffx_name, diffy_name).build());
							}
						} else {
							if (((index <= (3 * div)) && (index > (2 * div)))) {
								// East: x = (div + 2) * 18 - 4 and y = (3 * div - index + 1) * 18,
								// so y shrinks as index grows. For div 16, index 33 gives (320,
								// 288) and index 48 gives (320, 18).
								j = ((3 * div) - index);
								j = (j + 1);
								i = (div + 2);
								int _i_2 = i;
								i = (_i_2 * ((this.pinMarginHeightLQFP * 2) + this.pinHeightLQFP));
								i = (i - 4);
								int _j_1 = j;
								j = (_j_1 * ((this.pinMarginHeightLQFP * 2) + this.pinHeightLQFP));
								diffx_name = (this.pinWidthLQFP + 2);
								diffy_name = 1;
								side = "east";
								if ((labelBuild != null)) {
									nodeBuilder.add(labelBuild.addCssClasses(cssClasses).build());
								}
								if ((nameBuild != null)) {
									nodeBuilder.add(nameBuild
											.addCssClasses(cssClasses).position(
													(this.pinMarginWidthLQFP + this.pinWidthLQFP), 0).build());
								}
								if ((directionBuild != null)) {
									nodeBuilder.add(directionBuild
											.position(diffx_name, diffy_name).build());
								}
							} else {
								if ((index > (3 * div))) {
									// North: x = (4 * div - index + 1) * 18 + 12, so x falls as
									// index grows, and y = 18 - 30 - 1 = -13 for every north pin.
									// For div 16, index 49 gives (300, -13) and index 64 gives
									// (30, -13).
									i = (((4 * div) - index) + 1);
									j = 1;
									int _i_3 = i;
									i = (_i_3 * ((this.pinMarginHeightLQFP * 2) + this.pinHeightLQFP));
									i = (i + this.pinHeightLQFP);
									int _j_2 = j;
									j = (_j_2 * ((this.pinMarginHeightLQFP * 2) + this.pinHeightLQFP));
									j = ((j - ((this.pinHeightLQFP + this.pinMarginHeightLQFP) * 2)) - 1);
									diffy_name = (-this.pinHeightLQFP - 2);
									diffx_name = 0;
									side = "north";
									if ((labelBuild != null)) {
										nodeBuilder.add(labelBuild.addCssClasses(cssClasses).build());
									}
									if ((nameBuild != null)) {
										nodeBuilder.add(nameBuild.addCssClasses(cssClasses)
												.build());
									}
									if ((directionBuild != null)) {
										nodeBuilder.add(directionBuild
												.position(diffx_name, diffy_name).build());
									}
								}
							}
						}
					}
					// The side name is added as the last node class, after the kind-specific
					// classes.
					cssNodeClasses.add(side);
					boolean _xblockexpression_2 = false;
					{
						// The global offsets are applied only here, so every side-specific formula
						// above works in unshifted coordinates.
						i = (i + this.generalOffsetXLQFP);
						j = (j + this.generalOffsetYLQFP);
						_xblockexpression_2 = root.getChildren()
								.add(nodeBuilder.addCssClasses(cssNodeClasses)
										.position(i, j).build());
					}
					_xblockexpression_1 = _xblockexpression_2;
				}
				_xifexpression = _xblockexpression_1;
			}
			_xblockexpression = _xifexpression;
		}
		return _xblockexpression;
	}

	/**
	 * Draws the pin used by setting ps within package p. It returns false without drawing when
	 * root already holds a child with the pad's id, or when the pin name has no trailing number;
	 * otherwise it returns the result of the add.
	 */
	public boolean generateConfiguredPin(final Package p, final GModelElement root, final PinCfgModelState modelState,
			final PinSetting ps, final PinSettingsErrorManager errorsMap) {
		boolean _xblockexpression = false;
		{
			// The pin is resolved from the setting's pad, not from the pin passed to generatePin.
			final Pin pin = Utils.getPinForConfiguration(p, ps.getPad());
			final ArrayList<String> cssClasses = CollectionLiterals.<String>newArrayList();
			final ArrayList<String> cssNodeClasses = CollectionLiterals.<String>newArrayList();
			// Board pins get the "board" class on both the node and its labels; all other pins get
			// "cPin".
			final boolean _isBoardPin = this.isBoardPin(ps);
			if (_isBoardPin) {
				cssClasses.add("board");
				cssNodeClasses.add("board");
			} else {
				cssClasses.add("cPin");
				cssNodeClasses.add("cPin");
			}
			int i = 0;
			int j = 0;
			final Pattern pinPattern = Pattern.compile("^.*_([0-9]+)$");
			final String id = modelState.getIndex().indexEObject(ps.getPad());
			// If a child of root already carries the pad's id, nothing is drawn, so one pad never
			// gets two nodes.
			final Functions.Function1<GModelElement, Boolean> _function = child -> child.getId().equals(id);
			final GModelElement graphObject = IterableExtensions.<GModelElement>findFirst(root.getChildren(),
					_function);
			boolean _xifexpression = false;
			if ((graphObject == null)) {
				boolean _xblockexpression_1 = false;
				{
					final Matcher m = pinPattern.matcher(pin.getName());
					boolean _xifexpression_1 = false;
					if (m.find()) {
						boolean _xblockexpression_2 = false;
						{
							final EObject container = pin.eContainer();
							int _size = ((LQFPPackage) container).getPins().size();
							final int div = (_size / 4);
							final String pinNumber = m.group(1);
							final int index = Integer.parseInt(pinNumber);
							// Pins are numbered along the sides in the order west, south, east, north
							String side = "";
							if ((index <= div)) {
								side = "west";
							} else {
								if (((index <= (2 * div)) && (index > div))) {
									side = "south";
								} else {
									if (((index <= (3 * div)) && (index > (2 * div)))) {
										side = "east";
									} else {
										if ((index > (3 * div))) {
											side = "north";
										}
									}
								}
							}
							PinNodeBuilder nodeBuilder = null;
							GLabelBuilder nameBuild = null;
							GLabelBuilder labelBuild = null;
							GLabelBuilder directionBuild = null;
							// The direction tag joins the config direction literal with the side,
							// so a literal L on the west side gives "L_west".
							final String _literal = ps.getConfig().getDirection().getLiteral();
							final String _plus = (_literal + "_");
							final String direction = (_plus + side);
							// The name label shows the setting's name rather than the pin's name.
							nameBuild = new GLabelBuilder("LQFP_pin-name").text(ps.getName())
									.id((id + "_pin_name"));
							nameBuild.addArgument("side", side);
							labelBuild = new GLabelBuilder("LQFP_pin-id")
									.text(this.getPinNameLQFP(pin)).id((id + "_pin_label"));
							labelBuild.addArgument("side", side);
							directionBuild = new GLabelBuilder(
									"LQFP_pin-direction").id((id + "_pin_direction"));
							directionBuild.addArgument("direction", direction);
							// The messages are filed under the pin setting; the multimaps give an
							// empty collection for a setting without any, so size() needs no null check.
							final Collection<String> errors = errorsMap.errors.get(ps);
							final Collection<String> warnings = errorsMap.warnings.get(ps);
							final Collection<String> infos = errorsMap.infos.get(ps);
							// Any message switches the node type to LQFP_pin-error. Only the most
							// severe non-empty kind is attached, in the order error, warning,
							// info, joined with commas. For example, two errors and one warning
							// give an "error" argument of "e1,e2", and the warning is dropped.
							if ((((errors.size() > 0) || (warnings.size() > 0)) || (infos.size() > 0))) {
								nodeBuilder = new PinNodeBuilder("LQFP_pin-error").id(id);
								nodeBuilder.addArgument("name", ps.getPad().getName());
								boolean _xifexpression_3 = false;
								int _size_1 = errors.size();
								boolean _greaterThan = (_size_1 > 0);
								if (_greaterThan) {
									boolean _add = false;
									nodeBuilder.addArgument("error",
											IterableExtensions.<String>join(errors, ","));
									// The severity class goes into cssClasses before the placement
									// branch below builds the labels, so the labels pick it up
									// too.
									cssNodeClasses.add("error");
									_add = cssClasses.add("error");
									_xifexpression_3 = _add;
								} else {
									boolean _xifexpression_4 = false;
									int _size_2 = warnings.size();
									boolean _greaterThan_1 = (_size_2 > 0);
									if (_greaterThan_1) {
										boolean _add_1 = false;
										nodeBuilder.addArgument("warning",
												IterableExtensions.<String>join(warnings, ","));
										cssNodeClasses.add("warning");
										_add_1 = cssClasses.add("warning");
										_xifexpression_4 = _add_1;
									} else {
										boolean _xifexpression_5 = false;
										int _size_3 = infos.size();
										boolean _greaterThan_2 = (_size_3 > 0);
										if (_greaterThan_2) {
											boolean _add_2 = false;
											nodeBuilder.addArgument("info",
													IterableExtensions.<String>join(infos, ","));
											cssNodeClasses.add("info");
											_add_2 = cssClasses.add("info");
											_xifexpression_5 = _add_2;
										}
										_xifexpression_4 = _xifexpression_5;
									}
									_xifexpression_3 = _xifexpression_4;
								}
								nodeBuilder.addArgument("side", side);
							} else {
								// With no messages, the pin is drawn as a plain node named after
								// the pad.
								nodeBuilder = new PinNodeBuilder("LQFP_pin").id(id);
								nodeBuilder.addArgument("side", side);
								nodeBuilder.addArgument("name", ps.getPad().getName());
							}
							int diffx_name = 0;
							int diffy_name = 0;
							// Placement repeats the formulas used for pins without a setting, so a
							// configured pin lands where the same pin number would without one.
							if ((index <= div)) {
								i = 0;
								j = index;
								final int _i_1 = i;
								i = (_i_1 * ((this.pinMarginWidthLQFP * 2) + this.pinWidthLQFP));
								i = (i - 3);
								final int _j = j;
								j = (_j * ((this.pinMarginHeightLQFP * 2) + this.pinHeightLQFP));
								diffy_name = 1;
								diffx_name = (-this.pinWidthLQFP / 2);
								side = "west";
								if ((labelBuild != null)) {
									nodeBuilder.add(labelBuild.addCssClasses(cssClasses).build());
								}
								if ((nameBuild != null)) {
									nodeBuilder.add(nameBuild.addCssClasses(cssClasses).build());
								}
								if ((directionBuild != null)) {
									nodeBuilder.add(directionBuild
											.position(diffx_name, diffy_name).build());
								}
							} else {
								if (((index <= (2 * div)) && (index > div))) {
									j = (((this.pinHeightLQFP + (2 * this.pinMarginHeightLQFP)) * (div + 1)) + this.pinMarginHeightLQFP);
									j = (j + 1);
									i = (index - div);
									i = (i * (this.pinHeightLQFP + (2 * this.pinMarginHeightLQFP)));
									i = (i + this.pinHeightLQFP);
									diffy_name = (this.pinWidthLQFP + 2);
									diffx_name = 0;
									side = "south";
									if ((labelBuild != null)) {
										nodeBuilder.add(labelBuild.addCssClasses(cssClasses).build());
									}
									if ((nameBuild != null)) {
										nodeBuilder.add(nameBuild
												.addCssClasses(cssClasses).position(
														(this.pinMarginHeightLQFP + this.pinHeightLQFP), 0).build());
									}
									if ((directionBuild != null)) {
										nodeBuilder.add(directionBuild
												.position(diffx_name, diffy_name).build());
									}
								} else {
									if (((index <= (3 * div)) && (index > (2 * div)))) {
										j = ((3 * div) - index);
										j = (j + 1);
										i = (div + 2);
										int _i_2 = i;
										i = (_i_2 * ((this.pinMarginHeightLQFP * 2) + this.pinHeightLQFP));
										i = (i - 4);
										int _j_1 = j;
										j = (_j_1 * ((this.pinMarginHeightLQFP * 2) + this.pinHeightLQFP));
										diffx_name = (this.pinWidthLQFP + 2);
										diffy_name = 1;
										side = "east";
										if ((labelBuild != null)) {
											nodeBuilder.add(labelBuild.addCssClasses(cssClasses).build());
										}
										if ((nameBuild != null)) {
											nodeBuilder.add(nameBuild
													.addCssClasses(cssClasses).position(
															(this.pinMarginWidthLQFP + this.pinWidthLQFP), 0).build());
										}
										if ((directionBuild != null)) {
											nodeBuilder.add(directionBuild
													.position(diffx_name, diffy_name).build());
										}
									} else {
										if ((index > (3 * div))) {
											i = (((4 * div) - index) + 1);
											j = 1;
											int _i_3 = i;
											i = (_i_3 * ((this.pinMarginHeightLQFP * 2) + this.pinHeightLQFP));
											i = (i + this.pinHeightLQFP);
											int _j_2 = j;
											j = (_j_2 * ((this.pinMarginHeightLQFP * 2) + this.pinHeightLQFP));
											j = ((j - ((this.pinHeightLQFP + this.pinMarginHeightLQFP) * 2)) - 1);
											diffy_name = (-this.pinHeightLQFP - 2);
											diffx_name = 0;
											side = "north";
											if ((labelBuild != null)) {
												nodeBuilder.add(
														labelBuild.addCssClasses(cssClasses).build());
											}
											if ((nameBuild != null)) {
												nodeBuilder.add(
														nameBuild.addCssClasses(cssClasses).build());
											}
											if ((directionBuild != null)) {
												nodeBuilder.add(directionBuild
														.position(diffx_name, diffy_name).build());
											}
										}
									}
								}
							}
							// The side name is added as the last node class, after the board or
							// cPin class and any severity class.
							cssNodeClasses.add(side);
							boolean _xblockexpression_3 = false;
							{
								// The global offsets are applied last, for example turning a west
								// position of (-3, 90) into (-28, 75).
								i = (i + this.generalOffsetXLQFP);
								j = (j + this.generalOffsetYLQFP);
								_xblockexpression_3 = root.getChildren()
										.add(nodeBuilder
												.addCssClasses(cssNodeClasses)
														.position(i, j).build());
							}
							_xblockexpression_2 = _xblockexpression_3;
						}
						_xifexpression_1 = _xblockexpression_2;
					}
					_xblockexpression_1 = _xifexpression_1;
				}
				_xifexpression = _xblockexpression_1;
			}
			_xblockexpression = _xifexpression;
		}
		return _xblockexpression;
	}

	// Returns the trailing number of the pin name, or an empty string if there is none
	public String getPinNameLQFP(final Pin pin) {
		// The greedy first group leaves the last underscore-number pair in group 2: "A_B_12" gives
		// "12".
		final Pattern pinPattern = Pattern.compile("^(.*)_([0-9]+)$");
		final String name = pin.getName();
		final Matcher m = pinPattern.matcher(name);
		if (m.find()) {
			final String pinNumber = m.group(2);
			return pinNumber;
		}
		return "";
	}
}
