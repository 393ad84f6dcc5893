/*
 * Holds one badge record: an id plus name, badge and colour strings. It is a plain bean with only
 * getters and setters, and the no-argument constructor leaves the strings null and the id 0.
 */
package com.dorrevia.ghanajournal;

/**
 * The badge image and colour of a category.
 */
public class Badge {

	private String badge;
	private String color;
	private long id;
	private String name;

	public Badge() {
	}

	public String getBadge() {
		return badge;
	}

	public void setBadge(String badge) {
		this.badge = badge;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
