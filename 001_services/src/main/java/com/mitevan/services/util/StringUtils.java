/*
 * Splits delimited text into fields, formats values for delimited output, converts numbers and
 * dates to fixed patterns, and pads and escapes strings. The CSV overloads all lead to one
 * reader-based parser that consumes a single record per call; the String overloads wrap the text
 * in a reader, and the array overloads copy the resulting Vector into a String array. formatObject
 * picks a formatter from a type name and hands off to formatNumber, formatDate, formatDateTime or
 * formatString, which quotes a value when it holds the delimiter or qualifier. The only shared
 * state is a set of static final constants.
 */
package com.mitevan.services.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {
	/**
	 * Matches one backtick-quoted item with no backtick inside, plus any trailing whitespace and
	 * an optional comma; this is the layout combineQuotedCSV writes and separateQuotedCSV reads.
	 */
	private static final Pattern quotedCsvPattern = Pattern.compile("`[^`]*`\\s*(,\\s*)?");
	private static final char BK_SLASH = '\\';
	/**
	 * Characters that getStringForSpecialChars prefixes with a backslash.
	 */
	private static final char[] excludedCharArray = {'<', '>', '&', '\'', '"'};

	/**
	 * All members are static, so instances are never needed.
	 */
	private StringUtils() {
	}

	/**
	 * Returns a copy of the string, with "old" substrings replaced by the "replacement" string.
	 */
	public static String replace(String str, String find, String replace) {
		// Passes repeat as true, so every occurrence is replaced.
		return replace(str, find, replace, true);
	}

	/**
	 * Returns a copy of the string, with "old" substrings replaced by the "replacement" string.
	 */
	public static String replace(String str, String find, String replace, boolean repeat) {
		// Passes last as false, so the search starts at the first occurrence.
		return replace(str, find, replace, repeat, false);
	}

	/**
	 * Returns a copy of the string, with "old" substrings replaced by the "replacement" string.
	 */
	public static String replace(String str, String find, String replace, boolean repeat, boolean last) {
		// All three arguments are required; a null argument fails here rather than partway through
		// building the result.
		if (str == null || find == null || replace == null) {
			throw new NullPointerException();
		}
		String ret = "";
		int index = str.indexOf(find);
		int startIndex = 0;
		if (last) {
			index = str.lastIndexOf(find);
		}
		// Each pass copies the text between the end of the previous match and this match, then the
		// replacement, and resumes searching after the match. Overlapping occurrences are
		// therefore not matched again: replace("aaa", "aa", "X") gives "Xa". With repeat false
		// only one match is replaced: replace("a.b.c", ".", "-", false) gives "a-b.c". Adding last
		// true starts at the final match instead, giving "a.b-c".
		while (index != -1) {
			ret += str.substring(startIndex, index) + replace;
			startIndex = index + find.length();
			index = str.indexOf(find, index + find.length());
			if (!repeat) break;
		}
		// Adds the text after the last match; when the string ends with a match, nothing remains
		// to add.
		if (startIndex < str.length()) ret += str.substring(startIndex);
		return ret;
	}

	/**
	 * Parse a keyword string delimited by 'delimiter' respecting the 'qualifiers' delimiters in which no other delimiters
	 * are looked for.
	 */
	public static Vector parseWords(String searchText, String delimter, String qualifier, Set commonWords) {
		// Returns trimmed words. Whitespace-only tokens and words found in commonWords are
		// dropped.
		Vector result = new Vector();
		if (searchText == null || searchText.isEmpty()) {
			return result;
		}
		boolean returnTokens = true;
		String currentDelims = delimter + qualifier;
		// Delimiters are returned as tokens, so the parser can see each qualifier and switch modes
		// on it.
		StringTokenizer parser = new StringTokenizer(searchText, currentDelims, returnTokens);
		while (parser.hasMoreTokens()) {
			// Passing the delimiter set changes it for this token and every later one. With
			// delimiter " " and qualifier "\"", the text a "b c" d splits into a, b c and d,
			// because the set is only the qualifier while inside quotes.
			String token = parser.nextToken(currentDelims);
			if (!token.equals(qualifier)) {
				addNonTrivialWordToResult(token, result, commonWords);
			} else {
				currentDelims = flipDelimiters(currentDelims, delimter, qualifier);
			}
		}
		return result;
	}

	public static Vector parseCsvString(String line) {
		// Uses a comma delimiter and a double-quote qualifier. Only the first record of the line
		// is parsed.
		return parseCsvString(line, ',', '"');
	}

	public static String[] parseCsvString(String line, String delimiter) {
		return parseCsvString(line, delimiter, "\"");
	}

	public static String[] parseCsvStringToArray(String line, char delimiter, char textQualifier) {
		// Parses one record with the given characters and returns its fields as an array.
		Vector parsedLine = parseCsvString(line, delimiter, textQualifier);
		return vectorToArray(parsedLine);
	}

	/**
	 * Returns null only when the Vector is null; each element is cast to String.
	 */
	private static String[] vectorToArray(Vector parsedLine) {
		String[] fields = null;
		if (parsedLine != null) {
			fields = new String[parsedLine.size()];
			for (int i = 0; i < fields.length; i++) {
				fields[i] = (String) parsedLine.get(i);
			}
		}
		return fields;
	}

	public static String[]	parseCsvString(String line, String delimiter, String textQualifier ) {
		// Falls back to a comma when the delimiter is null or empty. The qualifier falls back to a
		// double quote when it is null or blank.
		char delim = GetFirstCharacter(delimiter, ',');
		char qualifier = '"';
		if (!isNullOrWhitespace(textQualifier)) {
			qualifier = textQualifier.charAt(0);
		}
		return parseCsvStringToArray(line, delim, qualifier);
	}

	/**
	 * A whitespace-only string keeps its first character untrimmed, so "\t" gives a tab. Any other
	 * string gives its first character after trimming, so " ;" gives ';'.
	 */
	private static char GetFirstCharacter(String inputString, char defaultValue) {
		if (inputString == null || inputString.isEmpty()) {
			return defaultValue;
		} else if (inputString.trim().isEmpty()) {
			return inputString.charAt(0); // a tab or newline delimiter
		} else {
			return inputString.trim().charAt(0);
		}
	}

	public static Vector parseCsvString(String line, char delimiter) {
		return parseCsvString(line, delimiter, '"');
	}

	public static Vector parseCsvString(String line, char delimiter, char textQualifier) {
		StringReader sr = new StringReader(line);
		BufferedReader br = new BufferedReader(sr);
		Vector parsedLine = new Vector();
		// The boolean result is ignored. For an empty line the parser adds nothing, so "" gives an
		// empty Vector, while "," gives two empty fields.
		parseCsvString(br, parsedLine, delimiter, textQualifier);
		return parsedLine;
	}

	public static String[] parseCsvString(BufferedReader br, String delimiter) {
		// The qualifier is always a double quote here.
		char delim = GetFirstCharacter(delimiter, ',');
		return parseCsvString(br, delim, '"');
	}

	/**
	 * Each call consumes one record from the reader, so repeated calls walk through the input line
	 * by line. At end of input the array is empty.
	 */
	public static String[] parseCsvString(BufferedReader br, char delimiter, char textQualifier) {
		Vector parsedLine = new Vector();
		parseCsvString(br, parsedLine, delimiter, textQualifier);
		return vectorToArray(parsedLine);
	}

	public static boolean parseCsvString(BufferedReader br, Vector parsedLine) {
		// Returns false at end of input, so callers can loop until it returns false.
		return parseCsvString(br, parsedLine, ',', '"');
	}

	public static boolean parseCsvString(BufferedReader br, List parsedLine, char delimiter, char textQualifier) {
		// A space cannot act as qualifier or delimiter; it is replaced by the defaults.
		if (textQualifier == ' ') textQualifier = '"';
		if (delimiter == ' ') delimiter = ',';

		int ch = 0;
		try {
			ch = br.read();
			// Carriage returns at the start of a record are skipped, so a record never begins with
			// one.
			while (ch == '\r') {
				ch = br.read();
			}
		} catch (IOException e) {
			// Read errors are printed to standard output rather than thrown.
			System.out.println("ERROR: Cannot read string " + e);
		}

		// At end of input nothing is added and false is returned; this is how callers detect that
		// no records remain.
		if (ch < 0) {
			return false;
		}

		// inquotes is set while inside a qualified section. started is set once the current field
		// has had quoted content, which decides whether a reopening qualifier is literal.
		StringBuffer curVal = new StringBuffer();
		boolean inquotes = false;
		boolean started = false;

		while (ch >= 0) {
			// Inside quotes, delimiters and newlines are plain text, so a quoted field can span
			// several lines of the reader.
			if (inquotes) {
				started = true;
				if (ch == textQualifier) {
					inquotes = false;
				} else {
					curVal.append((char) ch);
				}
			} else if (ch == textQualifier) {
				// A qualifier that reopens quotes after quoted content has begun is kept as text,
				// so a doubled qualifier yields one literal. Tracing "a""b",c gives the fields a"b
				// and c. Unquoted text before a quote is kept: ab"c" gives abc.
				inquotes = true;
				if (started) {
					curVal.append(textQualifier);
				}
			} else if (ch == delimiter) {
				// An unquoted delimiter ends the field and resets started for the next one.
				parsedLine.add(curVal.toString());
				curVal = new StringBuffer();
				started = false;
			} else if (ch == '\r') {
				// carriage returns outside quotes are skipped
			} else if (ch == '\n') {
				// An unquoted newline ends the record. It has already been read, so the next call
				// starts on the following line.
				break;
			} else {
				curVal.append((char) ch);
			}
			try {
				ch = br.read();
			} catch (IOException e) {
				System.out.println("ERROR: Cannot read string " + e);
				// A failed read is treated as end of input, so the loop ends and the partial field
				// is kept.
				ch = -1;
			}
		}

		// The last field is always added, so "a," gives a and an empty field, and a blank line
		// gives one empty field.
		parsedLine.add(curVal.toString());
		return true;
	}

	/**
	 * Applies the same defaults as the String overload of parseCsvString, but returns a Vector.
	 */
	public static Vector parseString(String searchText, String delimiter, String textQualifier) {
		char delim = GetFirstCharacter(delimiter, ',');
		char qualifier = '"';
		if (!isNullOrWhitespace(textQualifier)) {
			qualifier = textQualifier.charAt(0);
		}
		return parseCsvString(searchText, delim, qualifier);
	}

	public static Vector parseString(String searchText, String delimter, String qualifier, boolean isEnclosedInBrace, boolean qualifierOn) {
		// Blank text gives a list with one empty string. The delimiter and qualifier default to
		// comma and double quote.
		Vector list = new Vector();
		if (searchText == null || searchText.trim().isEmpty()) {
			list.add("");
			return list;
		}
		if (delimter == null || delimter.trim().isEmpty()) {
			delimter = ",";
		}
		if (qualifier == null || qualifier.trim().isEmpty()) {
			qualifier = "\"";
		}

		StringBuilder temp = new StringBuilder();
		boolean isQualifierInUse = false;
		final String braceDelimiterOpen = "{";
		final String braceDelimiterClose = "}";

		// Delimiters are returned as tokens, so empty fields can be found from two delimiters in a
		// row.
		StringTokenizer token = new StringTokenizer(searchText, delimter, true);
		String prevToken = "";
		while (token.hasMoreTokens()) {
			String s = token.nextToken();

			// A delimiter at the start, or one right after another delimiter, adds an empty field.
			// A delimiter at the very end adds one more. Tracing ",a,," gives "", a, "" and "".
			if (s != null && delimter.equals(s) && !isQualifierInUse) {
				if ((prevToken != null && prevToken.isEmpty()) || delimter.equals(prevToken)) {
					list.add("");
				}
				if (!token.hasMoreTokens()) {
					list.add("");
				}
				prevToken = s;
				continue;
			}
			if (!isEnclosedInBrace) {
				if (qualifierOn) {
					list.add(s);
				} else {
					list.add(s);
				}
			} else {
				// Brace handling applies only when the whole text contains a brace. Tokens are
				// trimmed, and blank tokens are skipped. Pieces from an opening-brace token up to
				// a closing-brace token are joined with the delimiter into one element, without
				// the braces. Other pieces collect in temp with a leading delimiter and are parsed
				// again at the end. Tracing "{a,b},c" gives a,b, then "" and c.
				if (searchText.contains(braceDelimiterClose) || searchText.contains(braceDelimiterOpen)) {
					if (s != null && !s.trim().isEmpty()) {
						s = s.trim();
						if (s.startsWith(braceDelimiterOpen)) {
							// To remove the first char for each word
							temp.append(s.substring(1));
						} else if (s.endsWith(braceDelimiterClose)) {
							// to remove the last char for each word.
							temp.append(delimter).append(s, 0, s.length() - 1);
							list.add(temp.toString());
							temp.setLength(0);
						} else {
							temp.append(delimter).append(s);
						}
					}
				} else {
					list.add(s);
				}
			}
			prevToken = s;
		}

		// Leftover collected text, from unclosed braces or text outside them, is parsed
		// recursively, and its fields are appended after the others.
		if (temp != null && temp.length() > 0) {
			list.addAll(parseString(temp.toString(), delimter, qualifier, isEnclosedInBrace, qualifierOn));
		}
		return list;
	}

	private static boolean isCommonWord(String aSearchTokenCandidate, Set commonWords) {
		// A null set filters nothing; otherwise the match is an exact contains lookup.
		return commonWords != null && commonWords.contains(aSearchTokenCandidate);
	}

	private static boolean textHasContent(String aText) {
		return aText != null && !aText.trim().isEmpty();
	}

	private static void addNonTrivialWordToResult(String aToken, Vector aResult, Set commonWords) {
		// The trimmed token is both checked and stored, so padding never reaches the result.
		if (textHasContent(aToken) && !isCommonWord(aToken.trim(), commonWords)) {
			aResult.add(aToken.trim());
		}
	}

	// Switches between splitting on delimiters and qualifier, and splitting on the qualifier only.
	private static String flipDelimiters(String aCurrentDelims, String delimiter, String qualifier) {
		// The mode is found by comparing the whole set, so each qualifier token toggles between
		// the two modes.
		return aCurrentDelims.equals(delimiter + qualifier) ? qualifier : delimiter + qualifier;
	}

	/*
	Formats the value according to the given data type.
	*/
	public static String formatObject(Object dataObject, String dataType, String delimeter, String textQualifier) {
		// A null or empty value gives an empty string whatever the type. A null type is treated as
		// String.
		String retVal = "";
		String dataFieldValue = null;
		String dataFieldType = "String";

		if (dataType != null) {
			dataFieldType = dataType;
		}
		if (dataObject != null) {
			dataFieldValue = dataObject.toString();
		}

		if (dataFieldValue != null && !dataFieldValue.isEmpty()) {
			// Most type names match in any case; the two BOOLEAN_TrueFalse and BOOLEAN_truefalse
			// names must match exactly. INTEGER rounds ("12.6" gives 13). CURRENCY always shows
			// four decimals ("12.5" gives 12.5000). DECIMAL and NUMERIC show up to four ("12.50"
			// gives 12.5). Non-numeric input gives "".
			if (dataFieldType.equalsIgnoreCase("INTEGER")) {
				retVal = formatNumber(dataFieldValue, "##0");
			} else if (dataFieldType.equalsIgnoreCase("CURRENCY")) {
				retVal = formatNumber(dataFieldValue, "##0.0000");
			} else if (dataFieldType.equalsIgnoreCase("DECIMAL") || dataFieldType.equalsIgnoreCase("NUMERIC")) {
				retVal = formatNumber(dataFieldValue, "##0.####");
			} else if (dataFieldType.equalsIgnoreCase("DATE")) {
				retVal = formatDate(dataFieldValue, "yyyy-MM-dd");
			} else if (dataFieldType.equalsIgnoreCase("DATETIME")) {
				retVal = formatDateTime(dataFieldValue, "yyyy-MM-dd HH:mm:ss");
			} else if (dataFieldType.equalsIgnoreCase("XCBLDATE")) {
				retVal = formatDate(dataFieldValue, "yyyyMMdd");
			} else if (dataFieldType.equalsIgnoreCase("BOOLEAN")) {
				// A value counts as true when its first character is 1, Y or T in any case, so
				// "yes" gives 1 and "false" gives 0.
				char firstChar = dataFieldValue.toUpperCase().charAt(0);
				retVal = (firstChar == '1' || firstChar == 'Y' || firstChar == 'T') ? "1" : "0";
			} else if (dataFieldType.equalsIgnoreCase("BOOLEAN_YN")) {
				char firstChar = dataFieldValue.toUpperCase().charAt(0);
				retVal = (firstChar == '1' || firstChar == 'Y' || firstChar == 'T') ? "Y" : "N";
			} else if (dataFieldType.equals("BOOLEAN_TrueFalse")) {
				char firstChar = dataFieldValue.toUpperCase().charAt(0);
				retVal = (firstChar == '1' || firstChar == 'Y' || firstChar == 'T') ? "True" : "False";
			} else if (dataFieldType.equals("BOOLEAN_truefalse")) {
				char firstChar = dataFieldValue.toUpperCase().charAt(0);
				retVal = (firstChar == '1' || firstChar == 'Y' || firstChar == 'T') ? "true" : "false";
			} else if (dataFieldType.equalsIgnoreCase("VARCHAR")) {
				// VARCHAR and any unknown type are trimmed, then quoted if needed.
				retVal = formatString(dataFieldValue.trim(), delimeter, textQualifier);
			} else {
				retVal = formatString(dataFieldValue.trim(), delimeter, textQualifier);
			}
		}
		return retVal;
	}

	public static String formatString(Object obj) {
		// A null value becomes an empty string instead of the text "null".
		String retVal = "";
		if (obj != null) {
			retVal = obj.toString();
		}
		return retVal;
	}

	public static String formatString(Object obj, String delimeter, String textQualifier) {
		// With a non-empty delimiter, each qualifier is doubled. The whole value is then wrapped
		// in qualifiers if it contains the delimiter or a qualifier. With a one-character
		// qualifier, the text say "hi", ok becomes "say ""hi"", ok". Without a delimiter the text
		// is returned unchanged.
		String retVal = "";
		String str = null;
		if (obj != null) {
			str = obj.toString();
		}

		if (str != null && !str.isEmpty()) {
			if (delimeter != null && !delimeter.isEmpty()) {
				if (textQualifier == null || textQualifier.isEmpty()) {
					textQualifier = "\"";
				}
				StringBuilder sb = new StringBuilder();
				StringTokenizer st = new StringTokenizer(str, textQualifier, true);
				while (st.hasMoreTokens()) {
					String token = st.nextToken();
					if (token.equals(textQualifier)) {
						sb.append(token);
						sb.append(textQualifier);
					} else {
						sb.append(token);
					}
				}

				if (sb.indexOf(delimeter) >= 0 || sb.indexOf(textQualifier) >= 0) {
					retVal = textQualifier + sb + textQualifier;
				} else {
					retVal = str;
				}
			} else {
				retVal = str;
			}

		}
		return retVal;
	}

	public static String removeDelimiter(Object obj, String delimeter) {
		// Each literal occurrence of the delimiter (a comma by default) becomes a space, so "a,b"
		// gives "a b". Null or empty input gives "".
		String retVal = "";
		String str = null;
		if (obj != null) {
			str = obj.toString();
		}

		if (str != null && !str.isEmpty()) {
			if (delimeter == null || delimeter.isEmpty()) {
				delimeter = ",";
			}
			retVal = str.replace(delimeter, " ");
		}
		return retVal;
	}

	public static String formatNumber(Object obj, String pattern) {
		String retVal = "";
		String str = null;
		String usePattern = pattern;
		if (obj != null) {
			str = obj.toString();
		}
		if (str != null && !str.isEmpty()) {
			if (pattern == null || pattern.isEmpty()) {
				usePattern = "##0.0000";
			}
			try {
				// US symbols keep '.' as the decimal separator under any default locale. Text that
				// Double.parseDouble rejects, such as "1,000", leaves the result as "". An empty
				// pattern means four fixed decimals.
				DecimalFormat decimalFormatter = new DecimalFormat(usePattern, new DecimalFormatSymbols(Locale.US));
				retVal = decimalFormatter.format(Double.parseDouble(str));
			} catch (NumberFormatException ex) {
			}
		}
		return retVal;
	}

	public static String formatDate(Object obj, String pattern) {
		String fdate = "";
		if (obj != null) {
			if (pattern == null || pattern.isEmpty()) {
				pattern = "yyyy/MM/dd";
			}

			// An unquoted letter T is not accepted in a SimpleDateFormat pattern. When T sits at
			// index 10, every T in the pattern becomes a space for formatting, and every space in
			// the output is turned back into T afterwards.
			boolean placeT = false;
			if (pattern.length() > 10) {
				if (pattern.charAt(10) == 'T') {
					placeT = true;
					pattern = replace(pattern, "T", " "); //date format cannot contain literal characters
				}
			}

			SimpleDateFormat outputFormatter = new SimpleDateFormat(pattern);
			// Date objects are formatted directly. Any other object is parsed from its toString
			// text.
			if (obj instanceof Date) {
				fdate = outputFormatter.format(obj);
			} else if (obj instanceof java.sql.Date) {
				fdate = outputFormatter.format(obj);
			} else {
				String dateString = null;
				if (obj != null) {
					dateString = obj.toString();
				}
				if (dateString != null && !dateString.isEmpty()) {
					SimpleDateFormat formatter = new SimpleDateFormat();
					String formats[];
					// Text whose first '-', '/' or '.' is at index 4 is read year first; other
					// text is read as month, day and two-digit year. The first pattern that parses
					// wins. DateFormat.parse may stop before the end of the text, so trailing time
					// text is ignored. If no pattern parses, the result stays "".
					if (dateString.indexOf("-") == 4 || dateString.indexOf("/") == 4 || dateString.indexOf(".") == 4) {
						formats = new String[]{"yyyy/MM/dd", "yyyy-MM-dd", "yyyy.MM.dd"};
					} else {
						formats = new String[]{"MM/dd/yy", "MM-dd-yy", "MM.dd.yy"};
					}
					for (String format : formats) {
						try {
							formatter.applyPattern(format);
							fdate = outputFormatter.format(formatter.parse(dateString));
							break;
						} catch (ParseException pe) {
						}
					}
				}
			}
			if (fdate != null) {
				// The T is restored only for results longer than five characters.
				if (fdate.length() > 5) {
					if (placeT) {
						fdate = replace(fdate.trim(), " ", "T");
					}
				}
			}
		}
		return fdate;
	}

	public static String formatDateTime(Object obj, String pattern) {
		String fdate = "";
		if (obj != null) {
			// A pattern under 18 characters is replaced by the default. This also guarantees that
			// index 10 exists for the T check below.
			if (pattern == null || pattern.length() < 18) {
				pattern = "yyyy-MM-dd HH:mm:ss";
			}

			boolean placeT = false;
			if (pattern.charAt(10) == 'T') {
				placeT = true;
				pattern = replace(pattern, "T", " "); //date format cannot contain literal characters
			}

			SimpleDateFormat outputFormatter = new SimpleDateFormat(pattern);
			if (obj instanceof Date) {
				fdate = outputFormatter.format(obj);
			} else if (obj instanceof java.sql.Date) {
				fdate = outputFormatter.format(obj);
			} else {
				String dateString = null;
				if (obj != null) {
					dateString = obj.toString();
				}
				if (dateString != null && !dateString.isEmpty()) {
					SimpleDateFormat formatter = new SimpleDateFormat();
					String formats[] = null;

					if (dateString.indexOf("-") == 4 || dateString.indexOf("/") == 4 || dateString.indexOf(".") == 4) {
						// Patterns with a time are tried before date-only ones, so a full
						// timestamp keeps its time. Text with no time fails those and is parsed by
						// a date-only pattern.
						formats = new String[]{"yyyy/MM/dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy.MM.dd HH:mm:ss",
								"yyyy/MM/dd", "yyyy.MM.dd", "yyyy-MM-dd"};
					} else {
						formats = new String[]{"MM/dd/yy HH:mm:ss", "MM-dd-yy  HH:mm:ss", "MM.dd.yy  HH:mm:ss",
								"MM/dd/yy", "MM.dd.yy", "MM-dd-yy"};
					}
					for (String format : formats) {
						try {
							formatter.applyPattern(format);
							fdate = outputFormatter.format(formatter.parse(dateString));
							break;
						} catch (ParseException pe) {
						}
					}
				}
			}
			if (fdate != null) {
				if (fdate.length() > 5) {
					if (placeT) {
						fdate = replace(fdate.trim(), " ", "T");
					}
				}
			}
		}
		return fdate;
	}

	public static String[] separateCSV(String csv) {
		// Trims the text and splits on a comma plus any following whitespace. Spaces before a
		// comma stay, and String.split drops trailing empty items, so "a ,b," gives "a " and "b".
		return csv == null || csv.trim().isEmpty() ? new String[]{} : csv.trim().split(",\\s*");
	}

	public static String[] separateQuotedCSV(String csv) {
		if (csv == null || csv.trim().isEmpty()) {
			return new String[]{};
		}
		ArrayList<String> results = new ArrayList<>();
		Matcher matcher = quotedCsvPattern.matcher(csv);
		// Text outside backtick pairs is skipped; "`a`, `b,c`" gives a and b,c.
		while (matcher.find()) {
			String substring = matcher.group();
			// The match starts with the opening backtick, and only whitespace and commas follow
			// the closing one, so the last backtick ends the item.
			int start = substring.indexOf('`');
			int end = substring.lastIndexOf('`');
			results.add(substring.substring(start + 1, end));
		}
		return results.toArray(new String[]{});
	}

	public static String combineQuotedCSV(String[] strings) {
		String result = "";
		if (strings != null && strings.length > 0) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < strings.length; i++) {
				// Each item is wrapped in backticks and items are joined by ", ". A null item
				// becomes ``, so {"a", null} gives `a`, ``. Backticks inside items are not
				// escaped.
				sb.append('`');
				if (strings[i] != null && !strings[i].isEmpty()) {
					sb.append(strings[i]);
				}
				sb.append('`');
				if ((i + 1) < strings.length) {
					sb.append(", ");
				}
			}
			result = sb.toString();
		}
		return result;
	}

	/*
	Convert the comma delimeter list of string into a collection of string
	by separating each string with comma.
	@param csvStr 				A comma delimeter list of string values.
	@param escapeTextQualifier	If one of the element in the list comtains the seperator just wrapped the
								entire string item by using the escape text quantifier.
	@return 					A list of string
	*/
	public static Collection getListFromCSV(String csvStr, String escapeTextQualifier, String seperator) throws Exception {
		// Null input gives an empty list. A null or empty separator gives the whole string as one
		// item.
		Collection valueList = new ArrayList();
		if (csvStr == null) {
			return valueList;
		}
		if (seperator != null && !seperator.isEmpty()) {
			// The separator is used as a regular expression here but rejoined literally below.
			// String.split drops trailing empty items.
			String[] itemList = csvStr.split(seperator);
			for (int i = 0; i < itemList.length; i++) {
				String token = itemList[i];
				String value;
				// An item that starts with the qualifier pulls in the following items until one
				// ends with it. The items are rejoined with the separator and the qualifiers are
				// dropped. With "'" and ",", the input 'x,y',z gives x,y and z.
				if (escapeTextQualifier != null && !escapeTextQualifier.isEmpty() && token.trim().startsWith(escapeTextQualifier)) {
					// if the quantifier is in the begining and also end together, then this will be a one single value
					boolean moreTokens;
					if (token.trim().endsWith(escapeTextQualifier)) {
						// one single value already, no more token
						value = token.substring(token.indexOf(escapeTextQualifier) + 1, token.lastIndexOf(escapeTextQualifier));
						moreTokens = false;
					} else {
						value = token.substring(token.indexOf(escapeTextQualifier) + 1);
						moreTokens = true;
					}
					while ((i + 1) < itemList.length && moreTokens) {
						i++;
						token = itemList[i];

						if (token.trim().endsWith(escapeTextQualifier)) {
							value = value + seperator + token.substring(0, token.lastIndexOf(escapeTextQualifier));
							moreTokens = false; //this is the last token
						} else {
							value = value + seperator + token;
						}
					}
				} else {
					value = token;
				}
				// Each value is trimmed, and each doubled qualifier collapses to one. The match is
				// a regular expression.
				valueList.add(value.trim().replaceAll(escapeTextQualifier + escapeTextQualifier, escapeTextQualifier));
			}
		} else {
			valueList.add(csvStr);
		}
		return valueList;
	}


	/**
	 * Pads the given string to the left if its length is below the desired length. The padding char is given as well
	 * Parameter c will be used as padding character for padding given s to the left
	 *
	 * @param str given string
	 * @param len desired length
	 * @param c   char used to pad
	 * @return formatted string
	 */
	public static String PadToLeft(String str, int len, char c) {
		// Null or empty input comes back unchanged. Longer strings are not cut. ("42", 5, '0')
		// gives 00042.
		String returnString = str;
		if (str != null && !str.isEmpty()) {
			StringBuilder s = new StringBuilder(str);
			if (s.length() < len) {
				int appendLength = len - s.length();
				for (int i = 0; i < appendLength; i++) {
					s.insert(0, c);
				}
			}
			returnString = s.toString();
		}
		return returnString;
	}

	/**
	 * Pads the given string to the right if its length is below the desired length.  The padding char is given as well.
	 * Parameter c will be used as padding character for padding given s to the right
	 *
	 * @param str given string
	 * @param len desired length
	 * @param c   char used to pad
	 * @return formatted string
	 */
	public static String PadToRight(String str, int len, char c) {
		// Same rules as PadToLeft, with the padding at the end: ("ab", 4, '.') gives ab...
		String returnString = str;
		if (str != null && !str.isEmpty()) {
			StringBuilder s = new StringBuilder(str);
			if (s.length() < len) {
				int appendLength = len - s.length();
				for (int i = 0; i < appendLength; i++) {
					s.append(c);
				}
			}
			returnString = s.toString();
		}
		return returnString;
	}

	/*
	 * This method checks the given string and returns true if all characters inside are numeric, false otherwise
	 */
	public static boolean isDigit(String str) {
		// Null and empty strings count as digits. Only ASCII 0 to 9 pass, so "-1" and "12a" give
		// false.
		boolean result = true;
		if (str != null && !str.isEmpty()) {
			for (int i = 0; i < str.length(); i++) {
				if ((str.charAt(i) < '0') || (str.charAt(i) > '9')) {
					result = false;
					break;
				}
			}
		}
		return result;
	}

	public static Vector parseMultiAttrValList(Vector listofStrVals, String delimter, String textqualifier) {
		// Each entry is split by parseString, and blank entries become empty vectors. Every result
		// array has the length of the longest entry, with null filling the missing slots. {"a,b",
		// "c"} gives [a, b] and [c, null]. If every entry is blank, the result is empty.
		Vector resultList = new Vector();
		Vector parsedList = new Vector();
		int maxSize = 0;
		if (listofStrVals != null && !listofStrVals.isEmpty()) {
			for (int i = 0; i < listofStrVals.size(); i++) {
				String attrVal = (String) listofStrVals.get(i);
				Vector attrValVector = new Vector();
				if (attrVal != null && !attrVal.trim().isEmpty()) {
					attrValVector = parseString(attrVal, delimter, textqualifier);
				}
				if (attrValVector.size() > maxSize) {
					maxSize = attrValVector.size();
				}
				parsedList.add(i, attrValVector);
			}
		}

		//Make sure the arrray always the same lenth.
		if (maxSize > 0) {
			for (Object o : parsedList) {
				Vector parsedVal = (Vector) o;
				int index = 0;
				String parsedString[] = new String[maxSize];

				for (Object value : parsedVal) {
					parsedString[index] = (String) value;
					index++;
				}
				resultList.add(parsedString);
			}
		}
		return resultList;
	}
	
	/*
	 * This function is to put the escape character for all character identified as
	 * special characters in the searchString.
	 */
	public static String getStringForSpecialChars(String searchString) {
		// Null gives "". Each of < > & ' " gets a backslash unless the character before it in the
		// input is already a backslash, so a<b gives a\<b and a\<b stays as it is.
		String retVal = "";
		if (searchString == null)
			return retVal;

		for (int h = 0; h < searchString.length(); h++) {
			char tempChar = searchString.charAt(h);
			boolean addBkSlash = false;
			for (char c : excludedCharArray) {
				if (c == tempChar) {
					if (h == 0 || (h > 0 && searchString.charAt(h - 1) != BK_SLASH)) {
						addBkSlash = true;
					}
				}
			}
			if (addBkSlash) {
				retVal += BK_SLASH;
			}
			retVal += tempChar;
		}
		return retVal;
	}

	/*
	 * Doubles the single quotation marks inside values that are wrapped in single quotes
	 * together with the given open and close marks, dropping the marks themselves.
	 */
	public static String escapeQuotedValues(String source, String openMark, String closeMark) {
		// A single quote starts a search for openMark and then for closeMark followed by a quote.
		// When both are found, the quote is written, then the text between the marks with quotes
		// doubled, then one closing quote, and the index jumps past that closing quote. With marks
		// [[ and ]], x='[[it's]]' gives x='it''s'. At the last character the search finds nothing,
		// so that character is copied unchanged.
		StringBuilder target = new StringBuilder();

		int index = 0;
		int markOpenIndex = 0;
		int markOpenLength = openMark.length();
		int markCloseIndex = 0;
		int markCloseLength = closeMark.length();

		while (index < source.length()) {
			char c = source.charAt(index);

			if (c == '\'' || index + 1 >= source.length()) { // we only try to look for quote mark
				markOpenIndex = source.indexOf(openMark, index + 1);

				if (markOpenIndex > 0 && (markOpenIndex + markOpenLength) < source.length()) {
					markCloseIndex = source.indexOf(closeMark + '\'', markOpenIndex + markOpenLength);

					if (markCloseIndex >= (markOpenIndex + markOpenLength)) {
						target.append(c); // append this starting quote mark

						if ((markOpenIndex + markOpenLength) < markCloseIndex) {
							target.append(source.substring( // escape any quotes inside of value
								markOpenIndex + markOpenLength, markCloseIndex).replaceAll("'", "''"));
						}
						target.append("'"); // append the closing quote mark

						index = markCloseIndex + markCloseLength;

					} else {
						target.append(c);
					}

				} else {
					target.append(c);
				}
			} else { // look for the next quote or token to be processed
				target.append(c);
			}
			index++;
		}
		return target.toString();
	}

	/**
	 * True for null, empty, or text made only of characters that Character.isWhitespace accepts.
	 */
	public static boolean isNullOrWhitespace(CharSequence input) {
		if (input == null) return true;

		for (int i = 0; i < input.length(); i++) {
			if (!Character.isWhitespace(input.charAt(i))) {
				return false;
			}
		}
		return true;
	}
}
