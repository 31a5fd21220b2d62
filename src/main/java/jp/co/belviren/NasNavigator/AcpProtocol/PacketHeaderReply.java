package jp.co.belviren.NasNavigator.AcpProtocol;

/**
 * Header fields are read as unsigned values into wider types, so the top bits never turn negative.
 */
public class PacketHeaderReply {
	public int header_size;
	public int reserve;
	public long packet_version;
	public int command;
	public int option_size;
	public long sequence_number;
	public byte[] connection_id;
	public byte[] destination_id;
	public String connection_id_char;
	public String destination_id_char;
	public long result;
	public boolean isTimeout;

	public PacketHeaderReply(){
		connection_id = new byte[6];
		destination_id = new byte[6];
		isTimeout = false;
	}

	/**
	 * Needs at least HEADER_SIZE (32) bytes. The offsets mirror the PacketHeader layout, with
	 * result at offset 28.
	 */
	public Boolean setReply(byte[] recvBuffer) {
		if(recvBuffer.length < UdpSocket.HEADER_SIZE){
			return false;
		}
		header_size = ConvertByte.toUnsignedShort(recvBuffer, 0);
		reserve = ConvertByte.toUnsignedShort(recvBuffer, 2);
		packet_version = ConvertByte.toUnsignedInt(recvBuffer, 4);
		command = ConvertByte.toUnsignedShort(recvBuffer, 8);
		option_size = ConvertByte.toUnsignedShort(recvBuffer, 10);
		sequence_number = ConvertByte.toUnsignedInt(recvBuffer, 12);
		System.arraycopy(recvBuffer, 16, connection_id, 0, connection_id.length);
		connection_id_char = String.format("%02x:%02x:%02x:%02x:%02x:%02x", 
				connection_id[0],connection_id[1],connection_id[2],connection_id[3],connection_id[4],connection_id[5]);
		System.arraycopy(recvBuffer, 22, destination_id, 0, destination_id.length);
		destination_id_char = String.format("%02x:%02x:%02x:%02x:%02x:%02x", 
				destination_id[0],destination_id[1],destination_id[2],destination_id[3],destination_id[4],destination_id[5]);
		result = ConvertByte.toUnsignedInt(recvBuffer, 28);

		return true;
	}
}
