/*
 * Describes one relay endpoint whose identity is its id, compared without regard to case, so
 * relays with the same id count as equal whatever their address.
 */
package com.eldanex.web.shared.service;

public class Relay{

	public final String id;
	public final String IP;
	public final String protocol;
	public final int port;
	public final boolean isHttps;
	
	public Relay(String key, String ip, int port, boolean isHttps){
		this.id = key;
		this.IP = ip;
		this.port = port;
		this.isHttps = isHttps;
		this.protocol = this.isHttps?"https://":"http://";
	}
	
	@Override
	public int hashCode() {
		// Case-folded like equals, so ids that differ only in case share a hash code.
		return id.toLowerCase().hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof Relay){
			return Relay.class.cast(obj).id.equalsIgnoreCase(id);
		}else{
			// A non-Relay falls back to identity comparison, which is false for any other object.
			return super.equals(obj);
		}
	}
	
	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append(id);
		sb.append("-");
		sb.append(IP);
		sb.append(":");
		sb.append(port);
		return sb.toString();
	}
}
