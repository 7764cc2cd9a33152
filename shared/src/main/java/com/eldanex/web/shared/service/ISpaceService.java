package com.eldanex.web.shared.service;

import com.eldanex.base.util.Space;
import com.eldanex.base.xml.XMLObject;
import com.eldanex.common.util.ItemBean;

public interface ISpaceService {

	/**
	 * The parameter is named jsonObject but its type is XMLObject.
	 */
	String handleNewMessageAdded(XMLObject jsonObject);

	Space getSpaceByCode(XMLObject xmlObject);

	ItemBean getCode(String code) throws Exception ;

	ItemBean getCodeBySpaceId(String spaceId) throws Exception ;

	/**
	 * Creates a short code for a space and returns it. getCode reads that code back.
	 */
	String createShortCode(long accountId, String spaceId, String message, String name,
			String email, String service) throws Exception;

}
