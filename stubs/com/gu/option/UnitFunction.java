package com.gu.option;

/**
 * Replacement for the com.gu option library's side-effect function (see Option).
 */
public interface UnitFunction<T> {

	void apply(T value);
}
