/*
 * Plain holder for one key, filled by ItemKeyChain's parser.
 */
package com.drasavia.yunlehui.entity;

public class ItemKey {
	public String name;
	public String mac;
	public String mac2;
	public String secret;
}
