/*
 * Builds the HTML hover popup for an element of the pin configuration diagram. createPopupModel
 * resolves the hovered element through the index of the injected model state. It first looks for a
 * pin setting whose pad name matches the indexed Configuration, and otherwise for the package pin
 * behind that Configuration. Either result becomes an HTML root holding an empty title block and a
 * body from generateBody. generateBody groups a pin's configurations by peripheral and marks in
 * bold the peripheral and function that the setting selects. No popup is produced while the model
 * state reports its popup flag as set.
 */
package com.st.stellar.pinmap.pincfg.glsp.server;

import com.google.inject.Inject;
import com.st.stellar.pinmap.helpers.PinCfgHelper;
import com.st.stellar.pinmap.pinCfg.PinConfiguration;
import com.st.stellar.pinmap.pinCfg.PinSetting;
import com.st.stellar.pinmap.pincfg.glsp.server.model.PinCfgModelState;
import com.st.stellar.pinmap.pinmapDsl.ConfigurablePin;
import com.st.stellar.pinmap.pinmapDsl.Configuration;
import com.st.stellar.pinmap.pinmapDsl.FunctionRef;
import com.st.stellar.pinmap.pinmapDsl.Pin;
import com.st.stellar.pinmap.pinmapDsl.PinConfig;
import com.st.stellar.pinmap.pinmapDsl.SpecialPin;
import com.st.stellar.pinmap.pinmapDsl.SystemFunctionPin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.glsp.graph.GBounds;
import org.eclipse.glsp.graph.GHtmlRoot;
import org.eclipse.glsp.graph.GModelElement;
import org.eclipse.glsp.graph.GPreRenderedElement;
import org.eclipse.glsp.graph.GraphFactory;
import org.eclipse.glsp.graph.util.GraphUtil;
import org.eclipse.glsp.server.features.popup.PopupModelFactory;
import org.eclipse.glsp.server.features.popup.RequestPopupModelAction;
import org.eclipse.xtext.xbase.lib.Functions;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.eclipse.xtext.xbase.lib.XbaseGenerated;

/**
 * Popup factory for the GLSP server; modelState must be injected before any lookup, because every
 * lookup reads its index and pin configuration.
 */
public class PinCfgPopupModelFactory implements PopupModelFactory {

	@Inject
	protected PinCfgModelState modelState;

	/**
	 * Returns the object that the index holds under the graph element's id, or null when the index
	 * has nothing for that id.
	 */
	public EObject getEObject(GModelElement element) {
		Optional<EObject> selectedPinConfigs = modelState.getIndex().getEObject(element.getId());

		Predicate<EObject> isEObject = (it) -> EObject.class.isInstance(it);
		Function<EObject, EObject> toEObject = (it) -> EObject.class.cast(it);

		Optional<EObject> ps = selectedPinConfigs.stream().filter(isEObject).map(toEObject).findFirst();
		return ps.orElse(null);
	}

	/**
	 * Resolves a pin only when the indexed object is a Configuration, looking it up in the package
	 * of the current pin configuration; any other object, or none, gives null.
	 */
	public Pin lookupPin(GModelElement element) {

		Optional<EObject> selectedPinConfigs = modelState.getIndex().getEObject(element.getId());

		Predicate<EObject> isConfiguration = (it) -> Configuration.class.isInstance(it);
		Function<EObject, Configuration> toConfiguration = (it) -> Configuration.class.cast(it);

		Optional<Configuration> pad = selectedPinConfigs.stream().filter(isConfiguration).map(toConfiguration)
				.findFirst();
		// The package is fetched before the presence check, so it is read even when no
		// Configuration is found.
		com.st.stellar.pinmap.pinmapDsl.Package pack = PinCfgHelper.instance.getPack(modelState.getPinConfiguration());
		Pin pinResult = null;

		if (pad.isPresent()) {
			pinResult = PinCfgHelper.instance.getPinForConfiguration(pack, pad.get());
		}

		return pinResult;
	}

	/**
	 * Matches by name rather than by identity: it returns the first PinSetting of the whole
	 * configuration whose pad name equals the selected Configuration's name, or null when nothing
	 * matches or the indexed object is not a Configuration.
	 */
	public PinSetting lookupPinSetting(GModelElement element) {

		Optional<EObject> selectedPinConfigs = modelState.getIndex().getEObject(element.getId());

		Predicate<EObject> isConfiguration = (it) -> Configuration.class.isInstance(it);
		Function<EObject, Configuration> toConfiguration = (it) -> Configuration.class.cast(it);

		Optional<Configuration> selectedPin = selectedPinConfigs.stream().filter(isConfiguration).map(toConfiguration)
				.findFirst();

		if (selectedPin.isPresent()) {
			PinConfiguration config = modelState.getPinConfiguration();
			List<PinSetting> pins = PinCfgHelper.getAllPinSettings(config);

			Functions.Function1<PinSetting, Boolean> matchesSelected = (pin) -> {
				return pin.getPad().getName().equals(selectedPin.get().getName());
			};

			PinSetting ps = IterableExtensions.findFirst(pins, matchesSelected);
			return ps;
		} else {
			return null;
		}
	}

	/**
	 * Plain-text body of the form "PinSetting: name"; a null setting gives null.
	 */
	protected String generateBodyOf(PinSetting ps) {
		if (ps == null) {
			return null;
		}

		return String.format("PinSetting: %s", ps.getName());
	}

	/**
	 * HTML line break, because every fragment built here is embedded in an HTML div.
	 */
	private static final String NL = "<br/>";

	/**
	 * Returns null only for a null pin, and otherwise an HTML fragment. ps may be null; when it
	 * has an alternate function, that function's name and peripheral are the ones shown in bold.
	 */
	public String generateBody(Pin pin, PinSetting ps) {

		if (pin == null)
			return null;
		String psPeriph = "";
		String psFct = "";
		if (ps != null) {
			com.st.stellar.pinmap.pinmapDsl.Function fct = ps.getConfig().getAlt();
			if (fct != null) {
				psFct = fct.getName();
				psPeriph = fct.getPeripheralRef().getName();
			}
		}

		// The map is created on every call, so the lookup always misses and tooltipMap starts
		// empty; sections accumulate only within this call.
		HashMap<Pin, HashMap<String, String>> pinMap = new HashMap<Pin, HashMap<String, String>>();
		HashMap<String, String> tooltipMap = pinMap.get(pin);
		if (tooltipMap == null) {
			tooltipMap = new HashMap<String, String>();
			pinMap.put(pin, tooltipMap);
		}

		// Receives a bold header only from the first ConfigurablePin, and each ConfigurablePin
		// then appends a closing pre tag.
		String tooltips = "";
		EList<PinConfig> pinConfigurations = pin.getPinConfigurations();
		for (PinConfig cfg : pinConfigurations) {
			String tooltip = "";

			String periph = "";
			// System and special configurations each add "label (direction)<br/>" under a fixed
			// section key, "System" or "Special".
			if (cfg instanceof SystemFunctionPin sfp) {
				periph = "System";
				tooltip = tooltipMap.get(periph);
				if (tooltip == null) {
					tooltipMap.put(periph, "");
					tooltip = tooltipMap.get(periph);
				}
				tooltip += sfp.getRef().getLabel() + " (" + sfp.getDirection().getName() + ")" + NL;
				tooltipMap.put(periph, tooltip);
			} else if (cfg instanceof SpecialPin sp) {
				periph = "Special";
				tooltip = tooltipMap.get(periph);
				if (tooltip == null) {
					tooltipMap.put(periph, "");
					tooltip = tooltipMap.get(periph);
				}
				tooltip += sp.getRef().getLabel() + " (" + sp.getDirection().getName() + ")";
				tooltip += NL;
				tooltipMap.put(periph, tooltip);
			} else if (cfg instanceof ConfigurablePin cp) {
				// Example: pin "P1" whose ref label is "PA0" opens the output with "<b>P1:
				// PA0</b><br/><pre>".
				if (tooltips.length() < 1) {
					tooltips = "<b>" + pin.getName() + ": " + cp.getRef().getLabel() + "</b><br/><pre>";
				}
				EList<FunctionRef> functions = cp.getRef().getFunctions();
				// Each function ref is appended to the section of its own peripheral. For example,
				// function "TX" with direction OUT on peripheral "UART1" adds three non-breaking
				// spaces, "(OUT) TX" and a break under the key "UART1".
				for (FunctionRef c : functions) {
					periph = c.getName().getPeripheralRef().getName();
					String t = tooltipMap.get(periph);
					if (t == null) {
						tooltipMap.put(periph, "");
						t = tooltipMap.get(periph);
					}
					String fctName = c.getName().getName();
					// The function selected in the pin setting is shown in bold
					if (fctName.equals(psFct)) {
						t += "&#160;&#160;&#160;(" + c.getDirection() + ") <b>" + fctName + "</b>" + NL;
					} else {
						t += "&#160;&#160;&#160;(" + c.getDirection() + ") " + fctName + NL;
					}
					tooltipMap.put(periph, t);
				}
				tooltip += tooltipMap.get(periph);
				tooltips += "</pre>";
			} else {
				tooltip += "&#160;&#160;&#160;" + cfg.toString() + NL;
			}

		}

		// Sections follow HashMap iteration order, not insertion order, so their order in the
		// popup is unspecified.
		Set<String> keys = tooltipMap.keySet();
		for (String key : keys) {
			// The peripheral of the setting's alternate function is bolded and all others are
			// italic; each header is followed by that section's accumulated lines.
			if (key.equals(psPeriph)) {
				tooltips += "<b>" + key + "</b>" + NL;
			} else {
				tooltips += "<em>" + key + "</em>" + NL;
			}
			tooltips += tooltipMap.get(key);
		}

		return tooltips;
	}

	/**
	 * Fallback for objects that are not pin settings; it yields no body.
	 */
	protected String generateBodyOf(EObject ps) {
		return null;
	}

	protected String generateTitleOf(PinSetting ps) {
		if (ps == null) {
			return null;
		}

		// Both the Pad and Pin lines take the pad's name, followed by the direction of the
		// setting's config.
		return String.format("Pad: %s<br/>Pin: %s<br/>Direction: %s", ps.getPad().getName(), ps.getPad().getName(),
				ps.getConfig().getDirection());
	}

	/**
	 * Fallback for objects that are not pin settings; it yields no title.
	 */
	protected String generateTitleOf(EObject element) {
		return null;
	}

	/**
	 * The pin-setting lookup runs first, so an element that resolves to a setting never reaches
	 * the pin branch. Empty is returned for a null element, a set popup flag, or an element that
	 * neither lookup resolves.
	 */
	@Override
	public Optional<GHtmlRoot> createPopupModel(GModelElement element, RequestPopupModelAction action) {

		if (element != null && !modelState.getPopupState()) {

			PinSetting pinSetting = this.lookupPinSetting(element);

			if (pinSetting != null) {
				GHtmlRoot settingRoot = GraphFactory.eINSTANCE.createGHtmlRoot();
				// The popup's canvas bounds are copied from the requesting action.
				GBounds settingBounds = action.getBounds();
				settingRoot.setCanvasBounds(GraphUtil.bounds(settingBounds.getX(), settingBounds.getY(),
						settingBounds.getWidth(), settingBounds.getHeight()));
				settingRoot.setType("html");
				settingRoot.setId("sprotty-popup");

				// The title is left empty, so the title div renders without text; generateTitleOf
				// is not used here.
				String settingTitle = "";

				GPreRenderedElement settingTitleElement = GraphFactory.eINSTANCE.createGPreRenderedElement();
				settingTitleElement.setType("pre-rendered");
				settingTitleElement.setId("popup-title");

				settingTitleElement.setCode("<div class=\"sprotty-popup-title\">" + settingTitle + "</div>");
				settingRoot.getChildren().add(settingTitleElement);

				// The pin is derived from the setting itself rather than through lookupPin, and
				// the setting is passed along so its selection can be highlighted.
				Pin pin = PinCfgHelper.getPinForConfiguration(pinSetting);
				String body = generateBody(pin, pinSetting);

				// The body is null only when no pin was found for the setting, and in that case
				// the popup holds just the title.
				if (body != null) {
					GPreRenderedElement bodyElement = GraphFactory.eINSTANCE.createGPreRenderedElement();
					bodyElement.setType("pre-rendered");
					bodyElement.setId("popup-body");
					bodyElement.setCode("<div class=\"sprotty-popup-body\">" + body + "</div>");
					settingRoot.getChildren().add(bodyElement);
				}
				return Optional.of(settingRoot);
			}

			// Reached only when no pin setting matched the element.
			Pin pin = this.lookupPin(element);

			if (pin != null) {
				GHtmlRoot pinRoot = GraphFactory.eINSTANCE.createGHtmlRoot();
				GBounds pinBounds = action.getBounds();
				pinRoot.setCanvasBounds(GraphUtil.bounds(pinBounds.getX(), pinBounds.getY(),
						pinBounds.getWidth(), pinBounds.getHeight()));
				pinRoot.setType("html");
				pinRoot.setId("sprotty-popup");

				String pinTitle = "";

				GPreRenderedElement pinTitleElement = GraphFactory.eINSTANCE.createGPreRenderedElement();
				pinTitleElement.setType("pre-rendered");
				pinTitleElement.setId("popup-title");

				pinTitleElement.setCode("<div class=\"sprotty-popup-title\">" + pinTitle + "</div>");
				pinRoot.getChildren().add(pinTitleElement);

				// No setting is passed, so no peripheral or function is highlighted.
				String pinBody = generateBody(pin, null);

				if (pinBody != null) {
					GPreRenderedElement pinBodyElement = GraphFactory.eINSTANCE.createGPreRenderedElement();
					pinBodyElement.setType("pre-rendered");
					pinBodyElement.setId("popup-body");
					pinBodyElement.setCode("<div class=\"sprotty-popup-body\">" + pinBody + "</div>");
					pinRoot.getChildren().add(pinBodyElement);
				}
				return Optional.of(pinRoot);
			}
		}

		return Optional.empty();
	}

	// Dispatches to the most specific generateBodyOf overload
	@XbaseGenerated
	public String generateBody(EObject ps) {
		if (ps instanceof PinSetting) {
			return generateBodyOf((PinSetting) ps);
		}
		if (ps != null) {
			return generateBodyOf(ps);
		}
		// Reached only for null, since any non-null EObject takes one of the branches above.
		throw new IllegalArgumentException("Unhandled parameter types: " + Arrays.asList(new Object[] { ps }).toString());
	}

	// Dispatches to the most specific generateTitleOf overload
	@XbaseGenerated
	public String generateTitle(EObject ps) {
		if (ps instanceof PinSetting) {
			return generateTitleOf((PinSetting) ps);
		}
		if (ps != null) {
			return generateTitleOf(ps);
		}
		// As in generateBody, only a null argument ends here.
		throw new IllegalArgumentException("Unhandled parameter types: " + Arrays.asList(new Object[] { ps }).toString());
	}
}
