/*
 * Works out how the server reaches the device that owns a shared space, and builds the URLs,
 * request headers and device messages used when a browser visitor sends or receives files. The
 * full constructor finds the space's code item, reads the owning account and device, then picks
 * one route in a fixed order: server install, reachable domain, external IP, internal IP, else
 * relay. The chosen route sets protocol, domain, port, the send and receive contexts and
 * sendMessage, and the later URLs are built from getBaseURL over those fields. createHeaders and
 * the two message senders add the visitor's IP, visitor id and file parameters to that route.
 */
package com.eldanex.web.shared.service;

import com.eldanex.base.service.DeviceNetworkInfo;
import com.eldanex.base.service.IEldanex;
import com.eldanex.base.service.IFile;
import com.eldanex.base.service.IMessage;
import com.eldanex.base.service.INetwork;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.IReport;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.service.LogService;
import com.eldanex.base.xml.XMLUtil;
import com.eldanex.common.util.ItemBean;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

public class WebAppsConnection {
	
	/**
	 * Uses this server's own private cloud domain, the same route the full constructor picks for a
	 * server install, with a fixed code block.
	 */
	public WebAppsConnection(){
		this.codeBlock = "SVR.1";
		this.domain = EldanexServerService.getInstance().getCoreService().getPrivateCloudService().getDomain();
		this.port = EldanexServerService.getInstance().getCoreService().getPrivateCloudService().getDomainPort();
		this.protocol = EldanexServerService.getInstance().getCoreService().getPrivateCloudService().getDomainProtocol();
		sendMessage = false;
		sendCtx = "rdx";
		receiveCtx = "sdx";
	}
	
	/**
	 * Sets only code and type and leaves the route fields unset; getServerURL and getWebAppURL
	 * work from this state.
	 */
	public WebAppsConnection(String code, byte type) {
		this.code = code;
		this.type = type;
	}

	public WebAppsConnection(String parentSpaceId, String spaceId, Map<String, String> options, String ipAddress, String visitorId) throws Exception {
		this.parentSpaceId = parentSpaceId;
		this.spaceId = spaceId;
		this.options = options;
		this.ipAddress = ipAddress;
		this.visitorId = visitorId;
		
		// The code item is looked up by the space id, then by the parent space id, and the
		// constructor throws if neither has one.
		this.codeBean = EldanexServerService.getInstance().getSpaceService().getCodeBySpaceId(this.spaceId);
		if(this.codeBean==null){
			this.codeBean = EldanexServerService.getInstance().getSpaceService().getCodeBySpaceId(this.parentSpaceId);
		}
		if(this.codeBean==null){
			throw new Exception("No code bean found for "+this.spaceId);
		}
		this.code = this.codeBean.getName();
		
		// TYPE, ACCOUNTID, FROM and FROMDEVICEID must be present and parse, or the constructor
		// throws.
		type = Byte.parseByte(this.codeBean.getProperty(ISpace.TYPE).toString());
		this.accountId = Long.parseLong(this.codeBean.getProperty(IUser.ACCOUNTID).toString());
		endPointUserId = this.codeBean.getProperty(IUser.FROM).toString();
		endPointDeviceId = this.codeBean.getProperty(IUser.FROMDEVICEID).toString();

		this.endPointDevice = EldanexServerService.getInstance().getAccountService().getDevice(this.accountId, endPointUserId);
		try{
			// A missing or bad peer type is logged and contactType keeps its default
			// INetwork.PEER_BASIC; field initializers run before this body even though they are
			// written below it.
			contactType = Byte.parseByte(this.endPointDevice.getProperty(INetwork.PEERTYPE).toString());
		}catch(Exception e){
			LogService.log("EXPN. error parsing peertype::"+this.endPointUserId+",err:"+e.getMessage(), Level.WARNING);
		}
		DeviceNetworkInfo networkInfo =  EldanexServerService.getInstance().getAccountService().
				getDeviceNetworkInfo(this.accountId, endPointUserId);
		boolean isReachableIIP = networkInfo.isReachableIIP;
		boolean isReachableEIP = networkInfo.isReachableEIP;
		boolean isReachableDomain = networkInfo.isReachableDomain;
		boolean isServer = false;
		// A missing install type leaves the device treated as not a server.
		try{
			isServer = this.endPointDevice.getProperty(IPreferences.INSTALLTYPE).toString().
				equalsIgnoreCase(IEldanex.INSTALL_TYPE.SERVER.name());
		}catch(Exception e){
			
		}
		// The first true test sets the route and returns, so a server install is routed through
		// this server's domain even when the device is also directly reachable.
		if(isServer){
			// The code block joins a route prefix with the peer type, e.g. contactType 2 gives
			// "SVR-2".
			this.codeBlock=new StringBuilder("SVR-").append(this.contactType).toString();
			this.domain = EldanexServerService.getInstance().getCoreService().getPrivateCloudService().getDomain();
			this.port = EldanexServerService.getInstance().getCoreService().getPrivateCloudService().getDomainPort();
			this.protocol = EldanexServerService.getInstance().getCoreService().getPrivateCloudService().getDomainProtocol();
			sendMessage = false;
			sendCtx = "rdx";
			receiveCtx = "sdx";
			return;
		}
		if(isReachableDomain){
			this.codeBlock=new StringBuilder("DOMPR-").append(this.contactType).toString();
			// Uses the device's own domain, port and protocol properties.
			this.domain = this.endPointDevice.getProperty(INetwork.DOMAIN).toString();
			this.port = Integer.parseInt(this.endPointDevice.getProperty(INetwork.DOMAINPORT).toString());
			this.protocol = this.endPointDevice.getProperty(INetwork.DOMAINPROTOCOL).toString();
			sendMessage = false;
			sendCtx = "rdx";
			receiveCtx = "sdx";
			return;
		}
		if(isReachableEIP){
			this.codeBlock=new StringBuilder("EIPR-").append(this.contactType).toString();
			this.domain = this.endPointDevice.getProperty(INetwork.EXTERNALIP).toString();
			this.port = Integer.parseInt(this.endPointDevice.getProperty(INetwork.HTTPPORT).toString());
			// Direct IP routes always use plain http on the device's HTTPPORT.
			this.protocol = "http://";
			sendMessage = false;
			sendCtx = "rdx";
			receiveCtx = "sdx";
			return;
		}
		if(isReachableIIP){
			this.codeBlock=new StringBuilder("IIPR-").append(this.contactType).toString();
			this.domain = this.endPointDevice.getProperty(INetwork.INTERNALIP).toString();
			this.port = Integer.parseInt(this.endPointDevice.getProperty(INetwork.HTTPPORT).toString());
			this.protocol = "http://";
			sendMessage = false;
			sendCtx = "rdx";
			receiveCtx = "sdx";
			return;
		}
		
			// Fallback when no direct route is reachable: the relay route is the only one that
			// sets sendMessage to true and uses the other pair of contexts.
			this.codeBlock=new StringBuilder("RLY-").append(this.contactType).toString();
			this.domain = this.endPointDevice.getProperty(INetwork.RELAYDN).toString();
			this.port = Integer.parseInt(this.endPointDevice.getProperty(INetwork.RELAYPORT).toString());
			this.protocol = this.endPointDevice.getProperty(INetwork.RELAYPROTOCOL).toString();
			sendMessage = true;
			sendCtx = "rfx";
			receiveCtx = "sfx";
	}

	protected String parentSpaceId;
	protected String spaceId;
	protected String ipAddress;
	protected String visitorId;
	protected String endPointUserId;
	protected String endPointDeviceId;
	protected int port;
	protected long accountId;
	protected byte type;
	protected ItemBean codeBean;
	protected String code;
	protected byte contactType = INetwork.PEER_BASIC;
	protected ItemBean endPointDevice;
	protected boolean sendMessage = false;
	protected String codeBlock = "";
	/**
	 * Set by setReceiveInfo; createHeaders prefers fromEmail over the visitor IP as the sender of
	 * an upload.
	 */
	protected String fromEmail;
	protected String description;
	
	protected String receiveCtx;
	protected String sendCtx;
	protected String protocol;
	protected String domain;
	
	protected String webContext = "";
	protected Map<String, String> options;

	public void setReceiveInfo(String fromEmail, String description){
		this.fromEmail = fromEmail;
		this.description = description;
	}
	
	public String getReceiveEmail(){
		return fromEmail;
	}

	public String getReceiveDescription(){
		return description;
	}

	/**
	 * Picks the host by this server's install type: a server uses its private cloud domain, a
	 * client its own relay, otherwise the endpoint device's server domain or a fixed default host;
	 * the result always ends with "b6/".
	 */
	public String getServerURL(){
		StringBuilder sb = new StringBuilder();
		if(EldanexServerService.getInstance().getInstallType() == IEldanex.INSTALL_TYPE.SERVER){
			sb.append(EldanexServerService.getInstance().getCoreService().getPrivateCloudService().getDomainProtocol());
			sb.append(EldanexServerService.getInstance().getCoreService().getPrivateCloudService().getDomain());
			int port = EldanexServerService.getInstance().getCoreService().getPrivateCloudService().getDomainPort();
			// Default ports are left out, e.g. 443 adds nothing while 8443 appends ":8443".
			if((port!=80)&&(port!=443)){
				sb.append(":");
				sb.append(port);
			}
		}else 
		if(EldanexServerService.getInstance().getInstallType() == IEldanex.INSTALL_TYPE.CLIENT){
			sb.append(EldanexServerService.getInstance().getCoreService().getContactsService().getSelfRELAYProtocol());
			sb.append(EldanexServerService.getInstance().getCoreService().getContactsService().getSelfRELAYDN());
			// The client relay and device-server forms always append the port, even 80 or 443.
			sb.append(":");
			sb.append(EldanexServerService.getInstance().getCoreService().getContactsService().getSelfRELAYPORT());
		}else
		if(endPointDevice!=null){
			sb.append(endPointDevice.getProperty(INetwork.SERVER_DOMAINPROTOCOL));
			sb.append(endPointDevice.getProperty(INetwork.SERVER_DOMAIN));
			sb.append(":");
			sb.append(endPointDevice.getProperty(INetwork.SERVER_DOMAINPORT));
		}else{
			sb.append("https://www.transfer-host.example");
		}
		sb.append("/");
		sb.append("b6");
		sb.append("/");
		return sb.toString();
	}
	
	public String getWebAppURL() throws Exception{
		StringBuilder sb = new StringBuilder();
		sb.append(getServerURL());
		
		// Sent spaces get the receive page, upload spaces the send page, other types nothing
		// before the query; e.g. a sent space with code ABC ends in "receive?code=ABC".
		if(type == ISpace.SPACE_TYPE_SENT){
			sb.append("receive");
		}else 
		if(type == ISpace.SPACE_TYPE_FILEUPLOAD){
			sb.append("send");
		}
		
		sb.append("?code=");
		sb.append(code);
		return sb.toString();
	}
	
	/**
	 * Builds protocol, domain, optional port and "/" from the route fields set by the constructor.
	 */
	public String getBaseURL(){
		StringBuilder sb = new StringBuilder();
		sb.append(protocol);
		sb.append(domain);
		// The port is omitted for 80 or 443, or when the domain names the fixed default host.
		if((!domain.contains("www.transfer-host.example"))&&
			(port!=80)&&(port!=443)){
			sb.append(":");
			sb.append(port);
		}
		sb.append("/");
		return sb.toString();
	}
	
	/**
	 * Returns a new header map; any failure is printed and the headers filled so far are returned.
	 */
	protected Map<String, String> createHeaders(Map<String, String> params){
		Map headers = new HashMap();
		try{
			String txnId = UUID.randomUUID().toString();
			headers.put(IUser.TXNID, txnId);
			headers.put(INetwork.ENCRYPTED, Boolean.toString(false));
			headers.put(ISpace.SPACEID, spaceId);

			if(parentSpaceId!=null){
				headers.put(ISpace.PARENTSPACEID, parentSpaceId);
			}
			
			// For sent and received spaces the device is the sender and the visitor, by IP and
			// visitor id, the receiver; for uploads the roles swap, and other types get no FROM or
			// TO headers.
			if(type == ISpace.SPACE_TYPE_SENT ||
				type == ISpace.SPACE_TYPE_RECEIVED){
				headers.put(IUser.FROM, endPointUserId);
				headers.put(IUser.DEVICEIDFROM, endPointDeviceId);
				headers.put(IUser.TO, ipAddress);
				headers.put(IUser.DEVICEIDTO, visitorId);
			}else
			if(type == ISpace.SPACE_TYPE_FILEUPLOAD){
				// Uses the email from setReceiveInfo when set and non-empty, else the visitor IP.
				headers.put(IUser.FROM, (fromEmail!=null&&!fromEmail.isEmpty())?
					fromEmail:ipAddress);
				headers.put(IUser.DEVICEIDFROM, visitorId);
				headers.put(IUser.TO, endPointUserId);
				headers.put(IUser.DEVICEIDTO, endPointDeviceId);
			}
			
			long size = 0;
			try{
				// A missing or non-numeric size becomes 0; FILEID and FILENAME below are simply
				// left out when missing.
				size = Long.parseLong(params.get(IFile.SIZE).toString());
			}catch(Exception e){}
			
			headers.put(IFile.SIZE, Long.toString(size));
			try{
				headers.put(IFile.FILEID, params.get(IFile.FILEID).toString());
			}catch(Exception e){}
			try{
				// Commas become spaces, e.g. "a,b.txt" is sent as "a b.txt".
				headers.put(IFile.FILENAME, params.get(IFile.FILENAME).replaceAll(",", " "));
			}catch(Exception e){}
			// The offset is always 0, and the visitor IP is written under two header keys.
			headers.put(IUser.OFFSET, Long.toString(0));
			headers.put(IUser.CLIENT, IUser.DEVICETYPE_BROWSER);
			
			headers.put(INetwork.IP, ipAddress);
			headers.put("RIP", ipAddress);
		}catch(Exception e){
			e.printStackTrace();
		}
		return headers;
	}
	 
	protected String createSendReceiverURL(Map<String, String> params) throws Exception{
		StringBuilder sb = new StringBuilder();

		// Base URL, the fixed segment and sendCtx, e.g. the relay route ends in "b6/rfx".
		sb.append(this.getBaseURL());
		sb.append("b6");
		sb.append("/");
		
		sb.append(sendCtx);
		return sb.toString();
	}
	
	/**
	 * Same form with receiveCtx; getReceiveReceiverURL builds the identical URL.
	 */
	protected String getSendSenderURL() throws Exception{
		StringBuilder sb = new StringBuilder();

		sb.append(this.getBaseURL());
		sb.append("b6");
		sb.append("/");
		
		sb.append(receiveCtx);
		return sb.toString();
	}
	
	protected void sendSendFileMessage(Map<String, String> params) throws Exception{
		// Writes the URI into the caller's map, so the caller sees it afterwards; each entry is
		// then written as an XML tag in the map's iteration order.
		params.put(IFile.URI, getSendSenderURL());
		
		StringBuilder sb = new StringBuilder();
		for(String key : params.keySet()){
			sb.append(XMLUtil.xmlTag(key, params.get(key)));
		}
		
		// Delivers the payload to the endpoint user and device as a send-file message.
		EldanexServerService.getInstance().sendMesg("Transferly", ipAddress, endPointUserId, endPointDeviceId, IMessage.MSG_SENDFILE, sb.toString());
	}
	
	/**
	 * A limit is only checked when DOWNLOADLIMIT is set and non-empty; DOWNLOADLIMITTYPE picks
	 * which count is compared: all downloads, those from this IP, or those from this visitor.
	 */
	protected boolean isDownloadLimitReached(Map<String, String> params){
		 
		if(this.options.get("DOWNLOADLIMIT")!=null &&
			!this.options.get("DOWNLOADLIMIT").isEmpty()){
			try{ 
				Map counts = EldanexServerService.getInstance().getService(this.accountId, this.endPointUserId).getReportService().getSentCounts(spaceId, params.get(IFile.FILEID), null, visitorId, ipAddress);
				int maxDownloads = Integer.parseInt(options.get("DOWNLOADLIMIT"));
				com.eldanex.service.ext.service.IPreferences.DOWNLOAD_LIMIT_TYPE limitType = com.eldanex.service.ext.service.IPreferences.DOWNLOAD_LIMIT_TYPE.valueOf(options.get("DOWNLOADLIMITTYPE"));
				switch(limitType){
				case TOTAL:
					// Reached when the count equals or exceeds the limit, e.g. limit 3 with a
					// count of 3 returns true.
					if(Integer.parseInt((String)counts.get(IReport.COUNT_PROPS.COUNT_TOTAL.name()))>=maxDownloads){
						return true;
					}else{
						return false;
					}
				case PER_IP:
					if(Integer.parseInt((String)counts.get(IReport.COUNT_PROPS.COUNT_IP.name()))>=maxDownloads){
						return true;
					}else{
						return false;
					}
				case PER_USER:	
					if(Integer.parseInt((String)counts.get(IReport.COUNT_PROPS.COUNT_VISITORID.name()))>=maxDownloads){
						return true;
					}else{
						return false;
					}
				default:
					return false;
				}
			}catch(Exception e){
				// Any failure, such as a missing limit type, a non-numeric limit or a missing
				// count, reports the limit as reached.
				return true;
			}
		}
		return false;
	}
	
	protected String getReceiveReceiverURL() throws Exception{
		StringBuilder sb = new StringBuilder();
		
		sb.append(this.getBaseURL());
		sb.append("b6");
		sb.append("/");
		
		sb.append(receiveCtx);
		return sb.toString();
	}
	
	/**
	 * Unlike sendSendFileMessage, the URI here uses sendCtx and the message is the proxy
	 * receive-file type; the caller's map is changed the same way.
	 */
	protected void sendRecvFileMessage(Map<String, String> params) throws Exception{
		StringBuilder sb = new StringBuilder();
		sb.append(this.getBaseURL());
		sb.append("b6");
		sb.append("/");
		
		sb.append(sendCtx);
		
		params.put(IFile.URI, sb.toString());		
		StringBuilder sb1 = new StringBuilder();
		for(String key : params.keySet()){
			sb1.append(XMLUtil.xmlTag(key, params.get(key)));
		}
		
		EldanexServerService.getInstance().sendMesg("Transferly", ipAddress, endPointUserId, endPointDeviceId, IMessage.MSG_PROXY_RCV_FILE, sb1.toString());
	}
}
