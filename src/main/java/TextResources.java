/*
 * Reads "key = value" text entries from a UTF-16LE resource into two parallel vectors, then splits
 * the "Help" and "About" values into the public line vectors. lookup searches only the vectors
 * that load fills, so load runs before prepareTexts; splitLines appends to those line vectors
 * without clearing them.
 */
import java.io.DataInputStream;
import java.util.Vector;

// Loads text entries from /pic/Text.txt in the JAR (UTF-16LE with byte order mark).
// Format: Key = "Value" per line, newlines encoded as \n literals.
public final class TextResources {

	private static String helpText;
	public static Vector helpLines = new Vector();
	private static String aboutText;
	public static Vector aboutLines = new Vector();
	public static boolean loaded = false;

	private static Vector keys = new Vector();
	private static Vector values = new Vector();

	public static void load() {
		loaded = true;
		keys = new Vector();
		values = new Vector();
		DataInputStream resourceStream = null;
		try {
			String fileName = "/pic/Text.txt";
			// readUnsignedShort reads big-endian, so the little-endian byte order mark bytes FF FE
			// give 65534; any other first two bytes fall through to the message below, and the
			// body ends in return.
			while ((resourceStream = new DataInputStream(fileName.getClass().getResourceAsStream(fileName))).readUnsignedShort() == 65534) {
				boolean done = false;
				for (;;) {
					if (done)
						break;
					String lineChars = "";
					boolean isEOL = true;
					Character lastChar = null;
					while (isEOL) {
						try {
							// Two bytes form one character, low byte first: bytes 0x41, 0x00 give
							// 'A'.
							Character ch = new Character((char) (resourceStream.readUnsignedByte() + (resourceStream.readUnsignedByte() << 8)));
							if (lastChar == null)
								lastChar = ch;
							if ((ch.charValue() != '\n') && (ch.charValue() != '\r')) {
								// A backslash followed by n is replaced with a real newline, so
								// the stored value can hold several lines.
								if (ch.charValue() == 'n' && lineChars.length() > 0 && lineChars.charAt(lineChars.length() - 1) == '\\') {
									lineChars = lineChars.substring(0, lineChars.length() - 1);
									lineChars = new StringBuffer().append(lineChars).append("\n").toString();
								} else
									lineChars = new StringBuffer().append(lineChars).append(ch).toString();
							}
							// Only CR followed by LF ends a line; a lone CR or LF is dropped and
							// the following text joins this line.
							if ((ch.charValue() == 10) && (lastChar.charValue() == 13))
								isEOL = false;
							lastChar = ch;
						} catch (Exception e) {
							// Reaching the end of the stream ends both this line and the whole
							// file, but the partial line is still stored below.
							isEOL = false;
							done = true;
						}
					}
					if (lineChars != null) {
						String entry = lineChars.trim();
						if (!entry.equals("")) {
							// The key is the text before the first '=', and the value is the rest
							// with its first and last characters (the quotes) cut off: Help =
							// "a\nb" gives key "Help".
							String key = entry.substring(0, entry.indexOf("=")).trim();
							String val = entry.substring(entry.indexOf("=") + 1, entry.length()).trim();
							val = val.substring(1, val.length() - 1);
							keys.addElement(key);
							values.addElement(val);
						}
					}
				}

				return;

			}
			// not a valid UNICODE text file
			System.out.println("Not a valid UNICODE file.");
			return;

		} catch (Exception e) {
			System.out.println(e);
		} finally {
			// The stream is closed however loading ends.
			try {
				if (resourceStream != null)
					resourceStream.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Linear search over the parallel vectors; returns null when the key is absent.
	 */
	private static String lookup(String key) {
		if (keys == null) {
			return null;
		}
		int numEntries = keys.size();
		for (int i = 0; i < numEntries; i++) {
			String entryKey = (String) keys.elementAt(i);
			if (entryKey.equals(key)) {
				String val = (String) values.elementAt(i);
				if (val == null) {
					System.out.println(new StringBuffer().append("Could not find '").append(key).append("'").toString());
				}
				return val;
			}
		}
		return null;
	}

	public static void prepareTexts() {
		helpText = lookup("Help");
		splitLines(helpLines, helpText);
		aboutText = lookup("About");
		splitLines(aboutLines, aboutText);
	}

	private static void splitLines(Vector vec, String str) {
		String currentLine = "";
		// Each '\n' closes a line, so "a\n\nb" yields "a", "" and "b".
		for (int i = 0; i <= str.length() - 1;) {
			if (str.charAt(i) == '\n') {
				vec.addElement(currentLine);
				currentLine = "";
				i++;
				continue;
			}
			currentLine = new StringBuffer().append(currentLine).append(str.charAt(i)).toString();
			i++;
		}
		// A last line with no newline after it is kept too.
		if (currentLine.length() > 0) {
			vec.addElement(currentLine);
		}
	}
}
