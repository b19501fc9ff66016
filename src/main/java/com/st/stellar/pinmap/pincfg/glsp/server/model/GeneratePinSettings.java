/*
 * Validates the pin settings of a pin configuration and provides shared helpers for pin-map
 * diagram generators: HTML tooltip text, plain-text error and warning reports, and short direction
 * labels. generateErrors runs three configuration-wide checks once. Then, for each exposed pin, it
 * runs a per-pin check and EMF validation, keeps the diagnostics whose first data object belongs
 * to that setting, and files their messages by severity in a PinSettingsErrorManager. The base
 * generatePins, generatePackage and addConfiguredPin do no work and return false or null. The
 * error and warning buffers belong to each instance and only ever grow.
 */
package com.st.stellar.pinmap.pincfg.glsp.server.model;

import com.google.common.base.Objects;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.google.inject.Inject;
import com.st.stellar.pinmap.generator.GeneratePinmapView;
import com.st.stellar.pinmap.helpers.PinCfgHelper;
import com.st.stellar.pinmap.helpers.Utils;
import com.st.stellar.pinmap.pinCfg.Board;
import com.st.stellar.pinmap.pinCfg.FieldInstance;
import com.st.stellar.pinmap.pinCfg.IOFields;
import com.st.stellar.pinmap.pinCfg.PinConfiguration;
import com.st.stellar.pinmap.pinCfg.PinProperties;
import com.st.stellar.pinmap.pinCfg.PinSetting;
import com.st.stellar.pinmap.pinmapDsl.ConfigurablePin;
import com.st.stellar.pinmap.pinmapDsl.Direction;
import com.st.stellar.pinmap.pinmapDsl.FunctionRef;
import com.st.stellar.pinmap.pinmapDsl.Pin;
import com.st.stellar.pinmap.pinmapDsl.PinConfig;
import com.st.stellar.pinmap.pinmapDsl.SpecialPin;
import com.st.stellar.pinmap.pinmapDsl.SystemFunctionPin;
import com.st.stellar.pinmap.validation.PinCfgValidationMessageAcceptor;
import com.st.stellar.pinmap.validation.PinCfgValidator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Consumer;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.Diagnostician;
import org.eclipse.glsp.graph.GModelElement;
import org.eclipse.xtend2.lib.StringConcatenation;
import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.eclipse.xtext.xbase.lib.Extension;
import org.eclipse.xtext.xbase.lib.Functions.Function1;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.eclipse.xtext.xbase.lib.Pair;

@SuppressWarnings("all")
public abstract class GeneratePinSettings {
  /**
   * Collects validator messages and files each one under the object it concerns, split into
   * errors, infos and warnings. The HashMultimap keeps several distinct messages per object, but
   * an identical message reported twice for the same object is stored only once.
   */
  public static class PinSettingsErrorManager extends PinCfgValidationMessageAcceptor {
    public final Multimap<EObject, String> errors = HashMultimap.<EObject, String>create();
    
    public final Multimap<EObject, String> infos = HashMultimap.<EObject, String>create();
    
    public final Multimap<EObject, String> warnings = HashMultimap.<EObject, String>create();
    
    public PinSettingsErrorManager() {
      // The parent is built with null and then set to accept external resources; every collect
      // method below stores the message alone.
      super(null);
      {
        this.acceptsExternalResource(true);
      }
    }
    
    /**
     * Keeps only the object and the message text; feature, index, code and issue data are
     * discarded.
     */
    @Override
    public void collectError(final String message, final EObject object, final EStructuralFeature feature, final int index, final String code, final String... issueData) {
      this.errors.put(object, message);
    }
    
    /**
     * Offset and length are dropped, so this overload files messages exactly like the
     * feature-based one.
     */
    @Override
    public void collectError(final String message, final EObject object, final int offset, final int length, final String code, final String... issueData) {
      this.errors.put(object, message);
    }
    
    @Override
    public void collectInfo(final String message, final EObject object, final EStructuralFeature feature, final int index, final String code, final String... issueData) {
      this.infos.put(object, message);
    }
    
    @Override
    public void collectInfo(final String message, final EObject object, final int offset, final int length, final String code, final String... issueData) {
      this.infos.put(object, message);
    }
    
    @Override
    public void collectWarning(final String message, final EObject object, final EStructuralFeature feature, final int index, final String code, final String... issueData) {
      this.warnings.put(object, message);
    }
    
    @Override
    public void collectWarning(final String message, final EObject object, final int offset, final int length, final String code, final String... issueData) {
      this.warnings.put(object, message);
    }
  }
  
  /**
   * Reports the exceptions that a generator turns into a failed result.
   */
  protected static final Logger LOGGER = LogManager.getLogger(GeneratePinSettings.class.getSimpleName());
  
  @Inject
  @Extension
  private Utils utils;
  
  /**
   * Default does nothing and returns false, leaving newRoot and the model state unchanged.
   */
  public boolean generatePins(final GModelElement newRoot, final PinCfgModelState gmModelState, final PinConfiguration pc) {
    return false;
  }
  
  /**
   * Default returns null and builds no package element.
   */
  public GModelElement generatePackage(final GModelElement newRoot, final PinCfgModelState gmModelState, final com.st.stellar.pinmap.pinmapDsl.Package pack, final List<PinSetting> exposedPins, final String backgroundImagePath) {
    return null;
  }
  
  /**
   * Default adds nothing and reports nothing to errorManager.
   */
  public boolean addConfiguredPin(final com.st.stellar.pinmap.pinmapDsl.Package p, final GModelElement newRoot, final PinCfgModelState ms, final PinSetting ps, final GeneratePinSettings.PinSettingsErrorManager errorManager) {
    return false;
  }
  
  private final GeneratePinmapView genPinmapView = new GeneratePinmapView();
  
  /**
   * Pixel sizes for LQFP pin boxes: each pin is 24 wide and 12 high.
   */
  public final int pinWidthLQFP = 24;
  
  public final int pinHeightLQFP = 12;
  
  public final int pinMarginWidthLQFP = 7;
  
  public final int pinMarginHeightLQFP = 3;
  
  /**
   * Field initializers run in declaration order, so this takes the value of pinHeightLQFP (12);
   * changing the pin height also changes the font size.
   */
  public final int fontSizeLQFP = this.pinHeightLQFP;
  
  /**
   * Negative offsets shift the whole LQFP drawing left by 25 and up by 15.
   */
  public final int generalOffsetXLQFP = (-25);
  
  public final int generalOffsetYLQFP = (-15);
  
  @Inject
  @Extension
  private PinCfgHelper pinCfgHelper;
  
  /**
   * Both buffers are created in the constructor with a header line, so they are never null once
   * the object exists.
   */
  protected StringBuilder errors;
  
  protected StringBuilder warnings;
  
  /**
   * Appends a single line and returns the same builder; error("x") adds "error: x\n".
   */
  public StringBuilder error(final String msg) {
    return this.errors.append((("error: " + msg) + "\n"));
  }
  
  public StringBuilder warning(final String msg) {
    return this.warnings.append((("warning: " + msg) + "\n"));
  }
  
  /**
   * Appends the warnings buffer onto the errors buffer itself, so calling this twice copies the
   * warnings twice. After error("a") and warning("b") the result is "errors:\nerror:
   * a\nwarnings:\nwarning: b\n".
   */
  public StringBuilder generateReport() {
    return this.errors.append(this.warnings);
  }
  
  /**
   * Both bidirectional kinds map to "inout", and the two alternate kinds map to an empty label.
   * The LinkedHashMap keeps this insertion order when iterated.
   */
  protected final static LinkedHashMap<Direction, String> directionNames = CollectionLiterals.<Direction, String>newLinkedHashMap(
    Pair.<Direction, String>of(Direction.INPUT, "in"), Pair.<Direction, String>of(Direction.OUTPUT, "out"), 
    Pair.<Direction, String>of(Direction.INPUT_OUTPUT, "inout"), Pair.<Direction, String>of(Direction.INPUT_OR_OUTPUT, "inout"), 
    Pair.<Direction, String>of(Direction.GROUND, "ground"), Pair.<Direction, String>of(Direction.POWER, "power"), 
    Pair.<Direction, String>of(Direction.INPUT_ALTERNATE, 
      ""), Pair.<Direction, String>of(Direction.OUTPUT_ALTERNATE, ""));
  
  public GeneratePinSettings() {
    this.errors = new StringBuilder("errors:\n");
    this.warnings = new StringBuilder("warnings:\n");
  }
  
  /**
   * Besides the check, this overwrites pinCfgHelper with the shared static instance. The result is
   * true only when the setting's grandparent container is a Board. A setting with no container
   * throws NullPointerException on the second eContainer call.
   */
  public boolean isBoardPin(final PinSetting pin) {
    this.pinCfgHelper = PinCfgHelper.instance;
    final EObject pinsSection = pin.eContainer().eContainer();
    if ((pinsSection instanceof Board)) {
      return true;
    }
    return false;
  }
  
  /**
   * Builds the tooltip text from the pin's configurations in order, then wraps it in mouse event
   * attributes. For each configuration, the first type that matches decides the format. For
   * example, a SystemFunctionPin labelled VDD with direction name POWER adds "VDD (POWER)<br/>".
   */
  public String getTooltip(final Pin pin) {
    String _xblockexpression = null;
    {
      String tooltip = "";
      EList<PinConfig> _pinConfigurations = pin.getPinConfigurations();
      for (final PinConfig cfg : _pinConfigurations) {
        boolean _matched = false;
        if (cfg instanceof SystemFunctionPin) {
          _matched=true;
          String _tooltip = tooltip;
          String _label = ((SystemFunctionPin)cfg).getRef().getLabel();
          String _plus = (_label + " (");
          String _name = ((SystemFunctionPin)cfg).getDirection().getName();
          String _plus_1 = (_plus + _name);
          String _plus_2 = (_plus_1 + ")");
          tooltip = (_tooltip + _plus_2);
          String _tooltip_1 = tooltip;
          tooltip = (_tooltip_1 + "<br/>");
        }
        if (!_matched) {
          if (cfg instanceof SpecialPin) {
            _matched=true;
            String _tooltip = tooltip;
            String _label = ((SpecialPin)cfg).getRef().getLabel();
            String _plus = (_label + " (");
            String _name = ((SpecialPin)cfg).getDirection().getName();
            String _plus_1 = (_plus + _name);
            String _plus_2 = (_plus_1 + ")");
            tooltip = (_tooltip + _plus_2);
            String _tooltip_1 = tooltip;
            tooltip = (_tooltip_1 + "<br/>");
          }
        }
        if (!_matched) {
          // Writes a bold header "name: label" and then lists each referenced function name,
          // indented by three spaces, inside a pre block.
          if (cfg instanceof ConfigurablePin) {
            _matched=true;
            String _tooltip = tooltip;
            String _name = pin.getName();
            String _plus = ("<b>" + _name);
            String _plus_1 = (_plus + ": ");
            String _label = ((ConfigurablePin)cfg).getRef().getLabel();
            String _plus_2 = (_plus_1 + _label);
            String _plus_3 = (_plus_2 + "</b><br/><pre>");
            tooltip = (_tooltip + _plus_3);
            EList<FunctionRef> _functions = ((ConfigurablePin)cfg).getRef().getFunctions();
            for (final FunctionRef c : _functions) {
              String _tooltip_1 = tooltip;
              String _name_1 = c.getName().getName();
              String _plus_4 = ("   " + _name_1);
              String _plus_5 = (_plus_4 + "<br/>");
              tooltip = (_tooltip_1 + _plus_5);
            }
            String _tooltip_1 = tooltip;
            tooltip = (_tooltip_1 + "</pre>");
          }
        }
        // Any other kind of configuration falls back to its toString, indented by three spaces.
        if (!_matched) {
          String _tooltip = tooltip;
          String _string = cfg.toString();
          String _plus = ("   " + _string);
          String _plus_1 = (_plus + "<br/>");
          tooltip = (_tooltip + _plus_1);
        }
      }
      // The attribute text begins with a space so it can follow another attribute directly.
      // Passing " " as the indentation makes StringConcatenation insert a space after each line
      // break inside the tooltip.
      StringConcatenation _builder = new StringConcatenation();
      _builder.append(" ");
      _builder.append("onmousemove=\"showTooltip(evt, \'");
      _builder.append(tooltip, " ");
      _builder.append("\');\" onmouseout=\"hideTooltip();\"");
      _xblockexpression = (_builder.toString());
    }
    return _xblockexpression;
  }
  
  /**
   * Returns false when the setting, its config or its IO fields are null. Otherwise it checks
   * whether the diagnostic's first data object is the setting itself, its config, its IO fields or
   * one of their register instances. Objects nested deeper are not matched. A diagnostic with an
   * empty data list throws IndexOutOfBoundsException at get(0).
   */
  public boolean relatedToPinSetting(final Diagnostic diag, final PinSetting ps) {
    boolean _xblockexpression = false;
    {
      boolean _equals = Objects.equal(ps, null);
      if (_equals) {
        return false;
      }
      PinProperties _config = ps.getConfig();
      boolean _equals_1 = Objects.equal(_config, null);
      if (_equals_1) {
        return false;
      }
      IOFields _ioFields = ps.getIoFields();
      boolean _equals_2 = Objects.equal(_ioFields, null);
      if (_equals_2) {
        return false;
      }
      boolean res = false;
      final List<EObject> objList = CollectionLiterals.<EObject>newArrayList();
      objList.add(ps);
      objList.add(ps.getConfig());
      objList.add(ps.getIoFields());
      EList<FieldInstance> _reg = ps.getIoFields().getReg();
      for (final FieldInstance reg : _reg) {
        objList.add(reg);
      }
      boolean _contains = objList.contains(diag.getData().get(0));
      if (_contains) {
        res = true;
      }
      _xblockexpression = res;
    }
    return _xblockexpression;
  }
  
  public GeneratePinSettings.PinSettingsErrorManager generateErrors(final GModelElement newRoot, final PinCfgModelState gmMs, final List<PinSetting> exposedPins) {
    final PinConfiguration pc = gmMs.pinConfiguration;
    final GeneratePinSettings.PinSettingsErrorManager errorManager = new GeneratePinSettings.PinSettingsErrorManager();
    // These checks run once for the whole configuration and report into the same manager, keyed by
    // whatever objects the validator names.
    PinCfgValidator.checkNoDuplicatedPinNames(pc, errorManager);
    PinCfgValidator.checkUniqueFunctionUsage(pc, errorManager);
    PinCfgValidator.checkPinAlreadyUsed(pc, errorManager);
    for (final PinSetting ps : exposedPins) {
      {
        final ArrayList<Diagnostic> diags = new ArrayList<Diagnostic>();
        // Starts a fresh diagnostic list for each setting, so diagnostics are never carried over
        // from one pin to the next.
        PinCfgValidator.checkMissingRegInstances(ps, errorManager);
        final boolean isBoardPin = this.isBoardPin(ps);
        // A board pin causes the entire configuration to be validated again, so N board pins in
        // exposedPins mean N full validations. Other pins validate only their own setting.
        if (isBoardPin) {
          final Diagnostic errorCfg = Diagnostician.INSTANCE.validate(pc);
          final List<Diagnostic> errorsCfg = errorCfg.getChildren();
          final Function1<Diagnostic, Boolean> _function = (Diagnostic diagnostic) -> {
            return this.relatedToPinSetting(diagnostic, ps);
          };
          // Collects matching diagnostics from the top-level children and from one level below
          // them; anything nested deeper is not examined.
          Iterables.<Diagnostic>addAll(diags, IterableExtensions.<Diagnostic>filter(errorsCfg, _function));
          for (final Diagnostic e : errorsCfg) {
            final Function1<Diagnostic, Boolean> _function_1 = (Diagnostic diagnostic) -> {
              return this.relatedToPinSetting(diagnostic, ps);
            };
            Iterables.<Diagnostic>addAll(diags, IterableExtensions.<Diagnostic>filter(e.getChildren(), _function_1));
          }
        } else {
          final Diagnostic errorPs = Diagnostician.INSTANCE.validate(ps);
          final List<Diagnostic> errorsPs = errorPs.getChildren();
          final Function1<Diagnostic, Boolean> _function_2 = (Diagnostic diagnostic) -> {
            return this.relatedToPinSetting(diagnostic, ps);
          };
          Iterables.<Diagnostic>addAll(diags, IterableExtensions.<Diagnostic>filter(errorsPs, _function_2));
          for (final Diagnostic e_1 : errorsPs) {
            final Function1<Diagnostic, Boolean> _function_3 = (Diagnostic diagnostic) -> {
              return this.relatedToPinSetting(diagnostic, ps);
            };
            Iterables.<Diagnostic>addAll(diags, IterableExtensions.<Diagnostic>filter(e_1.getChildren(), _function_3));
          }
        }
        // Every message is filed under the setting ps, even when the diagnostic concerned its
        // config or a register instance. Only the severities ERROR, WARNING and INFO are kept;
        // other severities such as OK are dropped.
        final int _size = diags.size();
        boolean _greaterThan = (_size > 0);
        if (_greaterThan) {
          final Function1<Diagnostic, Boolean> _function_4 = (Diagnostic d) -> {
            int _severity = d.getSeverity();
            return Boolean.valueOf((_severity == Diagnostic.ERROR));
          };
          final Function1<Diagnostic, String> _function_5 = (Diagnostic it) -> {
            return it.getMessage();
          };
          final Consumer<String> _function_6 = (String it) -> {
            errorManager.errors.put(ps, it);
          };
          IterableExtensions.<Diagnostic, String>map(IterableExtensions.<Diagnostic>filter(diags, _function_4), _function_5).forEach(_function_6);
          final Function1<Diagnostic, Boolean> _function_7 = (Diagnostic d) -> {
            int _severity = d.getSeverity();
            return Boolean.valueOf((_severity == Diagnostic.WARNING));
          };
          final Function1<Diagnostic, String> _function_8 = (Diagnostic it) -> {
            return it.getMessage();
          };
          final Consumer<String> _function_9 = (String it) -> {
            errorManager.warnings.put(ps, it);
          };
          IterableExtensions.<Diagnostic, String>map(IterableExtensions.<Diagnostic>filter(diags, _function_7), _function_8).forEach(_function_9);
          final Function1<Diagnostic, Boolean> _function_10 = (Diagnostic d) -> {
            int _severity = d.getSeverity();
            return Boolean.valueOf((_severity == Diagnostic.INFO));
          };
          final Function1<Diagnostic, String> _function_11 = (Diagnostic it) -> {
            return it.getMessage();
          };
          final Consumer<String> _function_12 = (String it) -> {
            errorManager.infos.put(ps, it);
          };
          IterableExtensions.<Diagnostic, String>map(IterableExtensions.<Diagnostic>filter(diags, _function_10), _function_11).forEach(_function_12);
        }
      }
    }
    // The same manager holds both the configuration-wide results and the per-pin messages from
    // every exposed pin.
    return errorManager;
  }
}
