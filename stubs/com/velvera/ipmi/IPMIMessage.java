/*
 * Stand-in for the maker's IPMI library class of the same name, which can't be had:
 * a BMC's answer to one IPMI request.
 */
package com.velvera.ipmi;

public class IPMIMessage
{

	public IPMIMessage(int completionCode, byte[] data)
	{
		this.completionCode = completionCode;
		this.data = data;
	}

	public int completionCode;
	public byte[] data = null;

}
