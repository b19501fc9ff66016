/*
 * Hands every validation message to collectError, collectWarning or collectInfo, which pass it on
 * to the acceptor this one is built on. Messages on objects of another resource than the one being
 * checked are dropped unless external resources are accepted.
 */
package com.st.stellar.pinmap.validation;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.xtext.validation.ValidationMessageAcceptor;

/**
 * Every accept method calls the collect method of the same name and argument shape only when keeps
 * passes; the collect methods forward to the wrapped acceptor unchanged. A subclass can override
 * the collect methods to gather messages, and the resource filter still runs first.
 */
public class PinCfgValidationMessageAcceptor implements ValidationMessageAcceptor {

	/**
	 * The wrapped acceptor. When it is null, the collect methods below do nothing with a message,
	 * so a null acceptor only makes sense in a subclass that overrides them.
	 */
	private final ValidationMessageAcceptor acceptor;

	/**
	 * False until acceptsExternalResource(true) is called, so by default only messages on objects
	 * of the checked resource get through.
	 */
	private boolean externalResource = false;

	/**
	 * Null until setResource is called. While it is null, keeps passes only objects whose
	 * eResource() is also null, which are objects not held in any resource, unless external
	 * resources are accepted.
	 */
	private Resource resource;

	/**
	 * The acceptor may be null when the collect methods are overridden.
	 */
	public PinCfgValidationMessageAcceptor(final ValidationMessageAcceptor acceptor) {
		this.acceptor = acceptor;
	}

	public void acceptsExternalResource(final boolean accepts) {
		this.externalResource = accepts;
	}

	/**
	 * The resource being checked.
	 */
	public void setResource(final Resource resource) {
		this.resource = resource;
	}

	/**
	 * The object must not be null unless external resources are accepted: eResource() is called on
	 * it only when externalResource is false, and the || then short-circuits. For example, with
	 * externalResource false, an object loaded from another file gives a different resource, so
	 * its message is dropped.
	 */
	protected boolean keeps(final EObject object) {
		return externalResource || object.eResource() == resource;
	}

	/**
	 * The feature and index form, which places the message on a feature of the object; the check
	 * comes first, so a message that is dropped never reaches collectError.
	 */
	@Override
	public void acceptError(final String message, final EObject object, final EStructuralFeature feature, final int index, final String code, final String... issueData) {
		if (keeps(object)) {
			collectError(message, object, feature, index, code, issueData);
		}
	}

	/**
	 * The offset and length form, which places the message on a span of text; it is filtered the
	 * same way as the feature form.
	 */
	@Override
	public void acceptError(final String message, final EObject object, final int offset, final int length, final String code, final String... issueData) {
		if (keeps(object)) {
			collectError(message, object, offset, length, code, issueData);
		}
	}

	@Override
	public void acceptWarning(final String message, final EObject object, final EStructuralFeature feature, final int index, final String code, final String... issueData) {
		if (keeps(object)) {
			collectWarning(message, object, feature, index, code, issueData);
		}
	}

	@Override
	public void acceptWarning(final String message, final EObject object, final int offset, final int length, final String code, final String... issueData) {
		if (keeps(object)) {
			collectWarning(message, object, offset, length, code, issueData);
		}
	}

	@Override
	public void acceptInfo(final String message, final EObject object, final EStructuralFeature feature, final int index, final String code, final String... issueData) {
		if (keeps(object)) {
			collectInfo(message, object, feature, index, code, issueData);
		}
	}

	@Override
	public void acceptInfo(final String message, final EObject object, final int offset, final int length, final String code, final String... issueData) {
		if (keeps(object)) {
			collectInfo(message, object, offset, length, code, issueData);
		}
	}

	/**
	 * A public hook that forwards to the wrapped acceptor with the same arguments. Overriding it
	 * changes where kept errors go, without changing the resource filter.
	 */
	public void collectError(final String message, final EObject object, final EStructuralFeature feature, final int index, final String code, final String... issueData) {
		if (acceptor != null) {
			acceptor.acceptError(message, object, feature, index, code, issueData);
		}
	}

	public void collectError(final String message, final EObject object, final int offset, final int length, final String code, final String... issueData) {
		if (acceptor != null) {
			acceptor.acceptError(message, object, offset, length, code, issueData);
		}
	}

	public void collectWarning(final String message, final EObject object, final EStructuralFeature feature, final int index, final String code, final String... issueData) {
		if (acceptor != null) {
			acceptor.acceptWarning(message, object, feature, index, code, issueData);
		}
	}

	public void collectWarning(final String message, final EObject object, final int offset, final int length, final String code, final String... issueData) {
		if (acceptor != null) {
			acceptor.acceptWarning(message, object, offset, length, code, issueData);
		}
	}

	public void collectInfo(final String message, final EObject object, final EStructuralFeature feature, final int index, final String code, final String... issueData) {
		if (acceptor != null) {
			acceptor.acceptInfo(message, object, feature, index, code, issueData);
		}
	}

	public void collectInfo(final String message, final EObject object, final int offset, final int length, final String code, final String... issueData) {
		if (acceptor != null) {
			acceptor.acceptInfo(message, object, offset, length, code, issueData);
		}
	}
}
