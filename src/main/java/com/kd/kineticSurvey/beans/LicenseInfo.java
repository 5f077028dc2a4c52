package com.kd.kineticSurvey.beans;

import com.kd.kineticSurvey.impl.LicenseValidation;
import com.kd.kineticSurvey.impl.RemedyHandler;

import java.util.Date;

/**
 * Prepares data for display on the license screen, through sanity checks.
 * 
 * @see RemedyHandler#getConfigurationValue(java.lang.String)
 * 
 */
public class LicenseInfo {
	/**
	 * values stays null until a license has loaded. The getters that read values.length throw
	 * until then.
	 */
	private String licenseKey = "";

	private String licenseName = "";

	private String[] values = null;

	private String expirationType = "";

	/**
	 * Default constructor - not much done here.
	 */
	public LicenseInfo() {
	}

	/**
	 * Store the configuration name and load the license it refers to.
	 * @param licenseName
	 */
	public void setLicenseName(String licenseName) {
		this.licenseName = licenseName;
		// Earlier results are cleared first, so a failed load cannot leave data from the previous
		// license behind.
		values = null;
		licenseKey = "";

		try {
			RemedyHandler rHandler = new RemedyHandler();

			setLicenseKey(rHandler.getConfigurationValue(licenseName));
			setValues();
			// Called only to set expirationType as a side effect. Any failure in this sequence is
			// silently swallowed.
			getLicenseType();
		} catch (Exception ignore) {
		}
	}

	/**
	 * @return The configuration name of the selected license
	 */
	public String getLicenseName() {
		return licenseName;
	}

	/**
	 * Private - the magic happens at the set name
	 * @param licenseKey
	 */
	private void setLicenseKey(String licenseKey) {
		this.licenseKey = licenseKey;
	}

	/**
	 * @return the license key read from the configuration
	 */
	public String getLicenseKey() {
		return licenseKey;
	}

	/**
	 * Make sense of the overloaded license keys.
	 * @param licenseType
	 */
	public void setExpirationType(String licenseType) {
		// The label depends on the license type. An application license that is not marked
		// "production" in values[3] counts as an expiring license.
		if (licenseType.equalsIgnoreCase("days count")) {
			expirationType = "Expiration Date";
		} else if (licenseType.equalsIgnoreCase("item count")) {
			expirationType = "Allowed Item Count";
		} else if (licenseType.startsWith("User")) {
			expirationType = "Allowed User Count";
		} else {
			if (licenseType.equalsIgnoreCase("application")) {
				// Assumes values has at least 4 entries when the type is "application", otherwise
				// this throws an index exception.
				if (!values[3].equalsIgnoreCase("production")) {
				  expirationType="Expiration Date";
					return;
				}
			}
			expirationType = "Expiration Type";
		}
	}
	
	/**
	 * @return the label describing the license value
	 */
	public String getExpirationType() {
		return expirationType;
	}

	/**
	 * @return How many manager users are in use, or 0 if it could not be determined.
	 */
	public int getManagerUserCount() {
		try {
			RemedyHandler rHandler = new RemedyHandler();

			return rHandler.getManagerUserCount();
		} catch (Exception ignore) {
		}
		return 0;
	}

	/**
	 * Private - get the license information
	 * @see com.kd.kineticSurvey.impl.LicenseValidation#getLicenseValues(String)
	 */
	private void setValues() {
		values = LicenseValidation.getInstance().getLicenseValues(licenseKey);
	}

	/**
	 * Private - return the license values
	 * @return String[] the license values
	 */
	private String[] getValues() {
		return values;
	}

	/**
	 * Returns the type of license entitlement - item count, site, etc.
	 * @return String
	 */
	public String getLicenseType() {
		if (values.length > 0) {
			setExpirationType(values[0]);
			return values[0];
		}

		return "";
	}

	/**
	 * @return String the license site value
	 */
	public String getLicenseSite() {
		if (values.length > 1) {
			return values[1];
		}

		return "";
	}

	/**
	 * @return String the server the license is for.
	 */
	public String getServerName() {
		if (values.length > 2) {
			return values[2].toUpperCase();
		}

		return "";
	}

	/**
	 * Interprets the license values in a user friendly way.
	 * @return String the user friendly interpretation of the license values.
	 */
	public String getLicenseValue() {
		if (values.length > 3) {
			String expirationDate = values[3];

			// Count-based types read values[4], but this branch only checked for more than 3
			// entries, so exactly 4 values throws.
			if (getLicenseType().equalsIgnoreCase("item count")
					|| getLicenseType().startsWith("User")) {
				return values[4];
			}

			if (expirationDate.equalsIgnoreCase("production")) {
				return expirationDate;
			}

			if (getLicenseType().equalsIgnoreCase("unrestricted")) {
				return getLicenseType();
			}

			if ((getLicenseType().equalsIgnoreCase("days count")) 
					|| (getLicenseType().equalsIgnoreCase("application"))) {
				// values[3] holds epoch milliseconds for these types. A value that is not numeric
				// throws NumberFormatException.
				Date expDate = new Date(Long
						.parseLong(expirationDate));

				return expDate.toString();
			}
		}

		return "";
	}

	/**
	 * @return String the application name, if the license is for an application
	 */
	public String getApplicationName() {
		if (values.length > 5) {
			return values[5];
		}

		return "";
	}
}
