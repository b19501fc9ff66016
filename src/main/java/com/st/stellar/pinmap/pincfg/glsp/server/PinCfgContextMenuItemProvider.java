package com.st.stellar.pinmap.pincfg.glsp.server;

import com.google.inject.Inject;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.glsp.graph.GPoint;
import org.eclipse.glsp.server.features.contextmenu.ContextMenuItemProvider;
import org.eclipse.glsp.server.features.contextmenu.MenuItem;
import org.eclipse.glsp.server.model.GModelState;

/**
 * A context menu may provide a list of {@link MenuItem}. This implementation currently returns an
 * empty list, whether or not the model is read only.
 */
public class PinCfgContextMenuItemProvider implements ContextMenuItemProvider {

	@Inject
	protected GModelState			modelState;

    /**
     * No menu items are offered on either branch, so the read-only check changes nothing yet; a
     * menu item added later only to the else branch stays hidden for read-only models.
     */
    @Override
    public List<MenuItem> getItems(List<String> selectedElementsIDs, GPoint clickPosition, Map<String, String> args) {

        if (modelState.isReadonly()) {
            return Collections.emptyList();
        }
        else {
            return Collections.emptyList();
        }
    }

}
