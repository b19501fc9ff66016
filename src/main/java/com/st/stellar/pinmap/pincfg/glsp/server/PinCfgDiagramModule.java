/*
 * Configures the dependency-injection bindings for one pin configuration diagram session by
 * overriding the defaults of GLSP's EMF diagram module. Each bind method names the project class
 * to use for one service: editing domain, source storage, model state, diagram configuration,
 * graph model factory, id generator, popup factory, context menu provider and source watcher. The
 * two configure methods add project handlers to the default operation and action handler sets. The
 * watcher and the reload handler work as a pair: on a source change, PinCfgFileWatcher dispatches
 * a MyReloadAction, which MyReloadActionHandler receives.
 */
package com.st.stellar.pinmap.pincfg.glsp.server;

import com.st.stellar.pinmap.pincfg.glsp.server.handlers.AssignFunctionOperationHandler;
import com.st.stellar.pinmap.pincfg.glsp.server.handlers.MyReloadActionHandler;
import com.st.stellar.pinmap.pincfg.glsp.server.handlers.PinCfgApplyLabelEditHandler;
import com.st.stellar.pinmap.pincfg.glsp.server.handlers.PinStoreLegendStateActionHandler;
import com.st.stellar.pinmap.pincfg.glsp.server.handlers.PopupStateChangeOperationHandler;
import com.st.stellar.pinmap.pincfg.glsp.server.handlers.RenamePinOperationHandler;
import com.st.stellar.pinmap.pincfg.glsp.server.model.PinCfgGModelFactory;
import com.st.stellar.pinmap.pincfg.glsp.server.model.PinCfgModelState;
import com.st.stellar.pinmap.pincfg.glsp.server.model.PinCfgSourceModelStorage;
import com.st.stellar.pinmap.pincfg.glsp.server.model.XtextEditingDomainFactory;

import org.eclipse.glsp.server.actions.ActionHandler;
import org.eclipse.glsp.server.di.MultiBinding;
import org.eclipse.glsp.server.diagram.DiagramConfiguration;
import org.eclipse.glsp.server.emf.EMFDiagramModule;
import org.eclipse.glsp.server.emf.EMFEditingDomainFactory;
import org.eclipse.glsp.server.emf.EMFIdGenerator;
import org.eclipse.glsp.server.emf.EMFModelState;
import org.eclipse.glsp.server.emf.EMFSourceModelStorage;
import org.eclipse.glsp.server.emf.idgen.UUIDIdGenerator;
import org.eclipse.glsp.server.features.contextmenu.ContextMenuItemProvider;
import org.eclipse.glsp.server.features.core.model.GModelFactory;
import org.eclipse.glsp.server.features.popup.PopupModelFactory;
import org.eclipse.glsp.server.features.sourcemodelwatcher.SourceModelWatcher;
import org.eclipse.glsp.server.operations.OperationHandler;

/**
 * This is the base DI module to configure and overwrite the default glsp bindings.
 */
public class PinCfgDiagramModule extends EMFDiagramModule {
	@Override
	public String getDiagramType() {
		// A client has to ask for this exact diagram type for its session to be set up with these
		// bindings.
		return "pincfg-diagram";
	}

	@Override
	protected Class<? extends EMFEditingDomainFactory> bindEMFEditingDomainFactory() {
		return XtextEditingDomainFactory.class;
	}

	@Override
	protected Class<? extends EMFSourceModelStorage> bindSourceModelStorage() {
		return PinCfgSourceModelStorage.class;
	}

	@Override
	protected Class<? extends EMFModelState> bindGModelState() {
		// PinCfgModelState is what classes injecting GModelState receive, such as
		// PinCfgContextMenuItemProvider and the watcher's client option lookup.
		return PinCfgModelState.class;
	}

	@Override
	protected Class<? extends DiagramConfiguration> bindDiagramConfiguration() {
		// The bound configuration turns off repositioning, deleting, resizing and reparenting for
		// every declared shape type and declares no edge types, so the diagram is view-only apart
		// from its handlers.
		return PinCfgDiagramConfiguration.class;
	}

	@Override
	public Class<? extends GModelFactory> bindGModelFactory() {
		return PinCfgGModelFactory.class;
	}

	@Override
	protected Class<? extends EMFIdGenerator> bindEMFIdGenerator() {
		// Element ids come from UUIDs instead of from an element's place in the EMF model.
		return UUIDIdGenerator.class;
	}

	@Override
	protected void configureOperationHandlers(MultiBinding<OperationHandler<?>> binding) {
		// The super call keeps the default operation handlers, and the four project handlers are
		// added after them.
		super.configureOperationHandlers(binding);
		// add one or multiple additional operation handler here:
		binding.add(PinCfgApplyLabelEditHandler.class);
		binding.add(AssignFunctionOperationHandler.class);
		binding.add(RenamePinOperationHandler.class);
        binding.add(PopupStateChangeOperationHandler.class);
	}

    @Override
    protected void configureActionHandlers(MultiBinding<ActionHandler> binding) {
        // The super call keeps the default action handlers; the legend state and reload handlers
        // are added to them, not swapped in for them.
        super.configureActionHandlers(binding);
        binding.add(PinStoreLegendStateActionHandler.class);
        binding.add(MyReloadActionHandler.class);
    }

	@Override
	protected Class<? extends PopupModelFactory> bindPopupModelFactory() {
		return PinCfgPopupModelFactory.class;
	}

	@Override
	protected Class<? extends ContextMenuItemProvider> bindContextMenuItemProvider() {
		// The bound provider returns an empty list in both its read-only and editable branches, so
		// the context menu shows no items.
		return PinCfgContextMenuItemProvider.class;
	}

	@Override
	protected Class<? extends SourceModelWatcher> bindSourceModelWatcher() {
		// On a change, this watcher sends the source URI in a MyReloadAction only when the client
		// options carry a source URI.
		return PinCfgFileWatcher.class;
	}

}
