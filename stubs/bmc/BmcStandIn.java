/*
 * Stand-in for a server's BMC, a device that can't be had here. While it runs it keeps 256 SW FRUs of 256 bytes,
 * all zero when new, and answers, one request a connection, what the IPMI library stand-in
 * (com.velvera.ipmi.IPMIMessagingCommand.send) sends to its address and the port IPMI_PORT (default 623):
 * 06 37 the GUID, 0c 02 <channel> 05 00 00 the MAC address, 30 21 the board ID, 0a 48 the SEL time,
 * 30 68 14 / 30 68 15 <fru> <offset low> <offset high> reading and writing a SW FRU; 0xC1 to any other command.
 * Start: java -cp target/classes bmc.BmcStandIn IP [USER [PASSWORD [MAC [BOARDID [GUID]]]]]
 * (defaults: ADMIN ADMIN 020000000001 0907 and a GUID whose last byte, 06, names the X9 family).
 */
package bmc;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BmcStandIn
{

	public BmcStandIn(String ip, int port, String userName, String password, String mac, String boardId, String guid) throws IOException
	{
		this.server = new ServerSocket(port, 50, InetAddress.getByName(ip));
		this.userName = userName;
		this.password = password;
		this.mac = hexBytes(mac);
		this.boardId = hexBytes(boardId);
		this.guid = hexBytes(guid);
	}

	public static void main(String[] args) throws IOException
	{
		String[] a = { "127.0.0.1", "ADMIN", "ADMIN", "020000000001", "0907", "00000000000000000000000000000006" };
		System.arraycopy(args, 0, a, 0, Math.min(args.length, a.length));
		int port = Integer.parseInt(System.getenv().getOrDefault("IPMI_PORT", "623"));
		BmcStandIn bmc = new BmcStandIn(a[0], port, a[1], a[2], a[3], a[4], a[5]);
		System.out.println("BMC stand-in at " + a[0] + ":" + port + ", user " + a[1] + ", MAC " + a[3]);
		bmc.serve();
	}

	public int getPort()
	{
		return server.getLocalPort();
	}

	public void close() throws IOException
	{
		server.close();
	}

	/**
	 * @detail: Answers requests until closed. A request: user, password, the bytes "NetFn Cmd data...";
	 *		the answer: whether the login is taken, then the completion code and data.
	 */
	public void serve()
	{
		while (!server.isClosed()) {
			try (Socket socket = server.accept()) {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				boolean userTaken = in.readUTF().equals(userName);
				boolean passwordTaken = in.readUTF().equals(password);
				byte[] request = new byte[in.readUnsignedShort()];
				in.readFully(request);

				DataOutputStream out = new DataOutputStream(socket.getOutputStream());
				// Get System GUID needs no login
				boolean taken = request.length == 2 && request[0] == 0x06 && request[1] == 0x37 || userTaken && passwordTaken;
				out.writeBoolean(taken);
				if (taken) {
					byte[] response = answer(request);
					out.writeShort(response.length);
					out.write(response);
				}
				out.flush();
			} catch (IOException e) {
				// a closed server ends the loop; a broken request is passed over
			}
		}
	}

	/**
	 * @detail: The completion code and data for one request; an empty request only logs in.
	 */
	private byte[] answer(byte[] r)
	{
		ByteArrayOutputStream response = new ByteArrayOutputStream();
		response.write(0);
		if (r.length == 0)
			return response.toByteArray();
		try {
			int command = (r[0] & 0xff) << 8 | (r[1] & 0xff);
			if (command == 0x0637) {
				response.writeBytes(guid);
			} else if (command == 0x0c02 && r[3] == 5) {
				response.write(0x11);	// parameter revision
				response.writeBytes(mac);
			} else if (command == 0x3021) {
				response.write(boardId[1]);
				response.write(boardId[0]);
			} else if (command == 0x0a48) {
				int now = (int) (System.currentTimeMillis() / 1000);
				response.writeBytes(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(now).array());
			} else if (command == 0x3068 && (r[2] == 0x14 || r[2] == 0x15)) {
				byte[] fru = swFRU[r[3] & 0xff];
				int offset = (r[4] & 0xff) | (r[5] & 0xff) << 8;
				if (r[2] == 0x14) {
					int count = r[6] & 0xff;
					response.write(count);
					response.write(fru, offset, count);
				} else {
					System.arraycopy(r, 6, fru, offset, r.length - 6);
					response.write(r.length - 6);
				}
			} else {
				return new byte[] { (byte) 0xC1 };
			}
		} catch (IndexOutOfBoundsException e) {
			return new byte[] { (byte) 0xC7 };
		}
		return response.toByteArray();
	}

	private static byte[] hexBytes(String hex)
	{
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	private ServerSocket server;
	private String userName;
	private String password;
	private byte[] mac;
	private byte[] boardId;
	private byte[] guid;
	private byte[][] swFRU = new byte[256][256];

}
