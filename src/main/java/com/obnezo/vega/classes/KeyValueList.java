/*
 * Stores key/value pairs in insertion order and finds them by a case-sensitive linear scan of the
 * keys.
 */
package com.obnezo.vega.classes;

import java.util.ArrayList;

public class KeyValueList
	{
	private ArrayList<KeyValue>	Items	= new ArrayList<KeyValue>();

	public void Add(String key, String value)
		{
		// When the key already exists, its value is overwritten in place, so keys added through
		// this method stay unique.
		int i = indexOf(key);
		if (i == -1)
			{
			KeyValue kv = new KeyValue();
			kv.Key = key;
			kv.Value = value;
			Items.add(kv);
			}
		else
			{
			Items.get(i).Value = value;
			}
		}

	/**
	 * Appends without checking the key. A duplicate key added here is hidden from lookups, because
	 * they return the first match.
	 */
	public void Add(KeyValue kv)
		{
		Items.add(kv);
		}

	public int Count()
		{
		return Items.size();
		}

	public KeyValue get(int i)
		{
		return Items.get(i);
		}

	public String getKeyValue(String key)
		{
		for (int i=0; i<Items.size(); i++)
			{
			KeyValue kv = Items.get(i);
			if (kv.Key.equals(key)) return kv.Value;
			}

		// No match returns an empty string, the same as a stored empty value. indexOf returns -1
		// when the two must be told apart.
		return "";
		}

	public int indexOf(String key)
		{
		for (int i=0; i<Items.size(); i++)
			{
			KeyValue kv = Items.get(i);
			if (kv.Key.equals(key)) return i;
			}
		return -1;
		}
	}
