/*
 * Stand-in for an Arbortext host document: a document open in the host, known by its name.
 */
package com.arbortext.epic;

public class ADocument
{
	private final String name;

	ADocument(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}
