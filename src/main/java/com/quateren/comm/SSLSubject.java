package com.quateren.comm;

/**
 * Holds a subject filter string of the form
 * CN="...", OU="...", O="...", L="...", S="...", C="..."
 * and compares it against the subject of a certificate.
 */
public class SSLSubject
{
	private ParsedSubject subj_;
	private String subjString_;
	
	private class ParsedSubject
	{
		private String commonName_ = null;
		private String orgUnit_ = null;
		private String org_ = null;
		private String loc_ = null;
		private String state_ = null;
		private String country_ = null;

		// for use as flags in comparing this to a cert subject	
		private boolean chkCommonName_ = false;
		private boolean chkOrgUnit_ = false;
		private boolean chkOrg_ = false;
		private boolean chkLoc_ = false;
		private boolean chkState_ = false;
		private boolean chkCountry_ = false;
		private int pos_;
	
		// used when parsing the real cert.
		private String fieldVal(String subj, String tag, String nextTag)
		{
			String ret = "";
			// A missing tag leaves pos_ at -1, which indexOf treats as 0, so the next tag is
			// searched from the start of the subject.
			pos_ = subj.indexOf(tag, pos_);
	
			if ( pos_ != -1 )
			{
				pos_ += tag.length();
				int pend = subj.indexOf(nextTag, pos_);
				if ( pend == -1 )
					pend = subj.indexOf(", ", pos_);
				
				if ( pend == -1 )
				{
					ret = subj.substring(pos_);
					pos_ = subj.length();
				}	
				else
				{
					ret = subj.substring(pos_, pend);
					pos_ = pend;
				}
			}
			return ret;	
		}
	
		//never even construct an empty string, just set to null
		ParsedSubject()
		{
		}
	
		ParsedSubject(String fullCertSubj)
		{
			// parse the full subject line found in the cert.	
			pos_ = 0;
			
			commonName_ = fieldVal(fullCertSubj, "CN=", ", OU=");
			orgUnit_ = fieldVal(fullCertSubj, "OU=", ", O=");
			org_ = fieldVal(fullCertSubj, "O=", ", L=");
			loc_ = fieldVal(fullCertSubj, "L=", ", ST=");
			state_ = fieldVal(fullCertSubj, "ST=", ", C=");
			// No tag follows C, so this tag is not expected to be found and the value runs to the
			// next separator or the end of the subject.
			country_ = fieldVal(fullCertSubj, "C=", "DUMMYTAG");
		}
	
		void parseSubjString(String subjString, StringBuffer parseErrors)
	    {
			// Cleared first so that the caller's length check reflects only this parse.
			parseErrors.setLength(0);
			// empty subject string causes no parse error and always matches
			if ( subjString == null || subjString.length() == 0 )
			{
				SSLSubject.this.parseError_ = false;
				return;
			}
			
			int parsingPos = 0;
			String subj = subjString.trim();
	
			while ( subj.length() > 0 )
			{
				// The shortest field, such as C="", is 4 chars. With the 1-2 char name check, this
				// keeps charAt(pEq+1) in range: pEq is at most 2 and the length at least 4.
				if ( subj.length() < 4 )
				{
					parseErrors.append("garbage at end of subject '").append(subj).append("', char ").append(parsingPos);
					break;
				}
	
				int pEq;
				if ( (pEq = subj.indexOf('=')) == -1 )
				{
					parseErrors.append("No equal sign found after char ").append(parsingPos);
					break;
				}
	
				String nm = subj.substring(0, pEq);
				if ( nm.length() < 1 || nm.length() > 2 )
				{
					parseErrors.append("Invalid field name '").append(nm).append("' at char ").append(parsingPos);
					break;
				}
	
				if ( subj.charAt(pEq+1) != '"' )
				{
					parseErrors.append("Equal sign not followed by quote at char ").append(parsingPos + pEq+1);
					break;
				}
	
				subj = subj.substring(pEq+2);
				// parsingPos counts chars of the trimmed string, for error messages only.
				parsingPos += pEq+2;
	
				int pEndVal;
				if ( (pEndVal = subj.indexOf('"')) == -1 )
				{
					parseErrors.append("No closing quote found for value starting at char ").append(parsingPos);
					break;
				}
	
				String val = subj.substring(0, pEndVal);
	
				// finally!  Set the field values in the objects
				if ( nm.equals("CN") )
				{
					commonName_ = val;
					chkCommonName_ = true;
				}
				else if ( nm.equals("OU") )
				{
					orgUnit_ = val;
					chkOrgUnit_ = true;
				}
				else if ( nm.equals("O") )
				{
					org_ = val;
					chkOrg_ = true;
				}
				else if ( nm.equals("L") )
				{
					loc_ = val;
					chkLoc_ = true;
				}
				else if ( nm.equals("S") )
				{
					state_ = val;
					chkState_ = true;
				}
				else if ( nm.equals("C") )
				{
					country_ = val;
					chkCountry_ = true;
				}
				else
				{
					parseErrors.append("Unrecognized field name '").append(nm).append("' before char ").append(parsingPos);
					break;
				}	
	
				// Only a comma directly after the closing quote is consumed as a separator.
				if ( subj.length() > pEndVal+1 && subj.charAt(pEndVal+1) == ',' )
				{
					String rest = subj.substring(pEndVal+2);
					subj = rest.trim();
					parsingPos += pEndVal + 2 + rest.length() - subj.length();
				}
				else
				{
					subj = subj.substring(pEndVal+1);
					parsingPos += pEndVal + 1;
				}
			}
		}
	}
	
	private boolean parseError_ = true;

    /**
     * Constructor
     *
     *@param subjString   subject filter string to compare certificates against
     *@param parseErrors  receives a description of any parse error
     */ 
    public SSLSubject(String subjString, StringBuffer parseErrors)
    {
    	subjString_ = subjString;
    	subj_ = new ParsedSubject();
		subj_.parseSubjString(subjString, parseErrors);		
		parseError_ = parseErrors.length() != 0;
	}
					
	/*
	 *@param subjectDN   subject as given by peer in the cert
	 *@param mismatchedSubj   on mismatch receives the cert subject fields,
	 * on a filter parse error receives an error message
	 *
	 *@retval true if the cert subject matches the filter
	 */
	boolean checkMatch(String subjectDN, StringBuffer mismatchedSubj)
	{
		mismatchedSubj.setLength(0);
		
		if ( parseError_ )
		{
			mismatchedSubj.append("Subject comparison string parse error prevents check");
			return false;
		}
		
		ParsedSubject crt = new ParsedSubject(subjectDN);

		// Only fields named in the filter are compared, by exact case-sensitive equality, stopping
		// at the first mismatch.
		boolean rc = compareVal(subj_.chkCommonName_, subj_.commonName_, crt.commonName_) &&
					compareVal(subj_.chkOrgUnit_, subj_.orgUnit_, crt.orgUnit_) &&
					compareVal(subj_.chkOrg_, subj_.org_, crt.org_) &&
					compareVal(subj_.chkLoc_, subj_.loc_, crt.loc_) &&
					compareVal(subj_.chkState_, subj_.state_, crt.state_) &&
					compareVal(subj_.chkCountry_, subj_.country_, crt.country_);
		if ( !rc )
		{
			// Every formatVal result ends with a comma, so one trailing comma always has to be
			// removed.
			mismatchedSubj.append(formatVal("CN", crt.commonName_)).append(formatVal("OU", crt.orgUnit_)).append(formatVal("O", crt.org_))
				.append(formatVal("L", crt.loc_)).append(formatVal("S", crt.state_)).append(formatVal("C", crt.country_));
			
			// remove the trailing comma
			if ( mismatchedSubj.charAt(mismatchedSubj.length()-1) == ',' )
				mismatchedSubj.setLength(mismatchedSubj.length()-1);
		}
		return rc;
	}

	/**
	 * Compares two strings to determine if they match. If dochk is false,
	 * just return true. A null or empty in matches only a null or empty master.
	 */
	private final boolean compareVal(boolean dochk, String master, String in)
	{
		if ( !dochk )
			return true;
						
		// fieldVal returns "" for a missing cert field, so an empty filter value matches a missing
		// field.
		if ( in == null || in.length() == 0 )
			return master == null || master.length() == 0;
		else
			if ( master == null )
				return false;				
			else
				return master.equals(in);
	}

	/**
	 * Formats a field as nm="val", with a trailing comma that the caller
	 * removes from the last field.
	 */
	private final String formatVal(String nm, String val)
	{
		StringBuffer buf = new StringBuffer();	
		buf.append(nm).append("=\"");
		
		if ( val != null )
			buf.append(val);
			
		buf.append("\",");
		return buf.toString();
	}

	public String getSubjString()
	{
		return subjString_;
	}
}
