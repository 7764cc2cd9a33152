/* Stand-in for the Eldanex platform class com.eldanex.base.service.IEnc, written from this project's calls. */
package com.eldanex.base.service;

/**
 * Shared secrets. SK2 names the key of the action protocol (UUID.nameUUIDFromBytes(SK2.getBytes()));
 * SK2 + SK4 + SK3 is the key of encrypted links (EncryptionService.encryptMap, FileSvt).
 * Plain ASCII, so getBytes() gives the same bytes on every platform charset.
 */
public interface IEnc {
	String SK2 = "FToPldglUNXqRSrpwgBHuqEe";
	String SK3 = "6vvMUXLdSCaTBJuewqohDs8A";
	String SK4 = "kZN16vo0XvPrANyqgJWhk8F9";
}
