/*
 * Pulls a small preview image out of a stored JPEG by reading only its first bytes. loadThumbnail
 * buffers up to 30284 bytes through JpegStreamBuffer and looks for an embedded SOI..EOI span. If
 * that gives no decodable image, decodeExif rereads the file, checks the APP0/APP1 header and TIFF
 * byte order, and hands the TIFF bytes to findThumbnailLength and readThumbnailData. Both walk IFD
 * entries through readIfdEntry, which records the thumbnail offset and length in shared static
 * fields, and both are synchronized. Multi-byte numbers are handled as hex strings built by
 * readHexString and toHexByte.
 */
package com.bridato.snc.thumbnail;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import com.bridato.snc.a.recordstore.RecordStorage;
import com.bridato.snc.log.Logger;
import com.bridato.snc.util.ConnectionUtils;

// reads the thumbnail embedded at the beginning of a JPEG instead of decoding the full image
public final class ExifThumbnailReader {
	/**
	 * Set by readIfdEntry when it meets tag 0x0201 or 0x0202. readThumbnailData resets both to -1
	 * first, so -1 after a walk means the tag was absent.
	 */
	private static int thumbLength;
	private static int thumbOffset;

	public static Image loadThumbnail(RecordStorage recordstorage, String filePath) {
		byte[] thumb = null;

		// first look for an SOI..EOI thumbnail in the first bytes of the file
		InputStream fs = recordstorage.openStream(filePath);
		// The stream is read once into memory and closed at once, so all scanning below works on
		// the copy, and a span ending past the buffered bytes is cut at the buffer end.
		JpegStreamBuffer jpegdatainputstream = new JpegStreamBuffer(fs, 30284);
		ConnectionUtils.closeInputStream(fs);

		jpegdatainputstream.findMarker((byte) 0xFF);
		if (jpegdatainputstream.readUnsignedShort() == 0xFFD8) {
			// the first marker must be FF D8 SOI (Start Of Image)

			int thumbnailStart = 0;
			int thumbnailEnd = 0;
			// Scans for 0xFF bytes rather than following segment lengths, so 0xFF pairs inside
			// segment data count as well. readUnsignedShort consumes both bytes, so the scan
			// resumes after the marker. A nested SOI at offset 200 sets start to 200; an EOI
			// leaving position at 5000 then gives a 4800-byte copy. An EOI met before any nested
			// SOI copies from offset 0.
			while (jpegdatainputstream.findMarker((byte) 0xFF)) {
				switch (jpegdatainputstream.readUnsignedShort()) {
				case 0xFFD8: // SOI
					thumbnailStart = jpegdatainputstream.position - 2;
					thumbnailEnd = thumbnailStart;
					break;
				case 0xFFD9: // EOI
					thumbnailEnd = jpegdatainputstream.position;
					break;
				default:
					// do nothing - not interested in other markers
				}

				// no thumbnail data between the markers yet, keep scanning
				if (thumbnailStart == thumbnailEnd) {
					continue;
				}

				byte[] ab;
				if (thumbnailStart > jpegdatainputstream.data.length)
					ab = new byte[0];
				else {
					if (thumbnailEnd > jpegdatainputstream.data.length) {
						thumbnailEnd = jpegdatainputstream.data.length;
					}
					ab = new byte[thumbnailEnd - thumbnailStart];
					for (int i = 0; i < ab.length; i++) {
						ab[i] = jpegdatainputstream.data[thumbnailStart + i];
					}
				}
				thumb = ab;
				break;
			}
		}

		if (thumb != null) {
			try {
				// A span that is not a valid image makes createImage throw
				// IllegalArgumentException, which is logged before the EXIF route below is tried.
				return Image.createImage(thumb, 0, thumb.length);
			} catch (IllegalArgumentException e) {
				Logger.logElapsed("Can't create image from 30284 bytes, filePath: " + filePath);
			}
		}

		// A second stream is opened because the first was closed after buffering; decodeExif
		// closes this one.
		return decodeExif(recordstorage.openStream(filePath));
	}

	private static Image decodeExif(InputStream in) {

		byte[] tdat = null;
		boolean bigendian = false;
		try {
			byte[] bytes = new byte[12];
			int returned = in.read(bytes, 0, bytes.length);

			if (returned < 0) {
				throw new Exception("Nothing read!!");
			}

			// byte - 1
			String h = toHexByte(bytes[0]);
			if (!h.equals("FF")) {
				throw new Exception("Missing 1st marker");
			}

			// Byte - 2
			h = toHexByte(bytes[1]);
			if (!h.equals("D8")) {
				throw new Exception("Missing SOI at start");
			}

			// Byte - 3
			h = toHexByte(bytes[2]);
			if (!h.equals("FF")) {
				throw new Exception("Missing 2nd marker");
			}

			// Byte - 4
			h = toHexByte(bytes[3]);
			if (!h.equals("E0") && !h.equals("E1")) {
				throw new Exception("Missing APP0/1 at start");
			} else {
				if (h.equals("E0")) {
					System.out.println(" APP0");
				} else {
					System.out.println(" APP1");
				}
			}

			// Byte 5 - 6
			h = "" + toHexByte(bytes[4]) + toHexByte(bytes[5]);
			// The segment length is big-endian whatever the TIFF byte order: bytes 01 2C give 300,
			// so 298 bytes are read next.
			int len = Integer.parseInt(h, 16);
			len -= 2;// minus the length bytes.

			// Bytes 7 - 12
			h = toHexByte(bytes[6]) + toHexByte(bytes[7]) + toHexByte(bytes[8]) + toHexByte(bytes[9])
					+ toHexByte(bytes[10]) + toHexByte(bytes[11]);
			if (!h.equals("457869660000")) {
				throw new Exception("Not an EXIF file");
			}

			// After the 12 header bytes the stream sits at the TIFF header, so index 0 of this
			// array is the base the IFD offsets are measured from.
			bytes = new byte[len];
			DataInputStream dis = new DataInputStream(in);
			dis.readFully(bytes, 0, bytes.length);

			tdat = bytes;
			ConnectionUtils.closeInputStream(in);

			// check the endianess
			int pos = 0;
			// The pos++ operands are evaluated left to right, so h2 holds bytes 0-1 and h3 holds
			// bytes 2-3.
			String h2 = toHexByte(bytes[pos++]) + toHexByte(bytes[pos++]);
			String h3 = toHexByte(bytes[pos++]) + toHexByte(bytes[pos++]);
			if (h2.equals("4D4D")) {
				bigendian = true;
				if (!h3.equals("002A")) {
					throw new Exception("Test bytes aren't correct");
				}
			} else if (h2.equals("4949")) {
				bigendian = false;
				if (!h3.equals("2A00")) {
					throw new Exception("Test bytes aren't correct");
				}
			} else {
				throw new Exception("UNKNOWN byte order!!!");
			}
		} catch (Exception eoe) {
			Logger.logElapsed("getIntellegentThumbFrom() " + eoe);
		} finally {
			ConnectionUtils.closeInputStream(in);
		}

		byte[] data = null;
		// no EXIF data was read, so there is no thumbnail
		int length = tdat != null ? findThumbnailLength(tdat, bigendian) : 0;
		if (length != 0) {
			data = readThumbnailData(length, tdat, bigendian);
			if (data == null) {
				return null;
			}
			return Image.createImage(data, 0, data.length);
		} else {
			return null;
		}
	}

	/**
	 * Reads the tag count at fixed offset 8, taking IFD0 to start right after the 8-byte header;
	 * the value at offset 4 is read but not used. It steps over IFD0's 12-byte entries and returns
	 * the 4-byte next-IFD offset that follows them, or 0 when there is none or it is out of range.
	 * readThumbnailData uses that offset as its start index.
	 */
	private static synchronized int findThumbnailLength(byte[] data, boolean bigendian) {
		if (data.length < 10) {
			return 0;
		}
		// skip the first 4 bytes
		readHexString(4, 4, data, bigendian);

		// next 2 bytes is the number of valid tags
		String h = readHexString(8, 2, data, bigendian);
		int numberOfTags = Integer.parseInt(h, 16);

		int index = 10;
		// Each entry is 12 bytes, plus 4 for the next-IFD offset. With 5 tags, 64 bytes are needed
		// after index 10, so data must be at least 74 long.
		if (numberOfTags * 12 + 4 > data.length - index) {
			return 0;
		}
		for (int i = 0; i < numberOfTags; i++) {
			index = readIfdEntry(index, data, bigendian);
		}

		// get the 4 bytes of the IFD offset, should be 0 if no thumbnail data
		h = readHexString(index, 4, data, bigendian);
		long ifdOffset = Long.parseLong(h, 16);
		// Keeps in range the 2-byte tag count that readThumbnailData reads at this offset.
		if (ifdOffset > data.length - 2) {
			return 0;
		}
		return (int) ifdOffset;
	}

	/**
	 * Walks the IFD at index and copies thumbLength bytes starting at thumbOffset, both measured
	 * from data[0].
	 */
	private static synchronized byte[] readThumbnailData(int index, byte[] data, boolean bigendian) {
		thumbOffset = -1;
		thumbLength = -1;
		// next 2 bytes is the number of valid tags
		String h = readHexString(index, 2, data, bigendian);
		index += 2;
		int numberOfTags = Integer.parseInt(h, 16);

		if (numberOfTags * 12 > data.length - index) {
			return null;
		}
		for (int i = 0; i < numberOfTags; i++) {
			index = readIfdEntry(index, data, bigendian);
		}

		// Comparing against data.length - thumbLength avoids int overflow. For a 5000-byte array,
		// offset 300 with length 4000 passes, and offset 1200 with the same length fails.
		if (thumbOffset < 0 || thumbLength < 0 || thumbOffset > data.length - thumbLength) {
			return null;
		}
		byte[] newdata = new byte[thumbLength];
		for (int i = 0; i < thumbLength; i++) {
			newdata[i] = data[i + thumbOffset];
		}
		return newdata;
	}

	/**
	 * Reads an entry as tag(2), type(2), count(4), value(4), always taking the value as 4 bytes.
	 * Values of 0x80000000 or more turn negative in the int cast and are then rejected by
	 * readThumbnailData. Returns the index of the next entry.
	 */
	private static int readIfdEntry(int index, byte[] data, boolean bigendian) {
		String tagid = readHexString(index, 2, data, bigendian);
		// skip type tag
		// skip number of components
		String value = readHexString(index + 8, 4, data, bigendian);

		// 0x0201 - offset to thumbnail
		if (tagid.equals("0201")) {
			thumbOffset = (int) Long.parseLong(value, 16);
		}
		// 0x0202 - length of thumbnail
		else if (tagid.equals("0202")) {
			thumbLength = (int) Long.parseLong(value, 16);
		}

		return index += 12;
	}

	/**
	 * Masking to 8 bits formats negative bytes correctly: -1 gives FF and 10 gives 0A.
	 */
	private static String toHexByte(int n) {
		String hex = Integer.toHexString(0xff & n);
		if (hex.length() == 1) {
			hex = "0" + hex;
		}
		return hex.toUpperCase();
	}

	/**
	 * Returns the bytes as hex, most significant first. In little-endian mode it walks back from
	 * the last byte, so bytes 2A 00 give 002A, the same form as the big-endian strings compared
	 * elsewhere.
	 */
	private static String readHexString(int start, int length, byte[] data, boolean bigendian) {
		String rtn = "";
		int pos = start;
		if (!bigendian) {
			pos = start + length - 1;
		}

		for (int j = 0; j++ < length;) {
			rtn += toHexByte(data[pos]);
			if (!bigendian) {
				pos--;
			} else {
				pos++;
			}
		}

		return rtn;
	}
}
