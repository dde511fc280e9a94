/*
 * Stand-in for the maker's IPMI library class of the same name, which can't be had:
 * where and as whom to log in to a BMC.
 */
package com.velvera.ipmi;

public class IPMIInterfaceConfig
{

	public void setIp(String ip)
	{
		this.ip = ip;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public String getIp()
	{
		return ip;
	}

	public String getUserName()
	{
		return userName;
	}

	public String getPassword()
	{
		return password;
	}

	private String ip = null;
	private String userName = null;
	private String password = null;

}
