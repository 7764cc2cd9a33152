/*
 * Handles space messages, lookups by code and short-code creation.
 */
package com.eldanex.web.shared.service;

import com.eldanex.base.util.Space;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.common.util.ItemBean;

public interface ISpaceService {

	String handleNewMessageAdded(XMLObject xmlObject);

	Space getSpaceByCode(XMLObject xmlObject);

	/**
	 * Looks a record up by its code; the method below looks it up by space id.
	 */
	ItemBean getCode(String code) throws Exception ;

	ItemBean getCodeBySpaceId(String spaceId) throws Exception ;

	/**
	 * Builds a short code from the sender, the sender's device, the space id, a type and a code,
	 * and returns it as a String.
	 */
	String createShortCode(long accountId, String from, String fromDeviceId, String spaceId,
			String type, String code) throws Exception;

}
