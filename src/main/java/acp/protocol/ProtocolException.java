/*
 * Checked exception thrown by UdpTransport.parseHeader when a reply is shorter than its header or
 * its declared body.
 */
package acp.protocol;

/**
 * Thrown when a received buffer is too short for its header or body.
 */
public class ProtocolException extends Exception {
	private static final long serialVersionUID = 1L;

	public ProtocolException(){
		super();
	}
	public ProtocolException(String msg){
		super(msg);
	}
}
