/*
 * Command-line tool that parses options, checks that each operation has the arguments it needs,
 * and then drives a CryptoAPI from CryptoFactory to manage HSM keys and certificates or to encrypt
 * and decrypt values. main logs the arguments with secrets masked and calls initialize to fill the
 * instance fields. It then dispatches on the lower-cased operation name, either to a CryptoAPI
 * call or to the static init, encrypt and decrypt helpers. init writes the encryption.* properties
 * that encrypt and decrypt later read back through --infile to choose between HSM and software
 * crypters. Successful paths release each crypter with tearDown, and the error handlers in main,
 * encrypt and decrypt use tearDownQuietly.
 */
package com.quateren.crypto.impl;

import com.quateren.crypto.api.CryptoAPI;
import com.quateren.crypto.api.CryptoFactory;
import com.quateren.crypto.api.CryptoUtilException;

import jargs.gnu.CmdLineParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyPair;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import sun.security.x509.X500Name;

/**
 * Holds parsed option values in instance fields. The operation helpers are static and take those
 * values as arguments, so only initialize and main touch the fields.
 */
public class CommandLineCrypter {

	/**
	 * Raw HSM pin as typed. Any non-null value switches encrypt and decrypt to the hardware
	 * crypter, and the settings in --infile are then ignored.
	 */
	protected String hsmPin;
	/**
	 * Slot used when --slot is absent. encrypt and decrypt may replace it with the slot read from
	 * the infile.
	 */
	protected int slot = 1;
	protected String operation;
	protected String outFile;
	protected String propKey;
	protected String dbParam;
	protected String inFile;
	/**
	 * Set by --file. For encrypt it is copied into both inFile and outFile, so one properties file
	 * supplies the key settings and also receives the result.
	 */
	protected String file;
	protected String alias;
	protected String sigalg;
	protected String keyalg;
	/**
	 * Plaintext for encrypt, base64 text for decrypt and key material for inject3deskey. logArgs
	 * masks it.
	 */
	protected String value;
	protected String dn;
	protected String jfilepass;
	protected String jkeyalias;
	protected String jkeypass;

	/**
	 * Option handles are static and reassigned by initialize. They are used to read values back
	 * from the shared parser and to tag validation errors with the offending option.
	 */
	protected static CmdLineParser.Option hsmPinOption;
	protected static CmdLineParser.Option slotOption;
	protected static CmdLineParser.Option operationOption;
	protected static CmdLineParser.Option outFileOption;
	protected static CmdLineParser.Option propKeyOption;
	protected static CmdLineParser.Option dbParamOption;
	protected static CmdLineParser.Option inFileOption;
	protected static CmdLineParser.Option fileOption;
	protected static CmdLineParser.Option aliasOption;
	protected static CmdLineParser.Option sigalgOption;
	protected static CmdLineParser.Option keyalgOption;
	protected static CmdLineParser.Option valueOption;
	protected static CmdLineParser.Option dnOption;
	protected static CmdLineParser.Option jfilepassOption;
	protected static CmdLineParser.Option jkeyaliasOption;
	protected static CmdLineParser.Option jkeypassOption;

	/**
	 * Single parser for the JVM; initialize registers every option on it before parsing.
	 */
	protected static CmdLineParser parser = new CmdLineParser();
	/**
	 * Property keys shared by init, which writes them, and by encrypt and decrypt, which read them
	 * from the infile.
	 */
	private final static String MasterKeyProperty = "encryption.key";
	private final static String EncryptionMethodProperty = "encryption.method";
	/**
	 * Values for encryption.method. When reading, only the exact text hardware selects the HSM
	 * path; anything else, including a missing property, means software.
	 */
	private final static String software = "software";
	private final static String hardware = "hardware";
	private final static String PinLocationProperty = "encryption.pin";
	private final static String HSMSlotProperty = "encryption.slot";
	static Logger Log = LogManager.getLogger(CommandLineCrypter.class);
	
	public CommandLineCrypter() {
	}

	/**
	 * Registers options, parses args into the fields and validates them per operation. Any option
	 * error or other exception prints the message and a help hint, logs it and exits with status
	 * 1. A normal return therefore means the fields satisfy the chosen operation's requirements.
	 */
	public void initialize(String[] args) throws CmdLineParser.OptionException {

		hsmPinOption = parser.addStringOption("pin");
		slotOption = parser.addIntegerOption("slot");
		operationOption = parser.addStringOption("operation");
		outFileOption = parser.addStringOption("outfile");
		propKeyOption = parser.addStringOption("propkey");
		dbParamOption = parser.addStringOption("dbparam");
		inFileOption = parser.addStringOption("infile");
		fileOption = parser.addStringOption("file");
		aliasOption = parser.addStringOption("alias");
		valueOption = parser.addStringOption("value");
		sigalgOption = parser.addStringOption("sigalg");
		keyalgOption = parser.addStringOption("keyalg");
		dnOption = parser.addStringOption("dn");
		jfilepassOption = parser.addStringOption("jfilepass");
		jkeyaliasOption = parser.addStringOption("jkeyalias");
		jkeypassOption = parser.addStringOption("jkeypass");

		try {
			// Parsing comes first. getOptionValue then returns null for any option not given, and
			// the checks below rely on that null.
			parser.parse(args);
			hsmPin = (String) parser.getOptionValue(hsmPinOption);
			// --slot is registered as an integer option, so the parser rejects non-numeric text
			// inside parse. A missing --slot keeps the default 1.
			Integer slotParam = (Integer) parser.getOptionValue(slotOption);
			if (slotParam != null) {
				try {
					slot = slotParam.intValue();
				} catch (NumberFormatException e) {
					throw new CmdLineParser.IllegalOptionValueException(slotOption, "slot must be an integer.");
				}
			}
			operation = (String) parser.getOptionValue(operationOption);
			inFile = (String) parser.getOptionValue(inFileOption);
			propKey = (String) parser.getOptionValue(propKeyOption);
			dbParam = (String) parser.getOptionValue(dbParamOption);
			outFile = (String) parser.getOptionValue(outFileOption);
			file = (String) parser.getOptionValue(fileOption);
			alias = (String) parser.getOptionValue(aliasOption);
			value = (String) parser.getOptionValue(valueOption);
			sigalg = (String) parser.getOptionValue(sigalgOption);
			keyalg = (String) parser.getOptionValue(keyalgOption);
			dn = (String) parser.getOptionValue(dnOption);
			jfilepass = (String) parser.getOptionValue(jfilepassOption);
			jkeyalias = (String) parser.getOptionValue(jkeyaliasOption);
			jkeypass = (String) parser.getOptionValue(jkeypassOption);

			// A missing or empty operation is rejected before any lower-casing, so the toLowerCase
			// calls below never see null.
			if (null == operation || "".equals(operation)) {
				throw new CmdLineParser.IllegalOptionValueException(operationOption, "Operation is a required option.");
			} else {
				// Operation names match case-insensitively; for example genKeyCsr and GENKEYCSR
				// both reach this branch. main repeats the same comparisons to dispatch.
				if ("genkeycsr".equals(operation.toLowerCase())) {
					if (null == hsmPin || "".equals(hsmPin))
						throw new CmdLineParser.IllegalOptionValueException(hsmPinOption, "pin is a required option.");
					if (null == alias || "".equals(alias))
						throw new CmdLineParser.IllegalOptionValueException(aliasOption, "alias is a required option.");
					if (null == outFile || "".equals(outFile))
						throw new CmdLineParser.IllegalOptionValueException(outFileOption,
								"outfile is a required option.");
					if (null == dn || "".equals(dn))
						throw new CmdLineParser.IllegalOptionValueException(dnOption, "dn is a required option.");
					// Constructing X500Name parses the dn text. Malformed text throws an
					// IOException, which the generic handler below reports before exiting.
					X500Name dnName = new X500Name(dn);
					if (null == dnName)
						throw new CmdLineParser.IllegalOptionValueException(dnOption, "Invalid value for dn option.");

				} else if ("importreply".equals(operation.toLowerCase())) {
					if (null == hsmPin || "".equals(hsmPin))
						throw new CmdLineParser.IllegalOptionValueException(hsmPinOption, "pin is a required option.");
					if (null == alias || "".equals(alias))
						throw new CmdLineParser.IllegalOptionValueException(aliasOption, "alias is a required option.");
					if (null == inFile || "".equals(inFile))
						throw new CmdLineParser.IllegalOptionValueException(inFileOption,
								"infile is a required option.");
				} else if ("importcert".equals(operation.toLowerCase())) {
					if (null == hsmPin || "".equals(hsmPin))
						throw new CmdLineParser.IllegalOptionValueException(hsmPinOption, "pin is a required option.");
					if (null == alias || "".equals(alias))
						throw new CmdLineParser.IllegalOptionValueException(aliasOption, "alias is a required option.");
					if (null == inFile || "".equals(inFile))
						throw new CmdLineParser.IllegalOptionValueException(inFileOption,
								"infile is a required option.");
				} else if ("list".equals(operation.toLowerCase())) {
					if (null == hsmPin || "".equals(hsmPin))
						throw new CmdLineParser.IllegalOptionValueException(hsmPinOption, "pin is a required option.");
				} else if ("init".equals(operation.toLowerCase())) {
					if (null == alias || "".equals(alias))
						throw new CmdLineParser.IllegalOptionValueException(aliasOption, "alias is a required option.");
				} else if ("encrypt".equals(operation.toLowerCase())) {
					if (null == value || "".equals(value))
						throw new CmdLineParser.IllegalOptionValueException(valueOption, "value is a required option.");
					// encrypt defaults to AES. The comparison is case-sensitive, so aes or 3des is
					// rejected.
					if (null == keyalg) {
						keyalg = "AES";
					}
					if (!keyalg.equals("3DES") && !keyalg.equals("AES")) {
						throw new CmdLineParser.IllegalOptionValueException(keyalgOption, "keyalg can be either 3DES or AES");	
					}
					// With --file, one file is both the source of key settings and the
					// destination. Setting outFile here makes the propkey check below apply.
					if (null != file) {
						inFile = file;
						outFile = file;
					}
					/*
					 * Hardware based encryption (hsmpin specified) needs an alias or a file.
					 */
					if ((null == alias || "".equals(alias)) && (null == inFile || "".equals(inFile)) && null != hsmPin) {
						throw new CmdLineParser.IllegalOptionValueException(aliasOption,
								" When hsmpin is specified, alias or file is a required option to do hardware based encryption.");
					}
					// Even with --file, an HSM pin needs an explicit alias, because encrypt skips
					// reading the file whenever a pin is given.
					if (null != hsmPin && (null == alias || "".equals(alias))) {
						throw new CmdLineParser.IllegalOptionValueException(aliasOption,
								"alias is a required option when hsmpin is specified");

					}
					// Writing to a properties file needs the key name to write under; for example
					// --file app.properties without --propkey fails here.
					if (null != outFile && (null == propKey || "".equals(propKey)))
						throw new CmdLineParser.IllegalOptionValueException(propKeyOption,
								"propkey is a required option when file is specified");
				} else if ("decrypt".equals(operation.toLowerCase())) {
					if (null == value || "".equals(value))
						throw new CmdLineParser.IllegalOptionValueException(valueOption, "value is a required option.");
					// decrypt needs a key source: an alias, an infile, or a pin together with an
					// alias. Giving both alias and infile is rejected, so the key source is never
					// ambiguous.
					if ((null == alias || "".equals(alias)) && (null == inFile || "".equals(inFile)))
						throw new CmdLineParser.IllegalOptionValueException(aliasOption,
								"alias or infile is a required option.");
					if (null != hsmPin && (null == alias || "".equals(alias)))
						throw new CmdLineParser.IllegalOptionValueException(aliasOption,
								"alias is a required option when hsmpin is specified");
					if (null != alias && null != inFile)
						throw new CmdLineParser.IllegalOptionValueException(inFileOption,
								"Both alias and infile cannot be specified at one time");
				} else if ("create".equals(operation.toLowerCase())) {
					if (null == hsmPin || "".equals(hsmPin))
						throw new CmdLineParser.IllegalOptionValueException(hsmPinOption,
								"hsmpin is a required option.");
					if (null == alias || "".equals(alias))
						throw new CmdLineParser.IllegalOptionValueException(aliasOption, "alias is a required option.");
					// create accepts no keyalg, which main then treats as AES, or exactly AES or
					// 3DES.
					if ((null != keyalg) && (!keyalg.equals("AES")) && (!keyalg.equals("3DES"))) {
						throw new CmdLineParser.IllegalOptionValueException(keyalgOption,
								keyalg + " specified is an invalid option. Try AES/3DES");
					}
				} else if ("delete".equals(operation.toLowerCase())) {
					if (null == hsmPin || "".equals(hsmPin))
						throw new CmdLineParser.IllegalOptionValueException(hsmPinOption,
								"hsmpin is a required option.");
					if (null == alias || "".equals(alias))
						throw new CmdLineParser.IllegalOptionValueException(aliasOption, "alias is a required option.");
				} else if ("importjks".equals(operation.toLowerCase())) {
					// importjks needs the target alias plus the keystore file, its password, the
					// entry alias inside it and that entry's password.
					if (null == hsmPin || "".equals(hsmPin))
						throw new CmdLineParser.IllegalOptionValueException(hsmPinOption,
								"hsmpin is a required option.");
					if (null == alias || "".equals(alias))
						throw new CmdLineParser.IllegalOptionValueException(aliasOption, "alias is a required option.");
					if (null == inFile || "".equals(inFile))
						throw new CmdLineParser.IllegalOptionValueException(inFileOption,
								"infile is a required option.");
					if (null == jfilepass || "".equals(jfilepass))
						throw new CmdLineParser.IllegalOptionValueException(jfilepassOption,
								"jfilepass is a required option.");
					if (null == jkeyalias || "".equals(jkeyalias))
						throw new CmdLineParser.IllegalOptionValueException(jkeyaliasOption,
								"jkeyalias is a required option.");
					if (null == jkeypass || "".equals(jkeypass))
						throw new CmdLineParser.IllegalOptionValueException(jkeypassOption,
								"jkeypass is a required option.");
				} 
				else if ("inject3deskey".equals(operation.toLowerCase())) {
					if (null == hsmPin || "".equals(hsmPin))
						throw new CmdLineParser.IllegalOptionValueException(hsmPinOption,
								"hsmpin is a required option.");
					if (null == value || "".equals(value))
						throw new CmdLineParser.IllegalOptionValueException(valueOption, "value is a required option.");
					if (null == alias || "".equals(alias))
						throw new CmdLineParser.IllegalOptionValueException(aliasOption, "alias is a required option.");
				} else if ("help".equals(operation.toLowerCase())) {
					//do nothing
				} else {
					// Unknown operation names are rejected with the name itself as the message.
					throw new CmdLineParser.IllegalOptionValueException(operationOption, operation);
				}
			}

		} catch (CmdLineParser.OptionException e) {
			// Validation failures land here. Exiting with 1 means main never runs an operation on
			// invalid input.
			System.err.println(e.getMessage());									
			System.err.println("use [--operation help] for usage options");
			Log.error("Invalid choice", e);
			System.exit(1);
		} catch (Exception e) {
			System.err.println(e.getMessage());								
			System.err.println("use [--operation help] for usage options");
			Log.error("crypter initialize failed", e);
			System.exit(1);
		}
	}

	/**
	 * Returns the help text that printUsage writes for --operation help.
	 */
	protected static String[] getUsageLines() {
		String usage[] = {
				"Usage: java com.quateren.crypto.impl.CommandLineCrypter [options] ",
				"Where options include ",
				"--pin <HSM-pin>",
				"--slot <slot-number> (by default slot is taken as '1')",
				"--operation [genKeyCsr,importReply,importCert,list,init,encrypt,decrypt,create,delete,help]",
				"--alias <Alias Name>",
				"--dn <Distinguished Name>",
				"--sigalg <Signature algorithm>",
				"--keyalg <Key Algorithm>",
				"--infile <Input File Path>",
				"--outfile <Ouput File Path>",
				"--file <IO file>",
				"--propkey <Key in properties file>",
				"--dbparam <Parameter name in the database>",
				"",
				"Operations --",
				"=============",

				"For Generate Key And CSR - ",
				"--operation genKeyCsr --slot <slot> --pin <HSM-pin> --alias <Alias Name> --outfile <File Name> --dn <Distinguished Name>",
				"",
				"",
				"For Import CA Reply - ",
				"--operation importReply --slot <slot> --pin <HSM-pin> --alias <Alias Name> --infile <File Name>",
				"",
				"",
				"For Import Certificate - ",
				"--operation importCert --slot <slot> --pin <HSM-pin> --alias <Alias Name> --infile <File Name>",
				"",
				"",
				"For Injecting 3DES key - ",
				"--operation inject3DesKey --slot <slot> --pin <HSM-pin> --value <Key> --alias <Alias Name>",
				"",
				"",
				"For Object List",
				"--operation list --slot <slot> --pin <HSM-pin>",
				"",
				"",
				"For CryptoUtil initilization - ",
				"--operation init --alias <MasterKey> [--slot <slot-number> --pin <HSM-pin>] [--outfile <File Name>]",
				"",
				"",
				"For Encrypting a value - ",
				"--operation encrypt --value <ValueToBeEncrypted> [--outfile <outputfile> --propkey <propertyKey in outFile>] [--keyalg <AES/3DES>] [--file <initializationFile> --propkey <propertyKey in initializationFile> | --slot <slot_number> --pin <HSM_pin> --alias <AESKey> | --alias <AESKey>] [infile <initializationFile> [--dbparam <ARCONFIG parameter name>]]",
				"",
				"",
				"For Decrypting a value - ",
				"--operation decrypt --value <b64ValueToBeDecrypted> [--infile <initializationFile> | --slot <slot_number> --pin <HSM_pin> --alias <AESKey> | --alias <AESKey>]",
				"",
				"",
				"For creating alias on HSM - ",
				"--operation create --slot <slot> --pin <HSM-pin> --alias <Alias Name> [--keyalg <AES/3DES>]",
				"",
				"",
				"For deleting alias on HSM - ",
				"--operation delete --slot <slot> --pin <HSM-pin> --alias <Alias Name>",
				"",
				"" 
		};
		return usage;
	}

	protected static void printUsage() {
		String[] usageLines = getUsageLines();
		for (int i = 0; i < usageLines.length; i++) {
			System.out.println(usageLines[i]);
		}
	}

	/**
	 * Builds a debug line of the arguments, replacing the token after --value, --pin, --jfilepass
	 * or --jkeypass with asterisks. For example, --operation encrypt --value abc is logged as
	 * --operation encrypt --value ********.
	 */
	private static void logArgs(String[] args) {
		StringBuffer argString = new StringBuffer();
		boolean valueFlag = false;
		boolean pinFlag = false;
		for (int i = 0; i < args.length; i++) {
			// A flag set by the previous token marks this token as the one to hide. The flag is
			// then cleared, so only one token is masked each time.
			if (valueFlag) {
				argString.append("******** ");
				valueFlag = false;
			} else if (pinFlag) {
				argString.append("******** ");
				pinFlag = false;
			} else {
				argString.append(args[i] + " ");
				if (args[i].compareTo("--value") == 0) {
					valueFlag = true;
				} else if (args[i].compareTo("--pin") == 0) {
					pinFlag = true;
				} else if (args[i].compareTo("--jfilepass") == 0 || args[i].compareTo("--jkeypass") == 0) {
					// keystore passwords are masked like the pin
					pinFlag = true;
				}
			}
		}
		Log.debug("Arguments :: " + argString);
	}

	/**
	 * Releases a crypter on error paths. A null argument means no crypter was created yet. Any
	 * Throwable from tearDown is logged, so it cannot replace the failure already being reported.
	 */
	private static void tearDownQuietly(CryptoAPI cryptoUtil) {
		if (cryptoUtil == null)
			return;
		try {
			cryptoUtil.tearDown();
		} catch (Throwable t) {
			Log.error("Crypter tear down failed", t);
		}
	}

	/**
	 * Logs the masked arguments, validates them through initialize, then runs the operation. HSM
	 * operations build a crypter from slot and pin with a null alias and tear it down afterwards.
	 * Failures are printed to stderr and logged, and the crypter is released through
	 * tearDownQuietly.
	 */
	public static void main(String args[]) {
		CryptoAPI cryptoUtil = null;
		try {
			// Logging happens before validation, so even rejected command lines are recorded, with
			// their secrets masked.
			logArgs(args);
			CommandLineCrypter crypter = new CommandLineCrypter();
			crypter.initialize(args);
			if ("genkeycsr".equals(crypter.operation.toLowerCase())) {
				// cryptoUtil lives in the outer variable so the handlers below can release it when
				// a later call throws.
				cryptoUtil = CryptoFactory.getLunaCrypter(crypter.slot, crypter.hsmPin, null, false);
				// The key pair generated under alias goes straight to genCSR, which writes the
				// request to outFile. sigalg is null when --sigalg is omitted.
				KeyPair RSAKeyPair = cryptoUtil.genRSAKeypair(crypter.alias);	
				System.out.println("RSA Key Pair generated - " + crypter.alias);
				cryptoUtil.genCSR(RSAKeyPair, crypter.dn, crypter.sigalg, crypter.outFile);	
				System.out.println("CSR Generated into file - " + new File(crypter.outFile).getPath());
				cryptoUtil.tearDown();
			} else if ("importreply".equals(crypter.operation.toLowerCase())) {
				cryptoUtil = CryptoFactory.getLunaCrypter(crypter.slot, crypter.hsmPin, null, false);
				cryptoUtil.importCertificateReply(crypter.alias, crypter.inFile);
				cryptoUtil.tearDown();
				System.out.println("CA Reply Imported Successfully.");
			} else if ("importcert".equals(crypter.operation.toLowerCase())) {
				cryptoUtil = CryptoFactory.getLunaCrypter(crypter.slot, crypter.hsmPin, null, false);
				cryptoUtil.importCertificates(crypter.alias, crypter.inFile);
				cryptoUtil.tearDown();
				System.out.println("Certificate Imported Successfully.");
			} else if ("importjks".equals(crypter.operation.toLowerCase())) {
				cryptoUtil = CryptoFactory.getLunaCrypter(crypter.slot, crypter.hsmPin, null, false);
				cryptoUtil.handleImportJKS(crypter.alias, crypter.inFile, crypter.jfilepass, crypter.jkeyalias,
						crypter.jkeypass);
				cryptoUtil.tearDown();

			} else if ("inject3deskey".equals(crypter.operation.toLowerCase())) {
				cryptoUtil = CryptoFactory.getLunaCrypter(crypter.slot, crypter.hsmPin, null, false);
				// value carries the key material imported under alias. initialize has already
				// required pin, value and alias.
				cryptoUtil.inject3DESKey(crypter.value, crypter.alias);
				System.out.println("3DES Key - " + crypter.alias + " imported.");
				cryptoUtil.tearDown();
			} else if ("list".equals(crypter.operation.toLowerCase())) {
				cryptoUtil = CryptoFactory.getLunaCrypter(crypter.slot, crypter.hsmPin, null, false);
				// handleList returns two parallel lists: index 0 holds alias names and index 1
				// their type descriptions, so entry i of one belongs to entry i of the other. The
				// lists are read after tearDown.
				ArrayList[] list = cryptoUtil.handleList();
				cryptoUtil.tearDown();
				ArrayList aliasesList = list[0];
				ArrayList aliasesDesc = list[1];
				System.out.println("ALIAS NAME \t\t\t\tTYPE");
				System.out.println();
				for (int i = 0; i < aliasesList.size(); i++)
					System.out.println(aliasesList.get(i) + " \t\t\t\t" + aliasesDesc.get(i));
			} else if ("init".equals(crypter.operation.toLowerCase())) {
				// init, encrypt and decrypt manage their own crypters, so cryptoUtil stays null
				// here and the handlers below have nothing to release for them.
				init(crypter.slot, crypter.hsmPin, crypter.alias, crypter.outFile);
			} else if ("create".equals(crypter.operation.toLowerCase())) {
				cryptoUtil = CryptoFactory.getLunaCrypter(crypter.slot, crypter.hsmPin, null, false);
				// A missing keyalg means AES. initialize has already limited keyalg to AES or
				// 3DES, so no other branch is needed.
				if (null == crypter.keyalg || crypter.keyalg.equals("AES")) {
					cryptoUtil.genAESKey(crypter.alias);
					System.out.println("AES Key - " + crypter.alias + " generated.");
				} else if (crypter.keyalg.equals("3DES")) {
					cryptoUtil.gen3DESKey(crypter.alias);
					System.out.println("3DES Key - " + crypter.alias + " generated.");
				} 
				cryptoUtil.tearDown();
			} else if ("delete".equals(crypter.operation.toLowerCase())) {
				cryptoUtil = CryptoFactory.getLunaCrypter(crypter.slot, crypter.hsmPin, null, false);
				cryptoUtil.deleteKeyonHSM(crypter.alias);
				cryptoUtil.tearDown();
				System.out.println("Alias deleted - " + crypter.alias);
			} else if ("encrypt".equals(crypter.operation.toLowerCase())) {
				encrypt(crypter.slot, crypter.hsmPin, crypter.alias, crypter.value, crypter.inFile, crypter.propKey,
						crypter.dbParam, crypter.outFile, crypter.keyalg);
			} else if ("decrypt".equals(crypter.operation.toLowerCase())) {
				decrypt(crypter.slot, crypter.hsmPin, crypter.alias, crypter.value, crypter.inFile);
			} else if ("help".equals(crypter.operation.toLowerCase())) {
				printUsage();
			}
		} catch (CmdLineParser.OptionException e) {
			System.err.println(e.getMessage());
			Log.error("Invalid option", e);
			System.exit(1);
		} catch (CryptoUtilException e) {
			System.err.println("Operation failed : " + e.getErrorCode() + " Error Message - " + e.getMessage());
			Log.error("Operation failed Error Code: " + e.getErrorCode(), e);
			tearDownQuietly(cryptoUtil);
		} catch (Throwable t) {
			System.err.println("Operation failed : Error Message - " + t.getMessage());
			Log.error("Operation failed", t);
			tearDownQuietly(cryptoUtil);
		}
		
		// Reached after any operation or handled failure; option errors have already exited with
		// status 1.
		System.exit(0);
	}

	/**
	 * Chooses a crypter, encrypts value and sends the base64 result to a properties file, the
	 * database or stdout. Key-source priority: an HSM pin on the command line wins. Otherwise an
	 * alias selects the software crypter with that key. Otherwise the infile's encryption.*
	 * properties decide. With none of these, the default software crypter is used.
	 */
	private static void encrypt(int slot, String hsmPin, String alias, String value, String inFile, String propKey,
			String dbParam, String outFile, String alg) {
		boolean isFileInput = false;
		boolean isSoftwareBased = true;
		if (hsmPin == null) {
			// check for key and key method from input file.
			try {
				if (alias == null) {
					if (inFile == null) {
						isSoftwareBased = true;
					} else {
						// The infile is the properties file written by init. isFileInput is passed
						// to the factory to mark that alias and pin were read from it; init writes
						// both in encrypted form.
						FileInputStream fin = new FileInputStream(inFile);
						Properties inFileProps = new Properties();
						inFileProps.load(fin);
						fin.close();
						isFileInput = true;

						String encAlias = inFileProps.getProperty(MasterKeyProperty);
						// A missing or blank encryption.key stops the operation with a message on
						// stdout, and nothing is encrypted.
						if (encAlias == null || encAlias.trim().length() == 0) {
							System.out.println("MasterKey property " + MasterKeyProperty
									+ " not initialized in infile " + inFile);
							return;
						}
						alias = encAlias;

						String encMethod = inFileProps.getProperty(EncryptionMethodProperty);
						// Only the exact value hardware switches to the HSM. Any other or missing
						// method keeps software encryption, using the alias from the file.
						if (hardware.equals(encMethod)) {
							// Hardware.
							isSoftwareBased = false;
							String slotString = inFileProps.getProperty(HSMSlotProperty);
							if (slotString == null || slotString.trim().length() == 0) {
								System.out.println("Slot property " + HSMSlotProperty
										+ " not initialized in infile " + inFile);
								return;
							}
							// A non-numeric encryption.slot throws NumberFormatException. It is
							// not caught here and reaches main's Throwable handler.
							slot = Integer.parseInt(slotString);
							String encHsmPin = inFileProps.getProperty(PinLocationProperty);
							if (encHsmPin == null || encHsmPin.trim().length() == 0) {
								System.out.println("HSM Pin property " + PinLocationProperty
										+ " not initialized in infile " + inFile);
								return;
							}
							hsmPin = encHsmPin;
						} else {
							// default.
							isSoftwareBased = true;
						}
					}
				}
			} catch (FileNotFoundException e) {
				System.err.println("File " + inFile + " Not found. ErrorMessage = " + e.getMessage());
				Log.error("File " + inFile + " Not found.", e);
				return;
			} catch (IOException e) {
				System.err.println("File " + inFile
						+ " cannot be closed or properties cannot be loaded. ErrorMessage = " + e.getMessage());
				Log.error("File " + inFile + " cannot be closed or properties cannot be loaded.", e);
				return;
			}
		} else
			isSoftwareBased = false;
		CryptoAPI cryptoUtil = null;
		try {
			if (!isSoftwareBased) {
				cryptoUtil = CryptoFactory.getLunaCrypter(slot, hsmPin, alias, isFileInput);
			} else {
				if (alias != null)
					cryptoUtil = CryptoFactory.getSunCrypter(alias, isFileInput);
				else
					cryptoUtil = CryptoFactory.getSunCrypter();
			}
			String encValueb64 = null;
			// keyalg was defaulted to AES in initialize, so alg is AES or 3DES. Only 3DES selects
			// encryptUsing3DES; AES uses the master key.
			if (alg != null && alg.compareTo("3DES") == 0) {
				encValueb64 = cryptoUtil.encryptUsing3DES(value);
			} else
				encValueb64 = cryptoUtil.encryptUsingMasterKeyb64(value);
			// Output priority: outFile (from --outfile or --file) receives propKey=value.
			// Otherwise a dbparam together with an infile updates the database. Otherwise the
			// value is printed between angle brackets.
			if (outFile == null) {
				if (dbParam != null && inFile != null) {
					callDB(cryptoUtil, inFile, dbParam, encValueb64);
				} else
					System.out.println("Encrypted Value = <" + encValueb64 + ">");
			} else {
				try {
					// A write failure is reported but still lets tearDown below run.
					CryptoAPIUtil.editPropertiesFile(outFile, propKey, encValueb64);
					System.out.println("Encryption successful.");
				} catch (Exception e) {
					System.err.println("Error Occured while editing properties file - " + outFile);
					System.err.println(e.getMessage());
					Log.error("Error Occured while editing properties file - " + outFile, e);
				}
			}
			cryptoUtil.tearDown();
		} catch (CryptoUtilException e) {
			System.err.println("Error Occured : " + e.getErrorCode() + " Error Message - " + e.getMessage());	
			Log.error("Encryption failed Error Code: " + e.getErrorCode(), e);
			tearDownQuietly(cryptoUtil);
		}
	}

	/**
	 * Reads db.0.driver, url, uid and encPassword from the infile and decrypts the password with
	 * the same crypter that produced the value, then stores the value in the database.
	 * CFG_LOGIN_PASSWORD updates that parameter in ARCAPARAM for two fixed CA names; any other
	 * name is updated or inserted in ARCONFIG. Checked errors are printed and logged rather than
	 * thrown.
	 */
	private static void callDB(CryptoAPI cryptoUtil, String inputFile, String dbParameter, String encValueb64) {
		try {
			FileInputStream fin = new FileInputStream(inputFile);
			Properties inFileProps = new Properties();
			inFileProps.load(fin);
			fin.close();
			String encPassword = (String) inFileProps.get("db.0.encPassword");
			// The database password is decrypted with the crypter just used for encryption, so it
			// must be readable with that same key.
			String dbpasswd = cryptoUtil.decryptUsingMasterKeyb64(encPassword);
			String dbUser = (String) inFileProps.get("db.0.uid");

			String jdbcUrl = (String) inFileProps.get("db.0.url");
			String dbDriver = (String) inFileProps.get("db.0.driver");
			Class.forName(dbDriver);

			// Connect to db.
			Connection conn = null;
			PreparedStatement stmt = null;
			try {
				conn = DriverManager.getConnection(jdbcUrl, dbUser, dbpasswd);
				// The statements below end with an explicit commit.
				conn.setAutoCommit(false);
				// ARCAPARAM
				if (dbParameter.equals("CFG_LOGIN_PASSWORD")) {
					// The parameter name match is exact and case-sensitive. One UPDATE covers both
					// CA rows, and nothing is inserted when no row matches.
					stmt = conn.prepareStatement(
							"UPDATE ARCAPARAM SET CAPARAMVALUE = ? WHERE CAPARAMNAME = ? AND CANAME IN (?, ?)");
					stmt.setString(1, encValueb64);
					stmt.setString(2, dbParameter);
					stmt.setString(3, "ENTRUST_UNMANAGED");
					stmt.setString(4, "ENTRUST_MANAGED");
					stmt.execute();
					conn.commit();
					conn.close();
					System.out.println(
							"The given value is encrypted and updated in the database successfully.");
				}
				// ARCONFIG
				else {
					stmt = conn.prepareStatement("SELECT PARAMNAME FROM ARCONFIG WHERE PARAMNAME = ?");
					stmt.setString(1, dbParameter);
					ResultSet rs = stmt.executeQuery();
					// A row counts as existing only if the query returns one with a non-null name;
					// then it is updated, otherwise inserted. For example, a first run for a new
					// name inserts the row, and a second run updates it.
					boolean paramExists = rs.next() && rs.getString(1) != null;
					rs.close();
					stmt.close();
					if (paramExists) {
						stmt = conn.prepareStatement(
								"UPDATE ARCONFIG SET PARAMVALUE = ? WHERE PARAMNAME = ?");
						stmt.setString(1, encValueb64);
						stmt.setString(2, dbParameter);
					} else {
						stmt = conn.prepareStatement(
								"INSERT INTO ARCONFIG(PARAMNAME, PARAMVALUE) VALUES (?,?)");
						stmt.setString(1, dbParameter);
						stmt.setString(2, encValueb64);

					}
					// The statement runs inside the transaction opened by turning autocommit off,
					// so commit is what makes the change visible.
					stmt.execute();
					conn.commit();
					conn.close();
					System.out.println(
							"The given Parameter is encrypted and updated in the database successfully.");
				}
			} catch (SQLException e) {
				System.err.println("Database error. ErrorMessage - " + e.getMessage());
				Log.error("Database error.", e);
			} finally {
				// Runs after both success and SQLException, so the statement and connection are
				// released either way.
				try {
					if (stmt != null) {
						stmt.close();
					}
					if (conn != null) {
						conn.close();
					}
				} catch (SQLException e) {
					System.err.println(
							"Database error. Could not close statement or sql connection. ErrorMessage - "
									+ e.getMessage());
					Log.error("Database error. Could not close statement or sql connection.", e);
				}
			}

		} catch (FileNotFoundException e) {
			System.err.println("File " + inputFile + " Not found. ErrorMessage = " + e.getMessage());
			Log.error("File " + inputFile + " Not found.", e);
			return;
		} catch (IOException e) {
			System.err.println("File " + inputFile
					+ " cannot be closed or properties cannot be loaded. ErrorMessage = " + e.getMessage());
			Log.error("File " + inputFile + " cannot be closed or properties cannot be loaded.", e);
			return;
		} catch (CryptoUtilException e) {
			System.err.println("Cannot decrypt the database password in the file - " + inputFile
					+ ". ErrorMessage = " + e.getMessage());
			Log.error("Cannot decrypt the database password in the file - " + inputFile, e);
			return;
		} catch (ClassNotFoundException e) {
			System.err.println("Cannot find the driver class specified in the file - " + inputFile
					+ ". ErrorMessage = " + e.getMessage());
			Log.error("Cannot find the driver class specified in the file - " + inputFile, e);
		}
	}

	/**
	 * Follows the same key-source rules as encrypt, except that with no pin and no alias the
	 * infile is always read; initialize guarantees that an alias or an infile is present. The
	 * software path always passes alias and isFileInput to the factory, and the result is printed
	 * between angle brackets.
	 */
	private static void decrypt(int slot, String hsmPin, String alias, String value, String inFile) {
		boolean isFileInput = false;
		boolean isSoftwareBased = true;

		if (hsmPin == null) {
			// check for key and key method from input file.
			try {
				if (alias == null) {
					FileInputStream fin = new FileInputStream(inFile);
					Properties inFileProps = new Properties();
					inFileProps.load(fin);
					fin.close();
					isFileInput = true;

					String encAlias = inFileProps.getProperty(MasterKeyProperty);
					if (encAlias == null || encAlias.trim().length() == 0) {
						System.out.println("MasterKey property " + MasterKeyProperty
								+ " not initialized in infile " + inFile);
						return;
					}
					alias = encAlias;

					String encMethod = inFileProps.getProperty(EncryptionMethodProperty);
					if (hardware.equals(encMethod)) {
						// Hardware.
						isSoftwareBased = false;
						String slotString = inFileProps.getProperty(HSMSlotProperty);
						if (slotString == null || slotString.trim().length() == 0) {
							System.out.println("Slot property " + HSMSlotProperty
									+ " not initialized in infile " + inFile);
							return;
						}
						slot = Integer.parseInt(slotString);
						String encHsmPin = inFileProps.getProperty(PinLocationProperty);
						if (encHsmPin == null || encHsmPin.trim().length() == 0) {
							System.out.println("HSM Pin property " + PinLocationProperty
									+ " not initialized in infile " + inFile);
							return;
						}
						hsmPin = encHsmPin;
					} else {
						// default.
						isSoftwareBased = true;
					}
				}
			} catch (FileNotFoundException e) {
				System.err.println("File " + inFile + " Not found. ErrorMessage = " + e.getMessage());
				Log.error("File " + inFile + " Not found.", e);
				return;
			} catch (IOException e) {
				System.err.println("File " + inFile
						+ " cannot be closed or properties cannot be loaded. ErrorMessage = " + e.getMessage());
				Log.error("File " + inFile + " cannot be closed or properties cannot be loaded.", e);
				return;
			}
		} else
			isSoftwareBased = false;
		CryptoAPI cryptoUtil = null;
		try {
			if (!isSoftwareBased) {
				cryptoUtil = CryptoFactory.getLunaCrypter(slot, hsmPin, alias, isFileInput);
			} else {
				cryptoUtil = CryptoFactory.getSunCrypter(alias, isFileInput);
			}
			// Decryption always goes through decryptUsingMasterKeyb64, whichever key source was
			// chosen above.
			String decBytes = cryptoUtil.decryptUsingMasterKeyb64(value);
			System.out.println("Decrypted Value = <" + decBytes + ">");
			cryptoUtil.tearDown();
		} catch (CryptoUtilException e) {
			System.err.println("Decryption failed : " + e.getErrorCode() + " Error Message - " + e.getMessage());
			Log.error("Decryption failed Error Code: " + e.getErrorCode(), e);
			tearDownQuietly(cryptoUtil);
		}
	}

	/**
	 * Creates the settings that encrypt and decrypt read from --infile. With a pin, it generates
	 * an AES key named key on the HSM, encrypts the pin with the default software crypter, and
	 * records slot, pin and the method hardware; without a pin it records the method software.
	 * Either way, the key name is then encrypted with the default software crypter and stored as
	 * encryption.key. Values go to outFile, or are printed when no outFile is given.
	 */
	private static void init(int slot, String hsmPin, String key, String outFile) {
		CryptoAPI cryptoUtil = null;
		boolean isKeyCreated = false;
		try {
			if (hsmPin != null) {
				// Generate AES Key.
				cryptoUtil = CryptoFactory.getLunaCrypter(slot, hsmPin, null, false);
				cryptoUtil.genAESKey(key);
				// Set only after the HSM key exists, so the failure handler deletes a key only
				// when this run created it.
				isKeyCreated = true;
				cryptoUtil.tearDown();

				// Encrypt using software based encryption.
				cryptoUtil = CryptoFactory.getSunCrypter();
				// The pin is stored encrypted under the default software key, the same way
				// encryption.key is stored below.
				String encHsmPin = cryptoUtil.encryptUsingMasterKeyb64(hsmPin);
				cryptoUtil.tearDown();
				if (outFile == null) {
					System.out.println(PinLocationProperty + " = <" + encHsmPin + ">");
					System.out.println(HSMSlotProperty + " = " + Integer.toString(slot));
					System.out.println(EncryptionMethodProperty + " = " + hardware);
				} else {
					CryptoAPIUtil.editPropertiesFile(outFile, HSMSlotProperty, Integer.toString(slot));
					CryptoAPIUtil.editPropertiesFile(outFile, PinLocationProperty, encHsmPin);
					CryptoAPIUtil.editPropertiesFile(outFile, EncryptionMethodProperty, hardware);
				}
			} else {
				if (outFile == null) {
					System.out.println(EncryptionMethodProperty + " = " + software);
				} else
					CryptoAPIUtil.editPropertiesFile(outFile, EncryptionMethodProperty, software);
			}

			// Runs for both methods, after the method-specific properties have been written or
			// printed.
			cryptoUtil = CryptoFactory.getSunCrypter();
			String encKey = cryptoUtil.encryptUsingMasterKeyb64(key);
			cryptoUtil.tearDown();
			if (outFile == null) {
				System.out.println(MasterKeyProperty + " = <" + encKey + ">");
			} else
				CryptoAPIUtil.editPropertiesFile(outFile, MasterKeyProperty, encKey);
			System.out.println("Initialize successful.");
		} catch (CryptoUtilException e) {
			System.err.println("Initialization failed : " + e.getErrorCode() + " Error Message - " + e.getMessage());
			Log.error("Initialization failed Error Code: " + e.getErrorCode(), e);
			// Removes the HSM key this run created, so a failed init does not leave it behind. A
			// failure while deleting is only reported.
			if (isKeyCreated) {
				try {
					cryptoUtil = CryptoFactory.getLunaCrypter(slot, hsmPin, null, false);
					cryptoUtil.deleteKeyonHSM(key);
					cryptoUtil.tearDown();
				} catch (CryptoUtilException e1) {
					System.err.println("Failure during deleting created alias - " + key + ". Error message - " + e1.getMessage());
					Log.error("Failure during deleting created alias - " + key + ". Error Code: " + e1.getErrorCode(), e1);
				}
			}
		}
	}

}
