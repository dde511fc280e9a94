/*
 * Activates software product keys over IPMI OEM commands, storing them in the board's SW FRU
 * areas. The constructor opens a session and calls prepareProductKey to check the storage,
 * resetting it when needed. It then loads the 256-byte SWID table from SW FRU 0 into
 * productKeyList and parses any key held in SW FRU 255 into productKey. activateProductKey picks
 * the first free slot in that table, decrypts and checks the key against the board's MAC address,
 * records its SWID in SW FRU 0 and writes the raw key to the slot's own FRU. readSWFRURawData and
 * writeSWFRURawData are the shared read and write paths, and each throws CompletionCodeException
 * on a nonzero completion code.
 */
package unnamed;

import com.sun.org.apache.xml.internal.security.exceptions.Base64DecodingException;
import com.sun.org.apache.xml.internal.security.utils.Base64;
import com.velvera.ipmi.IPMIInterfaceConfig;
import com.velvera.ipmi.IPMIMessage;
import com.velvera.ipmi.IPMIMessagingCommand;
import com.velvera.ssm.ipmi.SsmIPMI;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProductKeyActivation {

	public static Logger logger = LoggerFactory.getLogger(ProductKeyActivation.class);
	
	public String userName;
	public String password;
	public String ip;
	/**
	 * Session built in the constructor and used by every instance method; prepareProductKey opens
	 * its own separate session.
	 */
	public SsmIPMI ipmi;
	/**
	 * Parsed from SW FRU 255 by the constructor; stays null when that FRU is unreadable, holds a
	 * zero length or fails to parse.
	 */
	private ProductKey productKey;
	/**
	 * Cached copy of SW FRU 0. Indexes 1 to 254 hold the SWID of the key activated in that FRU,
	 * and 0xFF (-1 as a signed byte) marks a free slot; index 0 is left out of the count in
	 * getNumOfProductKey.
	 */
	public byte productKeyList[] = null;

    /**
     * Static check that needs no instance: builds a config, asks SsmIPMI whether a login succeeds
     * and logs only the failure.
     */
    public static boolean canLogin(String ip, String user, String password) {
        boolean canLogin;
        IPMIInterfaceConfig interfaceConfig = new IPMIInterfaceConfig();
        interfaceConfig.setIp(ip);
        interfaceConfig.setUserName(user);
        interfaceConfig.setPassword(password);
        if (!(canLogin = SsmIPMI.isLoginable(interfaceConfig))) {
            logger.debug("Can not log in IPMI at {}.", ip);
        }
        return canLogin;
    }
    
    /**
     * 		@detail: Prepare to access SW product key and initialize it when needed.
		@return: false if SW product key is not supported or can not be initialized
     */
    private static boolean prepareProductKey(String ip, String userName, String password) {
        // Returns true once the SW product key area answers its probes and reads back as usable,
        // resetting it first if needed. GUIDs from the listed families are gated: the X9 GUID
        // check marks support as required, so a later unsupported answer throws instead of
        // returning false, while any other listed family throws at once. GUIDs matching none of
        // the checks go straight to the probes, with guidStr left empty in their log lines.
        byte[] guid = IPMIMessagingCommand.getSystemGUIDByIP(ip);
        StringBuffer guidStr = new StringBuffer();
        boolean requireSWProductKeySupport = false;
        
        if (IPMIMessagingCommand.isAMIAddOnGUID(guid) 
        	|| IPMIMessagingCommand.isAMIAspeedGUID(guid)
      		|| IPMIMessagingCommand.isAMIGUID(guid)
      		|| IPMIMessagingCommand.isAMIOnBoardGUID(guid)
       		|| IPMIMessagingCommand.isAMISIMBLGUID(guid)
       		|| IPMIMessagingCommand.isAMIX9GUID(guid)
       		|| IPMIMessagingCommand.isCMMGUID(guid)
       		|| IPMIMessagingCommand.isNormalBladeCMMGUID(guid)
       		|| IPMIMessagingCommand.isOfficeBladeCMMGUID(guid)
       		|| IPMIMessagingCommand.isOSAGUID(guid)
       		|| IPMIMessagingCommand.isPepperconGUID(guid)
            || IPMIMessagingCommand.isPepperconNoneKVMGUID(guid)
       		|| IPMIMessagingCommand.isRenesasAddOnATENGUID(guid)
       		|| IPMIMessagingCommand.isRenesasATENGUID(guid)
       		|| IPMIMessagingCommand.isSIMBL(guid)
       		|| IPMIMessagingCommand.isTwinBladeCMMGUID(guid)
            || IPMIMessagingCommand.isATENGUID(guid)) {
        	
        	for (byte b : guid) {
        		guidStr.append(String.format("%02X ", b));
        	}
        	
        	if (IPMIMessagingCommand.isAMIX9GUID(guid)) {
        		logger.debug("({}) GUID[{}] should not have SW product key support!", ip, guidStr.toString());
        		requireSWProductKeySupport = true;
        	}
        	else {
                
                logger.debug("({}) GUID[{}] does not have SW product key support!", ip, guidStr.toString());
                throw new VerificationException("This system does not support SW prodcut key.");
        	}
        }
    
        // Separate session from the instance field, because this method is static and runs before
        // the constructor's reads.
        SsmIPMI ipmi = new SsmIPMI(ip, userName, password);
        
        boolean swProductKeyEnabled = true;
        // A zero completion code from this read probe is taken to mean the area is enabled; any
        // other code sends control to the initialization branch below.
        IPMIMessage responseEnabled = ipmi.sendOEMCommandEx("30 68 14 00 00 00 01");
        if (responseEnabled.completionCode != 0) {
            swProductKeyEnabled = false;
        }
       
        boolean swProductKeySupported = true;
        IPMIMessage responseSupported = ipmi.sendOEMCommandEx("30 68 15 00 00 00 FF");
        // Support is decided from the probe response. Completion code 0 with data {1}, or with
        // data that is null or not one byte long, falls into the empty branch and keeps support
        // true. Completion code 0 with data {0} takes the middle branch. Anything else, such as
        // data {2} or a nonzero completion code, takes the last branch. Both of those branches
        // mark support false.
        if (responseSupported.completionCode == 0 
        	&& !(responseSupported.completionCode == 0 
        	&& responseSupported.data != null 
        	&& responseSupported.data.length == 1 
        	&& responseSupported.data[0] != 1)) {
        } 
        else if (responseSupported.completionCode == 0 
        	&& responseSupported.data != null 
        	&& responseSupported.data.length == 1 
        	&& responseSupported.data[0] == 0) {
        	swProductKeySupported = false;

            logger.debug(String.format("(%s) SW product key is not supported. Completion code=0x%02X, Return value=0x%02X, GUID[%s]", 
            	ip,
            	responseSupported.completionCode,
            	responseSupported.data[0],
            	guidStr.toString()));
        }
        else {
            swProductKeySupported = false;
            logger.debug(String.format("(%s) SW product key is not supported. Completion code=0x%02X, GUID[%s]", 
                ip,
             	responseSupported.completionCode,
             	guidStr.toString()));
        }
        
        // An unsupported answer only throws when the GUID check required support; otherwise the
        // caller gets false and throws its own VerificationException.
        if (!swProductKeySupported) {
        	if (requireSWProductKeySupport) {
                logger.debug("(" + ip + ") System with IPMI GUID [" + guidStr.toString() + "] does not support SW prodcut key.");
                throw new VerificationException("This system does not support SW prodcut key.");
        	}
        	else {
        		return false;
        	}
        }

        if (swProductKeyEnabled) {
        	// Counts zero bytes across both halves; exactly 255 of them is treated as corruption
        	// and forces the reset branch below, even though the enabled probe passed.
        	int numOfProductKeyFF = 0;		
            IPMIMessage response1 = ipmi.sendOEMCommandEx("30 68 14 00 01 00 7F");
            for (byte b : response1.data) {
                if (b == 0)
                    numOfProductKeyFF++;
            }
            IPMIMessage response2 = ipmi.sendOEMCommandEx("30 68 14 00 80 00 80");
            for (byte b : response2.data) {
                if (b == 0)
                    numOfProductKeyFF++;
            }
            if (numOfProductKeyFF == 255) {		// Corrupted.
                logger.info("({}) Need to reset SW product key.", ip);
                swProductKeyEnabled = false;
            }
        }
        
        if (!swProductKeyEnabled) {
            logger.info("({}) Initialize SW product key.", ip);
            // Initialize SW product key.
            IPMIMessage response1 = ipmi.sendOEMCommandEx("30 68 14 00 00 00 80");
            // Before any reset, each half must come back in the shape readSWFRURawData also
            // expects: 129 bytes with a leading 0x80 (-128 as signed). Every data byte after it
            // must be zero, except index 1 in this first half, which the loop starting at 2 does
            // not check. Any mismatch returns false without writing.
            if (response1.data[0] != -128 || response1.data.length != 129) {
                logger.debug("(" + ip + ") Double check of 1st 128-byte of SW prodcut key fails. data[0]={}, data.length={}", 
                    String.format("0x%02X", response1.data[0]), 
                    response1.data.length);
                return false;
            }
            else {
                for (int i = 2; i < 129; i++) {
                    if (response1.data[i] != 0) {
                        logger.debug("(" + ip + ") Double check of 1st 128-byte of SW prodcut key fails. Data at index[{}]={}", 
                            i, response1.data[i]);
                        return false;
                    }
                }
            }
            IPMIMessage response2 = ipmi.sendOEMCommandEx("30 68 14 00 80 00 80");
            if (response2.data[0] != -128 || response2.data.length != 129) {
                logger.debug("(" + ip + ") Double check of 2nd 128-byte of SW prodcut key fails. data[0]={}, data.length={}", 
                    String.format("0x%02X", response2.data[0]), 
                    response2.data.length);
                return false;
            }
            else {
                // The second half checks all 128 data bytes from index 1.
                for (int i = 1; i < 129; i++) {
                    if (response2.data[i] != 0) {
                        logger.debug("(" + ip + ") Double check of 2nd 128-byte of SW prodcut key fails. Data at index[{}]={}", 
                            i, response2.data[i]);
                        return false;
                    }
                }
            }
            // Fills the first half with 0xFF bytes. The completion code is only logged, so a
            // failed write does not stop the method from returning true. The logged len is the
            // first response byte read as unsigned.
            IPMIMessage responseInit1 = ipmi.sendOEMCommandEx("30 68 15 00 00 00 FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF");
            logger.info("(" + ip + ")" + " Reset 1st 128-byte of SW product key. Completion code={}, len={}", responseInit1.completionCode, responseInit1.data[0] & 0xff);

            // Same fill for the second half, at the offset 0x80 that readSWFRURawData uses for its
            // second read.
            IPMIMessage responseInit2 = ipmi.sendOEMCommandEx("30 68 15 00 80 00 FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF");
            logger.info("(" + ip + ")" + " Reset 2nd 128-byte of SW product key. Completion code={}, len={}", responseInit2.completionCode, responseInit2.data[0] & 0xff);
        }
        
        return true;
    }
    
    /**
     * 
     *	@detail: Get the date returned by IPMI cmd 0x0a 0x48.
     */
    public final Date getTimestamp() {
        // Requires ipmi from the constructor. The length check runs only when assertions are
        // enabled; otherwise the 4-byte shape is left to SWProductKey.parseDate.
        IPMIMessage response = ipmi.sendOEMCommandEx("0a 48");
        if (logger.isDebugEnabled()) {
            StringBuffer sb = new StringBuffer();
            for (byte b : response.data) {
                sb.append(String.format("%02X", b));
            }
            logger.debug("(" + ip + ") IPMI cmd 0x0a 0x48  returns: ", sb.toString());
        }
        assert(response.data.length == 4);
        return SWProductKey.parseDate(response.data);
    }

    /**
     *	@detail: Returns the MAC address.
     */
    public final String getMacAddress() {
        //retrieve the mac information string
        IPMIMessage response = ipmi.sendOEMCommandEx("0c 02 01 05 00 00");
        // The first response byte is dropped and the rest are joined as uppercase hex without
        // separators, so data {0x00, 0xAB, 0x01} gives "AB01". This string is the MAC input to the
        // decryption in activateProductKeyAt.
        if (response.completionCode != 0) {
            throw new CompletionCodeException(response.completionCode, "Has problem in getting MAC address at IP: " + ip);
        }
        
        StringBuffer sb = new StringBuffer();
        boolean first = true;
        for (byte b : response.data) {
            //skip the first byte
            if (first) {
                first = false;
                continue;
            }
            sb.append(String.format("%02X", b));
        }
        logger.debug("(" + ip + ") getMacAddress() returns: ", sb.toString());
        return sb.toString();
    }
 
    /**
     *	@detail: Returns the Board ID
     *		NOTE: The two bytes of the response are returned in reverse order.
     */
    private byte[] getBoardID() {
        //retrieve the board ID
        IPMIMessage response = ipmi.sendOEMCommandEx("30 21");
        if (response.completionCode != 0) {
            throw new CompletionCodeException(response.completionCode, "Has problem in getting Board ID at IP: " + ip);
        }
        // Swaps the two bytes, so data {0x12, 0x34} is returned as {0x34, 0x12}. Only the first
        // two response bytes are used.
        ByteBuffer b = ByteBuffer.allocate(2);
        b.put(response.data[1]);
        b.put(response.data[0]);
        logger.debug("(" + ip + ") getBoardID() returns: ", String.format("%02X%02X", response.data[1], response.data[0]));
        return b.array();
    }

    /**
     *	@detail: Fill the product key list with 0xFF and write it to SW FRU0.
     */
    private void clearProductKeyList() {
        // Requires productKeyList to be 256 bytes long, as the constructor allocates it. Marks
        // every slot, index 0 included, as free in memory and writes the whole table to SW FRU 0
        // in one command; a write failure throws after memory is already cleared.
        logger.trace ("(" + ip + ") Enter clearProduckeyListSWFRU0()");
        
        for (int i = 0; i < 256; i++)
            productKeyList[i] = -1;
        writeSWFRURawData(0, productKeyList);
    }
    
    /**
     *	@detail: Get the number of valid product keys inside productKeyList.
     *		NOTE: productKeyList[0] should have the SWIDs.
     */
    final public int getNumOfProductKey() {
    	
        // Rereads SW FRU 0 first; if that read fails, the previous cached list is counted instead.
        // Index 0 is skipped, so a table with 0x05 at index 1, 0x09 at index 2 and 0xFF elsewhere
        // gives 2.
        logger.trace ("(" + ip + ") Enter getNumOfProductKey()");
        try {
            productKeyList = readSWFRURawData(0);
        } catch (CompletionCodeException e) {
            logger.debug("(" + ip + ") Error in reading data from SW FRU0"
                + ". Completion code: 0x" + String.format("%02X", e.completionCode));
        }
        int count = 0;
        for (int i = 1; i < productKeyList.length; i++) {
            if (productKeyList[i] != -1) {
                logger.debug ("(" + ip + ") SWID:{} at SW FRU{}", productKeyList[i], i);
                count++;
            }
        }
        return count;
    }
    
    /**
     *	@detail: Get the valid SWID inside productKeyList.
     *		NOTE: productKeyList[0] should have the SWIDs.
     */
    final public byte getProductKeySWID(int swFRUIndex) {
        // Reads the cached list without refreshing it; an index outside 0 to 255 throws
        // ArrayIndexOutOfBoundsException.
        logger.debug("(" + ip + ") getProductKeySWID({}) returns {}.", swFRUIndex, productKeyList[swFRUIndex]);
        return productKeyList[swFRUIndex];
    }
    
    /**
     *	@detail: Read 256-byte data from SW FRU{swFRUIndex}.
     */
    final public byte[] readSWFRURawData (int swFRUIndex) {
        //retrieve the 1st part of data (first 128 bytes) from the SW FRU
        String cmd1 = "30 68 14 " + String.format("%02X", swFRUIndex) + " 00 00 80";
        // The FRU index goes into the fourth command byte as two hex digits, so 255 becomes FF;
        // the fifth byte, 00 or 80, selects which 128-byte half is read.
        IPMIMessage response1 = ipmi.sendOEMCommandEx(cmd1);
        
        if (response1.completionCode != 0) {
            throw new CompletionCodeException(response1.completionCode, "Has problem in reading the first 128 bytes from SW FRU" + swFRUIndex 
                    + ". IPMI Cmd Completion Code:" + String.format("%02X", response1.completionCode));
        }
        // Each half must be 129 bytes with a leading 0x80. A mismatch is reported as
        // CompletionCodeException even though its completion code is 0, so callers catching that
        // type see both kinds of failure.
        if (response1.data[0] != -128 || response1.data.length != 129)
            throw new CompletionCodeException(response1.completionCode, "Can not get 1st 128-byte data from SW FRU" + swFRUIndex);
        
        //retrieve the 2nd part of data (last 128 bytes) from the SW FRU
        String cmd2 = "30 68 14 " + String.format("%02X", swFRUIndex) + " 80 00 80";
        IPMIMessage response2 = ipmi.sendOEMCommandEx(cmd2);
        
        if (response2.completionCode != 0) {
            throw new CompletionCodeException(response2.completionCode, "Has problem in reading the second 128 bytes from SW FRU" + swFRUIndex 
                    + ". IPMI Cmd Completion Code:" + String.format("%02X", response2.completionCode));
        }	
        if (response2.data[0] != -128 || response2.data.length != 129)
            throw new CompletionCodeException(response2.completionCode, "Can not get 2nd 128-byte data from SW FRU" + swFRUIndex);
        byte[] key = new byte[256];
        
        //extract the 256 bytes data from two responses (skip the first byte of each)
        for(int i = 0; i < 128; i++){
        	// Drops the leading byte of each response: key[0..127] comes from
        	// response1.data[1..128] and key[128..255] from response2.data[1..128].
        	key[i] = response1.data[i + 1];
        	key[128 + i] = response2.data[i + 1];
        }
        if (logger.isDebugEnabled()) {
            StringBuffer sb = new StringBuffer();
            sb.append("(" + ip + ") readSWFRURawData(" + swFRUIndex + "): ");
            for (byte b : key) {
                sb.append(String.format("%02X ", b));
            }
            logger.debug(sb.toString());
        }
        return key;
    }
    
    /**
     *	@detail: Write raw data to SW FRU{swFRUIndex}.
     */
    final public void writeSWFRURawData(int swFRUIndex, byte[] productKeyData) {
        // Sends the whole array in a single command at offset 0 with no length check, so the
        // caller decides how many bytes are written; clearProductKeyList passes all 256.
        String prefix = "30 68 15 " + String.format("%02X", swFRUIndex) + " 00 00 ";
        String productKeyStr = "";
        for (byte b : productKeyData) {
            productKeyStr += String.format("%02X ", b); 
        }
        String command = prefix + productKeyStr;        
        IPMIMessage response = ipmi.sendOEMCommandEx(command);
        
        if (logger.isDebugEnabled()) {
            logger.debug("(" + ip + ") writeSWFRURawData(" + swFRUIndex + "): " + productKeyStr  
                    + ", Completion code:" + response.completionCode);
        }
        if (response.completionCode != 0) {
            throw new CompletionCodeException(response.completionCode, "Has problem in writing at index "+ swFRUIndex
                    + ". IPMI Cmd Completion Code:" + String.format("%02X", response.completionCode));
        }
    }
    
    /**
     *	@detail: This is where the actual writing occurs.
     *      param swFRUIndex: 1-254
     */
    private void activateProductKeyAt(int swFRUIndex, byte[] productKeyData) throws BadPaddingException {
        // Slots 0 and 255 are excluded because SW FRU 0 holds the SWID table and SW FRU 255 holds
        // the key read by the constructor.
        if (!(swFRUIndex > 0 && swFRUIndex < 255))
            throw new LicenseException("Invalid index for product key: " + swFRUIndex);
        try {
            // The raw key is Base64-encoded and decrypted with the board's MAC address; the
            // decrypted bytes are parsed to obtain the SWID.
            String encoded = Base64.encode(productKeyData);
            byte[] decoded=MacKeyDecryptor.decodeAndDecrypt(1, getMacAddress(), encoded);
            SWProductKey swKey = SWProductKey.parseProductKey(decoded);
            // Checks indexes 0 to 254 of the cached list, so a SWID already in any of them is
            // rejected before anything is written.
            for(int i=0; i < 255; i++){
                //cannot use the same key in two SW FRU
                if(productKeyList[i] == swKey.getSwidCode())
                    throw new LicenseException("Duplicate SWID[" + swKey.getSwidCode() + "] at index " + i + "!");
            }
            
            // update the product key list in memory 
            productKeyList[swFRUIndex] = swKey.getSwidCode();
            //write the SWID to SW FRU0
            String cmd = "30 68 15 00 " + String.format("%02X", swFRUIndex)
                    + " 00 " + String.format("%02X", swKey.getSwidCode());
            // Writes the single SWID byte into SW FRU 0 at offset swFRUIndex, matching the
            // in-memory update just above.
            IPMIMessage response = ipmi.sendOEMCommandEx(cmd);
            if (response.completionCode != 0) {
                throw new CompletionCodeException(response.completionCode, "Has problem in writing the SWID (" 
                        + swKey.getSwidCode() + ") at index "+ swFRUIndex
                        + ". IPMI Cmd Completion Code:" + String.format("%02X", response.completionCode));
            }
        } catch (ProductKeyException e) {
            // Each checked failure from decoding, decryption or parsing is printed and rethrown as
            // a LicenseException; BadPaddingException is not caught and reaches the caller as
            // declared.
            e.printStackTrace();
            throw invalidProductKey(e);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            throw invalidProductKey(e);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            throw invalidProductKey(e);
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
            throw invalidProductKey(e);
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
            throw invalidProductKey(e);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw invalidProductKey(e);
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
            throw invalidProductKey(e);
        } catch (MacAddressException e) {
            e.printStackTrace();
            throw invalidProductKey(e);
        } catch (Base64DecodingException e) {
            e.printStackTrace();
            throw invalidProductKey(e);
        }
        // Reached only when the SWID write succeeded; the raw key data then goes to the slot's own
        // FRU.
        writeSWFRURawData(swFRUIndex, productKeyData);
    }

    private static LicenseException invalidProductKey(Exception e) {
        // Keeps only the cause's message, not the cause itself.
        return new LicenseException("Can not verify the product key: " + e.getMessage());
    }

    
    /**
     *	@detail: Activate the product key in the first free SW FRU (1-254).
     */
    final public void activateProductKey(byte[] productKeyData) throws BadPaddingException {
        // Picks the lowest free slot from the cached list that the constructor loaded; with 0x05
        // at index 1 and 0xFF at index 2, the key goes to SW FRU 2.
        for (int i=1; i<255; i++) {
            if (productKeyList[i] == -1) {
                logger.debug("(" + ip + ") findNextSWFRUIndex() returns " + i);
                activateProductKeyAt(i, productKeyData);
                return;
            }
        }
        // Reached when slots 1 to 254 all hold a SWID.
        throw new LicenseException("Can not find an available space to activate a product key!");
    }

    /**
     * @detail: Constructor, also checks if product key exists.
     */
    public ProductKeyActivation(String ip, String userName, String password) {
        // Field order matters: ipmi must exist before getBoardID and readSWFRURawData are called
        // below.
        this.ip = ip;
        this.userName = userName;
        this.password = password;
        productKey = null;
        productKeyList = new byte[256];
        
        ipmi = new SsmIPMI(this.ip, this.userName, this.password);
        
        // On false, the board ID and GUID are fetched only to enrich the log before throwing.
        // Indexing boardID[1] then boardID[0] undoes the swap in getBoardID, so the response bytes
        // print in their original order.
        boolean prepared = prepareProductKey(ip, userName, password);
        if (prepared == false) {
            byte[] boardID = getBoardID();
            
            byte[] guid = IPMIMessagingCommand.getSystemGUIDByIP(ip);
            StringBuffer guidStr = new StringBuffer();
            for (byte b : guid) {
            	guidStr.append(String.format("%02X ", b));
            }
            
            logger.debug("(" + ip + ") Has problem in accessing SW product key."
                	+ " (Board ID: " + String.format("%02X%02X", boardID[1], boardID[0]) + ""
        			+ ", IPMI GUID:" + guidStr.toString() + ")."
        		);
            
            throw new VerificationException("Has problem in accessing SW product key.");
        }
        
        try {
        	// If SW FRU 0 cannot be read, the table is reset to all 0xFF on the device; a failure
        	// of that write propagates out of the constructor.
        	productKeyList = readSWFRURawData(0);
        } catch (CompletionCodeException e) {
            logger.debug("(" + ip + ") There is no data at index 0."
            	+ " Call clearProduckeyListSWFRU0()....");
            clearProductKeyList();
        }
       
        byte[] keyData = null;
        
        try {
        	// Failing to read SW FRU 255 is not fatal: the object stays usable for activation with
        	// productKey left null.
        	keyData = readSWFRURawData(255);
        }
        catch(CompletionCodeException e) {
            logger.debug("(" + ip + ") Can not access SW FRU 255 data"
        	+ " in ProductKeyActivation constructor!");
        	return;	
        }
        assert(keyData[0] == 0);
        
        // Byte 1 gives the key length and the key starts at byte 2: with keyData[1] = 0x10,
        // indexes 2 through 17 are copied. A zero length yields an empty copy and skips parsing.
        int len = keyData[1];
        byte[] rawProductKey = Arrays.copyOfRange(keyData, 2, len+2);	
        
        if (len > 0) {
        	try {
                // Any parse failure is printed and logged, and the constructor still completes
                // with productKey null.
                productKey = ProductKey.create(getBoardID(),rawProductKey);
        	}catch(Exception e) {
                System.out.println(e.getMessage());
                logger.debug("(" + ip + ") Has problem in getting SW FRU 255 data"
        	    	    + " in ProductKeyActivation constructor!");
        		return;
        	}
        }
    }

    /**
     * Returns null when no key was parsed from SW FRU 255.
     */
    public final String getProductKey() {
        String retVal = null;
        if (productKey != null) {
            retVal = productKey.value;
        }
        return retVal;
    }

}
