/*
 * Holds a data string stored under a code, plus a name and an id. It is a plain bean; the
 * two-argument constructor sets only code and data, leaving name null and id 0.
 */
package com.dorrevia.ghanajournal;

/**
 * A data bundle (JSON) stored under a code.
 */
public class MediaBundle {

	private String code;
	/**
	 * Kept as raw text; nothing here parses or checks it.
	 */
	private String data;
	private long id;
	private String name;

	public MediaBundle() {
	}

	public MediaBundle(String code, String data) {
		this.code = code;
		this.data = data;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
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
