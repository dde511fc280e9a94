/*
 * Activates, lists or clears software product keys on machines reached over IPMI, driven from the
 * command line. main parses POSIX-style options with Commons CLI and branches on the -c value.
 * "activate" loads a key list through loadKeyFile and activates each entry's key on its IP through
 * ProductKeyActivation. "query" logs in once, counts the keys and prints each one decoded by
 * readProductKey, with a byte-level check against derived secret data. "clear" zeroes the FRU data
 * at one index and marks its SWID empty. Every IPMI action is preceded by a canLogin check, and
 * most fatal errors print a message and call System.exit(0).
 */
package com.velvera.swproductkey;

import com.sun.org.apache.xml.internal.security.utils.Base64;
import com.velvera.ipmi.IPMIMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.MissingArgumentException;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.cli.UnrecognizedOptionException;
import org.apache.log4j.varia.NullAppender;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import unnamed.KeyCipher;
import unnamed.MacKeyDecryptor;
import unnamed.IPMILoginException;
import unnamed.CompletionCodeException;
import unnamed.KeyFormatException;
import unnamed.ProductKeyException;
import unnamed.KeyFileFormatException;
import unnamed.LicenseException;
import unnamed.VerificationException;
import unnamed.SWProductKey;
import unnamed.ProductKeyActivation;
import unnamed.KeyFileEntry;

public class ActivationTool {
	/**
	 * Shared by every static method here; when main finds no log4j.properties, log4j's root
	 * appenders are replaced by a NullAppender, so these messages produce no log4j output.
	 */
	private static Logger logger = LoggerFactory.getLogger(ActivationTool.class);
	
	/**
	 * Reads the whole file into memory first, then parses each line in file order into a
	 * KeyFileEntry. A missing file is rethrown with a message naming the path, which main prints
	 * verbatim before exiting. Other read errors are only printed, and the lines read so far are
	 * still parsed. Anything KeyFileEntry.parse throws reaches the caller, so one bad line aborts
	 * the whole load.
	 */
	private static KeyFileEntry[] loadKeyFile(String keyFile) throws FileNotFoundException, KeyFileFormatException {
		List<KeyFileEntry> listKeyFile = new ArrayList<KeyFileEntry>();
		List<String> rawData = new ArrayList<String>();
		
		try {
			File file = new File(keyFile);
			FileReader fileReader = new FileReader(file);
			BufferedReader bufferedReader = new BufferedReader(fileReader);
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				rawData.add(line);
			}
			fileReader.close();
		}
		catch (FileNotFoundException e) {
			throw new FileNotFoundException("Error! Can not find \"" + keyFile + "\".");
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
		
		for (String keyLine : rawData) {
			// Skip blank lines and comment lines
			if (keyLine.trim().length() == 0)
				continue;
			// Only lines whose first non-blank character is # are skipped; a # later in a line is
			// left for KeyFileEntry.parse.
			if (keyLine.trim().indexOf("#") == 0)
				continue;
			
			listKeyFile.add(KeyFileEntry.parse(keyLine));
		}
		
		// An empty or all-comment file yields a zero-length array, so the activate loops in main
		// do nothing.
		return listKeyFile.toArray(new KeyFileEntry[0]);
	}
	
	/**
	 * Help text is generated from the same Options object main builds, so new options appear here
	 * automatically; the examples show one call per command.
	 */
	private void printUsage(Options options) {
		System.out.println("===============================================================================");
		System.out.println("Acme SW product key activation tool (20140924)");
		System.out.println("===============================================================================");
		
		HelpFormatter formatter = new HelpFormatter();
		formatter.printHelp("ActivationTool", options);
		System.out.println("Example:");
		System.out.println("activationtool -c activate -l PKLISTFILE -u ADMIN -p ADMIN");
		System.out.println("activationtool -c query -i 192.168.1.1 -u ADMIN -p ADMIN");
		System.out.println("activationtool -c clear -i 192.168.1.1 -u ADMIN -p ADMIN -x 1");
	}
	
	/**
	 * Returns the decoded key at FRU index inx, or null when getProductKeySWID reports -1 (an
	 * empty slot). Valid indices are 1 to 254; anything else throws LicenseException. It logs in
	 * again with the activation's own credentials on every call, so a per-index scan repeats the
	 * login each time.
	 */
	private static SWProductKey readProductKey(ProductKeyActivation act,
			int inx) throws LicenseException, IPMILoginException, ProductKeyException {
		if (inx <= 0 || inx >= 255)
			throw new LicenseException("Invalid FRU index for product key: " + inx);
		
		if (!ProductKeyActivation.canLogin(act.ip, act.userName, act.password))
			throw new IPMILoginException("Error! Can not log in IPMI with ID " + act.userName + " @" + act.ip + ".");
		
		int i = 0;
		String encoded;
		
		// The SWID is checked before any FRU data is read, so empty slots cost no decryption
		// attempt.
		byte swid = act.getProductKeySWID(inx);
		String macAddress = act.getMacAddress();
		if (swid == -1)
			return null;
		
		// Try decrypting with the MAC address first, then with the stored product key
		while (i < 2) {
			try {
				if (inx <= 0 || inx >= 255)
					throw new LicenseException("Invalid index for product key: " + inx);
			
				// The raw FRU bytes are Base64-encoded because decodeAndDecrypt takes an encoded
				// string together with the secret.
				encoded = Base64.encode(act.readSWFRURawData(inx));
				byte[] decoded = MacKeyDecryptor.decodeAndDecrypt (1, macAddress, encoded);
				return SWProductKey.parseProductKey(decoded);
			}
			catch (BadPaddingException ex) {
				// Only this exact JCE message is treated as a wrong secret and triggers the retry;
				// any other padding error is logged with the IP and wrapped.
				if (ex.getMessage().equals("Given final block not properly padded")) {
					if (act.getProductKey() == null)
						throw new ProductKeyException("Product key at [" + inx + "] is not valid.");
					
					i++;
					macAddress = act.getProductKey();
					if (i >= 2)
						throw new ProductKeyException("Product key at [" + inx + "] is not valid!");
				}
				else {
					logger.error("(" + act.ip  + ") " + ex.getMessage());
					throw new ProductKeyException(ex.getMessage());
				}
			}
			catch (Exception ex) {
				logger.error("(" + act.ip  + ") " + ex.getMessage());
				throw new ProductKeyException(ex.getMessage());
			}
		}
		return null;
	}
	
	public static void main(String[] args) 
	{
		if ( !(new File("log4j.properties")).exists() ) {
			org.apache.log4j.Logger.getRootLogger().removeAllAppenders();
		    org.apache.log4j.Logger.getRootLogger().addAppender(new NullAppender());
		}
		
		ActivationTool act = new ActivationTool();
		// Any ParseException raised by parse is handled by the catches at the end of main.
		CommandLineParser parser = new PosixParser();
		
		Options options = new Options();
		options.addOption("c", "cmd", true, "Which command to run. [activate|query|clear]");
		options.addOption("l", "listfile", true, "Product key list file.");
		options.addOption("u", "user", true, "IPMI user account.");
		options.addOption("p", "password", true, "IPMI user password.");
		options.addOption("i", "ip", true, "IPMI IP address.");
		options.addOption("x", "index", true, "Specify the index of a product key.");
		options.addOption("h", "help", false, "Show this page.");
		
		try {
			CommandLine cmd = parser.parse(options, args);
			// -h is checked before -c, so help always wins and exits.
			if (cmd.hasOption("h")) {
				act.printUsage(options);
				System.exit(0);
			}
			if (!cmd.hasOption("c")) {
				System.out.println("Error! Need to provide -c or --cmd option.");
				act.printUsage(options);
				System.exit(0);
			}
			
			String sCmd = cmd.getOptionValue("c");
			// For activate, -l is mandatory and -u/-p are optional fallback credentials.
			if (sCmd.equals("activate")) {
				if (!cmd.hasOption("l")) {
					System.out.println("Error! Need to provide -l or --listfile for product key list file.");
					System.exit(0);
				}
				
				String file = cmd.getOptionValue("l");
				String user = null;
				String password = null;
				
				KeyFileEntry[] entries = null;
				try {
					entries = ActivationTool.loadKeyFile(file);
				}
				catch (FileNotFoundException e) {
					System.out.println(e.getMessage());
					System.exit(0);
				} 
				catch (KeyFileFormatException ex) {
					System.out.println(ex.getMessage());
					System.exit(0);
				}
				
				if (cmd.hasOption("u"))
					user = cmd.getOptionValue("u");
				if (cmd.hasOption("p"))
					password = cmd.getOptionValue("p");
					
				// With both -u and -p given, entries lacking their own IPMI ID or password use the
				// command-line pair, while entries with both use their own. Without the pair, each
				// entry must carry its own credentials.
				if (user != null && password != null) {
					for (KeyFileEntry k : entries) {
						// The inner try rewraps LicenseException and CompletionCodeException so
						// their messages name the entry's MAC and IP. The outer catches decide per
						// entry whether the loop goes on.
						try {
							try {
								if (k.ipmiId == null || k.ipmiPassword == null) {
									if (!ProductKeyActivation.canLogin(k.ip, user, password))						
										throw new IPMILoginException("Error! Can not log in IPMI with ID " + user + " @" + k.ip + ".");
									ProductKeyActivation pkAct = new ProductKeyActivation(k.ip,	user, password);
									pkAct.activateProductKey(k.key);
								}
								else {
									if (!ProductKeyActivation.canLogin(k.ip, k.ipmiId, k.ipmiPassword))						
										throw new IPMILoginException("Error! Can not log in IPMI with ID " + k.ipmiId + " @" + k.ip + ".");
									ProductKeyActivation pkAct = new ProductKeyActivation(k.ip, k.ipmiId, k.ipmiPassword);
									pkAct.activateProductKey(k.key);
								}
							}
							catch (LicenseException ex) {
								throw new LicenseException("Has problem in activating a product key for " + k.mac + "@" + k.ip + ". " + ex.getMessage());					
							} 
							catch (CompletionCodeException e) {
								throw new CompletionCodeException(e.completionCode, "Has problem in activating a product key for " + k.mac + "@" + k.ip + ". " +  e.getMessage());
							}
							
							// Reached only when activateProductKey returned without throwing.
							String msg = "Finish in activating a product key @"
									+ k.ip + ".";
							System.out.println(msg);
							logger.debug("(" + k.ip + ") " + msg);
						}
						catch (BadPaddingException e) {
							// The exact JCE padding message is reported as an invalid key; other
							// padding errors are printed and logged.
							if (e.getMessage().equals("Given final block not properly padded")) {
								System.out.println("Error! Product key is not valid.");
							}
							else {
								System.out.println(e.getMessage());
								logger.error("(" + k.ip + ") " + e.getMessage());
							}
						} 
						catch (VerificationException ex) {
							System.out.println(ex.getMessage());
							System.exit(0);
						}
						catch (Exception e) {
							// Only messages containing "Duplicate" reach the console; every other
							// failure goes only to the log.
							if (e.getMessage().indexOf("Duplicate") != -1)
								System.out.println(e.getMessage());
							logger.error("(" + k.ip + ") " + e.getMessage());
						}
					}
				}
				else {
					for (KeyFileEntry k : entries) {
						try {
							// This KeyFormatException falls to the generic catch below, so it is
							// only logged and the next entry is still processed.
							if (k.ipmiId == null || k.ipmiPassword == null)
								throw new KeyFormatException("IPMI ID or PW can not be empry or null!");
							else {
								if (!ProductKeyActivation.canLogin(k.ip, k.ipmiId, k.ipmiPassword))						
									throw new IPMILoginException("Error! Can not log in IPMI with ID " + k.ipmiId + " @" + k.ip + ".");
									
									ProductKeyActivation pkAct = null;
									try {
										pkAct = new ProductKeyActivation(k.ip, k.ipmiId, k.ipmiPassword);
										pkAct.activateProductKey(k.key);
									}
									catch (LicenseException ex) {
										throw new LicenseException("Has problem in activating a product key for " + k.mac + "@" + k.ip + ". " + ex.getMessage());					
									} 
									catch (CompletionCodeException e) {
										throw new CompletionCodeException(e.completionCode, "Has problem in activating a product key for " + k.mac + "@" + k.ip + ". " +  e.getMessage());
									}
									
									String msg = "Finish in activating a product key @"
											+ k.ip + ".";
									System.out.println(msg);
									logger.debug("(" + k.ip + ") " + msg);
							}
						}
						catch (BadPaddingException e) {
							if (e.getMessage().equals("Given final block not properly padded")) {
								System.out.println("Error! Product key is not valid.");
							}
							else {
								System.out.println(e.getMessage());
								logger.error("(" + k.ip + ") " + e.getMessage());
							}
						} 
						catch (Exception e) {
							if (e.getMessage().indexOf("Duplicate") != -1)
								System.out.println(e.getMessage());
							logger.error("(" + k.ip + ") " + e.getMessage());
						}
					}
				}
			}
			else if (sCmd.equals("query") || sCmd.equals("clear")) {
				// query and clear need all three of -i, -u and -p, and a single login check
				// precedes building ProductKeyActivation.
				if (!cmd.hasOption("i")) {
					System.out.println("Error! Need to provide -i or --ip for IP address.");
					System.exit(0);
				}
				if (!cmd.hasOption("u")) {
					System.out.println("Error! Need to provide -u or --user for IPMI user account.");
					System.exit(0);
				}
				if (!cmd.hasOption("p")) {
					System.out.println("Error! Need to provide -p or --password for IPMI user password.");
					System.exit(0);
				}
				
				String ip = cmd.getOptionValue("i");
				String user = cmd.getOptionValue("u");
				String password = cmd.getOptionValue("p");
				if (!ProductKeyActivation.canLogin(ip, user, password)) {
					System.out.println("Error! Can not log in IPMI with ID " + user + " @" + ip + ".");
					System.exit(0);						
				}
				try {
					ProductKeyActivation pkAct = new ProductKeyActivation(ip, user, password);
					
					if (sCmd.equals("query")) {
						// The count only gates the scan; the scan visits indices 1 to 254,
						// matching readProductKey's valid range, and skips slots whose SWID is -1.
						int num = pkAct.getNumOfProductKey();
						String msg = "Number of product keys: " + num;
						System.out.println(msg);
						logger.debug("(" + ip + ") " + msg);
						
						if (num > 0) {
							for (int i=1; i<255; i++) {
								byte swid = pkAct.getProductKeySWID(i);
								if (swid != -1) {
									try {
										SWProductKey ky = readProductKey(pkAct, i);
										if (ky != null) {
											System.out.print("[" + i + "] " + ky.softwareId.code);
											if (ky.softwareVersion.length() > 0)
												System.out.print(", version: " + ky.softwareVersion);
											if (ky.invoiceNumber.length() > 0)
												System.out.print(", invoice: " + ky.invoiceNumber);
											System.out.print(", creation date: " + ky.keyCreationDate);
											// An expiration time of 0 milliseconds is treated as
											// "no expiration" here and in the expiry check below.
											if (ky.expirationDate.getTime() != 0)
												System.out.print(", expiration date: " + ky.expirationDate);
											if (ky.keyProperty != null && ky.keyProperty.length > 0) {
												System.out.print(", property: ");
												// Each property byte prints as two uppercase hex
												// digits followed by a space, e.g. 10 as "0A ".
												for (byte b : ky.keyProperty)
													System.out.format("%02X ", b);
											}
											// Double check: 1 = matches MAC address, 2 = matches product key, 0 = no secret data, -1 = no match
											int dc = -1;
											// Compares secretData with KeyCipher.deriveBytes using
											// the same two secrets, in the same order, that
											// readProductKey tries. A length mismatch on the first
											// comparison leaves dc at -1 without trying the
											// product key.
											if (ky.secretData != null) {
												try {
													String pk = pkAct.getProductKey();
													String macAddress = pkAct.getMacAddress();
													byte[] tmp = KeyCipher.deriveBytes(macAddress, ky.getKeyId());
													
													if (ky.secretData.length == tmp.length) {
														// t counts mismatched bytes; only t == 0 is a match,
														// e.g. one differing byte gives t=1 and moves on to
														// the product-key comparison.
														int t = 0;
														for (int n=0; n<ky.secretData.length; n++) {
															if (ky.secretData[n] != tmp[n])
																t++;
														}
														if (t == 0) {
															dc = 1;
														}
														else if (pk != null && pk != macAddress) {
															tmp = KeyCipher.deriveBytes (pk, ky.getKeyId());
															if (ky.secretData.length == tmp.length) {
																t = 0;
																for (int n=0; n<ky.secretData.length; n++) {
																	if (ky.secretData[n] != tmp[n])
																		t++;
																}
																if (t == 0) {
																	dc = 2;
																}
															}
														}
													}
												}
												catch (Exception ex) {
													// A failure here leaves dc at -1, so the key is
													// reported as not good.
													System.out.println("Has problem in double checking....");
													ex.printStackTrace();
												}
											}
											else {
												dc = 0;
											}
											System.out.print(", DC:" + dc);
											
											int expired = 0;
											if (ky.expirationDate.getTime() != 0) {
												// Expiry uses the timestamp from
												// pkAct.getTimestamp(), not the local clock, and an
												// expired key is reported as expired regardless of
												// dc.
												if (pkAct.getTimestamp().getTime() > ky.expirationDate.getTime()) {
													expired = 1;
												}
											}
											if (expired != 0)
												System.out.println(" (Key is expired.)");
											else
												if (dc == -1)
													System.out.println(" (Key is not good.)");
												else
													System.out.println(" (Key is good.)");
										System.out.println();
										
										}
									}
									catch (LicenseException ex) {
										// Errors for one index are reported and the scan continues
										// with the next index.
										ex.printStackTrace();
									} 
									catch (IPMILoginException ex) {
										ex.printStackTrace();
									} 
									catch (ProductKeyException ex) {
										System.out.println(ex.getMessage());
									}
								}
							}
						}
					}
					else if (sCmd.equals("clear")) {
						if (!cmd.hasOption("x")) {
							System.out.println("Error! Need to provide -x or --index for the index of a product key.");
							System.exit(0);
						}
						
						String sxi = cmd.getOptionValue("x");
						Integer xi = null;
						try {
							// A non-numeric -x value leaves xi null, which is reported and ends
							// the run.
							xi = Integer.parseInt(sxi);
						}
						catch (NumberFormatException nfe) {
							xi = null;
						}
						if (xi == null) {
							System.out.println("Error! Invalid -x option value: " + sxi);
							System.exit(0);
						}
						
						
						try {
							int inx = xi.intValue();
							// The same 1 to 254 range as readProductKey; productKeyList[inx] == -1
							// marks an empty slot, which cannot be cleared.
							if (inx <= 0 || inx >= 255)
								throw new LicenseException("Invalid index for product key: " + inx);
							if (pkAct.productKeyList[inx] == -1)
								throw new LicenseException("There is no product key at index " + inx + "!");
							// The FRU data is zeroed with 256 bytes before the SWID is written, so
							// if the OEM command then fails, the data is already cleared while the
							// slot is not yet marked empty.
							pkAct.writeSWFRURawData(inx, new byte[256]);
							
							// OEM command that writes SWID FF (empty) at the given index
							String cmdx = "30 68 15 00 " + String.format("%02X", inx) + " 00 FF";
							IPMIMessage msg = pkAct.ipmi.sendOEMCommandEx(cmdx);
							// A non-zero completion code means the IPMI command failed; the
							// exception is caught below, printed as a stack trace, and main
							// returns without System.exit.
							if (msg.completionCode != 0)
								throw new CompletionCodeException(msg.completionCode, "Has problem in writing the SWID (FF) at index " + inx + ". IPMI Cmd Completion Code:" + String.format("%02X", msg.completionCode));
							// Keeps the in-memory slot table consistent with the controller, so
							// later checks in this run see the slot as empty.
							pkAct.productKeyList[inx] = -1;
							
							String ss = "Clearing the product key at [" + xi.intValue() + "].";
							System.out.println(ss);
							logger.debug("(" + ip + ") " + ss);
						}
						catch (LicenseException ex) {
							String ss = "Error! " + ex.getMessage();
							System.out.println(ss);
							logger.error("(" + ip + ") " + ss);
							System.exit(0);
						}
					}
				}
				catch (CompletionCodeException e) {
					e.printStackTrace();
				} 
				catch (VerificationException ex) {
					System.out.println(ex.getMessage());
					System.exit(0);
				}
			}
			else {
				// Any -c value other than activate, query or clear ends here.
				String ss = "Error! Unsupported command: " + sCmd; 
				System.out.println(ss);
				System.exit(0);
			}
		}
		catch (MissingArgumentException e) {
			// MissingArgumentException, e.g. "-c" given with no value, is a ParseException
			// subclass and must be caught first to print a short message.
			System.out.println("Error! " + e.getMessage());
		} 
		catch (ParseException e) {
			// Unrecognized options get a one-line error; any other parse failure prints a stack
			// trace.
			if (e instanceof UnrecognizedOptionException)
				System.out.println("Error! " + e.getMessage());
			else
				e.printStackTrace();
		}
	}
}
