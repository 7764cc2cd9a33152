/*
 * Holds the process-wide relays: infra relays read from a relays.xml resource when the single
 * instance is created at class load, and user relays added at run time. Both collections rely on
 * Relay's case-insensitive id equality, so adding a relay with a known id replaces the stored one.
 * Readers get either a randomly chosen infra relay or a snapshot copy of the user relays.
 */
package com.eldanex.web.shared.service;

import com.eldanex.base.service.INetwork;
import com.eldanex.base.service.LogService;
import com.eldanex.base.xml.Node;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.common.util.NumberUtil;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class RelayManager {
	
	private static RelayManager instance = new RelayManager();

	/**
	 * List of infra server(s)
	 */
	private final List<Relay> infraRelays = Collections.synchronizedList(new LinkedList<Relay>());
	
	/**
	 * Set of user relay(s)
	 */
	private final Collection<Relay> userRelays = Collections.synchronizedSet(new HashSet<Relay>());
	
	
	private RelayManager(){
		try {
			File file = EldanexServerService.getInstance().getResourceFile("relays.xml");
			XMLObject object = new XMLObject(file);
			for(Node node : object.getNodes("/relay")){
				try{
					// Each relay node needs NAME, host, port and HTTPS properties; a node that
					// fails to parse is printed and skipped, so one bad entry does not drop the
					// rest.
					Map props = node.getProperties();
					this.addInfraRelay(new Relay((String)props.get("NAME"), 
							(String)props.get(INetwork.RELAYDN), 
							Integer.parseInt((String)props.get(INetwork.RELAYPORT)), 
							Boolean.parseBoolean((String)props.get(INetwork.RELAYHTTPS)))); 
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		} catch (Throwable e){
			e.printStackTrace();
		}
		
		LogService.log("relays:"+this.getInfraRelays(), Level.WARNING);
	}
	
	public final void addInfraRelay(Relay relay){
		synchronized(infraRelays){
			// Removing first keeps one entry per id and moves the replacement to the end of the
			// list.
			infraRelays.remove(relay);
			infraRelays.add(relay);
		}
	}
	
	public final void removeInfraRelay(Relay relay){
		synchronized(infraRelays){
			infraRelays.remove(relay);
		}
	}
	
	public final Relay getInfraRelay(){
		synchronized(infraRelays){
			int count = infraRelays.size();
			int random = 0;
			try{
				// If the random call throws, index 0 is used.
				random = NumberUtil.getRandomNumber(0, count-1);
			}catch(Exception e){
				
			}
			return infraRelays.get(random);
		}
	}

	public final Collection<Relay> getInfraRelays(){
		return infraRelays;
	}

	public static RelayManager getInstance(){
		return instance;
	}
	
	public final void addUserRelay(Relay relay){
		synchronized(userRelays){
			// HashSet.add keeps an existing equal element, so the old entry is removed first to
			// store the new instance with its current IP and port.
			userRelays.remove(relay);
			userRelays.add(relay);
		}
	}
	
	public final void removeUserRelay(Relay relay){
		synchronized(userRelays){
			userRelays.remove(relay);
		}
	}
	
	public Collection<Relay> getUserRelays(){
		Collection<Relay> userRelays = new HashSet<Relay>();
		// Iterating a synchronized set needs its lock held; the copy lets callers iterate without
		// it.
		synchronized(this.userRelays){
			for(Relay userRelay : this.userRelays){
				userRelays.add(userRelay);
			}
		}
		return userRelays;
	}
}
