/*
 * Produces 130 random bits as base-32 text, at most 26 characters, from one shared SecureRandom.
 */
package eu.dranovia.Operator.commons;

import java.math.BigInteger;
import java.security.SecureRandom;

public class Utils {

	private static final SecureRandom random = new SecureRandom();

	public static String randomToken() {
		return new BigInteger(130, random).toString(32);
	}
}
