/*
 * Holds one channel's slot on a category board: code, category and name identify the channel, and
 * pos is its index. It is a plain bean; the four-argument constructor sets all fields but id,
 * which stays 0 until setId.
 */
package com.dorrevia.ghanajournal;

/**
 * The position of a channel on its category's board.
 */
public class FeedPosition {

	private String category;
	private String code;
	private long id;
	private String name;
	private int pos;

	public FeedPosition() {
	}

	/**
	 * Takes name before category, unlike Feed's constructor, so callers must keep this order.
	 */
	public FeedPosition(String code, String name, String category, int pos) {
		this.code = code;
		this.name = name;
		this.category = category;
		this.pos = pos;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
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

	public int getPos() {
		return pos;
	}

	public void setPos(int pos) {
		this.pos = pos;
	}
}
