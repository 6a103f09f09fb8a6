package com.gu.option;

import java.util.NoSuchElementException;

/**
 * Replacement for the com.gu option library (not served), with the members the directory chooser
 * library calls: a value that may be absent.
 */
public class Option<T> {

	private final T value;

	private Option(T value) {
		this.value = value;
	}

	public static <T> Option<T> none() {
		return new Option<T>(null);
	}

	public static <T> Option<T> some(T value) {
		if (value == null) {
			throw new NullPointerException("some(null)");
		}
		return new Option<T>(value);
	}

	/** Absent when the value is null. */
	public static <T> Option<T> option(T value) {
		return new Option<T>(value);
	}

	public T get() {
		if (value == null) {
			throw new NoSuchElementException("none.get");
		}
		return value;
	}

	/** Runs the function on the value when there is one. */
	public void foreach(UnitFunction<T> function) {
		if (value != null) {
			function.apply(value);
		}
	}
}
