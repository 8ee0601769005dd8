package com.obnezo.vega.exceptions;

/**
 * Thrown by CurrentLocation when the GPS is switched off. The message is meant for the user and
 * is shown as a toast.
 */
public class GpsException extends Exception {

	public GpsException(String message) {
		super(message);
	}
}
