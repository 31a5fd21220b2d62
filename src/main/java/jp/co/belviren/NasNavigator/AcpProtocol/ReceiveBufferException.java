package jp.co.belviren.NasNavigator.AcpProtocol;

/**
 * Thrown when a received buffer is too short for its header or body.
 */
public class ReceiveBufferException extends Exception {
	private static final long serialVersionUID = 1L;

	public ReceiveBufferException(){
		super();
	}
	public ReceiveBufferException(String msg){
		super(msg);
	}
}
