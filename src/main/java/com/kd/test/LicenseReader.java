/*
 * Decodes a license string made of a tag prefix, an encoded date, a two-digit check value, a
 * separator marker and an encoded name. The constructor runs the whole flow on a fixed string.
 * extractExpirationDate turns the date section into a time by looking up characters in alphaChars
 * and checks their sum against the check value. extractServerName then maps each character after
 * the last marker to the alphabet entry five places earlier. Any format problem surfaces as an
 * Exception whose message is printed.
 */
package com.kd.test;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LicenseReader {

	String alphaChars = "ABCD_EFGH!IJK@LMNOP$QRST&UVWZ*YZ+";

	/**
	 * Returns the position of ch in alphaChars, or -1 if it is absent; the scan stops at the first
	 * match.
	 */
	int getDigitValue(char ch) {
		for (int i = 0; i < alphaChars.length(); i++) {
			if (alphaChars.charAt(i) == ch)
				return i;
		}

		return -1;
	}

	String extractServerName(String licenseStr) throws Exception {
		// get the name portion of the serial number.

		String nameStr = licenseStr.substring(licenseStr.lastIndexOf("&$_$&")
				+ "&$_$&".length());
		String serverName = "";

		for (int i = 0; i < nameStr.length(); i++) {
			for (int pos = 0; pos < alphaChars.length(); pos++) {
				if (alphaChars.charAt(pos) == nameStr.charAt(i)) {
					// Shifts five places back in the alphabet, e.g. a character found at index 7
					// becomes the one at index 2. Characters absent from alphaChars add nothing to
					// the name.
					int idx = pos - 5;
					serverName += alphaChars.charAt(idx);
				}
			}

		}
		return serverName;
	}

	Date extractExpirationDate(String appTag, String licenseStr)
			throws Exception {
		Date dt = null;
		// Get the date portion of the serial number
		// the 2 characters before the separator hold the check digit.

		String datePart = licenseStr.substring(appTag.length(), licenseStr
				.lastIndexOf("&$_$&")
				- 2);
		String checkDigitStr = licenseStr.substring(licenseStr
				.lastIndexOf("&$_$&")
				- 2,
				licenseStr.lastIndexOf("&$_$&") - 2 + 2);

		String dateValue = "";
		int checkDigit = 0;

		// Only the first character of each three-character group is read; a trailing partial group
		// rejects the whole string.
		for (int currDigit = 0; currDigit < datePart.length(); currDigit += 3) {
			if (currDigit + 3 > datePart.length()) {
				throw new Exception(
						"The serial number for the application is not valid. ");
			}
			String digitStr = datePart.substring(currDigit, currDigit + 3);

			int digitVal = getDigitValue(digitStr.charAt(0));
			if (digitVal < 0) {
				throw new Exception(
						"The serial number for the application is not valid. ");
			}
			checkDigit += digitVal;
			dateValue += Integer.toString(digitVal);
		}
		// Example: looked-up values 1, 2 and 3 must match a check value of 6 and join as "123",
		// giving 123 seconds after the epoch.
		if (Integer.parseInt(checkDigitStr) != checkDigit) {
			throw new Exception(
					"The serial number for the application is not valid.");
		}

		return new Date(Long.parseLong(dateValue) * 1000);

	}

	public LicenseReader() {
		try {
			String licenseStr = "KS_SRV_BDCBDCCF_H&NGRL_BBBKH_KHGRL_KHAAA38&$_$&OSHMEO";
			Date dt = extractExpirationDate("KS_SRV_", licenseStr);
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
			System.out.println(DateFormat.getDateInstance().format(dt));
			if (dt.before(new Date())) {
				System.out
						.println("The Serial number supplied shows the server has expired.");

			}
			String serverName = extractServerName(licenseStr);
			System.out.println("ServerName = " + serverName);
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}

	public static void main(String[] args) {
		LicenseReader licenseReader1 = new LicenseReader();
	}

}
