/*
 * Stand-in for the maker's IPMI library class of the same name, which can't be had. It sends one IPMI request
 * to the BMC stand-in (bmc.BmcStandIn) over TCP at the address given and the port set by the system property
 * ipmi.port or the environment variable IPMI_PORT (default 623), and reads its answer.
 * The real GUID families can't be known here: a GUID's last byte names its family, 0x01 to 0x11 in the order
 * below, and any other byte none.
 */
package com.velvera.ipmi;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IPMIMessagingCommand
{

	static private Logger logger = LoggerFactory.getLogger(IPMIMessagingCommand.class);

	/**
	 * @detail: Sends the request bytes (NetFn, Cmd, data) with the user and password; an empty request only logs in.
	 *		Returns the completion code and data, or null when no BMC answers at the address or it refuses the login.
	 */
	public static IPMIMessage send(String ip, String userName, String password, byte[] request)
	{
		try (Socket socket = new Socket()) {
			int port = Integer.getInteger("ipmi.port", Integer.parseInt(System.getenv().getOrDefault("IPMI_PORT", "623")));
			socket.connect(new InetSocketAddress(ip, port), 5000);
			socket.setSoTimeout(10000);
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			out.writeUTF(userName == null ? "" : userName);
			out.writeUTF(password == null ? "" : password);
			out.writeShort(request.length);
			out.write(request);
			out.flush();

			DataInputStream in = new DataInputStream(socket.getInputStream());
			if (!in.readBoolean()) {
				logger.debug("({}) Login refused.", ip);
				return null;
			}
			byte[] response = new byte[in.readUnsignedShort()];
			in.readFully(response);
			return new IPMIMessage(response[0] & 0xff, Arrays.copyOfRange(response, 1, response.length));
		} catch (IOException e) {
			logger.debug("({}) No BMC answers: {}", ip, e.getMessage());
			return null;
		}
	}

	/**
	 * @detail: Get System GUID (App 0x06, Cmd 0x37), which needs no login; empty when no BMC answers.
	 */
	public static byte[] getSystemGUIDByIP(String ip)
	{
		IPMIMessage response = send(ip, null, null, new byte[] { 0x06, 0x37 });
		return response == null || response.completionCode != 0 ? new byte[0] : response.data;
	}

	private static boolean isFamily(byte[] guid, int family)
	{
		return guid.length == 16 && guid[15] == family;
	}

	public static boolean isAMIAddOnGUID(byte[] guid)
	{
		return isFamily(guid, 0x01);
	}

	public static boolean isAMIAspeedGUID(byte[] guid)
	{
		return isFamily(guid, 0x02);
	}

	public static boolean isAMIGUID(byte[] guid)
	{
		return isFamily(guid, 0x03);
	}

	public static boolean isAMIOnBoardGUID(byte[] guid)
	{
		return isFamily(guid, 0x04);
	}

	public static boolean isAMISIMBLGUID(byte[] guid)
	{
		return isFamily(guid, 0x05);
	}

	public static boolean isAMIX9GUID(byte[] guid)
	{
		return isFamily(guid, 0x06);
	}

	public static boolean isCMMGUID(byte[] guid)
	{
		return isFamily(guid, 0x07);
	}

	public static boolean isNormalBladeCMMGUID(byte[] guid)
	{
		return isFamily(guid, 0x08);
	}

	public static boolean isOfficeBladeCMMGUID(byte[] guid)
	{
		return isFamily(guid, 0x09);
	}

	public static boolean isOSAGUID(byte[] guid)
	{
		return isFamily(guid, 0x0A);
	}

	public static boolean isPepperconGUID(byte[] guid)
	{
		return isFamily(guid, 0x0B);
	}

	public static boolean isPepperconNoneKVMGUID(byte[] guid)
	{
		return isFamily(guid, 0x0C);
	}

	public static boolean isRenesasAddOnATENGUID(byte[] guid)
	{
		return isFamily(guid, 0x0D);
	}

	public static boolean isRenesasATENGUID(byte[] guid)
	{
		return isFamily(guid, 0x0E);
	}

	public static boolean isSIMBL(byte[] guid)
	{
		return isFamily(guid, 0x0F);
	}

	public static boolean isTwinBladeCMMGUID(byte[] guid)
	{
		return isFamily(guid, 0x10);
	}

	public static boolean isATENGUID(byte[] guid)
	{
		return isFamily(guid, 0x11);
	}

}
