/*
 * Reads an Atom feed through XmlHandler callbacks and turns each entry into a MediaItem.
 * onStartElement records link hrefs and types by their rel value, onEndElement stores title, id,
 * dates and file size from element text, and the closing entry element builds an item from the
 * field values current at that moment. Link fields are cleared after each entry, while title, id
 * and dates carry over. parse drives the callbacks and returns the collected items, and it adds
 * metadata capability names to the MediaList for image and video entries.
 */
package com.bridato.snc.app.media.feed;

import com.bridato.snc.a.date.DateValue;
import com.bridato.snc.a.date.PlaceholderDate;
import com.bridato.snc.a.xml.XmlHandler;
import com.bridato.snc.a.xml.XmlUtils;
import com.bridato.snc.localmedia.MediaTypeResolver;
import com.bridato.snc.media.cache.MediaItem;
import com.bridato.snc.media.cache.MediaList;

import java.io.InputStream;
import java.util.Vector;

/**
 * Parser for Atom feeds, this doesn't support all Atom features at present, more can be added
 */
public final class AtomFeedParser extends XmlHandler {
	
	private String title="";
	private String alternateLink="";
	private String smallLink="";
	private String mediumLink="";
	private String largeLink="";
    private String largeType="";
    private String originalLink="";
    private String originalType="";
	private int fileSize;
	private DateValue updated=PlaceholderDate.getInstance();
	private DateValue published=PlaceholderDate.getInstance();
	private String id="";
	/**
	 * Collected MediaItems. The Vector is never cleared, so a second parse on the same parser
	 * appends to the items of the first.
	 */
	private Vector entries=new Vector();
    private MediaList metadataWriter;

	public AtomFeedParser(MediaList metadataWriter) {
		this.metadataWriter = metadataWriter;
	}

	/**
	 * Handle the start of an element
	 *
	 * @param localName The element name without namespace prefix
	 */
	public void onStartElement(String localName) {
		// Only link elements with exactly three attributes are read. The rel value picks the
		// field, and a link with another attribute count or an unknown rel is ignored.
		if (localName.equals("link") && XmlUtils.getAttributeCount(this)==3) {
            if (XmlUtils.getString(this, "rel", "").equals("self-small")){
                smallLink=XmlUtils.getString(this,"href","");
            } else if (XmlUtils.getString(this, "rel", "").equals("self-medium")){
                mediumLink=XmlUtils.getString(this,"href","");
            } else if (XmlUtils.getString(this, "rel", "").equals("self-large")){
                largeLink=XmlUtils.getString(this,"href","");
                largeType=XmlUtils.getString(this,"type","");
            } else if (XmlUtils.getString(this, "rel", "").equals("self-original")){
                originalLink=XmlUtils.getString(this,"href","");
                originalType=XmlUtils.getString(this,"type","");
            }
            else if (XmlUtils.getString(this, "rel", "").equals("alternate")){
                alternateLink=XmlUtils.getString(this,"href","");
            }
		}
	}

	/**
	 * Parse Atom XML from an input stream
	 *
	 * @param is The input stream
	 */
	public Vector parse(InputStream is) {
		XmlUtils.parse(is, this);
		return entries;
	}

	/**
	 * Handle the end of an element
	 *
	 * @param localName the element name without namespace prefix
	 */
	public void onEndElement(String localName) {
		
		if (localName.equals("updated")) {
			updated=DateValue.parse(getText());
		}

		if (localName.equals("published")) {
			published=DateValue.parse(getText());
		}

		if (localName.equals("title")) {
			title=getText();
		}

        if (localName.equals("id")) {
			id=getText();
		}
		
		if (localName.equals("wd:fileSize")) {
			// Integer.valueOf throws NumberFormatException when the text is not a plain decimal
			// integer, and the exception leaves this method.
			fileSize=Integer.valueOf(getText()).intValue();
		}

        // Closing an entry takes a snapshot of the current field values. Title, updated and id are
        // not cleared afterwards, so an entry that lacks one of them takes the value seen last,
        // which may come from the feed header.
        if (localName.equals("entry")) {
            final MediaItem item = new MediaItem();
            String urlString = largeLink;
            int index = urlString.indexOf("?");
            if (index != -1) {
                urlString = urlString.substring(0, index);
            }
            urlString = urlString + "?strip=true&th=320&tw=320&iq=75&s=false";

            String url = originalLink.equals("")?largeLink:originalLink;

            // The self-original type wins when present: with originalType "" and largeType
            // "image/jpeg" the type is image/jpeg.
            String type = originalType.equals("")?largeType:originalType;
            setContentType(item, type);

            item.setDetail(title);
            item.setStyle(updated);
            item.setText(id);

            // register the metadata operations supported for the item's media type
            if (MediaTypeResolver.getInstance().isImage(item.getCategory())) {
                // These names are added again for every image or video entry in the feed.
                metadataWriter.getCapabilities().add("image.metadata.tags.add");
                metadataWriter.getCapabilities().add("image.metadata.title.set");
                metadataWriter.getCapabilities().add("image.metadata.description.set");
            }
            if (MediaTypeResolver.getInstance().isVideo(item.getCategory())) {
                metadataWriter.getCapabilities().add("video.metadata.title.set");
                metadataWriter.getCapabilities().add("video.metadata.tags.add");
                metadataWriter.getCapabilities().add("video.metadata.description.set");
            }

            entries.addElement(item);

            // Link fields are reset so that one entry's links never carry into the next.
            smallLink="";
            mediumLink="";
            largeLink="";
            largeType="";
            originalLink="";
            originalType="";
            alternateLink="";
        }

	}

    /**
     * Any type containing "flv", such as "video/x-flv", is stored as "video/mpeg". Other types,
     * including "", pass through unchanged.
     */
    private static void setContentType(MediaItem item, String type) {
		if (type.indexOf("flv") != -1) {
			type ="video/mpeg";
		}
		item.setMimeType(type);
    }

}
