/*
 * Parses an RSS or Atom feed with SAX into a list of string maps, one per article. The SAX
 * callbacks share one StringBuilder: startElement clears it, characters appends to it, and
 * endElement reads it, so an element's text is taken at its closing tag. Closing tags before the
 * first item or entry set the feed link, feed title and favicon. Closing tags inside an item fill
 * mItem, and the item's own closing tag adds it to mArticles. Read getArticles only after parsing
 * ends, since startDocument replaces the list.
 */
package com.dorrevia.ghanajournal;

import android.content.Context;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Whitelist;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FeedXMLHandler extends DefaultHandler {

	/**
	 * Public keys of each article map, shared with code that reads the parsed articles.
	 */
	public static final String TITLE = "title";
	public static final String SUB_TITLE = "subtitle";
	public static final String DESCRIPTION = "description";
	public static final String DESCRIPTION_SHORT = "description_short";
	public static final String LINK = "link";
	public static final String PUB_DATE = "pubdate";
	public static final String IMAGE = "image";
	public static final String MEDIA = "media";
	public static final String NAME = "name";
	public static final String READED = "readed";
	public static final String ENCODING = "encoding";
	public static final String FAVICON = "favicon";
	public static final String SAVED = "saved";
	public static final String MAINTITLE = "maintitle";
	public static final String ENCLOSURE = "enclosure";
	public static final String CREATED = "created";

	private static final String ENTRY = "entry";
	private static final String UPDATED = "updated";
	private static final String SUMMARY = "summary";
	private static final String HREF = "href";
	private static final String CONTENT = "content";
	private static final String URL = "url";
	private static final String ICON = "icon";
	private static final String ITEM = "item";
	private static final String TYPE = "type";
	private static final String MEDIA_CONTENT = "media:content";

	Boolean currentElement = false;
	String currentValue = null;

	/**
	 * Null until startDocument runs, then holds only the articles kept from the current document.
	 */
	public ArrayList<HashMap<String, String>> mArticles;

	HashMap<String, String> mItem;
	private StringBuilder builder;
	private String mFavicon = null;
	private String mEncoding = "utf-8";
	boolean valid = false;
	boolean processingItem = false, processingImage = false;
	private String feedTitle = "";
	/**
	 * main_link keeps the first link text seen outside items. main_link_alt holds the href of the
	 * latest link start tag. media_url, media_type and media_content hold enclosure and
	 * media:content attributes until their closing tags.
	 */
	String main_link = "", main_link_alt = "", media_url = "", media_type = "",
			media_content = "";

	DateFormat formatter = DateFormat.getDateInstance();

	/**
	 * Set only by the Context constructor, so the two-argument constructor parses without favicon
	 * lookups.
	 */
	FeedReader mReader = null;

	/**
	 * Static, so a handler built with the two-argument constructor uses whatever Settings an
	 * earlier three-argument construction left here, if any.
	 */
	private static Settings mSettings = null;
	/**
	 * feedCounter counts articles added since startDocument. maxFeed comes from Settings when a
	 * Settings instance exists.
	 */
	int feedCounter = 0, maxFeed = 0;
	/**
	 * Receives each item's link as it closes.
	 */
	String probe_url = null;

	Attributes tagAttributes = null;

	public FeedXMLHandler(String favicon, String encoding) {
		super();
		mFavicon = favicon;
		mEncoding = encoding;
	}

	public FeedXMLHandler(String favicon, String encoding, Context ctxt) {
		super();
		mFavicon = favicon;
		mEncoding = encoding;
		mReader = new FeedReader(ctxt);

		mSettings = new Settings(ctxt);
	}

	public ArrayList<HashMap<String, String>> getArticles() {
		return mArticles;
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		// A fresh list per document, so reusing the handler never mixes articles from two feeds.
		mArticles = new ArrayList<HashMap<String, String>>();
		builder = new StringBuilder();

		feedCounter = 0;
		// With no Settings yet, maxFeed keeps its earlier value, 0 on a new handler.
		if (mSettings != null)
			maxFeed = mSettings.getFeedMAX();
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, name, attributes);

		// Once set, processingItem is never cleared here, so the feed-level branch in endElement
		// handles only tags before the first item.
		if (localName.equalsIgnoreCase(ITEM) || localName.equalsIgnoreCase(ENTRY)) {
			mItem = new HashMap<String, String>();
			builder.setLength(0);
			processingItem = true;
		}

		if (localName.equalsIgnoreCase(IMAGE) || localName.equalsIgnoreCase(ICON)) {
			processingImage = true;
		}

		if (localName.equalsIgnoreCase(LINK)) {
			// Atom links carry the URL in href. SAX getValue returns null when the attribute is
			// absent, so an RSS link tag resets this to null.
			main_link_alt = attributes.getValue(HREF);
		}
		
		if (localName.equalsIgnoreCase(ENCLOSURE)) {
			media_url = attributes.getValue(URL);
			media_type = attributes.getValue(TYPE);
		}
		
		// Matched on the qualified name. Its local name, content, is handled as a description in
		// endElement.
		if (name.equalsIgnoreCase(MEDIA_CONTENT)) {
			media_content = attributes.getValue(URL);
		}
		
		// Clearing on every start tag drops text that comes before a child element. Only text
		// after the last start tag remains when an element closes.
		builder.setLength(0);
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		super.endElement(uri, localName, name);

		if (!processingItem) {
			// Only the first link outside items is kept, because main_link is non-empty after
			// that.
			if (main_link.length() == 0 && localName.equalsIgnoreCase(LINK)) {
				main_link = removeHtmlTag(builder.toString()).trim();
				builder.setLength(0);
			}
			// The feed title is later copied into each article as MAINTITLE.
			if (localName.equalsIgnoreCase(TITLE)) {
				feedTitle = builder.toString().trim();
				builder.setLength(0);
			}

			// mReader is only created by the Context constructor. Without it, or with a null
			// mFavicon, the favicon lookup is skipped.
			if (processingImage && mFavicon != null && mReader != null
					&& localName.equalsIgnoreCase(URL)) {
				String image_url = builder.toString().trim();
				// The returned value replaces mFavicon, and each later item stores it under
				// FAVICON.
				mFavicon = mReader.getFavicon(mFavicon, image_url);
				builder.setLength(0);
			}
		}

		if (mItem != null && processingItem) {
			if (localName.equalsIgnoreCase(TITLE)) {
				String tit = removeHtmlTag(builder.toString()).trim();
				// mEncoding must not be null. A value of "UTF-8" in any case skips the cleanup.
				if (!mEncoding.equalsIgnoreCase("utf-8")) {
					// map windows-1252 quote and dash characters to plain ones
					StringBuffer buf = new StringBuffer(tit);
					// Reads tit and writes buf. Both have the same length, so the indices stay
					// aligned.
					for (int i = 0; i < tit.length(); i++) {
						if (tit.charAt(i) == 0x0092) {
							buf.setCharAt(i, (char) 0x27);
						}
						if (tit.charAt(i) == 0x0091) {
							buf.setCharAt(i, (char) 0x27);
						}
						if (tit.charAt(i) == 0x0096 || tit.charAt(i) == 0x0097) {
							buf.setCharAt(i, '-');
						}
					}
					tit = buf.toString();
				}
				mItem.put(TITLE, tit);
				mItem.put(ENCODING, mEncoding);
			} else if (localName.equalsIgnoreCase(LINK)) {
				String url_str = builder.toString();
				// An Atom link such as <link href="u"/> has empty text, so url_str becomes "u".
				// Nulling main_link_alt lets that href be used only once.
				if (url_str.isEmpty() && main_link_alt != null) {
					url_str = main_link_alt;
					main_link_alt = null;
				}
				mItem.put(LINK, url_str);
				mItem.put(FAVICON, mFavicon);
				probe_url = url_str;
			} else if (localName.equalsIgnoreCase(ENCLOSURE) ) {
				if ( media_url != null ) {
					// This is a substring test anywhere in the URL, so ".../photo.png?s=1" counts
					// as an image. Other enclosures leave IMAGE unset here.
					if (  media_url.contains("jpg") || media_url.contains("jpeg") || media_url.contains("png") || media_url.contains("bmp") ) {
						mItem.put(IMAGE, media_url);
					}
					media_url = null;
				}
			}
			else if (name.equalsIgnoreCase(MEDIA_CONTENT)) {
				// Stored even when the tag had no url attribute, in which case the value is null.
				mItem.put(MEDIA, media_content);
				media_content = null;
			}
			else if (localName.equalsIgnoreCase(DESCRIPTION)
					|| localName.equalsIgnoreCase(SUMMARY)
					|| localName.equalsIgnoreCase(CONTENT)) {
				// Description, summary and content all write the same keys, so the last one to
				// close wins.
				String desc = builder.toString().trim();
				Document doc = Jsoup.parse(desc, "UTF-8");
				String img_value = null;
				if ( desc.contains("http://www.reddit.com") ) {
					// Takes the href of the first anchor whose text contains "[link]".
					img_value = doc.select("a:contains([link])").attr("href");
				}
				
				// jsoup's attr returns "" when nothing matches, so this falls back to the first
				// img whose src contains .png, .jpg or .jpeg in any case, or "" when there is
				// none.
				if ( img_value == null || img_value.isEmpty() ) 
					img_value = doc.select("img[src~=(?i)\\.(png|jpe?g)]")
						.attr("src");
				if (img_value != null) {
					if ( img_value.contains("http://i.ytimg.com") ) {
						img_value = img_value.replace("/default.jpg", "/0.jpg");
					}
					mItem.put(IMAGE, img_value);
				} else {
					mItem.put(IMAGE, "");
				}		
					
				// Keeps the body's HTML reduced to jsoup's basic whitelist.
				mItem.put(FeedXMLHandler.DESCRIPTION, 
						Jsoup.clean(doc.body().html(), Whitelist.basic()));
				
				mItem.put(FeedXMLHandler.DESCRIPTION_SHORT, "");
			} else if (localName.equalsIgnoreCase(PUB_DATE)
					|| localName.equalsIgnoreCase(UPDATED)) {
				String pubdate = builder.toString().trim();
				// The date text is stored unparsed.
				mItem.put(SUB_TITLE, "");
				mItem.put(PUB_DATE, pubdate);
			} else if (localName.equalsIgnoreCase(ITEM)
					|| localName.equalsIgnoreCase(ENTRY)) {
				// item ends
				mItem.put(READED, "no");
				mItem.put(MAINTITLE, feedTitle);
				// Guarantees every kept article has a PUB_DATE, possibly "".
				if (mItem.get(PUB_DATE) == null)
					mItem.put(PUB_DATE, "");

				String title = mItem.get(TITLE);
				// Items with a missing or empty title are dropped and not counted.
				if (title != null && title.length() > 0) {
					mArticles.add(mItem);
					feedCounter++;
				}
			}

			// Cleared after every closing tag inside an item, whether or not it matched a branch.
			builder.setLength(0);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		// SAX may deliver one element's text in several chunks. Appending joins them before
		// endElement reads the buffer.
		builder.append(ch, start, length);
	}

	private String removeHtmlTag(String text) {
		// Tags and entities are removed, not decoded. For example, "A &amp; <b>B</b>" becomes "A
		// B".
		String text_nohtml = text.replaceAll("\\<.*?>", "");
		// The lazy match runs from an ampersand to the next semicolon, so "a & b; c" becomes "a
		// c".
		text_nohtml = text_nohtml.replaceAll("\\&.*?;", "");
		return text_nohtml;
	}
}
