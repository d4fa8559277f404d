/*
 * SAX callbacks that build one Podcast from an RSS feed. startElement clears the text buffer,
 * opens a show for each item or marks the channel image, and reads enclosure and itunes:image
 * attributes directly. characters collects element text, and endElement routes it by tag name to
 * the open show, the channel image or the channel itself. Whether mShow is null tells item-level
 * tags from channel-level ones, so an item's title never replaces the podcast's. Call getPodcast
 * once parsing has ended.
 */
package com.soldazo.mediaplayer.podcast;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Reads an RSS podcast feed: the channel's title, description and image, and a show per item.
 * Text that a feed leaves out stays empty.
 */
public class PodcastFeedHandler extends DefaultHandler {
    private final PodcastDb.Podcast mPodcast = new PodcastDb.Podcast();
    /**
     * This holds the item being parsed. It is null outside an item, and a show reaches the podcast
     * only at its closing item tag.
     */
    private PodcastDb.Show mShow;
    /**
     * This is true between the channel's image tags. Inside them only url is taken, as the icon,
     * so the image's own title does not overwrite the podcast title.
     */
    private boolean mInImage;
    /**
     * This holds only the text since the last start or end tag, because both callbacks clear it.
     */
    private final StringBuilder mText = new StringBuilder();

    public PodcastFeedHandler() {
        mPodcast.setTitle("");
        mPodcast.setDescription("");
        mPodcast.setIconUrl("");
    }

    public PodcastDb.Podcast getPodcast() {
        return mPodcast;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        mText.setLength(0);
        if (qName.equals("item")) {
            mShow = new PodcastDb.Show();
            mShow.setTitle("");
            mShow.setDescription("");
            mShow.setUrl("");
        } else if (qName.equals("image")) {
            mInImage = true;
        } else if (qName.equals("enclosure") && mShow != null) {
            mShow.setUrl(orEmpty(attributes.getValue("url")));
            // The type is stored as given and may be null when the attribute is absent.
            mShow.setType(attributes.getValue("type"));
            try {
                // A missing or non-numeric length becomes 0. orEmpty turns null into an empty
                // string, and parseLong then throws NumberFormatException.
                mShow.setLength(Long.parseLong(orEmpty(attributes.getValue("length")).trim()));
            } catch (NumberFormatException e) {
                mShow.setLength(0);
            }
        } else if (qName.equals("itunes:image") && mShow == null && mPodcast.getIconUrl().isEmpty()) {
            mPodcast.setIconUrl(orEmpty(attributes.getValue("href")).trim());
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        mText.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String text = mText.toString();
        if (mShow != null) {
            if (qName.equals("title")) {
                mShow.setTitle(text);
            } else if (qName.equals("description")) {
                mShow.setDescription(text);
            } else if (qName.equals("pubDate")) {
                try {
                    // Locale.US keeps English day and month names parseable on devices with
                    // another default locale. A date in any other pattern is stored as null.
                    mShow.setDate(new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).parse(text.trim()));
                } catch (ParseException e) {
                    mShow.setDate(null);
                }
            } else if (qName.equals("item")) {
                // The show is added only at its closing tag, after its title, description, date
                // and enclosure have been filled in.
                mPodcast.addShow(mShow);
                mShow = null;
            }
        } else if (mInImage) {
            if (qName.equals("url")) {
                mPodcast.setIconUrl(text.trim());
            } else if (qName.equals("image")) {
                mInImage = false;
            }
        } else if (qName.equals("title")) {
            mPodcast.setTitle(text);
        } else if (qName.equals("description")) {
            mPodcast.setDescription(text);
        }
        // This is cleared again so the parent's end tag sees only the text that follows this
        // child.
        mText.setLength(0);
    }

    private static String orEmpty(String value) {
        return value != null ? value : "";
    }
}
