package com.peldeza.vconsole;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * MessageHelper helps make messages keep their screen layout.
 */
public class MessageHelper implements Serializable {
	/**
	 * Both .* are greedy, so group 1 runs to the last slash after a digit, not the first.
	 */
	public static final Pattern URL = Pattern.compile("(http[s]?://.*:?[0-9]/).*");

	/**
	 * Encodes the message p_message so that an html formatter will leave the screen
	 * formatted.  Newline characters are converted to html line breaks, and spaces
	 * and tabs at the start of each line are converted to html non-breaking spaces,
	 * resulting in a screen offset at each newline in much the same way a terminal
	 * application works
	 *
	 * @param p_message any message with \n, \t, ' ' in it
	 *
	 * @return a message that will maintain its formatting in a screen via html encoding
	 */

	public static String scrubMessage(String p_message) {
		StringBuilder l_sb = new StringBuilder();
		// Starts true so the first line's indentation is kept too.
		boolean l_leading_space = true;
		for (int i = 0; i < p_message.length(); i++) {
			char l_char = p_message.charAt(i);
			if (l_char == '\n') {
				l_leading_space = true;
				l_sb.append("</br>");
			} else if (l_char == ' ') {
				if (l_leading_space) {
					l_sb.append("&nbsp");
				} else {
					l_sb.append(l_char);
				}
			} else if (l_char == '\t') {
				if (l_leading_space) {
					// Each leading tab becomes five non-breaking spaces, whatever the column.
					l_sb.append("&nbsp&nbsp&nbsp&nbsp&nbsp");
				} else {
					l_sb.append(l_char);
				}
			} else {
				l_sb.append(l_char);
				// Any other character, '\r' included, ends the indent; later spaces and tabs pass
				// through unchanged.
				l_leading_space = false;
			}
		}
		return l_sb.toString();
	}

	/**
	 * Returns the leading part of the url, starting at "http[s]://" and ending
	 * with the last slash "/" that directly follows a digit (such as a port number).<br>
	 * If there is no such slash, null is returned.<br>
	 *<br>
	 * EXAMPLE:<br>
	 * <br>
	 * input: http://app.example:7777/index.jsp<br>
	 * output: http://app.example:7777/
	 * @param requesturl the url to inspect
	 * @return the matched host and port part, or null if the url does not match
	 */
	static String getHostPort(String requesturl) {
		String hostport = null;
       Matcher matcher = URL.matcher(requesturl);
		// find() rather than matches(), so text before "http" is allowed and left out of the
		// result.
		if (matcher.find()) {
			hostport = matcher.group(1);
		}
		return hostport;

	}
}
