package com.velvera.swproductkey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import bmc.BmcStandIn;

import com.velvera.ssm.ipmi.SsmIPMI;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * The tool's commands as a user runs them, through ./activationtool against a BMC stand-in on 127.0.0.1.
 */
public class ActivationToolTest
{

	/**
	 * The MAC address the BMC reports, in the 12-digit form the key list lines also use.
	 */
	private static final String MAC = "020000000001";
	/**
	 * Its last byte is 06, the value isAMIX9GUID checks for; tests using it get past the support
	 * check that a last byte of 01 fails.
	 */
	private static final String X9_GUID = "00000000000000000000000000000006";

	private BmcStandIn bmc = null;
	private SsmIPMI ipmi = null;

	/**
	 * Port 0 lets the system choose a free port. serve runs on its own thread until close, and the
	 * ipmi.port property points this process's IPMI calls at that port.
	 */
	private void startBmc(String user, String password, String guid) throws IOException
	{
		bmc = new BmcStandIn("127.0.0.1", 0, user, password, MAC, "0907", guid);
		new Thread(bmc::serve).start();
		System.setProperty("ipmi.port", String.valueOf(bmc.getPort()));
		ipmi = new SsmIPMI("127.0.0.1", user, password);
	}

	@After
	public void stopBmc() throws IOException
	{
		if (bmc != null)
			bmc.close();
	}

	/**
	 * stderr is merged into the output, and all of it is read before waitFor so a full pipe can't
	 * stall the child. IPMI_PORT hands the child the BMC's port.
	 */
	private String run(String... args) throws Exception
	{
		List<String> command = new ArrayList<String>(Arrays.asList("./activationtool"));
		command.addAll(Arrays.asList(args));
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		if (bmc != null)
			builder.environment().put("IPMI_PORT", String.valueOf(bmc.getPort()));
		Process process = builder.start();
		String output = new String(process.getInputStream().readAllBytes(), "UTF-8");
		process.waitFor();
		return output;
	}

	private String query(String password) throws Exception
	{
		return run("-c", "query", "-i", "127.0.0.1", "-u", "ADMIN", "-p", password);
	}

	private String clear(String index) throws Exception
	{
		return run("-c", "clear", "-i", "127.0.0.1", "-u", "ADMIN", "-p", "ADMIN", "-x", index);
	}

	// 256 bytes that are not a product key for any MAC address used here
	private static byte[] keyBytes(int seed)
	{
		byte[] key = new byte[256];
		for (int i = 0; i < key.length; i++)
			key[i] = (byte) (i * 37 + seed);
		return key;
	}

	private static String key(int seed)
	{
		return Base64.getEncoder().encodeToString(keyBytes(seed));
	}

	private static String listFile(String... lines) throws IOException
	{
		File file = File.createTempFile("keys", ".txt");
		file.deleteOnExit();
		Files.write(file.toPath(), Arrays.asList(lines));
		return file.getPath();
	}

	// as an administrator would with raw IPMI commands: SWID 07 at index 3 and the key's bytes in SW FRU 3
	private void writeKeyAtIndex3()
	{
		// The first request writes the 256 key bytes to SW FRU 3 at offset 0; the second writes
		// the single byte 07 to SW FRU 0 at offset 3. In each, the FRU and the two offset bytes
		// are the three bytes after 30 68 15.
		StringBuffer sb = new StringBuffer("30 68 15 03 00 00");
		for (byte b : keyBytes(11))
			sb.append(String.format(" %02X", b));
		assertEquals(0, ipmi.sendOEMCommandEx(sb.toString()).completionCode);
		assertEquals(0, ipmi.sendOEMCommandEx("30 68 15 00 03 00 07").completionCode);
	}

	private byte[] swFRU(int index)
	{
		byte[] data = new byte[256];
		for (int half = 0; half < 2; half++) {
			// Reads 128 (0x80) bytes at offset 0, then 128 at offset 128. The answer's first data
			// byte is the count, so copying starts at index 1.
			byte[] read = ipmi.sendOEMCommandEx(String.format("30 68 14 %02X %02X 00 80", index, half * 128)).data;
			System.arraycopy(read, 1, data, half * 128, 128);
		}
		return data;
	}

	private static byte[] allFF()
	{
		byte[] data = new byte[256];
		Arrays.fill(data, (byte) 0xFF);
		return data;
	}

	@Test
	public void helpAndUsageErrors() throws Exception
	{
		assertTrue(run("-h").contains("usage: ActivationTool"));
		String noCommand = run();
		assertTrue(noCommand.startsWith("Error! Need to provide -c or --cmd option.\n"));
		assertTrue(noCommand.contains("Example:\nactivationtool -c activate -l PKLISTFILE -u ADMIN -p ADMIN"));
		assertEquals("Error! Unsupported command: nope\n", run("-c", "nope"));
		assertEquals("Error! Unrecognized option: -q\n", run("-q"));
	}

	@Test
	public void activateWithCredentialsRefusesKeysNotValidForTheMac() throws Exception
	{
		startBmc("ADMIN", "ADMIN", X9_GUID);
		// The comment line and the blank line produce no output, and each of the two key lines is
		// refused with one error. SW FRU 0, all zero when the BMC starts, reads all 0xFF
		// afterwards.
		String list = listFile("# keys of one BMC", "", "02:00:00:00:00:01;127.0.0.1;" + key(11), MAC + ";127.0.0.1;" + key(5));
		assertEquals("Error! Product key is not valid.\nError! Product key is not valid.\n",
				run("-c", "activate", "-l", list, "-u", "ADMIN", "-p", "ADMIN"));
		assertArrayEquals(allFF(), swFRU(0));
	}

	@Test
	public void activateRefusesABadListBeforeAskingAnyBmc() throws Exception
	{
		startBmc("ADMIN", "ADMIN", X9_GUID);
		String good = MAC + ";127.0.0.1;" + key(11);
		// One bad line fails the whole list, and SW FRU 0 stays all zero afterwards.
		assertEquals("Invalid MAC address:02-00\n",
				run("-c", "activate", "-l", listFile(good, "02-00;127.0.0.1;" + key(5)), "-u", "ADMIN", "-p", "ADMIN"));
		assertTrue(run("-c", "activate", "-l", listFile(good, "127.0.0.1;" + key(5))).startsWith("Each product key in list file must contain 3 or 5 parts."));
		assertEquals("Error! Can not find \"missing.txt\".\n", run("-c", "activate", "-l", "missing.txt", "-u", "ADMIN", "-p", "ADMIN"));
		assertArrayEquals(new byte[256], swFRU(0));
	}

	@Test
	public void activateWithTheLinesOwnCredentials() throws Exception
	{
		startBmc("OPER", "secret1", X9_GUID);
		String list = listFile(MAC + ";127.0.0.1;OPER;secret1;" + key(11), MAC + ";127.0.0.1;" + key(5));
		// No -u or -p is given, so OPER and secret1 from the first line are the only credentials
		// the BMC accepts.
		assertEquals("Error! Product key is not valid.\n", run("-c", "activate", "-l", list));
		// the BMC was reached with the line's credentials: its SW product key was initialized
		assertArrayEquals(allFF(), swFRU(0));
	}

	@Test
	public void queryCountsAndChecksTheKeys() throws Exception
	{
		startBmc("ADMIN", "ADMIN", X9_GUID);
		assertEquals("Number of product keys: 0\n", query("ADMIN"));
		writeKeyAtIndex3();
		assertEquals("Number of product keys: 1\nProduct key at [3] is not valid.\n", query("ADMIN"));
		// a product key in SW FRU 255 is tried where the MAC address fails
		assertEquals(0, ipmi.sendOEMCommandEx("30 68 15 FF 00 00 00 06 01 02 03 04 05 06").completionCode);
		// The write above puts 00 06 01 02 03 04 05 06 at offset 0 of SW FRU 255. The message then
		// ends in '!' rather than '.', which tells the two checks apart.
		assertEquals("Number of product keys: 1\nProduct key at [3] is not valid!\n", query("ADMIN"));
		// A wrong password ends in a login error naming the ID and the address.
		assertEquals("Error! Can not log in IPMI with ID ADMIN @127.0.0.1.\n", query("wrong"));
	}

	@Test
	public void queryRefusesAnUnsupportedGuidFamily() throws Exception
	{
		startBmc("ADMIN", "ADMIN", "00000000000000000000000000000001");
		// A GUID whose last byte is 01 instead of 06 is refused as unsupported.
		assertEquals("This system does not support SW prodcut key.\n", query("ADMIN"));
	}

	@Test
	public void clearEmptiesAnIndex() throws Exception
	{
		startBmc("ADMIN", "ADMIN", X9_GUID);
		// The output of this first query is not checked.
		query("ADMIN");
		writeKeyAtIndex3();
		assertEquals("Clearing the product key at [3].\n", clear("3"));
		assertEquals("Number of product keys: 0\n", query("ADMIN"));
		// After clearing, all 256 bytes of SW FRU 3 read zero.
		assertArrayEquals(new byte[256], swFRU(3));
		assertEquals("Error! There is no product key at index 3!\n", clear("3"));
		// Index 0 is refused as invalid, and a non-number is refused as a bad -x value.
		assertEquals("Error! Invalid index for product key: 0\n", clear("0"));
		assertEquals("Error! Invalid -x option value: abc\n", clear("abc"));
	}

}
