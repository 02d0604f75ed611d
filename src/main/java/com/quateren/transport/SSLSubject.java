/*
 * Checks an X.500 certificate subject against a pattern string of quoted fields such as
 * CN="web",O="Acme". The constructor parses the pattern into a ParsedSubject whose chk flags mark
 * the fields to enforce. checkMatch parses the certificate DN with LdapName into a second
 * ParsedSubject and compares only the flagged fields. On a mismatch it fills a buffer with the
 * certificate's values. If the pattern failed to parse, every checkMatch call returns false.
 */
package com.quateren.transport;

import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

public class SSLSubject {
	/**
	 * One value per subject field; the chk flags are set only by parseSubjString, so an instance
	 * built from a certificate keeps them false and only the pattern's flags decide what is
	 * compared.
	 */
	private class ParsedSubject {
		private String commonName_ = null;
		private String orgUnit_ = null;
		private String org_ = null;
		private String loc_ = null;
		private String state_ = null;
		private String country_ = null;
		private boolean chkCommonName_ = false;
		private boolean chkOrgUnit_ = false;
		private boolean chkOrg_ = false;
		private boolean chkLoc_ = false;
		private boolean chkState_ = false;
		private boolean chkCountry_ = false;
		private int pos_;
		
		ParsedSubject() { }
		
		/**
		 * Searches from pos_ for tag and returns the text up to nextTag, leaving pos_ there so
		 * repeated calls walk the subject; for "CN=a, O=b" with tags "CN=" and ", " it returns "a"
		 * and sets pos_ to 4, and it returns "" when tag is absent.
		 */
		private String fieldVal(String subj, String tag, String nextTag) {
			String ret = "";
			pos_ = subj.indexOf(tag, pos_);
			if (pos_ != -1) {
				pos_ += tag.length();
				int pend = subj.indexOf(nextTag, pos_);	
				if (pend == -1) {
					// next tag absent: value runs to the end of the subject
					ret = subj.substring(pos_);
					pos_ = subj.length();
				}
				else {
					ret = subj.substring(pos_, pend);
					pos_ = pend;
				}
			}	
			return ret;
		}	
		
		/**
		 * A null DN leaves every field null; for repeated attribute types only the leftmost value
		 * is kept.
		 */
		ParsedSubject(String fullCertSubj) {
			pos_ = 0;
			if (fullCertSubj == null)
				return;
			try {
				List<Rdn> rdns = new LdapName(fullCertSubj).getRdns();
				// LdapName lists RDNs right to left; walk them in written order
				for (int i = rdns.size() - 1; i >= 0; i--) {
					Rdn rdn = rdns.get(i);
					String type = rdn.getType();
					String val = rdnValue(rdn.getValue());
					if (type.equalsIgnoreCase("CN")) {
						if (commonName_ == null) commonName_ = val;
					}
					else if (type.equalsIgnoreCase("OU")) {
						if (orgUnit_ == null) orgUnit_ = val;
					}
					else if (type.equalsIgnoreCase("O")) {
						if (org_ == null) org_ = val;
					}
					else if (type.equalsIgnoreCase("L")) {
						if (loc_ == null) loc_ = val;
					}
					else if (type.equalsIgnoreCase("ST")) {
						if (state_ == null) state_ = val;
					}
					else if (type.equalsIgnoreCase("C")) {
						if (country_ == null) country_ = val;
					}
				}
			}
			catch (InvalidNameException e) {
				commonName_ = null;
				orgUnit_ = null;
				org_ = null;
				loc_ = null;
				state_ = null;
				country_ = null;
			}
		}
		
		/**
		 * Non-string attribute values, such as byte arrays, are converted to their escaped string
		 * form so they can be compared as text.
		 */
		private String rdnValue(Object value) {
			if (value instanceof String)
				return (String) value;
			return Rdn.escapeValue(value);
		}
		
		/**
		 * Reads NAME="value" pairs and stops at the first error, leaving a message in parseErrors;
		 * 'CN="web",O="Acme"' yields CN "web" at char 4 and O "Acme" at char 12, then ends with an
		 * empty remainder.
		 */
		void parseSubjString(String subjString, StringBuffer parseErrors) {
		
			parseErrors.setLength(0);
			
			// check for empty subject (allowed case)
			if (subjString == null || subjString.length() == 0) {
				parseError_ = false;
				return;
			}	
			
			int parsingPos = 0;
			String subj = subjString.trim();
			while (subj.length() > 0) {
				// Fewer than four characters cannot hold a name, an equal sign and two quotes.
				if (subj.length() < 4) {
					parseErrors.append("garbage at end of subject '")
							   .append(subj)
							   .append("', char ")
							   .append(parsingPos);
					return;
				}
				
				int pEq;
				if ((pEq = subj.indexOf('=')) == -1) {
					parseErrors.append("No equal sign found after char ")
							   .append(parsingPos);
					return;
				}
				
				String nm = subj.substring(0, pEq);
				if (nm.length() < 1 || nm.length() > 2) {
					parseErrors.append("Invalid field name '").append(nm).append("' at char ")
							   .append(parsingPos);
					return;
				}		
				
				// A value may contain commas or equal signs but not a quote, since the next quote
				// ends it.
				if (subj.charAt(pEq+1) != '"') {
					parseErrors.append("Equal sign not followed by quote at char ")
							   .append(parsingPos + pEq + 1);	
					return;
				}	
			
				subj = subj.substring(pEq+2);
				parsingPos += pEq+2;
				
				int pEndVal;
				if ((pEndVal = subj.indexOf('"')) == -1) {
					parseErrors.append("No closing quote found for value starting at char ")
							   .append(parsingPos);	
					return;
				}
				
				String val = subj.substring(0, pEndVal);
				
				if (nm.equals("CN")) {
					commonName_ = val;
					chkCommonName_ = true;
				}
				else if (nm.equals("OU")) {
					orgUnit_ = val;
					chkOrgUnit_ = true;
				}
				else if (nm.equals("O")) {
					org_ = val;
					chkOrg_ = true;
				}
				else if (nm.equals("L")) {
					loc_ = val;
					chkLoc_ = true;
				}
				else if (nm.equals("S")) {
					state_ = val;
					chkState_ = true;
				}
				else if (nm.equals("C")) {
					country_ = val;
					chkCountry_ = true;
				}
				else {
					parseErrors.append("Unrecognized field name '").append(nm)
							 .append("' before char ").append(parsingPos);
					return;
				}
				
				// A single comma after the closing quote is consumed; any other character is left
				// to start the next field name.
				if (subj.length() > pEndVal+1) {
					if (subj.charAt(pEndVal+1) == ',') {
						subj = subj.substring(pEndVal+2);
						parsingPos += pEndVal+2;
					}
					else {
						subj = subj.substring(pEndVal+1);
						parsingPos += pEndVal+1;
					}
				}	
				else {
					subj = subj.substring(pEndVal+1);
					parsingPos += pEndVal+1;
				}
			}	// while
			return;
		} // parseSubjstring()
	}
	
	private String subjString_;
	private ParsedSubject subj_;
	/**
	 * Starts true and is replaced from the error buffer once parsing ends.
	 */
	private boolean parseError_ = true;
	
	public SSLSubject(String subjString, StringBuffer parseErrors) {
		subjString_ = subjString;
		subj_ = new ParsedSubject();
		subj_.parseSubjString(subjString, parseErrors);
		// Validity depends on whether the error buffer is empty.
		parseError_ = (parseErrors.length() != 0);
	}	
	
	/**
	 * The caller's buffer is cleared first and holds text only when the result is false.
	 */
	boolean checkMatch(String subjectDN, StringBuffer mismatchedSubj) {
		mismatchedSubj.setLength(0);
		if (parseError_) {
			mismatchedSubj.append("Subject comparison string parse error prevents check");
			return false;
		}	
		ParsedSubject crt = new ParsedSubject(subjectDN);
		// The && chain stops at the first mismatched field, but all six certificate fields are
		// still reported below.
		boolean rc = 	compareVal(subj_.chkCommonName_,subj_.commonName_,	crt.commonName_)
					&&	compareVal(subj_.chkOrgUnit_, subj_.orgUnit_,     	crt.orgUnit_)
					&&	compareVal(subj_.chkOrg_, 	subj_.org_,       		crt.org_)
					&&	compareVal(subj_.chkLoc_,	subj_.loc_,       		crt.loc_)
					&&	compareVal(subj_.chkState_,	subj_.state_,       	crt.state_)
					&&	compareVal(subj_.chkCountry_,subj_.country_,     	crt.country_);
			
		if (!rc) {
			mismatchedSubj .append(formatVal("CN",crt.commonName_))
						   .append(formatVal("OU",crt.orgUnit_))
						   .append(formatVal("O",crt.org_))
						   .append(formatVal("L",crt.loc_))
						   .append(formatVal("S",crt.state_))
						   .append(formatVal("C",crt.country_));
			// Removes the trailing comma left by the last formatVal call.
			if (mismatchedSubj.charAt(mismatchedSubj.length()-1) == ',')
					mismatchedSubj.setLength(mismatchedSubj.length()-1);
		}
			
		return rc;
	}	
	
	/**
	 * Unchecked fields always match; an empty or absent certificate value matches only an empty or
	 * absent pattern value; otherwise equality is exact and case-sensitive.
	 */
	private final boolean compareVal(boolean dochk,String master, String in ) {
		if (!dochk) 
			return true;
		else if (in == null ||in.length() == 0)
			return master == null || master.length() == 0;
		else if (master == null) {
			return false;
		}	
		else
			return master.equals(in);
	}
	
	/**
	 * Renders NAME="value", with comma; a null value gives empty quotes, so ("O", null) yields
	 * O="",.
	 */
	private final String formatVal(String nm, String val) {
		StringBuffer buf = new StringBuffer();
		buf.append(nm).append("=\"");
		if (val != null)
			buf.append(val);
		buf.append("\",");
		return buf.toString();
	}

	/**
	 * Returns the pattern exactly as passed to the constructor, which may be null.
	 */
	public String getSubjString() {
		return subjString_;
	}
	
}
