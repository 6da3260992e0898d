/*
 * Static string checks: validateEmailAddress reports whether JavaMail can parse and validate an
 * address, and logs the failure at debug level when a logger is given; isValidRelativeURL accepts
 * only strings that start with a single slash and that java.net.URI can parse.
 */
package com.elverel.core.util;

import java.net.URI;
import java.net.URISyntaxException;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.commons.logging.Log;

/**
 * Class for validation of various utilities
 */
public class ValidatorUtils {
	public static boolean validateEmailAddress(String email, Log logger) {
		try {
			InternetAddress emailAddress = new InternetAddress(email);
			emailAddress.validate();

			return true;
		} catch (AddressException ae) {
			// A null logger only skips the logging, and the method still returns false.
			if (logger != null)
				logger.debug(ae.getLocalizedMessage());

			return false;
		}
	}

	public static boolean isValidRelativeURL(String url) {
		// "//host/..." names another host (a network-path reference)
		if (!url.startsWith("/") || url.startsWith("//"))
			return false;

		try {
			@SuppressWarnings("unused")
			URI uri = new URI(url);
		}
		catch (URISyntaxException e) {
			return false;
		}

		return true;
	}
}
