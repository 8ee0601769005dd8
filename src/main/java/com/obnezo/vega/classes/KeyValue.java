/*
 * Holds one mutable string key and value, both starting empty.
 */
package com.obnezo.vega.classes;

public class KeyValue
	{
	public String Key = "";
	public String Value = "";

	public KeyValue()
		{
		super();
		}
	}
