/*
 * Holds one coupon or offer entry as plain public fields; it has no parsing method of its own.
 */
package com.drasavia.yunlehui.entity;

import com.drasavia.yunlehui.tools.parser.JsonParserBase;

import java.io.Serializable;

public class ItemListFavourable extends JsonParserBase implements Serializable{
	
	private static final long serialVersionUID = -4240591100598036109L;
	public String logo;
	public String money,content,place,type;
	public int state;
	public long overDueTime,time;
	public int serviceId;
	public int status;
	
	public int merchantId;
	public int id;
	public int keyType;
	public int detailedId;
	public String url;
	public int receivedCount;
	
	/**
	 * Starts at -1, unlike the other int fields, which default to 0.
	 */
	public int count = -1;
}
