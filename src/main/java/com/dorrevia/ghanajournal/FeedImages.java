package com.dorrevia.ghanajournal;

/**
 * A cached article image: its url, the hash it is stored under and its load status.
 */
public class FeedImages {

	private String hash;
	private long id;
	private int status;
	private String url;

	public FeedImages() {
	}

	public FeedImages(String hash, String url, int status) {
		this.hash = hash;
		this.url = url;
		this.status = status;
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

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
