/*
 * Builds the diagram's graph model from the pin configuration held in the shared model state.
 * fillRootElement checks the included board, then hands pin generation to an LQFP or BGA generator
 * chosen by the package type. On any failure it replaces the root's children with text labels
 * describing the error. Every path past the first null check ends by calling updateRoot, so the
 * state always holds the root just filled, whether it shows pins or an error.
 */
package com.st.stellar.pinmap.pincfg.glsp.server.model;

import com.google.inject.Inject;
import com.st.stellar.pinmap.helpers.PinCfgHelper;
import com.st.stellar.pinmap.pinCfg.PinConfiguration;
import com.st.stellar.pinmap.pinCfg.PinSettings;
import com.st.stellar.pinmap.pinmapDsl.BGAPackage;
import com.st.stellar.pinmap.pinmapDsl.LQFPPackage;

import org.eclipse.glsp.graph.GLabel;
import org.eclipse.glsp.graph.GModelRoot;
import org.eclipse.glsp.graph.builder.impl.GLabelBuilder;
import org.eclipse.glsp.server.emf.EMFGModelFactory;
import org.eclipse.glsp.server.emf.EMFIdGenerator;

/**
 * GModel factory for the PinCfg language, based on the pin configuration
 * held by {@link PinCfgModelState}.
 */
public class PinCfgGModelFactory extends EMFGModelFactory {
	
	@Inject
	protected PinCfgModelState modelState;

	@Inject
	protected EMFIdGenerator idGenerator;

    /**
	 * Converts the pin configuration of {@link PinCfgModelState} into a {@link GModelRoot}.
	 */
	@Override
	protected void fillRootElement(final GModelRoot newRoot){
		
		// With no configuration loaded, the root is left empty and updateRoot is not called.
		if (modelState.getPinConfiguration() == null)
			return;
		
		final PinConfiguration pincfg = modelState.getPinConfiguration();
		
		final PinSettings ps = pincfg.getPinSetting();
		
		// A board must be included and have its version set; otherwise, as for an empty file that
		// holds no pin settings, only the error label is shown.
		if (ps == null || ps.getIncludedBoard() == null || !ps.getIncludedBoard().isIsSetVersion()) {
			generateError(newRoot, "Cannot open pinmap diagram editor...");
			modelState.updateRoot(newRoot);
		} else {

			// Generate the appropriate board here
			try {
				if(generatePins(newRoot, pincfg)) {
					modelState.updateRoot(newRoot);
				} else {
					// Clears any partial output a generator left before reporting failure, so the
					// error label is shown alone.
					newRoot.getChildren().clear();
					generateError(newRoot, "Cannot open pinmap diagram editor...");
					modelState.updateRoot(newRoot);
				}
			}catch(Exception e) {
				// The same clearing applies to thrown exceptions, and the exception message, or the
				// exception itself when it has none, becomes the label text.
				newRoot.getChildren().clear();
				generateError(newRoot, e.getMessage() != null ? e.getMessage() : e.toString());
				modelState.updateRoot(newRoot);
			}
			

		}		

	}
	
	/**
	 * Adds one label per message, stacked from y 50 in steps of 30; for two messages the labels
	 * sit at y 50 and y 80. Every label uses the type "LQFP_package-name".
	 */
	private void generateError(final GModelRoot newRoot, final String... message) {
		int y = 50;

		for (final String string : message) {
		
	   		final GLabel errorLabel = new GLabelBuilder("LQFP_package-name")
	   				.text(string).position(0, y).build();
	   		
	   		newRoot.getChildren().add(errorLabel);
	   		
	   		y = y + 30;
		}

	}

	private boolean generatePins(GModelRoot newRoot, PinConfiguration pinConfiguration) {

		boolean status = true;
		
		com.st.stellar.pinmap.pinmapDsl.Package p = PinCfgHelper.instance.getPack(pinConfiguration);
				
		// The two type checks are independent. A package that is neither LQFP nor BGA adds nothing
		// and still returns true, so the diagram opens with no pins.
		if(LQFPPackage.class.isInstance(p)) {
			status = status && new GeneratePinSettingsLQFP().generatePins(newRoot, modelState, pinConfiguration);
		} 
		
		if(BGAPackage.class.isInstance(p)) {
			status = status && new GeneratePinSettingsBGA().generatePins(newRoot, modelState, pinConfiguration);
		}
			
					
		return status;
	}
}
