/*
 * Holds one stored article: the channel it belongs to (code, category, name), its text fields,
 * link, image and favicon, and two flags, read and saved. It is a plain bean with getters and
 * setters only. The three-argument constructor fills only the channel keys, so everything else
 * starts null, 0 or false.
 */
package com.dorrevia.ghanajournal;

import java.util.Date;

/**
 * An article of a channel, as stored in the Feed table.
 */
public class Feed {

	private String articles;
	private String category;
	private String code;
	/**
	 * The only Date here; the publication date is kept separately as the raw text in pubdate.
	 */
	private Date created;
	private String description;
	/**
	 * Its accessors keep the underscore, getDescription_short and setDescription_short, unlike the
	 * other fields.
	 */
	private String description_short;
	private String encoding;
	private String favicon;
	private long id;
	private String image;
	private String link;
	private String maintitle;
	private String media;
	private String name;
	/**
	 * A String rather than a Date, so it is kept as given and any parsing is left to whoever reads
	 * it.
	 */
	private String pubdate;
	/**
	 * Both boolean flags start false in either constructor, so a new Feed counts as unread and
	 * unsaved until its setters are called; the accessor is isReaded.
	 */
	private boolean readed;
	private boolean saved;
	private String subtitle;
	private String title;

	public Feed() {
	}

	public Feed(String code, String category, String name) {
		this.code = code;
		this.category = category;
		this.name = name;
	}

	public String getArticles() {
		return articles;
	}

	public void setArticles(String articles) {
		this.articles = articles;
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

	public String getDescription_short() {
		return description_short;
	}

	public void setDescription_short(String description_short) {
		this.description_short = description_short;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String getFavicon() {
		return favicon;
	}

	public void setFavicon(String favicon) {
		this.favicon = favicon;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getMaintitle() {
		return maintitle;
	}

	public void setMaintitle(String maintitle) {
		this.maintitle = maintitle;
	}

	public String getMedia() {
		return media;
	}

	public void setMedia(String media) {
		this.media = media;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPubdate() {
		return pubdate;
	}

	public void setPubdate(String pubdate) {
		this.pubdate = pubdate;
	}

	public boolean isReaded() {
		return readed;
	}

	public void setReaded(boolean readed) {
		this.readed = readed;
	}

	public boolean isSaved() {
		return saved;
	}

	public void setSaved(boolean saved) {
		this.saved = saved;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
