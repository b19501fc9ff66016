/*
 * Places the pins of a BGA package: the column number and the row letters of a pin name.
 */
package com.st.stellar.pinmap.generator;

import com.st.stellar.pinmap.pinmapDsl.Pin;

import java.util.Arrays;
import java.util.List;

import org.eclipse.xtext.xbase.lib.ListExtensions;

public class GeneratePinmapView {

	/**
	 * Row labels in package order, without the letters I, O, Q, S, X and Z, reversed so that the
	 * first row has the highest place.
	 */
	private final List<String> rowLettersList = ListExtensions.reverseView(Arrays.asList(
			"A,B,C,D,E,F,G,H,J,K,L,M,N,P,R,T,U,V,W,Y,AA,AB,AC,AD,AE,AF,AG,AH,AJ,AK".split(",")));

	/**
	 * The column number of the pin name, 12 for "AB12".
	 */
	public int getX(final Pin pin) {
		return Integer.parseInt(pin.getName().replaceAll("[a-zA-Z]", ""));
	}

	/**
	 * The place of the pin's row letters in the reversed row list.
	 */
	public int getY(final Pin pin) {
		return rowLettersList.indexOf(pin.getName().replaceAll("[0-9]", ""));
	}
}
