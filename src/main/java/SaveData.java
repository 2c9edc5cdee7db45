import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * A record stored as zero-terminated UTF-8 strings: four header fields
 * followed by entries of three strings each.
 * 
 */
public final class SaveData {
	
	/** The record's id in the store, passed to {@link #parse} or given when it is added. */
	public int recordId;
	
	/** Set once the record is in the store: parsed from it or saved to it. */
	public boolean stored;
	
	/** First header field. */
	public String title;
	
	/** Second header field. */
	public String author;
	
	/** Fourth header field. */
	public String description = "";
	
	/** Third header field, parsed as an integer: the count of unread entries. */
	public int unread;
	
	/** Entries of three strings each; the first one is numeric. */
	public Vector entries;
	
	/** The largest first value among the entries. */
	public long maxTime;
	
	/** The smallest first value among the entries. */
	public long minTime;
	
	/**
	 * Parses the data into the fields of this instance.
	 * 
	 * @param raw the data to parse.
	 * @param recordId the value stored in <code>recordId</code>.
	 * @return always <code>true</code>.
	 * @throws UnsupportedEncodingException in case UTF-8 is not available on
	 * the VM.
	 */
	public final boolean parse(final byte[] raw, final int recordId)
			throws UnsupportedEncodingException {
		this.recordId = recordId;
		entries = new Vector();
		
		int offset = 0;
		int pos = 0;
		
		String[] tmp = null;
		// Bytes after the last zero are ignored. A record not ending in 0 loses its final field.
		for (int i = 0; i < raw.length; i++) {
			if (raw[i] == 0) {
				final byte[] hunk = new byte[i - offset];
				System.arraycopy(raw, offset, hunk, 0, hunk.length);
				// The UTF-8 decoding happens per field, so a multi-byte character cannot span a
				// terminator.
				final String str = new String(hunk, "UTF-8");
				// the first four fields are the header
				if (pos >= 4) {
					// check if this starts a new entry
					if (pos % 3 == 0) {
						// make sure there is a previous entry
						if (tmp != null) {
							entries.addElement(tmp);
						}
						// create a new hold for this entry
						tmp = new String[3];
					}
					// add the value
					tmp[pos % 3] = str;
					// check if this is the numeric first value
					if (pos % 3 == 0) {
						// A non-numeric first entry value throws NumberFormatException out of
						// parse.
						final long time = Long.parseLong(tmp[0]);
						// the first entry sets both
						if (time > maxTime || entries.size() == 0) {
							maxTime = time;
						}
						if (time < minTime || entries.size() == 0) {
							minTime = time;
						}
					}
				} else {
					if (pos == 0) {
						title = str;
					} else if (pos == 1) {
						author = str;
					} else if (pos == 2) {
						// A non-numeric unread count throws NumberFormatException.
						unread = Integer.parseInt(str);
					} else if (pos == 3) {
						description = str;
						// Jumping to 5, then to 6 at the increment, makes entry fields land on pos
						// % 3 == 0, 1, 2 in that order.
						pos = 5;
					}
				}
				offset = i + 1;
				pos += 1;
			}
		}
		
		// add the final entry to the collection
		if (tmp != null) {
			entries.addElement(tmp);
		}
		
		stored = true;

		return true;
	}

	/**
	 * Serializes this record into a byte array. This procedure will
	 * limit the amount of entries to 22 records.
	 * 
	 * @return the serialized data, or <code>null</code> if an exception is
	 * thrown.
	 */
	public final byte[] serialize() {
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();
			// A null title, author, description or entry string reaches the catch block and makes
			// serialize return null.
			baos.write(title.getBytes("UTF-8"));
			baos.write(0);
			baos.write(author.getBytes("UTF-8"));
			baos.write(0);
			baos.write(String.valueOf(unread).getBytes("UTF-8"));
			baos.write(0);
			baos.write(description.getBytes("UTF-8"));
			baos.write(0);
			
			// keep at most 22 entries, dropping the oldest
			while (entries.size() > 22) {
				// This trims the live entries list too, not only the output.
				entries.removeElementAt(0);
			}
			for (int i = 0; i < entries.size(); i++) {
				final String[] tmp = (String[]) entries.elementAt(i);
				for (int m = 0; m < tmp.length; m++) {
					baos.write(tmp[m].getBytes("UTF-8"));
					baos.write(0);
				}
			}
			
			final byte[] data = baos.toByteArray();
			return data;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
 		} finally {
 			if (baos != null) {
 				try {
	 				baos.close();
 				} catch (IOException e) {}
 			}
		}
	}
}
