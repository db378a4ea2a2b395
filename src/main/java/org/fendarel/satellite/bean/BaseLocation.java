/*
 * Base of Country, Region and City, holding the id and display name that the location parsers and
 * pickers share.
 */
package org.fendarel.satellite.bean;

/**
 * A country, region or city: an id and a name. The name is never null; an object with no id and
 * no name stands for "not chosen".
 */
public class BaseLocation {

	private int id;
	private String name = "";

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isEmpty() {
		// A new instance has id 0 and an empty name, so it reports empty until something is set.
		return id == 0 && name.length() == 0;
	}
}
