/*
 * Declares a class with no fields or methods.
 */
package com.obnezo.vega;

public class POI {
}
