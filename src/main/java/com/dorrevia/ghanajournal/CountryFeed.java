/*
 * Holds one stored channel row: code and category, the url it is read from, the name shown on
 * boards, a hash, a disabled flag, a position and two timestamps. It is a plain bean, and nothing
 * here checks or derives any field. FeedUpdateService builds one with the two-argument
 * constructor, adds the url and name, and hands it to Settings.setChannelLastUpdate.
 */
package com.dorrevia.ghanajournal;

import java.util.Date;

/**
 * A channel (an RSS/Atom feed of a site) of a category, as stored in the CountryFeed table.
 */
public class CountryFeed {

	private String category;
	private String code;
	private Date created;
	private String description;
	private boolean disabled;
	private String feeds;
	private String hash;
	private long id;
	/**
	 * Package-private, unlike the other fields, so same-package code can reach it without the
	 * getter; it stays null until set.
	 */
	Date lastUpdate;
	private String logo;
	private String name;
	private int position;
	private String url;

	public CountryFeed() {
	}

	/**
	 * Every other field keeps its Java default: null strings and dates, id 0, position 0, not
	 * disabled.
	 */
	public CountryFeed(String code, String category) {
		this.code = code;
		this.category = category;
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

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	public String getFeeds() {
		return feeds;
	}

	public void setFeeds(String feeds) {
		this.feeds = feeds;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Date getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(Date lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
