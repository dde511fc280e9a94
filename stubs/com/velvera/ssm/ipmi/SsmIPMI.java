/*
 * Stand-in for the maker's SsmIPMI, which can't be had: raw IPMI commands to one BMC, sent to the BMC stand-in
 * through IPMIMessagingCommand.send.
 */
package com.velvera.ssm.ipmi;

import com.velvera.ipmi.IPMIInterfaceConfig;
import com.velvera.ipmi.IPMIMessage;
import com.velvera.ipmi.IPMIMessagingCommand;

public class SsmIPMI
{

	public SsmIPMI(String ip, String userName, String password)
	{
		this.ip = ip;
		this.userName = userName;
		this.password = password;
	}

	/**
	 * @detail: True when a BMC answers at the address and takes the credentials.
	 */
	public static boolean isLoginable(IPMIInterfaceConfig config)
	{
		return IPMIMessagingCommand.send(config.getIp(), config.getUserName(), config.getPassword(), new byte[0]) != null;
	}

	/**
	 * @detail: Sends the hex bytes "NetFn Cmd data..." ("30 68 14 00 00 00 80") and returns the completion code
	 *		and data; completion code 0xFF when no answer comes.
	 */
	public IPMIMessage sendOEMCommandEx(String command)
	{
		String[] hex = command.trim().split("\\s+");
		byte[] request = new byte[hex.length];
		for (int i = 0; i < hex.length; i++) {
			request[i] = (byte) Integer.parseInt(hex[i], 16);
		}
		IPMIMessage response = IPMIMessagingCommand.send(ip, userName, password, request);
		return response != null ? response : new IPMIMessage(0xFF, new byte[0]);
	}

	private String ip = null;
	private String userName = null;
	private String password = null;

}
