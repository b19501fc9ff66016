/*
 * Loads and saves the pin configuration source file for the diagram server. loadSourceModel
 * records the source URI in the model state and loads the Xtext resource into the editing domain's
 * resource set. It then unloads every resource and reloads the file, so the PinConfiguration root
 * is set on the shared model state. reloadSourceModel repeats only that last step, taking the URI
 * from the client options. Saving writes every resource in the model state's set except library
 * and platform ones.
 */
package com.st.stellar.pinmap.pincfg.glsp.server.model;

import com.google.inject.Inject;
import com.st.stellar.pinmap.pinCfg.PinConfiguration;

import java.io.IOException;
import java.util.Collections;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.glsp.server.actions.SaveModelAction;
import org.eclipse.glsp.server.emf.EMFSourceModelStorage;
import org.eclipse.glsp.server.features.core.model.RequestModelAction;
import org.eclipse.glsp.server.types.GLSPServerException;
import org.eclipse.glsp.server.utils.ClientOptionsUtil;

public class PinCfgSourceModelStorage extends EMFSourceModelStorage {

	private static Logger LOGGER = LogManager
			.getLogger(EMFSourceModelStorage.class.getSimpleName());

	@Inject
	private PinCfgModelState modelState;
	
	@Override
	public void loadSourceModel(final RequestModelAction action) {
		final URI resourceURI = getUri(action);
		// The URI is stored under "sourceUri" before loading, so it is set even if a later step
		// throws.
		modelState.setProperty("sourceUri", resourceURI);
		loadXtextResource(action, resourceURI);
		loadPinConfiguration(resourceURI);		
	}
	
	public void reloadSourceModel() {	
		

		Optional<String> sourceUri = ClientOptionsUtil.getSourceUri(modelState.getClientOptions());

		if(sourceUri.isPresent()) {
			// The option is a file path, as for the initial load in getUri, so the reload finds
			// the same resource.
			URI uri = URI.createFileURI(sourceUri.get());
			loadPinConfiguration(uri);
		}
		
		
	}

	
	/**
	 * Reads the filepath from the {@link RequestModelAction} and creates a URI.
	 * 
	 * @param action The {@link RequestModelAction} send from the client.
	 * @return The {@link URI} to the model's persistent file.
	 */
	protected URI getUri(final RequestModelAction action) {
		// A missing source URI option aborts the request with a GLSPServerException instead of
		// loading nothing.
		final String sourceURI = ClientOptionsUtil.getSourceUri(action.getOptions())
				.orElseThrow(() -> new GLSPServerException("No source URI given to load model!"));
		return URI.createFileURI(sourceURI);
	}
	
	/**
	 * Loads (or create)  a new Xtext resource from the URI.
	 * 
	 * @param action The {@link RequestModelAction} from which to load the model
	 * @param resourceURI The {@link URI} which points to the persistency file for 
	 * our source model.
	 */
	protected void loadXtextResource(final RequestModelAction action, final URI resourceURI) {
		final EditingDomain editingDomain = getOrCreateEditingDomain();
		doLoadSourceModel(editingDomain.getResourceSet(), resourceURI, action);
		
	}
	

	protected void loadPinConfiguration(final URI resourceURI) {
		final ResourceSet resourceSet = modelState.getResourceSet();
		
		// Reload diagram
		for (Resource resource : resourceSet.getResources()) {
			resource.unload();
		}

		
		// Passing true makes getResource load the resource on demand.
		Resource xtextResource = modelState.getResourceSet().getResource(resourceURI, true);
		
		// the root element is expected to be a PinConfiguration object; an empty resource has none
		final EObject rootEObject = xtextResource.getContents().isEmpty() ? null : xtextResource.getContents().get(0);
		
		if(rootEObject instanceof PinConfiguration) {
			modelState.setPinConfiguration((PinConfiguration) rootEObject);
		}
	

	}
	

	/**
	 * Extension point to configure the loaded {@link ResourceSet}.
	 * @param resourceSet The resourceSet to configure.
	 */
	protected ResourceSet setupResourceSet(final ResourceSet resourceSet) {
		return resourceSet;
	}
	
	@Override
	public void saveSourceModel(final SaveModelAction action) {
		// Iterates over a snapshot of the resource list, so changes to the set during saving do
		// not affect the loop.
		CopyOnWriteArrayList<Resource> resources = new CopyOnWriteArrayList<>(modelState.getResourceSet().getResources());

		for(Resource resource : resources) {
			if(resource.getURI() != null) {
				System.out.println("Saving resource: " + resource.getURI().toString());
				// Resources whose URI contains the library bundle name or starts with "platform:"
				// are skipped and never written.
				if(!resource.getURI().toString().contains("com.st.stellar.model.lib") && !resource.getURI().toString().startsWith("platform:")) {
					// Any save failure is logged and rethrown as a GLSPServerException, which
					// stops the remaining resources from being saved.
					try {
						resource.save(Collections.EMPTY_MAP);
					} catch (final IOException e) {
						LOGGER.error("Could not save resource: " + resource.getURI(), e);
						throw new GLSPServerException(
								"Could not save model to file: " + resource.getURI(), e);
					}catch(Exception e) {
						LOGGER.error("Could not save resource: " + resource.getURI(), e);
						throw new GLSPServerException(
								"Could not save model to file: " + resource.getURI(), e);
					}
				}
			}
		}
	}

	
}
